// Stand-in for the DJI Mobile SDK: a base station found by the RTK search.
package dji.common.flightcontroller.rtk;

public class RTKBaseStationInformation {
    private final long id;
    private final String name;

    public RTKBaseStationInformation(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getBaseStationID() {
        return id;
    }

    public String getBaseStationName() {
        return name;
    }
}
