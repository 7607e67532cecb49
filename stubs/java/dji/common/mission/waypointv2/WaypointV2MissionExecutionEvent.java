// Stand-in for the DJI Mobile SDK: an execution report of the V2 operator.
package dji.common.mission.waypointv2;

public class WaypointV2MissionExecutionEvent {
    private final WaypointV2ExecutionProgress progress;

    public WaypointV2MissionExecutionEvent(WaypointV2ExecutionProgress progress) {
        this.progress = progress;
    }

    public WaypointV2ExecutionProgress getProgress() {
        return progress;
    }
}
