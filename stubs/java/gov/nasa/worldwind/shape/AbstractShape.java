// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.shape;

import gov.nasa.worldwind.render.Renderable;

public abstract class AbstractShape implements Renderable {

    public void setAltitudeMode(int altitudeMode) {
    }
}
