// Stand-in for the DJI Mobile SDK: an action performed on reaching a V1 waypoint.
package dji.common.mission.waypoint;

public class WaypointAction {
    public final WaypointActionType actionType;
    public final int actionParam;

    public WaypointAction(WaypointActionType actionType, int actionParam) {
        this.actionType = actionType;
        this.actionParam = actionParam;
    }
}
