// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.geom;

public class Position {
    public double latitude;
    public double longitude;
    public double altitude;

    public Position(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public Position(Position position) {
        this(position.latitude, position.longitude, position.altitude);
    }
}
