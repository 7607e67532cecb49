// Stand-in for the DJI Mobile SDK: an action performed on reaching a V1 waypoint (the simulated actions take no
// parameter).
package dji.common.mission.waypoint;

public class WaypointAction {
    public final WaypointActionType actionType;

    public WaypointAction(WaypointActionType actionType, int actionParam) {
        this.actionType = actionType;
    }
}
