// Stand-in for the DJI Mobile SDK: the Bluetooth connector, unused by the simulation.
package dji.sdk.sdkmanager;

public class BluetoothProductConnector {
}
