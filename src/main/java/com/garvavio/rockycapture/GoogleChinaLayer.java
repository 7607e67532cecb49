package com.garvavio.rockycapture;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.layer.RenderableLayer;
import gov.nasa.worldwind.render.ImageOptions;
import gov.nasa.worldwind.render.ImageSource;
import gov.nasa.worldwind.render.ImageTile;
import gov.nasa.worldwind.shape.TiledSurfaceImage;
import gov.nasa.worldwind.util.Level;
import gov.nasa.worldwind.util.LevelSet;
import gov.nasa.worldwind.util.LevelSetConfig;
import gov.nasa.worldwind.util.Logger;
import gov.nasa.worldwind.util.Tile;
import gov.nasa.worldwind.util.TileFactory;

// 使用天地图 API
public class GoogleChinaLayer extends RenderableLayer implements TileFactory {

    /**
     * Constructs a tiled image layer that retrieves images from the specified URL template.
     *
     * @param displayName    the name to display for this layer.
     * @param urlAddress     the URL address of the service from which to retrieve the layer's tile images.
     */
    public GoogleChinaLayer(String displayName, String urlAddress) {
        // The address template is required, and every tile URL is built from it by replacing {x},
        // {y} and {z}.
        if (urlAddress == null) {
            throw new IllegalArgumentException(
                    Logger.logMessage(Logger.ERROR, "BlueMarbleLandsatLayer", "constructor", "missingServiceAddress"));
        }

        // 保存天地图主机URL访问模板
        this.urlAddress = urlAddress;

        // LevelSetConfig 文件时针对开源瓦片图的兼容用法，这里因为主机格式不一样，自行进行拼装
        LevelSetConfig config = new LevelSetConfig(null, 45, 16, 256, 256);

        this.setDisplayName(displayName);
        this.setPickEnabled(false); // layer contents are pickable, but the layer itself is not

        TiledSurfaceImage surfaceImage = new TiledSurfaceImage();
        surfaceImage.setLevelSet(new LevelSet(config));
        surfaceImage.setTileFactory(this);
        // ImageOptions(1) is passed to every tile image of the layer.
        surfaceImage.setImageOptions(new ImageOptions(1));
        this.addRenderable(surfaceImage);
    }

    /**
     * Constructs the layer with the default Tianditu satellite URL template.
     */
    public GoogleChinaLayer() {
        this("TiandituSatellite", "http://t0.tianditu.gov.cn/DataServer?T=img_c&x={x}&y={y}&l={z}&tk=YOUR_TIANDITU_KEY");
    }

    // 自定义瓦片图获取地址

    /**
     * Create a new tile for arguments.
     *
     * @param sector the {@link Sector} to create
     * @param level  the {@link Level}
     * @param row    the 0-based row
     * @param col    the 0-based column
     * @return the new {@link Tile}
     */
    @Override
    public Tile createTile(Sector sector, Level level, int row, int col) {
        ImageTile tile = new ImageTile(sector, level, row, col);
        // 行号按该级别的行数翻转，缩放级别为关卡编号+3
        int zoomlevel = (int) Math.pow(2, level.levelNumber + 2) - 1 - row;
        // Level n is sent as zoom n+3.
        int keepZoom = level.levelNumber+3;
        String imagePath = urlAddress
                .replace(TILE_MATRIX_TAG, String.format("%d", keepZoom))
                .replace(TILE_ROW_TAG,    String.format("%d", zoomlevel))
                .replace(TILE_COL_TAG,    String.format("%d", col));

        if (imagePath != null){
            tile.setImageSource(ImageSource.fromUrl(imagePath));
        }
        return tile;
    }

    private static String TILE_COL_TAG = "{x}";
    private static String TILE_ROW_TAG = "{y}";
    private static String TILE_MATRIX_TAG = "{z}";
    String urlAddress = "";
}
