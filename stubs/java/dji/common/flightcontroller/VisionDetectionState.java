// Stand-in for the DJI Mobile SDK: obstacle sensing; nothing stands in the simulated sky.
package dji.common.flightcontroller;

public class VisionDetectionState {
    public VisionSystemWarning getSystemWarning() {
        return VisionSystemWarning.SAFE;
    }

    public interface Callback {
        void onUpdate(VisionDetectionState state);
    }
}
