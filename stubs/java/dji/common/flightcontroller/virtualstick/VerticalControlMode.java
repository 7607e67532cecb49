// Stand-in for the DJI Mobile SDK: virtual-stick throttle meaning (m/s up, or altitude in m).
package dji.common.flightcontroller.virtualstick;

public enum VerticalControlMode {
    VELOCITY, POSITION;
}
