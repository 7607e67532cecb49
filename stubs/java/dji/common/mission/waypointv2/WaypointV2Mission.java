// Stand-in for the DJI Mobile SDK: a V2 waypoint mission as built by the app.
package dji.common.mission.waypointv2;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the waypoints, finished action and auto speed set through Builder.
 */
public class WaypointV2Mission {
    public final List<WaypointV2> waypoints = new ArrayList<>();
    public WaypointV2MissionTypes.MissionFinishedAction finishedAction = WaypointV2MissionTypes.MissionFinishedAction.NO_ACTION;
    public float autoFlightSpeed = 5;

    public int getWaypointCount() {
        return waypoints.size();
    }

    public List<WaypointV2> getWaypointList() {
        return waypoints;
    }

    public static class Builder {
        private final WaypointV2Mission m = new WaypointV2Mission();

        /**
         * Repeat times, max speed, first-waypoint mode and RC-loss exit are dropped here, while
         * the SDK's mission keeps them.
         */
        public Builder setRepeatTimes(int times) {
            return this;
        }

        public Builder setFinishedAction(WaypointV2MissionTypes.MissionFinishedAction action) {
            m.finishedAction = action;
            return this;
        }

        public Builder setAutoFlightSpeed(float speed) {
            m.autoFlightSpeed = speed;
            return this;
        }

        public Builder setMaxFlightSpeed(float speed) {
            return this;
        }

        public Builder setGotoFirstWaypointMode(WaypointV2MissionTypes.MissionGotoWaypointMode mode) {
            return this;
        }

        public Builder setExitMissionOnRCSignalLostEnabled(boolean enabled) {
            return this;
        }

        public Builder addWaypoint(WaypointV2 waypoint) {
            m.waypoints.add(waypoint);
            return this;
        }

        public int getWaypointCount() {
            return m.waypoints.size();
        }

        public WaypointV2Mission build() {
            return m;
        }
    }
}
