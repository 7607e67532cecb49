// Stand-in for the DJI Mobile SDK: the RTK module of the enterprise models. When enabled it reports the aircraft's
// position as a fixed solution; the base-station search finds the one simulated station.
package dji.sdk.flightcontroller;

import dji.common.error.DJIError;
import dji.common.flightcontroller.RTKState;
import dji.common.flightcontroller.rtk.RTKBaseStationInformation;
import dji.common.flightcontroller.rtk.ReferenceStationSource;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Aircraft;

public class RTK {
    private static final RTKBaseStationInformation STATION = new RTKBaseStationInformation(1, "Base station 1");

    private volatile boolean enabled;
    private volatile ReferenceStationSource source = ReferenceStationSource.BASE_STATION;
    private volatile RTKState.Callback stateCallback;
    private volatile RTKBaseStationListCallback stationListCallback;

    public void setStateCallback(RTKState.Callback callback) {
        stateCallback = callback;
    }

    public void getRtkEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        Aircraft.answer(callback, enabled);
    }

    public void setRtkEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        this.enabled = enabled;
        Aircraft.answer(callback, null);
    }

    public void setReferenceStationSource(ReferenceStationSource source, CommonCallbacks.CompletionCallback callback) {
        this.source = source;
        Aircraft.answer(callback, null);
    }

    public void connectToBaseStation(long id, CommonCallbacks.CompletionCallback callback) {
        // Only the one simulated station's ID connects and any other ID fails at once, whereas the
        // SDK connects to stations its own search has found.
        Aircraft.answer(callback, id == STATION.getBaseStationID() ? null : new DJIError("No such base station"));
    }

    public void setRtkBaseStationListCallback(RTKBaseStationListCallback callback) {
        stationListCallback = callback;
    }

    /**
     * The search reports success at once and then lists the single simulated station, and only
     * while the source is the base station; it does not scan for stations in range as the SDK
     * does.
     */
    public void startSearchBaseStation(CommonCallbacks.CompletionCallback callback) {
        Aircraft.answer(callback, null);
        RTKBaseStationListCallback list = stationListCallback;
        if (list != null && source == ReferenceStationSource.BASE_STATION) {
            Aircraft.post(() -> list.onUpdate(new RTKBaseStationInformation[]{STATION}));
        }
    }

    void step(double latitude, double longitude, float altitude, double homeLatitude, double homeLongitude) {
        RTKState.Callback callback = stateCallback;
        if (callback != null) {
            callback.onUpdate(new RTKState(new LocationCoordinate2D(latitude, longitude), altitude,
                    new LocationCoordinate2D(homeLatitude, homeLongitude), enabled));
        }
    }

    public interface RTKBaseStationListCallback {
        void onUpdate(RTKBaseStationInformation[] stations);
    }
}
