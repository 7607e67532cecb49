// Stand-in for the DJI Mobile SDK: actions a waypoint can carry.
package dji.common.mission.waypoint;

public enum WaypointActionType {
    START_TAKE_PHOTO, START_RECORD, STOP_RECORD;
}
