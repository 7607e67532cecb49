/*
 * Exercises the common-mission dialog from the projects popup. Each test opens the main screen
 * through App.openMain, fills the dialog with the Plan helpers, then checks the shared
 * MissionPlan, the saved project list and the config view that replaces the popup. The area and
 * line tests check mission mode, the route count, and how a keypad overlap edit changes the routes
 * and the flight text and is saved. The boundary tests write the KML constant to external storage
 * and unlock the KML privilege with Plan.pay. They then cover choosing a placemark, the red-line
 * bounding box, refusing an empty divide area, and dividing the field into numbered projects.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvavio.androidkml.Placemark;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.Point3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Area, line and boundary-file missions from the projects popup. */
@RunWith(RobolectricTestRunner.class)
public class CommonMissionTest {
    /** A field of 0.004 x 0.004 degrees (about 380 x 445 m) and a road, as a KML export has them. */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
            + "<Placemark><name>field</name><Polygon><outerBoundaryIs><LinearRing><coordinates>\n"
            + "121.560,31.100,0 121.564,31.100,0 121.564,31.104,0 121.560,31.104,0 121.560,31.100,0\n"
            + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n"
            + "<Placemark><name>road</name><LineString><coordinates>121.57,31.1 121.58,31.1</coordinates>"
            + "</LineString></Placemark>\n"
            + "</Document></kml>\n";

    /**
     * The lookup is scoped to the layoutConfig subtree, so it reads the config panel's value even
     * if the same id also exists in the popup.
     */
    private static String text(CaptureActivity a, int id) {
        return ((TextView) a.findViewById(R.id.layoutConfig).findViewById(id)).getText().toString();
    }

    @Test
    public void areaMissionIsPlannedAndItsSideOverlapEditedOnTheKeypad() throws Exception {
        CaptureActivity a = App.openMain();
        MissionPlan mp = CaptureApplication.getMissionPlanInstance();
        AlertDialog d = Plan.open(a, R.id.btnCommonMission, "Common");
        Plan.type(d, R.id.editName, "field");
        Plan.ok(d);

        assertEquals(View.GONE, a.findViewById(R.id.layoutPopup).getVisibility());
        // Type 0 with mode 0 is the area case, since no mode radio is clicked; the line test
        // clicks radioLine and expects mode 1.
        assertEquals(0, mp.getMissionType());
        assertEquals(0, mp.getMissionMode());
        assertEquals(1, mp.listProject(a).size());
        assertEquals("field", mp.listProject(a).get(0).name);
        assertTrue(Plan.configView(a) instanceof CaptureConfigView);
        assertEquals("70", text(a, R.id.textVovp));
        assertEquals(5, mp.getNumberRoutine());                 // vertical and four oblique routes
        assertEquals(5, ((ListView) a.findViewById(R.id.listRoutine)).getAdapter().getCount());
        // The flight text and the line count of route 1 are kept so the effect of the overlap edit
        // can be measured against them.
        String before = Plan.textFlight(a);
        int points = mp.getRoutine(1).size();

        assertEquals("Side overlap (%)", Plan.labels(a, R.id.textVovp));
        Plan.keypad(a, R.id.textVovp, "50");
        assertEquals("50", text(a, R.id.textVovp));
        assertEquals(0.5, mp.getVerticalOverlap(), 1e-6);
        assertTrue(mp.getRoutine(1).size() < points);            // less overlap: fewer lines
        assertNotEquals(before, Plan.textFlight(a));
        // Still one project after the edit, so the keypad change updates the open project instead
        // of adding another.
        assertEquals(1, mp.listProject(a).size());
        // reset overwrites the in-memory plan with fixed values, so the 0.5 seen after read can
        // only come from the stored project.
        mp.reset(mp.getTargetCenter(), 0, 0, 120, 5, 0.8f, 0.7f, 45);
        mp.read(a, mp.listProject(a).get(0).id);                 // the edit was saved
        assertEquals(0.5, mp.getVerticalOverlap(), 1e-6);
    }

