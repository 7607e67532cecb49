// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.shape;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.render.ImageSource;

/** An image pinned at a position, turned by imageRotation degrees. */
public class Placemark extends AbstractShape {
    private Position position;
    private final ImageSource imageSource;
    private double imageRotation;

    private Placemark(Position position, ImageSource imageSource) {
        super(null);
        this.position = position;
        this.imageSource = imageSource;
    }

    public static Placemark createWithImage(Position position, ImageSource imageSource) {
        return new Placemark(position, imageSource);
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public ImageSource getImageSource() {
        return imageSource;
    }

    public double getImageRotation() {
        return imageRotation;
    }

    public void setImageRotation(double degrees) {
        this.imageRotation = degrees;
    }
}
