// Stand-in for the DJI Mobile SDK: one RTK sample; the RTK position is the aircraft's position.
package dji.common.flightcontroller;

import dji.common.model.LocationCoordinate2D;

public class RTKState {
    private final LocationCoordinate2D location;
    private final float altitude;
    private final LocationCoordinate2D home;
    private final boolean used;

    public RTKState(LocationCoordinate2D location, float altitude, LocationCoordinate2D home, boolean used) {
        this.location = location;
        this.altitude = altitude;
        this.home = home;
        this.used = used;
    }

    public LocationCoordinate2D getFusionMobileStationLocation() {
        return location;
    }

    public float getFusionMobileStationAltitude() {
        return altitude;
    }

    public LocationCoordinate2D getHomePointLocation() {
        return home;
    }

    public boolean isRTKBeingUsed() {
        return used;
    }

    public PositioningSolution getPositioningSolution() {
        // Derived only from the used flag, so FLOAT never occurs here; the DJI SDK reports the
        // receiver's actual solution.
        return used ? PositioningSolution.FIXED_POINT : PositioningSolution.SINGLE_POINT;
    }

    public interface Callback {
        void onUpdate(RTKState state);
    }
}
