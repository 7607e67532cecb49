// Stand-in for the DJI Mobile SDK: Lidar recording status with the numbers the app shows.
package dji.common.perception;

public enum RecordingStatus {
    STARTING(0), STARTED(1), PAUSED(2), RESUMED(3), STOPPING(4), STOPPED(5);

    private final int value;

    RecordingStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
