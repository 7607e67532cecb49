// Stand-in for the DJI Mobile SDK: path between waypoints.
package dji.common.mission.waypoint;

public enum WaypointMissionFlightPathMode {
    NORMAL, CURVED;
}
