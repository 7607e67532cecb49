// Stand-in for the DJI Mobile SDK: a V1 waypoint; altitude in metres above the take-off point, speed 0 = the
// mission's speed; the photo intervals apply on the leg that starts here.
package dji.common.mission.waypoint;

import dji.common.model.LocationCoordinate2D;

import java.util.ArrayList;
import java.util.List;

public class Waypoint {
    public LocationCoordinate2D coordinate;
    public float altitude;
    public float gimbalPitch;
    public int heading;
    public float speed;
    public float cornerRadiusInMeters;
    public WaypointTurnMode turnMode = WaypointTurnMode.CLOCKWISE;
    public float shootPhotoTimeInterval;
    public float shootPhotoDistanceInterval;
    public final List<WaypointAction> waypointActions = new ArrayList<>();

    public Waypoint(double latitude, double longitude, float altitude) {
        coordinate = new LocationCoordinate2D(latitude, longitude);
        this.altitude = altitude;
    }

    public boolean addAction(WaypointAction action) {
        return waypointActions.add(action);
    }
}
