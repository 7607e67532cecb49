// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.layer;

/** The globe's plain base layer, under every other one. */
public class BackgroundLayer extends RenderableLayer {
    public BackgroundLayer() {
        super("Background");
    }
}
