// Stand-in for the DJI Mobile SDK: heading mode of a V1 mission.
package dji.common.mission.waypoint;

public enum WaypointMissionHeadingMode {
    USING_WAYPOINT_HEADING;
}
