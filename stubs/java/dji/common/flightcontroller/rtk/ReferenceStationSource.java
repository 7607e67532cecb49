// Stand-in for the DJI Mobile SDK: where RTK corrections come from.
package dji.common.flightcontroller.rtk;

public enum ReferenceStationSource {
    BASE_STATION, NETWORK_RTK, CUSTOM_NETWORK_SERVICE;
}
