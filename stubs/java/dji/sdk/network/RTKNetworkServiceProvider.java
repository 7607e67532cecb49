// Stand-in for the DJI Mobile SDK: the network RTK service; it takes any settings and plan and starts and stops
// at once (no server is contacted).
package dji.sdk.network;

import dji.common.flightcontroller.rtk.NetworkServicePlanType;
import dji.common.flightcontroller.rtk.NetworkServiceSettings;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Aircraft;

public class RTKNetworkServiceProvider {
    private static final RTKNetworkServiceProvider instance = new RTKNetworkServiceProvider();

    public static RTKNetworkServiceProvider getInstance() {
        return instance;
    }

    public void setCustomNetworkSettings(NetworkServiceSettings settings) {
    }

    public void activateNetworkService(NetworkServicePlanType plan, CommonCallbacks.CompletionCallback callback) {
        Aircraft.answer(callback, null);
    }

    public void startNetworkService(CommonCallbacks.CompletionCallback callback) {
        Aircraft.answer(callback, null);
    }

    public void stopNetworkService(CommonCallbacks.CompletionCallback callback) {
        Aircraft.answer(callback, null);
    }
}
