// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.shape;

import gov.nasa.worldwind.geom.Position;

/** An ellipse on the ground around a centre, radii in metres. */
public class Ellipse extends AbstractShape {

    public Ellipse(Position center, double majorRadius, double minorRadius, ShapeAttributes attributes) {
    }
}
