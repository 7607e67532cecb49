// Stand-in for the DJI Mobile SDK: states of the V1 waypoint operator; READY_TO_UPLOAD is also its state with no mission loaded.
package dji.common.mission.waypoint;

public enum WaypointMissionState {
    READY_TO_UPLOAD, UPLOAD_STARTING, UPLOADING, READY_TO_RETRY_UPLOAD, READY_TO_EXECUTE, EXECUTING, EXECUTION_PAUSED;

    public String getName() {
        return name();
    }
}
