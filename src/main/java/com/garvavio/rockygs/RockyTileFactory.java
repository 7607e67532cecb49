/*
 * Supplies World Wind image tiles whose images are loaded from URLs built by the native rockygs
 * library. createTile checks its arguments, creates an ImageTile and sets its image source to the
 * URL from urlForTile. urlForTile maps the sector's north-west corner to a cell in a fixed grid
 * and asks the native getURL for the address.
 */
package com.garvavio.rockygs;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.render.ImageSource;
import gov.nasa.worldwind.render.ImageTile;
import gov.nasa.worldwind.util.Level;
import gov.nasa.worldwind.util.Logger;
import gov.nasa.worldwind.util.Tile;
import gov.nasa.worldwind.util.TileFactory;

public class RockyTileFactory implements TileFactory {
    static {
        // Loads the native library that getURL needs when the class initializes; if the library is
        // missing, initialization fails.
        System.loadLibrary("rockygs");
    }

    @Override
    public Tile createTile(Sector sector, Level level, int row, int col) {
        if (sector == null) {
            throw new IllegalArgumentException(Logger.logMessage(Logger.ERROR, "WmsTileFactory", "createTile",
                    "missingSector"));
        }
        if (level == null) {
            throw new IllegalArgumentException(Logger.logMessage(Logger.ERROR, "WmsTileFactory", "createTile",
                    "missingLevel"));
        }
        ImageTile tile = new ImageTile(sector, level, row, col);

        tile.setImageSource(ImageSource.fromUrl(this.urlForTile(sector,
                level.tileWidth, level.tileHeight)));

        return tile;
    }

    public String urlForTile(Sector sector, int imgWidth, int imgHeight) {
        if (sector == null) {
            throw new IllegalArgumentException(Logger.logMessage(Logger.ERROR, "WmsTileFactory", "urlForTile",
                    "missingSector"));
        }

        if (imgWidth < 1 || imgHeight < 1) {
            throw new IllegalArgumentException(Logger.logMessage(Logger.ERROR, "WmsTileFactory", "urlForTile",
                    "invalidWidthOrHeight"));
        }

        // Cells are 90 / 2^10 = 0.087890625 degrees wide, and level 10 is always passed whatever
        // Level the tile has; width and height are only validated. Example: minLongitude 0.1 gives
        // column floor(1.14) = 1, and maxLatitude 89.9 gives row floor(1.14) = 1, with rows
        // counted southward from 90.
        double cellSize = 90.0 / Math.pow(2, 10);
        int column = (int) Math.floor(sector.minLongitude() / cellSize);
        int row = (int) Math.floor((90.0 - sector.maxLatitude()) / cellSize);

        return getURL(10,row,column);
    }

    private native String getURL(int level, int row, int column);
}
