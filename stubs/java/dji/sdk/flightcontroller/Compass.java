// Stand-in for the DJI Mobile SDK: the compass. It reads the simulated heading and has no error; a calibration runs
// 5 s horizontal, 5 s vertical, then reports success and ends (states pushed each step through the callback).
package dji.sdk.flightcontroller;

import dji.common.flightcontroller.CompassCalibrationState;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Aircraft;

public class Compass {
    private static final double STAGE_SECONDS = 5;

    private final FlightController flightController;
    private volatile CompassCalibrationState.Callback calibrationCallback;
    private volatile boolean calibrating;
    private double calibrationTime;

    Compass(FlightController flightController) {
        this.flightController = flightController;
    }

    public float getHeading() {
        return (float) flightController.getHeading();
    }

    public boolean isCalibrating() {
        return calibrating;
    }

    /**
     * Fixed false here, while the SDK reports the compass's actual error state.
     */
    public boolean hasError() {
        return false;
    }

    public void startCalibration(CommonCallbacks.CompletionCallback callback) {
        calibrationTime = 0;
        calibrating = true;
        Aircraft.answer(callback, null);
    }

    public void stopCalibration(CommonCallbacks.CompletionCallback callback) {
        calibrating = false;
        Aircraft.answer(callback, null);
    }

    public void setCalibrationStateCallback(CompassCalibrationState.Callback callback) {
        calibrationCallback = callback;
    }

    void step(double dt) {
        if (!calibrating) {
            return;
        }
        calibrationTime += dt;
        // Stages advance on elapsed time alone (below 5 s horizontal, below 10 s vertical, then
        // success), while the real aircraft advances only as it is rotated through each stage.
        CompassCalibrationState state = calibrationTime < STAGE_SECONDS ? CompassCalibrationState.HORIZONTAL
                : calibrationTime < 2 * STAGE_SECONDS ? CompassCalibrationState.VERTICAL : CompassCalibrationState.SUCCESSFUL;
        CompassCalibrationState.Callback callback = calibrationCallback;
        if (callback != null) {
            callback.onUpdate(state);
        }
        if (state == CompassCalibrationState.SUCCESSFUL) {
            calibrating = false;
            if (callback != null) {
                callback.onUpdate(CompassCalibrationState.NOT_CALIBRATING);
            }
        }
    }
}
