// Stand-in for the DJI Mobile SDK: the battery. It starts full and drains while the motors run (a full charge
// lasts 30 minutes); its state is pushed once a second.
package dji.sdk.battery;

import dji.common.battery.BatteryState;

public class Battery {
    private static final double FLIGHT_SECONDS = 1800;

    private volatile BatteryState.Callback stateCallback;
    private double charge = 100;

    public void setStateCallback(BatteryState.Callback callback) {
        stateCallback = callback;
    }

    /** Simulation: one second passes. */
    public void step(boolean motorsOn) {
        if (motorsOn) {
            charge = Math.max(0, charge - 100 / FLIGHT_SECONDS);
        }
        BatteryState.Callback callback = stateCallback;
        if (callback != null) {
            callback.onUpdate(new BatteryState((int) Math.ceil(charge), 13200 + (int) (42 * charge), motorsOn ? 15000 : 300));
        }
    }
}
