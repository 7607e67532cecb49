// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind;

public class WorldWind {
    public static final int ABSOLUTE = 0;
    public static final int CLAMP_TO_GROUND = 1;
    public static final int RELATIVE_TO_GROUND = 2;
}
