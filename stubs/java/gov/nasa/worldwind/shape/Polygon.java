// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.shape;

import java.util.List;

import gov.nasa.worldwind.geom.Position;

/** An area bounded by one ring of positions. */
public class Polygon extends AbstractShape {

    public Polygon(List<Position> positions, ShapeAttributes attributes) {
    }

    public void setFollowTerrain(boolean followTerrain) {
    }
}