    @Test
    public void lineMissionFollowsItsLineAndTakesTheOverlapFromTheKeypad() throws Exception {
        CaptureActivity a = App.openMain();
        MissionPlan mp = CaptureApplication.getMissionPlanInstance();
        AlertDialog d = Plan.open(a, R.id.btnCommonMission, "Common");
        Plan.type(d, R.id.editName, "road");
        d.findViewById(R.id.radioLine).performClick();
        Plan.ok(d);

        assertEquals(0, mp.getMissionType());
        assertEquals(1, mp.getMissionMode());
        // A line mission is expected to carry exactly two target points.
        assertEquals(2, mp.getTargetPoints().size());
        assertTrue(Plan.configView(a) instanceof LineCaptureConfigView);
        String before = Plan.textFlight(a);
        // Photo count on route 1 is estimated as the capture length divided by the spacing between
        // shots, rounded up.
        int photos = (int) Math.ceil(mp.getCaptureLength(1) / mp.getCaptureDistance(1));

        assertEquals("Forward overlap (%)", Plan.labels(a, R.id.textHovp));
        Plan.keypad(a, R.id.textHovp, "90");                   // front overlap 80 -> 90 %
        assertEquals(0.9, mp.getHorizonOverlap(), 1e-6);
        // Shot spacing scales with 1 - overlap, so going from 0.2 to 0.1 halves it and about
        // doubles the photo count; the delta of 2 absorbs the rounding of ceil.
        assertEquals(2 * photos, Math.ceil(mp.getCaptureLength(1) / mp.getCaptureDistance(1)), 2);
        assertNotEquals(before, Plan.textFlight(a));
    }

