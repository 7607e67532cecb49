// Stand-in for the DJI Mobile SDK: the Lidar of the enterprise models. Its IMU preheats for 10 s after connecting;
// recording commands move its status (starting/started, paused, resumed, stopping/stopped); the recording time is
// the moment (epoch ms, as the app shows it) the recording started, 0 before any. Listeners hear status, time and
// preheat once a second.
package dji.sdk.lidar;

import dji.common.perception.DJILidarIMUPreheatStatus;
import dji.common.perception.DJILidarPointCloudRecord;
import dji.common.perception.RecordingStatus;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Aircraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Lidar {
    private static final int PREHEAT_SECONDS = 10;

    private final List<DJIPointCloudStatusListener> listeners = new CopyOnWriteArrayList<>();
    private volatile RecordingStatus status = RecordingStatus.STOPPED;
    private long recordingTime;
    private int seconds;

    public void addPointCloudStatusListener(DJIPointCloudStatusListener listener) {
        listeners.add(listener);
    }

    public void removePointCloudStatusListener(DJIPointCloudStatusListener listener) {
        listeners.remove(listener);
    }

    public void pointCloudRecord(DJILidarPointCloudRecord command, CommonCallbacks.CompletionCallback callback) {
        switch (command) {
            case START_POINT_CLOUD_RECORDING:
                recordingTime = System.currentTimeMillis();
                status = RecordingStatus.STARTING;
                break;
            case PAUSE_POINT_CLOUD_RECORDING:
                status = RecordingStatus.PAUSED;
                break;
            case RESUME_POINT_CLOUD_RECORDING:
                status = RecordingStatus.RESUMED;
                break;
            default:
                status = RecordingStatus.STOPPING;
        }
        Aircraft.answer(callback, null);
    }

    /** Simulation: one second passes. */
    public void step() {
        DJILidarIMUPreheatStatus preheat = ++seconds > PREHEAT_SECONDS
                ? DJILidarIMUPreheatStatus.PREHEAT_COMPLETED : DJILidarIMUPreheatStatus.PREHEATING;
        for (DJIPointCloudStatusListener listener : listeners) {
            listener.onPointCloudRecordStatusChange(status);
            listener.onPointCloudRecordStatusRecordingTimeChange(recordingTime);
            listener.onIMUPreHeatStatusChange(preheat);
        }
        if (status == RecordingStatus.STARTING) {
            status = RecordingStatus.STARTED;
        } else if (status == RecordingStatus.STOPPING) {
            status = RecordingStatus.STOPPED;
        }
    }

    public interface DJIPointCloudStatusListener {
        void onPointCloudRecordStatusChange(RecordingStatus status);

        void onPointCloudRecordStatusRecordingTimeChange(long recordingTime);

        void onIMUPreHeatStatusChange(DJILidarIMUPreheatStatus status);
    }
}
