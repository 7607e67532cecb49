// Stand-in for the DJI Mobile SDK: an upload report of the V2 operator.
package dji.common.mission.waypointv2;

import dji.common.error.DJIWaypointV2Error;

public class WaypointV2MissionUploadEvent {
    private final DJIWaypointV2Error error;
    private final WaypointV2UploadProgress progress;

    public WaypointV2MissionUploadEvent(DJIWaypointV2Error error, WaypointV2UploadProgress progress) {
        this.error = error;
        this.progress = progress;
    }

    public DJIWaypointV2Error getError() {
        return error;
    }

    public WaypointV2UploadProgress getProgress() {
        return progress;
    }
}
