// Stand-in for the DJI Mobile SDK: link quality in percent, pushed by AirLink.
package dji.common.airlink;

public interface SignalQualityCallback {
    void onUpdate(int signalPercent);
}
