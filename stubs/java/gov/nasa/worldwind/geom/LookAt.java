// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.geom;

public class LookAt {
    public double latitude;
    public double longitude;
    public double altitude;
    public int altitudeMode;
    public double range;
    public double heading;
    public double tilt;
    public double roll;

    public LookAt() {
    }

    public LookAt(double latitude, double longitude, double altitude, int altitudeMode,
                  double range, double heading, double tilt, double roll) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.altitudeMode = altitudeMode;
        this.range = range;
        this.heading = heading;
        this.tilt = tilt;
        this.roll = roll;
    }
}
