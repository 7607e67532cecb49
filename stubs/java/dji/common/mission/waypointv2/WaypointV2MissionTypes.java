// Stand-in for the DJI Mobile SDK: option types of V2 missions and waypoints.
package dji.common.mission.waypointv2;

public class WaypointV2MissionTypes {
    public enum MissionFinishedAction { NO_ACTION, GO_HOME, AUTO_LAND, GO_FIRST_WAYPOINT }

    public enum MissionGotoWaypointMode { SAFELY }

    public enum WaypointV2FlightPathMode {
        GOTO_FIRST_POINT_ALONG_STRAIGHT_LINE, STRAIGHT_OUT, CURVATURE_CONTINUOUS_PASSED, GOTO_POINT_STRAIGHT_LINE_AND_STOP,
        COORDINATE_TURN
    }

    /** AUTO faces the direction of travel. */
    public enum WaypointV2HeadingMode { AUTO, WAYPOINT_CUSTOM }

    public enum WaypointV2TurnMode { CLOCKWISE, COUNTER_CLOCKWISE }
}
