// Stand-in for NASA WorldWind Android (3D globe renderer): keeps what the app gives it, draws nothing.
package gov.nasa.worldwind.shape;

import gov.nasa.worldwind.render.ImageOptions;
import gov.nasa.worldwind.render.Renderable;
import gov.nasa.worldwind.util.LevelSet;
import gov.nasa.worldwind.util.TileFactory;

/** Imagery laid on the globe in tiles: the renderer (absent here) would ask tileFactory for each tile of levelSet. */
public class TiledSurfaceImage implements Renderable {
    private LevelSet levelSet;
    private TileFactory tileFactory;
    private ImageOptions imageOptions;

    public LevelSet getLevelSet() {
        return levelSet;
    }

    public void setLevelSet(LevelSet levelSet) {
        this.levelSet = levelSet;
    }

    public TileFactory getTileFactory() {
        return tileFactory;
    }

    public void setTileFactory(TileFactory tileFactory) {
        this.tileFactory = tileFactory;
    }

    public ImageOptions getImageOptions() {
        return imageOptions;
    }

    public void setImageOptions(ImageOptions imageOptions) {
        this.imageOptions = imageOptions;
    }
}