    /**
     * Files go to the root of external storage so the file picker can find them by name;
     * deleteOnExit removes them when the JVM ends.
     */
    private static File write(String name, String content) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        f.deleteOnExit();
        return f;
    }

    /** The common mission dialog, named, with the boundary file picked. */
    private static AlertDialog withBoundary(CaptureActivity a, String name, File kml) {
        AlertDialog d = Plan.open(a, R.id.btnCommonMission, "Common");
        Plan.type(d, R.id.editName, name);
        // Clicking the KML field opens the file picker; Plan.pickFile then selects the written
        // file by its name.
        d.findViewById(R.id.editKml).performClick();
        Plan.pickFile(kml.getName());
        return d;
    }

    @Test
    public void kmlBoundaryIsRefusedToAUserAndPlannedWhenPaid() throws Exception {
        File kml = write("fields.kml", KML);
        CaptureActivity a = App.openMain();
        MissionPlan mp = CaptureApplication.getMissionPlanInstance();
        AlertDialog d = Plan.open(a, R.id.btnCommonMission, "Common");
        assertFalse(d.findViewById(R.id.editKml).isEnabled());   // KML import unpaid: no file
        // The dialog is cancelled before paying, so the next dialog is built with the privilege
        // already unlocked.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Plan.pay(PhotoMetricUser.PRIV_TYPE_KML);
        d = withBoundary(a, "farm", kml);
        // After picking, the field shows the full path of the chosen file.
        assertEquals(kml.getPath(), ((TextView) d.findViewById(R.id.editKml)).getText().toString());
        Plan.ok(d);
        // two placemarks: the user picks one
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // The choice list numbers placemarks from 1 in file order and prefixes each name with its
        // number in brackets.
        assertEquals("[1]field", pick.getListView().getAdapter().getItem(0));
        assertEquals("[2]road", pick.getListView().getAdapter().getItem(1));
        Plan.choose(0);

        // The project takes the name typed in the dialog, not the placemark's name.
        assertEquals("farm", mp.listProject(a).get(0).name);
        List<Point3D> area = mp.getTargetPoints();
        // The ring lists 5 coordinates with the first repeated, so at least its 4 corners are
        // expected; every point must stay inside the field's corner values within 1e-9.
        assertTrue(area.size() >= 4);
        for (Point3D p : area) {
            assertTrue(p.latitude >= 31.1 - 1e-9 && p.latitude <= 31.104 + 1e-9);
            assertTrue(p.longitude >= 121.56 - 1e-9 && p.longitude <= 121.564 + 1e-9);
        }
        // Only the chosen placemark is kept, not the whole file.
        assertEquals(1, mp.getNumKML());
        assertEquals("field", mp.getKML(0).getName());
        assertTrue(Plan.configView(a) instanceof CaptureConfigView);
        // the KML is kept with the project
        mp.reset(mp.getTargetCenter(), 0, 0, 120, 5, 0.8f, 0.7f, 45);
        mp.read(a, mp.listProject(a).get(0).id);
        assertEquals(1, mp.getNumKML());

        // red line: the first placemark's bounding box, nothing to choose
        d = withBoundary(a, "farm box", kml);
        // With the red-line option, the first placemark's bounding box is used, so no choice
        // dialog appears before the plan is built.
        d.findViewById(R.id.radioRedline).performClick();
        Plan.ok(d);
        area = mp.getTargetPoints();
        // Four corners are expected: index 0 is the north-west corner (31.104, 121.560) and index
        // 2 is the opposite south-east corner (31.100, 121.564).
        assertEquals(4, area.size());
        assertEquals(31.104, area.get(0).latitude, 1e-9);
        assertEquals(121.560, area.get(0).longitude, 1e-9);
        assertEquals(31.100, area.get(2).latitude, 1e-9);
        assertEquals(121.564, area.get(2).longitude, 1e-9);
        // Two KML entries are expected once the second project is planned from the same file.
        assertEquals(2, mp.getNumKML());
    }

    @Test
    public void boundaryDividedWithNoAreaGivenIsRefused() throws Exception {
        File kml = write("plots.kml", KML);
        CaptureActivity a = App.openMain();
        MissionPlan mp = CaptureApplication.getMissionPlanInstance();
        Plan.pay(PhotoMetricUser.PRIV_TYPE_KML);
        AlertDialog d = withBoundary(a, "plots", kml);
        // Ticking divide enables the area field, which is then emptied to test the refusal.
        d.findViewById(R.id.checkDivide).performClick();
        assertTrue(d.findViewById(R.id.textArea).isEnabled());
        Plan.type(d, R.id.textArea, "");                         // the area cleared
        Plan.ok(d);
        // The file still has two placemarks, so the choice is made before the area is checked.
        Plan.choose(0);

        assertTrue(ShadowToast.showedToast("Invalid area"));
        // The refused input leaves no project saved.
        assertEquals(0, mp.listProject(a).size());
    }

    @Test
    public void largeBoundaryIsDividedIntoProjects() throws Exception {
        // Only the second placemark's name changes; the field polygon is the same.
        File kml = write("large.kml", KML.replace("road", "lane"));
        CaptureActivity a = App.openMain();
        MissionPlan mp = CaptureApplication.getMissionPlanInstance();
        Plan.pay(PhotoMetricUser.PRIV_TYPE_KML);
        AlertDialog d = withBoundary(a, "plots", kml);
        d.findViewById(R.id.checkDivide).performClick();
        Plan.type(d, R.id.textArea, "0.05");                     // km2: the field is about 0.17
        Plan.ok(d);
        Plan.choose(0);

        List<String> names = new ArrayList<>();
        for (com.garvavio.rockygs.CaptureProject p : mp.listProject(a)) names.add(p.name);
        int n = names.size();
        assertTrue(names.toString(), n >= 4);
        // The pieces are named after the dialog name with numbers 1 to n in brackets, with no
        // gaps.
        for (int i = 1; i <= n; i++) assertTrue(names.toString(), names.contains("plots[" + i + "]"));
        assertEquals(1 + n, mp.getNumKML());                     // the boundary and its pieces
        // Index 0 holds the whole boundary, so index 1 is the first piece; the active plan is
        // expected to be built from it, with the same point count and first latitude.
        Placemark first = mp.getKML(1);
        assertEquals(first.getPolygon().size(), mp.getTargetPoints().size());
        assertEquals(first.getPolygon().get(0).getLatitude(), mp.getTargetPoints().get(0).latitude, 1e-9);
    }
}
