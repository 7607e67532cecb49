// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.render;

/** A colour given as one ARGB int. */
public class Color {
    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public int toColorInt() {
        return argb;
    }
}
