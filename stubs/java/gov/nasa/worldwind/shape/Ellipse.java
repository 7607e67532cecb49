// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.shape;

import gov.nasa.worldwind.geom.Position;

/** An ellipse on the ground around a centre, radii in metres. */
public class Ellipse extends AbstractShape {
    private final Position center;
    private final double majorRadius;
    private final double minorRadius;

    public Ellipse(Position center, double majorRadius, double minorRadius, ShapeAttributes attributes) {
        super(attributes);
        this.center = center;
        this.majorRadius = majorRadius;
        this.minorRadius = minorRadius;
    }

    public Position getCenter() {
        return center;
    }

    public double getMajorRadius() {
        return majorRadius;
    }

    public double getMinorRadius() {
        return minorRadius;
    }
}
