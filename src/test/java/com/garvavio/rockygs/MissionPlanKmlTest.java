/*
 * Feeds loadKML a KMZ and a CSV written to a temporary folder and checks the placemarks it
 * reports. The KML holds a closed four-point polygon with heights and a two-point line without
 * them. assertTwoPlacemarks pins down their order, the coordinate axes and where a line's points
 * are kept.
 */
package com.garvavio.rockygs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garvavio.androidkml.Placemark;
import com.garvavio.androidkml.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MissionPlanKmlTest {
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
            + "<Placemark><name>field</name><Polygon><outerBoundaryIs><LinearRing><coordinates>\n"
            + "121.1,31.1,5 121.2,31.1,5 121.2,31.2,5 121.1,31.1,5\n"
            + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n"
            + "<Placemark><name>road</name><LineString><coordinates>121.3,31.3 121.4,31.35</coordinates>"
            + "</LineString></Placemark>\n"
            + "</Document></kml>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<Placemark> load(String path) {
        List<Placemark> result = new ArrayList<Placemark>();
        // The list is read straight after the call, so the test relies on loadKML delivering its
        // placemarks through the callback before it returns.
        MissionPlan.loadKML(RuntimeEnvironment.getApplication(), path, result::addAll);
        return result;
    }

    private void assertTwoPlacemarks(List<Placemark> placemarks) {
        assertEquals(2, placemarks.size());
        Placemark field = placemarks.get(0);
        assertEquals("field", field.getName());
        // The closing point that repeats the first is kept, so the three-corner ring counts 4
        // points.
        assertEquals(4, field.getPolygon().size());
        // Point 1 is written as 121.2,31.1,5; KML puts longitude first, so it reads back as
        // latitude 31.1, longitude 121.2 and height 5.
        Point p = field.getPolygon().get(1);
        assertEquals(31.1, p.getLatitude(), 0);
        assertEquals(121.2, p.getLongitude(), 0);
        assertEquals(5, p.getHeight(), 0);
        assertNull(field.getPoint());
        Placemark road = placemarks.get(1);
        assertEquals("road", road.getName());
        // The line's points are returned through getPolygon as well.
        assertEquals(2, road.getPolygon().size());
        assertEquals(31.35, road.getPolygon().get(1).getLatitude(), 0);
        assertEquals(121.4, road.getPolygon().get(1).getLongitude(), 0);
    }

    /** The first KML inside a KMZ; CSV rows of longitude, latitude and height as one polygon, others skipped. */
    @Test
    public void loadsKmzAndCsv() throws Exception {
        File kmz = tmp.newFile("area.kmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            // A non-KML entry comes first, so the reader must skip it and take doc.kml.
            zip.putNextEntry(new ZipEntry("images/readme.txt"));
            zip.write("not a kml".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(KML.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        assertTwoPlacemarks(load(kmz.getPath()));

        File csv = tmp.newFile("area.csv");
        // The header row is skipped, commas, semicolons and tabs all separate fields, and the last
        // row, with only two values, is dropped; that leaves three points, the third being 121.2,
        // 31.2, 7.
        Files.write(csv.toPath(), "lon,lat,h\n121.1,31.1,5\n121.2;31.1;6\n121.2\t31.2\t7\n121.3,31.3\n"
                .getBytes(StandardCharsets.UTF_8));
        List<Placemark> rows = load(csv.getPath());
        assertEquals(1, rows.size());
        List<Point> polygon = rows.get(0).getPolygon();
        assertEquals(3, polygon.size());
        assertEquals(31.2, polygon.get(2).getLatitude(), 0);
        assertEquals(121.2, polygon.get(2).getLongitude(), 0);
        assertEquals(7, polygon.get(2).getHeight(), 0);
    }
}
