// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.shape;

import gov.nasa.worldwind.render.Color;

public class ShapeAttributes {
    private boolean drawVerticals;
    private Color interiorColor;
    private Color outlineColor;
    private float outlineWidth = 1;

    public boolean isDrawVerticals() {
        return drawVerticals;
    }

    public void setDrawVerticals(boolean drawVerticals) {
        this.drawVerticals = drawVerticals;
    }

    public Color getInteriorColor() {
        return interiorColor;
    }

    public void setInteriorColor(Color color) {
        this.interiorColor = color;
    }

    public Color getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor(Color color) {
        this.outlineColor = color;
    }

    public float getOutlineWidth() {
        return outlineWidth;
    }

    public void setOutlineWidth(float width) {
        this.outlineWidth = width;
    }
}
