// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.util;

import gov.nasa.worldwind.geom.Sector;

public class Tile {
    public final Sector sector;
    public final Level level;
    public final int row;
    public final int column;

    public Tile(Sector sector, Level level, int row, int column) {
        this.sector = sector;
        this.level = level;
        this.row = row;
        this.column = column;
    }
}
