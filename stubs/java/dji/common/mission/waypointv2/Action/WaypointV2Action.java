// Stand-in for the DJI Mobile SDK: a V2 waypoint action (trigger + actuator).
package dji.common.mission.waypointv2.Action;

/**
 * Pairs an action ID with a trigger and an actuator, set through Builder.
 */
public class WaypointV2Action {
    public int actionId;
    public WaypointTrigger trigger;
    public WaypointActuator actuator;

    public static class Builder {
        private final WaypointV2Action a = new WaypointV2Action();

        public Builder setActionID(int id) {
            a.actionId = id;
            return this;
        }

        public Builder setTrigger(WaypointTrigger trigger) {
            a.trigger = trigger;
            return this;
        }

        public Builder setActuator(WaypointActuator actuator) {
            a.actuator = actuator;
            return this;
        }

        public WaypointV2Action build() {
            return a;
        }
    }
}
