// Stand-in for the DJI Mobile SDK: virtual-stick roll/pitch meaning (m/s).
package dji.common.flightcontroller.virtualstick;

public enum RollPitchControlMode {
    VELOCITY;
}
