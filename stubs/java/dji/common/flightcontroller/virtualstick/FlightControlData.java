// Stand-in for the DJI Mobile SDK: one virtual-stick command (meaning set by the control modes).
package dji.common.flightcontroller.virtualstick;

public class FlightControlData {
    public final float pitch, roll, yaw, verticalThrottle;

    public FlightControlData(float pitch, float roll, float yaw, float verticalThrottle) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
        this.verticalThrottle = verticalThrottle;
    }
}
