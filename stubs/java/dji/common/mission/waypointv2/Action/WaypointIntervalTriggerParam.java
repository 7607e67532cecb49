// Stand-in for the DJI Mobile SDK: an interval trigger's kind, interval and starting waypoint.
package dji.common.mission.waypointv2.Action;

/**
 * Keeps the interval type, interval and start index set through Builder.
 */
public class WaypointIntervalTriggerParam {
    public ActionTypes.ActionIntervalType type;
    public float interval;
    public int startIndex;

    public static class Builder {
        private final WaypointIntervalTriggerParam p = new WaypointIntervalTriggerParam();

        public Builder setType(ActionTypes.ActionIntervalType type) {
            p.type = type;
            return this;
        }

        public Builder setInterval(float interval) {
            p.interval = interval;
            return this;
        }

        public Builder setStartIndex(int index) {
            p.startIndex = index;
            return this;
        }

        public WaypointIntervalTriggerParam build() {
            return p;
        }
    }
}
