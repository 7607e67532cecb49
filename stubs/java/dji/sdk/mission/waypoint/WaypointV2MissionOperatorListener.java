// Stand-in for the DJI Mobile SDK: what the V2 operator reports about its mission.
package dji.sdk.mission.waypoint;

import dji.common.error.DJIWaypointV2Error;
import dji.common.mission.waypointv2.WaypointV2MissionDownloadEvent;
import dji.common.mission.waypointv2.WaypointV2MissionExecutionEvent;
import dji.common.mission.waypointv2.WaypointV2MissionUploadEvent;

public interface WaypointV2MissionOperatorListener {
    void onDownloadUpdate(WaypointV2MissionDownloadEvent event);

    void onUploadUpdate(WaypointV2MissionUploadEvent event);

    void onExecutionUpdate(WaypointV2MissionExecutionEvent event);

    void onExecutionStart();

    void onExecutionFinish(DJIWaypointV2Error error);

    void onExecutionStopped();
}
