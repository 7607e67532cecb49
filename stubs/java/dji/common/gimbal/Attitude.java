// Stand-in for the DJI Mobile SDK: gimbal attitude in degrees.
package dji.common.gimbal;

public class Attitude {
    private final float pitch, roll, yaw;

    public Attitude(float pitch, float roll, float yaw) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public float getYaw() {
        return yaw;
    }
}
