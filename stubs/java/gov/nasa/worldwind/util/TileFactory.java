// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.util;

import gov.nasa.worldwind.geom.Sector;

public interface TileFactory {
    Tile createTile(Sector sector, Level level, int row, int column);
}
