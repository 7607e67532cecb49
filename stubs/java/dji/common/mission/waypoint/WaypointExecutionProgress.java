// Stand-in for the DJI Mobile SDK: execution progress of the V1 operator.
package dji.common.mission.waypoint;

public class WaypointExecutionProgress {
    /** Index of the waypoint the aircraft is flying to. */
    public int targetWaypointIndex;

    public WaypointExecutionProgress(int targetWaypointIndex) {
        this.targetWaypointIndex = targetWaypointIndex;
    }
}
