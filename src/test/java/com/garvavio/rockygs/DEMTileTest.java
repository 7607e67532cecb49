package com.garvavio.rockygs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import mil.nga.tiff.FieldTagType;
import mil.nga.tiff.FieldType;
import mil.nga.tiff.FileDirectory;
import mil.nga.tiff.Rasters;
import mil.nga.tiff.TIFFImage;
import mil.nga.tiff.TiffWriter;
import mil.nga.tiff.util.TiffConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DEMTileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 4x3 float GeoTIFF, 0.001 degree cells, north-west corner 31.003 N 121.000 E, void -9999. */
    private String writeGeoTiff() throws Exception {
        File file = tmp.newFile("dem.tif");
        writeGeoTiff(file, 4, 3, 121.0, 31.003, 0.001,
                new float[]{10, 20, 30, 40, 50, -9999, 70, 80, 90, 100, 110, 500});
        return file.getPath();
    }

    /** A float GeoTIFF of nx x ny square cells (rows from north), void -9999: what a DEM export gives. */
    public static void writeGeoTiff(File file, int nx, int ny, double west, double north, double cell, float[] h)
            throws Exception {
        Rasters rasters = new Rasters(nx, ny, 1, FieldType.FLOAT);
        for (int i = 0; i < h.length; i++) rasters.setFirstPixelSample(i % nx, i / nx, h[i]);
        FileDirectory dir = new FileDirectory();
        dir.setImageWidth(nx);
        dir.setImageHeight(ny);
        dir.setBitsPerSample(32);
        dir.setSamplesPerPixel(1);
        dir.setSampleFormat(TiffConstants.SAMPLE_FORMAT_FLOAT);
        dir.setCompression(TiffConstants.COMPRESSION_NO);
        dir.setPhotometricInterpretation(TiffConstants.PHOTOMETRIC_INTERPRETATION_BLACK_IS_ZERO);
        dir.setPlanarConfiguration(TiffConstants.PLANAR_CONFIGURATION_CHUNKY);
        dir.setRowsPerStrip(rasters.calculateRowsPerStrip(TiffConstants.PLANAR_CONFIGURATION_CHUNKY));
        dir.setModelPixelScale(Arrays.asList(cell, cell, 0.0));
        dir.setModelTiepoint(Arrays.asList(0.0, 0.0, 0.0, west, north, 0.0));
        dir.setStringEntryValue(FieldTagType.GDAL_NODATA, "-9999");
        dir.setWriteRasters(rasters);
        TiffWriter.writeTiff(file, new TIFFImage(dir));
    }

    @Test
    public void geoTiffAnswersHeightsAndMaxima() throws Exception {
        DEMTile dem = new DEMTile();
        assertTrue(dem.readTiff(writeGeoTiff()));
        assertEquals(4, dem.nx);
        assertEquals(3, dem.ny);
        assertEquals(31.003, dem.y0, 1e-9);
        assertTrue(dem.deltaY < 0);
        assertEquals(10, dem.getHeight(31.0025, 121.0005), 0);
        assertEquals(110, dem.getHeight(31.0005, 121.0025), 0);
        // a void and a position outside the grid answer nodata
        assertEquals(-9999, dem.getHeight(31.0015, 121.0015), 0);
        assertEquals(-9999, dem.getHeight(31.0045, 121.0005), 0);
        assertEquals(500, dem.getMaxHeight(), 0);
        // box {minLon, minLat, maxLon, maxLat} over the two north-west rows and columns
        assertEquals(50, dem.getMaxHeightBox(new double[]{121.0002, 31.0012, 121.0018, 31.0028}), 0);
        // along the southern row, stopping short of the 500 m cell
        assertEquals(110, dem.getMaxHeightLine(31.0005, 121.0005, 31.0005, 121.0025), 0);
        // triangle over the north-east half: the southern row stays outside
        assertEquals(80, dem.getMaxHeightConvex(new double[]{31.0028, 121.0002, 31.0028, 121.0038,
                31.0012, 121.0038, 31.002, 121.003}), 0);
    }

    @Test
    public void missingFileLeavesTheGridEmpty() {
        DEMTile dem = new DEMTile();
        assertFalse(dem.readTiff(new File(tmp.getRoot(), "none.tif").getPath()));
        assertTrue(dem.isEmpty());
        assertEquals(dem.nodata, dem.getHeight(31, 121), 0);
    }
}
