// Stand-in for the DJI Mobile SDK: one state sample the simulated flight controller pushes.
package dji.common.flightcontroller;

import dji.common.model.LocationCoordinate2D;

public class FlightControllerState {
    private final LocationCoordinate3D location;
    private final LocationCoordinate2D home;
    private final float velocityX, velocityY, velocityZ;
    private final Attitude attitude;
    private final boolean motorsOn;
    private final boolean goingHome;

    /** Velocities in m/s: x north, y east, z down. */
    public FlightControllerState(LocationCoordinate3D location, LocationCoordinate2D home, float velocityX, float velocityY,
                                 float velocityZ, Attitude attitude, boolean motorsOn, boolean goingHome) {
        this.location = location;
        this.home = home;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.velocityZ = velocityZ;
        this.attitude = attitude;
        this.motorsOn = motorsOn;
        this.goingHome = goingHome;
    }

    public LocationCoordinate3D getAircraftLocation() {
        return location;
    }

    public LocationCoordinate2D getHomeLocation() {
        return home;
    }

    public float getVelocityX() {
        return velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public float getVelocityZ() {
        return velocityZ;
    }

    /** Open sky: full signal. */
    public GPSSignalLevel getGPSSignalLevel() {
        return GPSSignalLevel.LEVEL_5;
    }

    public int getSatelliteCount() {
        // Fixed at 18 wherever the aircraft is; the DJI SDK reports the number of satellites
        // actually tracked.
        return 18;
    }

    public Attitude getAttitude() {
        return attitude;
    }

    public boolean areMotorsOn() {
        return motorsOn;
    }

    public boolean isGoingHome() {
        return goingHome;
    }

    /** Calm air. */
    public FlightWindWarning getFlightWindWarning() {
        return FlightWindWarning.LEVEL_0;
    }

    public interface Callback {
        void onUpdate(FlightControllerState state);
    }
}
