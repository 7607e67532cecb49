// Stand-in for the DJI Mobile SDK: battery connection state.
package dji.common.battery;

public enum ConnectionState {
    NORMAL;
}
