// Stand-in for the DJI Mobile SDK: a gimbal rotation; yaw Float.MAX_VALUE leaves yaw alone, time in seconds.
package dji.common.gimbal;

public class Rotation {
    public RotationMode mode;
    public float pitch, roll, yaw = Float.MAX_VALUE;
    public double time;

    public static class Builder {
        private final Rotation r = new Rotation();

        public Builder mode(RotationMode mode) {
            r.mode = mode;
            return this;
        }

        public Builder pitch(float pitch) {
            r.pitch = pitch;
            return this;
        }

        public Builder roll(float roll) {
            r.roll = roll;
            return this;
        }

        public Builder yaw(float yaw) {
            r.yaw = yaw;
            return this;
        }

        public Builder time(double time) {
            r.time = time;
            return this;
        }

        public Rotation build() {
            return r;
        }
    }
}
