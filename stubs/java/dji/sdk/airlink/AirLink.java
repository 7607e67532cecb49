// Stand-in for the DJI Mobile SDK: the radio link; the simulated link is perfect and pushes 100 % once a second.
package dji.sdk.airlink;

import dji.common.airlink.SignalQualityCallback;

public class AirLink {
    private final OcuSyncLink ocuSyncLink = new OcuSyncLink();
    private volatile SignalQualityCallback uplinkCallback, downlinkCallback;

    public OcuSyncLink getOcuSyncLink() {
        return ocuSyncLink;
    }

    public void setUplinkSignalQualityCallback(SignalQualityCallback callback) {
        uplinkCallback = callback;
    }

    public void setDownlinkSignalQualityCallback(SignalQualityCallback callback) {
        downlinkCallback = callback;
    }

    /** Simulation: one second passes. */
    public void step() {
        SignalQualityCallback up = uplinkCallback, down = downlinkCallback;
        if (up != null) {
            up.onUpdate(100);
        }
        if (down != null) {
            down.onUpdate(100);
        }
    }

    public interface CountryCodeCallback {
        void onRequireUpdateCountryCode();
    }
}
