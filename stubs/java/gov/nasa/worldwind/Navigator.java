// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind;

import gov.nasa.worldwind.geom.LookAt;
import gov.nasa.worldwind.globe.Globe;

/** Holds the camera as the last LookAt it was given. */
public class Navigator {
    private final LookAt lookAt = new LookAt();

    public void setAsLookAt(Globe globe, LookAt src) {
        copy(src, lookAt);
    }

    public LookAt getAsLookAt(Globe globe, LookAt result) {
        copy(lookAt, result);
        return result;
    }

    private static void copy(LookAt from, LookAt to) {
        to.latitude = from.latitude;
        to.longitude = from.longitude;
        to.altitude = from.altitude;
        to.altitudeMode = from.altitudeMode;
        to.range = from.range;
        to.heading = from.heading;
        to.tilt = from.tilt;
        to.roll = from.roll;
    }
}
