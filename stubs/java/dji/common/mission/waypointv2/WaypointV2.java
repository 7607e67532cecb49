// Stand-in for the DJI Mobile SDK: a V2 waypoint; altitude in metres above the take-off point.
package dji.common.mission.waypointv2;

import dji.common.model.LocationCoordinate2D;

/**
 * Keeps the coordinate, altitude, speed, heading mode and heading set through Builder.
 */
public class WaypointV2 {
    public LocationCoordinate2D coordinate;
    public double altitude;
    public float autoFlightSpeed;
    public WaypointV2MissionTypes.WaypointV2HeadingMode headingMode = WaypointV2MissionTypes.WaypointV2HeadingMode.AUTO;
    public float heading;

    public LocationCoordinate2D getCoordinate() {
        return coordinate;
    }

    public double getAltitude() {
        return altitude;
    }

    public static class Builder {
        private final WaypointV2 w = new WaypointV2();

        public Builder setCoordinate(LocationCoordinate2D coordinate) {
            w.coordinate = coordinate;
            return this;
        }

        public Builder setAltitude(double altitude) {
            w.altitude = altitude;
            return this;
        }

        /**
         * Path mode, damping distance and turn mode are dropped here, while the SDK's waypoint
         * keeps them.
         */
        public Builder setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode mode) {
            return this;
        }

        public Builder setDampingDistance(float distance) {
            return this;
        }

        public Builder setAutoFlightSpeed(float speed) {
            w.autoFlightSpeed = speed;
            return this;
        }

        public Builder setHeadingMode(WaypointV2MissionTypes.WaypointV2HeadingMode mode) {
            w.headingMode = mode;
            return this;
        }

        public Builder setHeading(float heading) {
            w.heading = heading;
            return this;
        }

        public Builder setTurnMode(WaypointV2MissionTypes.WaypointV2TurnMode mode) {
            return this;
        }

        public WaypointV2 build() {
            return w;
        }
    }
}
