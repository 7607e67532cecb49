// Stand-in for the DJI Mobile SDK: a V1 waypoint mission as built by the app.
package dji.common.mission.waypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the waypoints, finished action, gimbal pitch flag and auto speed set through Builder,
 * whose build returns its one mission.
 */
public class WaypointMission {
    public final List<Waypoint> waypoints = new ArrayList<>();
    public WaypointMissionFinishedAction finishedAction = WaypointMissionFinishedAction.NO_ACTION;
    public boolean gimbalPitchRotationEnabled;
    public float autoFlightSpeed = 5;

    public int getWaypointCount() {
        return waypoints.size();
    }

    public List<Waypoint> getWaypointList() {
        return waypoints;
    }

    public static class Builder {
        private final WaypointMission m = new WaypointMission();

        /**
         * Heading mode is dropped here, as are max speed, first-waypoint mode, RC-loss exit and
         * path mode below; the SDK's mission keeps them all.
         */
        public Builder headingMode(WaypointMissionHeadingMode mode) {
            return this;
        }

        public Builder finishedAction(WaypointMissionFinishedAction action) {
            m.finishedAction = action;
            return this;
        }

        public Builder setGimbalPitchRotationEnabled(boolean enabled) {
            m.gimbalPitchRotationEnabled = enabled;
            return this;
        }

        public Builder autoFlightSpeed(float speed) {
            m.autoFlightSpeed = speed;
            return this;
        }

        public Builder maxFlightSpeed(float speed) {
            return this;
        }

        public Builder gotoFirstWaypointMode(WaypointMissionGotoWaypointMode mode) {
            return this;
        }

        public Builder setExitMissionOnRCSignalLostEnabled(boolean enabled) {
            return this;
        }

        public Builder flightPathMode(WaypointMissionFlightPathMode mode) {
            return this;
        }

        public Builder addWaypoint(Waypoint waypoint) {
            m.waypoints.add(waypoint);
            return this;
        }

        public WaypointMission build() {
            return m;
        }
    }
}
