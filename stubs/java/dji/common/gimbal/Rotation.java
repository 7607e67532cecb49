// Stand-in for the DJI Mobile SDK: a gimbal rotation; the simulated gimbal turns its pitch only (mode, roll and yaw
// are taken and dropped), time in seconds.
package dji.common.gimbal;

public class Rotation {
    public float pitch;
    public double time;

    public static class Builder {
        private final Rotation r = new Rotation();

        public Builder mode(RotationMode mode) {
            return this;
        }

        public Builder pitch(float pitch) {
            r.pitch = pitch;
            return this;
        }

        public Builder roll(float roll) {
            return this;
        }

        public Builder yaw(float yaw) {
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
