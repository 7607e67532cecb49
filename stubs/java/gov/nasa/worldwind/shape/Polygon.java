// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.shape;

import java.util.List;

import gov.nasa.worldwind.geom.Position;

/** An area bounded by one ring of positions. */
public class Polygon extends AbstractShape {
    private final List<Position> boundary;
    private boolean followTerrain;

    public Polygon(List<Position> positions, ShapeAttributes attributes) {
        super(attributes);
        this.boundary = positions;
    }

    public List<Position> getBoundary() {
        return boundary;
    }

    public boolean isFollowTerrain() {
        return followTerrain;
    }

    public void setFollowTerrain(boolean followTerrain) {
        this.followTerrain = followTerrain;
    }
}
