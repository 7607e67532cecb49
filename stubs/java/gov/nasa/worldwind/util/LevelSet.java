// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.util;

/** The resolution levels a config describes; the renderer (absent here) would read them. */
public class LevelSet {

    public LevelSet(LevelSetConfig config) {
    }
}
