// Stand-in for the DJI Mobile SDK: the waypoint a reach-point trigger waits for.
package dji.common.mission.waypointv2.Action;

public class WaypointReachPointTriggerParam {
    public int startIndex;

    public static class Builder {
        private final WaypointReachPointTriggerParam p = new WaypointReachPointTriggerParam();

        public Builder setStartIndex(int index) {
            p.startIndex = index;
            return this;
        }

        public WaypointReachPointTriggerParam build() {
            return p;
        }
    }
}
