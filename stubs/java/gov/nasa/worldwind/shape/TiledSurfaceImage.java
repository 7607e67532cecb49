// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.shape;

import gov.nasa.worldwind.render.ImageOptions;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.util.LevelSet;
import gov.nasa.worldwind.util.TileFactory;

/** Imagery laid on the globe in tiles: the renderer (absent here) would ask tileFactory for each tile of levelSet. */
public class TiledSurfaceImage implements Renderable {

    public void setLevelSet(LevelSet levelSet) {
    }

    public void setTileFactory(TileFactory tileFactory) {
    }

    public void setImageOptions(ImageOptions imageOptions) {
    }
}
