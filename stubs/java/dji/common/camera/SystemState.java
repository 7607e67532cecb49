// Stand-in for the DJI Mobile SDK: what the simulated camera is doing.
package dji.common.camera;

public class SystemState {
    private final boolean recording;
    private final boolean shootingInterval;
    private final boolean shootingSingle;

    public SystemState(boolean recording, boolean shootingInterval, boolean shootingSingle) {
        this.recording = recording;
        this.shootingInterval = shootingInterval;
        this.shootingSingle = shootingSingle;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isShootingIntervalPhoto() {
        return shootingInterval;
    }

    public boolean isShootingSinglePhoto() {
        return shootingSingle;
    }

    /** The simulated camera never overheats. */
    public boolean isOverheating() {
        return false;
    }

    public interface Callback {
        void onUpdate(SystemState state);
    }
}
