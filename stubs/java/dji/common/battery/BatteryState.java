// Stand-in for the DJI Mobile SDK: one reading of the simulated battery.
package dji.common.battery;

public class BatteryState {
    private final int chargeRemainingInPercent;
    private final int voltage;
    private final int current;

    public BatteryState(int chargeRemainingInPercent, int voltage, int current) {
        this.chargeRemainingInPercent = chargeRemainingInPercent;
        this.voltage = voltage;
        this.current = current;
    }

    public int getChargeRemainingInPercent() {
        return chargeRemainingInPercent;
    }

    /** In mV. */
    public int getVoltage() {
        return voltage;
    }

    /** In mA. */
    public int getCurrent() {
        return current;
    }

    public ConnectionState getConnectionState() {
        // Always NORMAL here, whatever the other readings say; the DJI SDK reports the battery's
        // actual connection state.
        return ConnectionState.NORMAL;
    }

    public interface Callback {
        void onUpdate(BatteryState state);
    }
}
