// Stand-in for the DJI Mobile SDK: states of the V2 waypoint operator; READY_TO_UPLOAD is also its state with no mission loaded.
package dji.common.mission.waypointv2;

public enum WaypointV2MissionState {
    READY_TO_UPLOAD, UPLOADING, READY_TO_EXECUTE, EXECUTING, INTERRUPTED;
}
