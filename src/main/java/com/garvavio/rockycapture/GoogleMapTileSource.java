/*
 * Builds osmdroid tile URLs by appending each tile's x, y and zoom as query parameters to the
 * configured base URL.
 */
package com.garvavio.rockycapture;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * 加载 Google 系列地图
 */
class GoogleMapTileSource extends OnlineTileSourceBase {

    GoogleMapTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String pImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, pImageFilenameEnding, aBaseUrl, null);
    }

    @Override
    public String toString() {
        return name();
    }

    @Override
    public String getTileURLString(final long pMapTileIndex) {
        // The base URL must already contain a query string, because '&' is appended. For example,
        // tile x=3, y=5, zoom 4 adds "&x=3&y=5&z=4".
        return getBaseUrl()
                + "&x=" + MapTileIndex.getX(pMapTileIndex)
                + "&y=" + MapTileIndex.getY(pMapTileIndex)
                + "&z=" + MapTileIndex.getZoom(pMapTileIndex);
    }

}
