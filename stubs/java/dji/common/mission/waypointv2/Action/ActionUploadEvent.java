// Stand-in for the DJI Mobile SDK: an action upload report of the V2 operator.
package dji.common.mission.waypointv2.Action;

import dji.common.error.DJIWaypointV2Error;

public class ActionUploadEvent {
    private final DJIWaypointV2Error error;
    private final ActionUploadProgress progress;

    public ActionUploadEvent(DJIWaypointV2Error error, ActionUploadProgress progress) {
        this.error = error;
        this.progress = progress;
    }

    public DJIWaypointV2Error getError() {
        return error;
    }

    public ActionUploadProgress getProgress() {
        return progress;
    }
}
