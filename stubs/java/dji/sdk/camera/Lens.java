// Stand-in for the DJI Mobile SDK: a camera lens with its exposure and focus settings (answering what was last
// set); each exposure change is pushed through the exposure callback.
package dji.sdk.camera;

import android.graphics.Point;
import android.graphics.PointF;

import dji.common.camera.ExposureSettings;
import dji.common.camera.SettingsDefinitions;
import dji.common.util.CommonCallbacks;

public class Lens {
    static final int FOCUS_RING_MAX = 1000;

    private final Camera camera;

    Lens(Camera camera) {
        this.camera = camera;
    }

    public void setExposureSettingsCallback(ExposureSettings.Callback callback) {
        camera.exposureCallback = callback;
        camera.pushExposure();
    }

    public void getAELock(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        camera.get("aeLock", callback);
    }

    public void setAELock(boolean lock, CommonCallbacks.CompletionCallback callback) {
        camera.set("aeLock", lock, callback);
    }

    public void getExposureMode(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ExposureMode> callback) {
        camera.get("exposureMode", callback);
    }

    public void setExposureMode(SettingsDefinitions.ExposureMode mode, CommonCallbacks.CompletionCallback callback) {
        camera.set("exposureMode", mode, callback);
    }

    /**
     * Accepted in any exposure mode here and simply stored, while the SDK rejects an ISO change
     * with an error unless the exposure mode lets ISO be set manually.
     */
    public void setISO(SettingsDefinitions.ISO iso, CommonCallbacks.CompletionCallback callback) {
        camera.set("iso", iso, callback);
    }

    public void setExposureCompensation(SettingsDefinitions.ExposureCompensation ev, CommonCallbacks.CompletionCallback callback) {
        camera.set("ev", ev, callback);
    }

    public void setAperture(SettingsDefinitions.Aperture aperture, CommonCallbacks.CompletionCallback callback) {
        camera.set("aperture", aperture, callback);
    }

    public void setShutterSpeed(SettingsDefinitions.ShutterSpeed speed, CommonCallbacks.CompletionCallback callback) {
        camera.set("shutter", speed, callback);
    }

    public void getFocusMode(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.FocusMode> callback) {
        camera.get("focusMode", callback);
    }

    public void setFocusMode(SettingsDefinitions.FocusMode mode, CommonCallbacks.CompletionCallback callback) {
        camera.set("focusMode", mode, callback);
    }

    public boolean isAdjustableFocalPointSupported() {
        // Fixed true in this stub, while the SDK answers according to the camera and lens in use.
        return true;
    }

    public void getFocusRingValue(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        camera.get("focusRing", callback);
    }

    public void setFocusRingValue(int value, CommonCallbacks.CompletionCallback callback) {
        camera.set("focusRing", Math.max(0, Math.min(FOCUS_RING_MAX, value)), callback);
    }

    public void getSpotMeteringTarget(CommonCallbacks.CompletionCallbackWith<Point> callback) {
        camera.get("spot", callback);
    }

    public void setSpotMeteringTarget(Point target, CommonCallbacks.CompletionCallback callback) {
        camera.set("spot", target, callback);
    }

    public void getFocusTarget(CommonCallbacks.CompletionCallbackWith<PointF> callback) {
        camera.get("focusTarget", callback);
    }

    public void setFocusTarget(PointF target, CommonCallbacks.CompletionCallback callback) {
        camera.set("focusTarget", target, callback);
    }
}
