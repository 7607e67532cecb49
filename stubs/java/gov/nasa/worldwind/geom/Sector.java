// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.geom;

/** A latitude/longitude rectangle in degrees, given by its south-west corner and its size. */
public class Sector {
    private final double minLatitude;
    private final double minLongitude;
    private final double deltaLatitude;
    private final double deltaLongitude;

    public Sector(double minLatitude, double minLongitude, double deltaLatitude, double deltaLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.deltaLatitude = deltaLatitude;
        this.deltaLongitude = deltaLongitude;
    }

    public double minLatitude() {
        return minLatitude;
    }

    public double maxLatitude() {
        return minLatitude + deltaLatitude;
    }

    public double minLongitude() {
        return minLongitude;
    }

    public double maxLongitude() {
        return minLongitude + deltaLongitude;
    }
}
