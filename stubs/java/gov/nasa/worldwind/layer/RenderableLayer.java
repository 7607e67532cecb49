// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.layer;

import java.util.ArrayList;
import java.util.List;

import gov.nasa.worldwind.render.Renderable;

/**
 * Holds renderables in insertion order, plus a display name.
 */
public class RenderableLayer implements Layer {
    private final List<Renderable> renderables = new ArrayList<>();
    private String displayName;

    public RenderableLayer() {
    }

    public RenderableLayer(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The flag is ignored here, unlike WorldWind, whose layer stores it to govern picking.
     */
    public void setPickEnabled(boolean pickEnabled) {
    }

    public int count() {
        return renderables.size();
    }

    public Renderable getRenderable(int index) {
        return renderables.get(index);
    }

    public void addRenderable(Renderable renderable) {
        renderables.add(renderable);
    }

    public void addRenderable(int index, Renderable renderable) {
        renderables.add(index, renderable);
    }

    public boolean removeRenderable(Renderable renderable) {
        return renderables.remove(renderable);
    }

    public void clearRenderables() {
        renderables.clear();
    }
}
