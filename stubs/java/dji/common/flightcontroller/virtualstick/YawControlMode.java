// Stand-in for the DJI Mobile SDK: virtual-stick yaw meaning (heading in degrees, or degrees/s).
package dji.common.flightcontroller.virtualstick;

public enum YawControlMode {
    ANGLE, ANGULAR_VELOCITY;
}
