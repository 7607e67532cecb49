// Stand-in for the DJI Mobile SDK: aircraft attitude in degrees.
package dji.common.flightcontroller;

public class Attitude {
    public double pitch;
    public double roll;
    public double yaw;

    public Attitude(double pitch, double roll, double yaw) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
    }
}
