// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.render;

/** A colour given as one ARGB int. */
public class Color {

    public Color(int argb) {
    }
}
