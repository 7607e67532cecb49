// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.util;

/** numLevels levels, each with half the tile size in degrees of the one before. */
public class LevelSet {
    private final Level[] levels;

    public LevelSet(LevelSetConfig config) {
        levels = new Level[config.numLevels];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new Level(i, config.firstLevelDelta / (1 << i), config.tileWidth, config.tileHeight);
        }
    }

    public int numLevels() {
        return levels.length;
    }

    public Level level(int levelNumber) {
        return levels[levelNumber];
    }
}
