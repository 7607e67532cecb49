// Stand-in for the DJI Mobile SDK: when a V2 action fires.
package dji.common.mission.waypointv2.Action;

/**
 * Keeps the trigger type plus the reach-point or interval parameter set through Builder.
 */
public class WaypointTrigger {
    public ActionTypes.ActionTriggerType triggerType;
    public WaypointReachPointTriggerParam reachPointParam;
    public WaypointIntervalTriggerParam intervalParam;

    public static class Builder {
        private final WaypointTrigger t = new WaypointTrigger();

        public Builder setTriggerType(ActionTypes.ActionTriggerType type) {
            t.triggerType = type;
            return this;
        }

        public Builder setReachPointParam(WaypointReachPointTriggerParam param) {
            t.reachPointParam = param;
            return this;
        }

        public Builder setIntervalTriggerParam(WaypointIntervalTriggerParam param) {
            t.intervalParam = param;
            return this;
        }

        public WaypointTrigger build() {
            return t;
        }
    }
}
