// Stand-in for the DJI Mobile SDK: GPS signal level 0-5.
package dji.common.flightcontroller;

public enum GPSSignalLevel {
    LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5;

    public int value() {
        return ordinal();
    }
}
