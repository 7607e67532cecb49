// Stand-in for the DJI Mobile SDK: an error of the V2 waypoint operator.
package dji.common.error;

public class DJIWaypointV2Error extends DJIError {
    public DJIWaypointV2Error(String description) {
        super(description);
    }
}
