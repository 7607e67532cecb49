// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.shape;

import java.util.List;

import gov.nasa.worldwind.geom.Position;

/** A line through positions; getPositions gives back the list it holds, so appending to it works. */
public class Path extends AbstractShape {
    private List<Position> positions;

    public Path(List<Position> positions, ShapeAttributes attributes) {
        this.positions = positions;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }

    public void setFollowTerrain(boolean followTerrain) {
    }

    public void setExtrude(boolean extrude) {
    }
}
