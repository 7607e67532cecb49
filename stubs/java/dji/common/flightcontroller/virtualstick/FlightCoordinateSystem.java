// Stand-in for the DJI Mobile SDK: frame of virtual-stick roll/pitch velocities.
package dji.common.flightcontroller.virtualstick;

public enum FlightCoordinateSystem {
    BODY;
}
