// Stand-in for the DJI Mobile SDK: how the aircraft flies to the first waypoint.
package dji.common.mission.waypoint;

public enum WaypointMissionGotoWaypointMode {
    SAFELY;
}
