package com.garvavio.rockygs;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mil.nga.tiff.FieldTagType;
import mil.nga.tiff.FileDirectory;
import mil.nga.tiff.Rasters;
import mil.nga.tiff.TIFFImage;
import mil.nga.tiff.TiffReader;

/**
 * A regular height grid in degrees. x is longitude, y latitude: x0 is the west edge, y0 the north
 * edge and deltaY is negative, so row i spans latitudes y0+i*deltaY .. y0+(i+1)*deltaY and column
 * j longitudes x0+j*deltaX .. x0+(j+1)*deltaX. data is row-major, data[row*nx+col]; cells equal to
 * nodata are voids. A height is that of the cell holding the position.
 */
public class DEMTile {
    /** The global DEM: 1x1 degree GeoTIFF tiles named by their south-west corner, as N31E121. */
    public static final String GDEM_URL = "http://dem.example/gdem/%s.tif";

    public interface DownloadCallback {
        void onStart(int max);
        void onProgress(int pos);
        void onEnd(boolean result);
    }

    public int nx = 0;
    public int ny = 0;
    public double x0 = 0;
    public double y0 = 0;
    public double deltaX = 0;
    public double deltaY = 0;
    public float nodata = -32768f;
    public float[] data;

    public DEMTile() {
    }

    public boolean isEmpty() {
        return nx * ny == 0;
    }

    /** The height at lat/lon, nodata outside the grid or on a void. */
    public float getHeight(double lat, double lon) {
        if (isEmpty()) return nodata;
        int col = (int) Math.floor((lon - x0) / deltaX);
        int row = (int) Math.floor((lat - y0) / deltaY);
        if (col < 0 || row < 0 || col >= nx || row >= ny) return nodata;
        return data[row * nx + col];
    }

    /** The highest valid cell, nodata when there is none. */
    public float getMaxHeight() {
        return maxCells(0, ny - 1, 0, nx - 1, null);
    }

    /** The highest cell touching the box {minLon, minLat, maxLon, maxLat}, nodata when none. */
    public double getMaxHeightBox(double[] box) {
        if (isEmpty()) return nodata;
        return maxCells(row(box[3]), row(box[1]), col(box[0]), col(box[2]), null);
    }

    /** The highest height along the segment, sampled every half cell, nodata when none. */
    public double getMaxHeightLine(double lat1, double lon1, double lat2, double lon2) {
        if (isEmpty()) return nodata;
        double step = Math.min(Math.abs(deltaX), Math.abs(deltaY)) / 2;
        int n = (int) Math.ceil(Math.max(Math.abs(lat2 - lat1), Math.abs(lon2 - lon1)) / step);
        float max = nodata;
        for (int k = 0; k <= n; k++) {
            double t = n == 0 ? 0 : (double) k / n;
            max = higher(max, getHeight(lat1 + (lat2 - lat1) * t, lon1 + (lon2 - lon1) * t));
        }
        return max;
    }

