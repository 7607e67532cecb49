// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.util;

/** One resolution level of a LevelSet: tiles of tileWidth x tileHeight pixels. */
public class Level {
    public int levelNumber;
    public int tileWidth;
    public int tileHeight;
}
