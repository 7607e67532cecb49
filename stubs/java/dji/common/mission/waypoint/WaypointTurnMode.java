// Stand-in for the DJI Mobile SDK: turn direction at a waypoint.
package dji.common.mission.waypoint;

public enum WaypointTurnMode {
    CLOCKWISE, COUNTER_CLOCKWISE;
}