    /**
     * The highest height inside the convex hull of the positions given as lat, lon pairs: every
     * cell whose centre lies inside, and every point along the hull's edges. nodata when none.
     */
    public double getMaxHeightConvex(double[] latlon) {
        if (isEmpty() || latlon.length < 2) return nodata;
        List<double[]> hull = convexHull(latlon);
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (double[] p : hull) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }
        float max = hull.size() < 3 ? nodata : maxCells(row(maxLat), row(minLat), col(minLon), col(maxLon), hull);
        for (int i = 0; i < hull.size(); i++) {
            double[] a = hull.get(i);
            double[] b = hull.get((i + 1) % hull.size());
            max = higher(max, (float) getMaxHeightLine(a[0], a[1], b[0], b[1]));
        }
        return max;
    }

    /** Loads a GeoTIFF elevation file (first band; ModelTiepoint and ModelPixelScale georeference). */
    public boolean readTiff(String path) {
        try {
            return read(TiffReader.readTiff(new File(path)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Downloads the global DEM tiles covering the box with south-west corner lat/lon and size
     * spanLat x spanLon degrees (as the callers' extents give it) and joins them into this grid,
     * cut to the box. Runs on the caller's thread; onStart gets the tile count, onProgress the
     * tiles done, onEnd false on any failure, which leaves the grid empty.
     */
    public void readGDEM(double lat, double lon, double spanLat, double spanLon, DownloadCallback callback) {
        int lat0 = (int) Math.floor(lat);
        int lat1 = (int) Math.floor(lat + spanLat);
        int lon0 = (int) Math.floor(lon);
        int lon1 = (int) Math.floor(lon + spanLon);
        callback.onStart((lat1 - lat0 + 1) * (lon1 - lon0 + 1));
        boolean result = true;
        int done = 0;
        try {
            for (int la = lat0; la <= lat1; la++) {
                for (int lo = lon0; lo <= lon1; lo++) {
                    String name = String.format(Locale.US, "%s%02d%s%03d", la >= 0 ? "N" : "S", Math.abs(la),
                            lo >= 0 ? "E" : "W", Math.abs(lo));
                    HttpURLConnection connection = (HttpURLConnection) new URL(String.format(GDEM_URL, name)).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    DEMTile tile = new DEMTile();
                    try {
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                                || !tile.read(TiffReader.readTiff(connection.getInputStream()))) {
                            throw new IOException("DEM tile " + name + " not read");
                        }
                    } finally {
                        connection.disconnect();
                    }
                    if (done == 0) {
                        deltaX = tile.deltaX;
                        deltaY = tile.deltaY;
                        nodata = tile.nodata;
                        x0 = tile.x0 + Math.floor((lon - tile.x0) / deltaX) * deltaX;
                        y0 = tile.y0 + Math.floor((lat + spanLat - tile.y0) / deltaY) * deltaY;
                        int w = (int) Math.floor((lon + spanLon - x0) / deltaX) + 1;
                        int h = (int) Math.floor((lat - y0) / deltaY) + 1;
                        data = new float[w * h];
                        Arrays.fill(data, nodata);
                        nx = w;
                        ny = h;
                    }
                    for (int i = 0; i < ny; i++) {
                        for (int j = 0; j < nx; j++) {
                            float v = tile.getHeight(y0 + (i + 0.5) * deltaY, x0 + (j + 0.5) * deltaX);
                            if (v != tile.nodata) data[i * nx + j] = v;
                        }
                    }
                    callback.onProgress(++done);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            nx = ny = 0;
            result = false;
        }
        callback.onEnd(result);
    }

    private boolean read(TIFFImage image) throws IOException {
        FileDirectory dir = image.getFileDirectory();
        List<Double> scale = dir.getModelPixelScale();
        List<Double> tie = dir.getModelTiepoint();
        if (scale == null || tie == null) return false;
        String text = dir.getStringEntryValue(FieldTagType.GDAL_NODATA);
        if (text != null) {
            try {
                float v = Float.parseFloat(text.trim());
                if (!Float.isNaN(v)) nodata = v;
            } catch (NumberFormatException e) {
                // "nan": NaN cells become the default nodata below
            }
        }
        deltaX = scale.get(0);
        deltaY = -scale.get(1);
        x0 = tie.get(3) - tie.get(0) * deltaX;
        y0 = tie.get(4) - tie.get(1) * deltaY;
        // GTRasterTypeGeoKey (1025) = 2, PixelIsPoint: the tie point is a cell centre
        List<Integer> keys = dir.getIntegerListEntryValue(FieldTagType.GeoKeyDirectory);
        for (int k = 4; keys != null && k + 3 < keys.size(); k += 4) {
            if (keys.get(k) == 1025 && keys.get(k + 1) == 0 && keys.get(k + 3) == 2) {
                x0 -= deltaX / 2;
                y0 -= deltaY / 2;
            }
        }
        Rasters rasters = dir.readRasters();
        int w = rasters.getWidth();
        int h = rasters.getHeight();
        float[] d = new float[w * h];
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                float v = rasters.getFirstPixelSample(j, i).floatValue();
                d[i * w + j] = Float.isNaN(v) ? nodata : v;
            }
        }
        data = d;
        nx = w;
        ny = h;
        return true;
    }

    private int col(double lon) {
        return (int) Math.floor((lon - x0) / deltaX);
    }

    private int row(double lat) {
        return (int) Math.floor((lat - y0) / deltaY);
    }

    private float higher(float a, float b) {
        if (a == nodata) return b;
        if (b == nodata) return a;
        return Math.max(a, b);
    }

    /** The highest valid cell of rows r0..r1 and columns c0..c1 (within the grid) whose centre lies in hull (if given). */
    private float maxCells(int r0, int r1, int c0, int c1, List<double[]> hull) {
        float max = nodata;
        for (int i = Math.max(r0, 0); i <= Math.min(r1, ny - 1); i++) {
            for (int j = Math.max(c0, 0); j <= Math.min(c1, nx - 1); j++) {
                if (hull == null || inside(hull, y0 + (i + 0.5) * deltaY, x0 + (j + 0.5) * deltaX)) {
                    max = higher(max, data[i * nx + j]);
                }
            }
        }
        return max;
    }

    /** Counter-clockwise hull (lon east, lat north) of lat, lon pairs, by the monotone chain. */
    private static List<double[]> convexHull(double[] latlon) {
        List<double[]> p = new ArrayList<double[]>();
        for (int i = 0; i + 1 < latlon.length; i += 2) {
            p.add(new double[]{latlon[i], latlon[i + 1]});
        }
        p.sort((a, b) -> a[1] != b[1] ? Double.compare(a[1], b[1]) : Double.compare(a[0], b[0]));
        List<double[]> hull = new ArrayList<double[]>();
        for (int pass = 0; pass < 2; pass++) {
            int start = hull.size();
            for (int i = 0; i < p.size(); i++) {
                double[] c = p.get(pass == 0 ? i : p.size() - 1 - i);
                while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), c) <= 0) {
                    hull.remove(hull.size() - 1);
                }
                hull.add(c);
            }
            hull.remove(hull.size() - 1);
        }
        if (hull.isEmpty()) hull.add(p.get(0));
        return hull;
    }

    /** z of (b-a)x(c-a) with x = longitude, y = latitude: positive when c is left of a->b. */
    private static double cross(double[] a, double[] b, double[] c) {
        return (b[1] - a[1]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[1] - a[1]);
    }

    private static boolean inside(List<double[]> hull, double lat, double lon) {
        double[] q = new double[]{lat, lon};
        for (int i = 0; i < hull.size(); i++) {
            if (cross(hull.get(i), hull.get((i + 1) % hull.size()), q) < 0) return false;
        }
        return true;
    }
}
