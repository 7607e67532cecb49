// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.shape;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.render.ImageSource;

/** An image pinned at a position, turned by imageRotation degrees. */
public class Placemark extends AbstractShape {

    public static Placemark createWithImage(Position position, ImageSource imageSource) {
        return new Placemark();
    }

    public void setPosition(Position position) {
    }

    public void setImageRotation(double degrees) {
    }
}
