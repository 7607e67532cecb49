// Stand-in for the DJI Mobile SDK: an action execution report (the simulated aircraft sends none).
package dji.common.mission.waypointv2.Action;

public class ActionExecutionEvent {
}
