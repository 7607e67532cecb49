// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.util;

/** One resolution level of a LevelSet: tiles tileDelta degrees wide of tileWidth x tileHeight pixels. */
public class Level {
    public final int levelNumber;
    public final double tileDelta;
    public final int tileWidth;
    public final int tileHeight;

    public Level(int levelNumber, double tileDelta, int tileWidth, int tileHeight) {
        this.levelNumber = levelNumber;
        this.tileDelta = tileDelta;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }
}
