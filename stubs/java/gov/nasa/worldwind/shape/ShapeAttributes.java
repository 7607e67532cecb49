// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.shape;

import gov.nasa.worldwind.render.Color;

public class ShapeAttributes {

    public void setDrawVerticals(boolean drawVerticals) {
    }

    public void setInteriorColor(Color color) {
    }

    public void setOutlineColor(Color color) {
    }

    public void setOutlineWidth(float width) {
    }
}
