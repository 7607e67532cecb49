/*
 * Map tile source whose URLs are built by appending the tile column, row and zoom level, plus an
 * access key parameter, to the base URL.
 */
package com.garvavio.rockycapture;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class TiandituTileSource extends OnlineTileSourceBase {
    TiandituTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding,
                       String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl, null);
    }

    @Override
    public String toString() {
        return name();
    }

    @Override
    public String getTileURLString(long aTileIndex) {
        // The base URL must already carry a query string, since parts are joined with '&'; tile
        // x=3, y=5 at zoom 4 adds &x=3&y=5&l=4.
        return getBaseUrl() + "&x=" + MapTileIndex.getX(aTileIndex)
                + "&y=" + MapTileIndex.getY(aTileIndex)
                + "&l=" + MapTileIndex.getZoom(aTileIndex)
                + "&tk=YOUR_TIANDITU_KEY";
    }
}
