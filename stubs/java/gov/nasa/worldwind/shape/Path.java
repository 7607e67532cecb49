// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.shape;

import java.util.List;

import gov.nasa.worldwind.geom.Position;

/** A line through positions; getPositions gives back the list it holds, so appending to it works. */
public class Path extends AbstractShape {
    private List<Position> positions;
    private boolean followTerrain;
    private boolean extrude;

    public Path(List<Position> positions, ShapeAttributes attributes) {
        super(attributes);
        this.positions = positions;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }

    public boolean isFollowTerrain() {
        return followTerrain;
    }

    public void setFollowTerrain(boolean followTerrain) {
        this.followTerrain = followTerrain;
    }

    public boolean isExtrude() {
        return extrude;
    }

    public void setExtrude(boolean extrude) {
        this.extrude = extrude;
    }
}
