// Stand-in for the DJI Mobile SDK: execution progress of the V2 operator.
package dji.common.mission.waypointv2;

public class WaypointV2ExecutionProgress {
    private final int targetWaypointIndex;

    public WaypointV2ExecutionProgress(int targetWaypointIndex) {
        this.targetWaypointIndex = targetWaypointIndex;
    }

    public int getTargetWaypointIndex() {
        return targetWaypointIndex;
    }
}
