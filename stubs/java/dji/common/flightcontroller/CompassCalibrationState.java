// Stand-in for the DJI Mobile SDK: compass calibration steps with the numbers the app shows (0 horizontal, 1 vertical, 2 done, 4 idle; the simulated calibration never fails).
package dji.common.flightcontroller;

public enum CompassCalibrationState {
    HORIZONTAL(0), VERTICAL(1), SUCCESSFUL(2), NOT_CALIBRATING(4);

    private final int value;

    CompassCalibrationState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public interface Callback {
        void onUpdate(CompassCalibrationState state);
    }
}
