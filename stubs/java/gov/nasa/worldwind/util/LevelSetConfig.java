// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.util;

import gov.nasa.worldwind.geom.Sector;

public class LevelSetConfig {
    public Sector sector;
    public double firstLevelDelta;
    public int numLevels;
    public int tileWidth;
    public int tileHeight;

    public LevelSetConfig(Sector sector, double firstLevelDelta, int numLevels, int tileWidth, int tileHeight) {
        this.sector = sector;
        this.firstLevelDelta = firstLevelDelta;
        this.numLevels = numLevels;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }
}
