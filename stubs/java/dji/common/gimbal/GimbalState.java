// Stand-in for the DJI Mobile SDK: one gimbal sample.
package dji.common.gimbal;

public class GimbalState {
    private final Attitude attitude;

    public GimbalState(Attitude attitude) {
        this.attitude = attitude;
    }

    public Attitude getAttitudeInDegrees() {
        return attitude;
    }

    public interface Callback {
        void onUpdate(GimbalState state);
    }
}
