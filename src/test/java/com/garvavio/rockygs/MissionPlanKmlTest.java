package com.garvavio.rockygs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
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
        MissionPlan.loadKML(RuntimeEnvironment.getApplication(), path, result::addAll);
        return result;
    }

    private void assertTwoPlacemarks(List<Placemark> placemarks) {
        assertEquals(2, placemarks.size());
        Placemark field = placemarks.get(0);
        assertEquals("field", field.getName());
        assertEquals(4, field.getPolygon().size());
        Point p = field.getPolygon().get(1);
        assertEquals(31.1, p.getLatitude(), 0);
        assertEquals(121.2, p.getLongitude(), 0);
        assertEquals(5, p.getHeight(), 0);
        assertNull(field.getPoint());
        Placemark road = placemarks.get(1);
        assertEquals("road", road.getName());
        assertEquals(2, road.getPolygon().size());
        assertEquals(31.35, road.getPolygon().get(1).getLatitude(), 0);
        assertEquals(121.4, road.getPolygon().get(1).getLongitude(), 0);
    }

    @Test
    public void loadsKmlAndKmz() throws Exception {
        File kml = tmp.newFile("area.kml");
        Files.write(kml.toPath(), KML.getBytes(StandardCharsets.UTF_8));
        assertTwoPlacemarks(load(kml.getPath()));

        File kmz = tmp.newFile("area.kmz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(KML.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        assertTwoPlacemarks(load(kmz.getPath()));
    }
}
