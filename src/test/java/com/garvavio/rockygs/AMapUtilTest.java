/*
 * Checks the WGS-84 to GCJ-02 shift and its inverse on a Shanghai position, confirms that a
 * position outside China is returned unchanged, and tests which coordinates the GPS check accepts.
 */
package com.garvavio.rockygs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AMapUtilTest {
    /**
     * This is about one metre of latitude in degrees (1 m over roughly 111.2 km per degree); it
     * serves as the round-trip tolerance and scales the 100 m minimum shift.
     */
    private static final double METRE = 8.99322e-06;

    @Test
    public void chinaPositionGoesToGcjAndBackWithinAMetre() {
        RockyLatLng wgs = new RockyLatLng(31.2304, 121.4737);
        RockyLatLng gcj = AMapUtil.transformFromWGSToGCJ(wgs);
        // the offset in Shanghai is some hundreds of metres
        assertTrue(Math.hypot(gcj.latitude - wgs.latitude, gcj.longitude - wgs.longitude) > 100 * METRE);
        RockyLatLng back = AMapUtil.transformFromGCJToWGS(gcj);
        assertEquals(wgs.latitude, back.latitude, METRE);
        assertEquals(wgs.longitude, back.longitude, METRE);
        // outside China nothing moves
        RockyLatLng paris = AMapUtil.transformFromWGSToGCJ(new RockyLatLng(48.85, 2.35));
        assertEquals(48.85, paris.latitude, 0);
        assertEquals(2.35, paris.longitude, 0);
    }

    @Test
    public void gpsCheckRejectsNoFixSentinelsAndOutOfRange() {
        assertTrue(AMapUtil.checkGpsCoordinate(31.2304, 121.4737));
        // Arguments are latitude then longitude: 91 fails as a latitude and -180.5 as a longitude,
        // and 0, 0 and NaN are refused as well.
        assertFalse(AMapUtil.checkGpsCoordinate(0, 0));
        assertFalse(AMapUtil.checkGpsCoordinate(181, 181));
        assertFalse(AMapUtil.checkGpsCoordinate(91, 10));
        assertFalse(AMapUtil.checkGpsCoordinate(10, -180.5));
        assertFalse(AMapUtil.checkGpsCoordinate(Double.NaN, 10));
    }
}
