// Stand-in for the DJI Mobile SDK: the gimbal. Its pitch turns to an absolute angle over the rotation's time (at
// once if none) and the rotate request is answered when it gets there; yaw follows the aircraft; its state is pushed
// when it changes and once a second.
package dji.sdk.gimbal;

import dji.common.gimbal.Attitude;
import dji.common.gimbal.GimbalState;
import dji.common.gimbal.Rotation;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Aircraft;

public class Gimbal {
    private volatile GimbalState.Callback stateCallback;
    private volatile boolean pitchRangeExtension;
    private float pitch, targetPitch, rate = Float.MAX_VALUE, pushedPitch = Float.NaN, pushedYaw;
    private CommonCallbacks.CompletionCallback rotateCallback;

    public void setStateCallback(GimbalState.Callback callback) {
        stateCallback = callback;
    }

    public void getPitchRangeExtensionEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        Aircraft.answer(callback, pitchRangeExtension);
    }

    public void setPitchRangeExtensionEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        pitchRangeExtension = enabled;
        Aircraft.answer(callback, null);
    }

    public synchronized void rotate(Rotation rotation, CommonCallbacks.CompletionCallback callback) {
        Aircraft.answer(rotateCallback, null);
        targetPitch = rotation.pitch;
        rate = rotation.time > 0 ? (float) (Math.abs(targetPitch - pitch) / rotation.time) : Float.MAX_VALUE;
        rotateCallback = callback;
    }

    /** Simulation: one step of dt seconds; aircraftYaw in degrees. */
    public synchronized void step(double dt, float aircraftYaw, boolean second) {
        float turn = (float) Math.min(Math.abs(targetPitch - pitch), rate * dt);
        pitch += Math.signum(targetPitch - pitch) * turn;
        if (pitch == targetPitch && rotateCallback != null) {
            Aircraft.answer(rotateCallback, null);
            rotateCallback = null;
        }
        GimbalState.Callback callback = stateCallback;
        if (callback != null && (second || pitch != pushedPitch || aircraftYaw != pushedYaw)) {
            pushedPitch = pitch;
            pushedYaw = aircraftYaw;
            callback.onUpdate(new GimbalState(new Attitude(pitch, 0, aircraftYaw)));
        }
    }
}
