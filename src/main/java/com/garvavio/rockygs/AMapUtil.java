/*
 * Offsets WGS-84 positions to GCJ-02 and back, and screens GPS fixes before use. The forward
 * transform builds latitude and longitude offsets from polynomial and sine terms, then scales them
 * to degrees with the ellipsoid constants. The inverse finds a point by iterating the forward
 * transform.
 */
package com.garvavio.rockygs;

/**
 * Map helpers: the WGS-84 to GCJ-02 offset that maps of China apply (positions outside China
 * stay as they are), its inverse, and the check for a usable GPS position.
 */
public class AMapUtil {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    /** False for NaN, out-of-range values (such as the 181 "unset" marker) and 0,0 ("no position"). */
    public static boolean checkGpsCoordinate(double lat, double lon) {
        // NaN goes first, since a comparison with NaN is false and NaN would pass the range test.
        if (Double.isNaN(lat) || Double.isNaN(lon)) return false;
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return false;
        return !(lat == 0 && lon == 0);
    }

    public static RockyLatLng transformFromWGSToGCJ(RockyLatLng wgs) {
        if (outOfChina(wgs.latitude, wgs.longitude)) {
            return new RockyLatLng(wgs);
        }
        // Offsets are computed relative to 105° E, 35° N.
        double x = wgs.longitude - 105.0;
        double y = wgs.latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        dLat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        dLon += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        dLon += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        dLon += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(wgs.latitude);
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Divides by the meridian radius of curvature, A(1-EE)/magic^1.5, to get degrees of
        // latitude; the next line uses the parallel's radius, A·cos(lat)/√magic, for longitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new RockyLatLng(wgs.latitude + dLat, wgs.longitude + dLon);
    }

    /** Inverse of transformFromWGSToGCJ by iteration, to well under a metre. */
    public static RockyLatLng transformFromGCJToWGS(RockyLatLng gcj) {
        RockyLatLng wgs = new RockyLatLng(gcj);
        // Runs at most 10 rounds, each subtracting the forward error from the estimate; the update
        // happens before the stop check, so the last correction is kept.
        for (int i = 0; i < 10; i++) {
            RockyLatLng g = transformFromWGSToGCJ(wgs);
            double dLat = g.latitude - gcj.latitude;
            double dLon = g.longitude - gcj.longitude;
            wgs = new RockyLatLng(wgs.latitude - dLat, wgs.longitude - dLon);
            if (Math.abs(dLat) < 1e-8 && Math.abs(dLon) < 1e-8) break;
        }
        return wgs;
    }

    private static boolean outOfChina(double lat, double lon) {
        // A plain latitude/longitude rectangle.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }
}
