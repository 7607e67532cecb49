// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.shape;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.render.Renderable;

public abstract class AbstractShape implements Renderable {
    protected ShapeAttributes attributes;
    protected int altitudeMode = WorldWind.ABSOLUTE;

    protected AbstractShape(ShapeAttributes attributes) {
        this.attributes = attributes;
    }

    public ShapeAttributes getAttributes() {
        return attributes;
    }

    public int getAltitudeMode() {
        return altitudeMode;
    }

    public void setAltitudeMode(int altitudeMode) {
        this.altitudeMode = altitudeMode;
    }
}
