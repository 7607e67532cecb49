// Stand-in for the DJI Mobile SDK: an upload report of the V1 operator.
package dji.common.mission.waypoint;

import dji.common.error.DJIError;

public class WaypointMissionUploadEvent {
    private final DJIError error;
    private final WaypointUploadProgress progress;

    public WaypointMissionUploadEvent(DJIError error, WaypointUploadProgress progress) {
        this.error = error;
        this.progress = progress;
    }

    public DJIError getError() {
        return error;
    }

    public WaypointUploadProgress getProgress() {
        return progress;
    }
}
