// Stand-in for the DJI Mobile SDK: obstacle avoidance setting and sensing (nothing to sense in the simulation).
package dji.sdk.flightcontroller;

import dji.common.flightcontroller.VisionDetectionState;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Aircraft;

public class FlightAssistant {
    private volatile boolean collisionAvoidance;
    private volatile VisionDetectionState.Callback visionCallback;

    public void getCollisionAvoidanceEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        Aircraft.answer(callback, collisionAvoidance);
    }

    public void setCollisionAvoidanceEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        collisionAvoidance = enabled;
        Aircraft.answer(callback, null);
    }

    public void setVisionDetectionStateUpdatedCallback(VisionDetectionState.Callback callback) {
        visionCallback = callback;
    }

    void step() {
        VisionDetectionState.Callback callback = visionCallback;
        if (callback != null) {
            // An empty detection state each second, while the real sensors report distances to
            // detected obstacles.
            callback.onUpdate(new VisionDetectionState());
        }
    }
}
