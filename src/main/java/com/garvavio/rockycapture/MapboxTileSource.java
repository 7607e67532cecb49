/*
 * Supplies osmdroid with map tiles from an online tile service. Each tile index is split into
 * zoom, x and y, which are appended to the base URL as path segments, followed by a .jpg90 suffix
 * and an access_token query.
 */
package com.garvavio.rockycapture;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class MapboxTileSource extends OnlineTileSourceBase {
    MapboxTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl, null);
    }

    @Override
    public String toString() {
        return this.name();
    }


    /**
     * {@inheritDoc}
     * <p>
     * Adds a random server from aServerArray to the returned URL.
     */
    @Override
    public String getTileURLString(long pMapTileIndex) {
        // The zoom, x and y values come from osmdroid's MapTileIndex. For example, zoom 3, x 5 and
        // y 2 becomes the base URL followed by /3/5/2.jpg90 and the token query.
        return this.getBaseUrl() + "/" + MapTileIndex.getZoom(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex) + "/" + MapTileIndex.getY(pMapTileIndex)
            + ".jpg90" + "?access_token=" + "YOUR_MAPBOX_ACCESS_TOKEN";
    }
}
