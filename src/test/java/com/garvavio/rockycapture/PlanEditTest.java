/*
 * Robolectric tests that drive the main capture screen the way a user does and then check the
 * application's shared mission plan and the text the screen shows. They drag and tap map markers,
 * pick spinner entries, press the repeat buttons and type on the app's keypad. Each test starts
 * from App.openMain and reaches internal objects by reflection on field names, such as the map's
 * marker lists, the config panel and popup windows. Tests that need a paid feature call Plan.pay,
 * then restart the activity or open it afterwards. Map tests draw the map once into an off-screen
 * bitmap before turning marker positions into pixels.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvavio.rockygs.CameraModel;
import com.garvavio.rockygs.DEMTileTest;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.Point3D;
import com.garvavio.rockygs.RockyLatLng;
import com.garvavio.rockygs.RockyWayPoint;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Editing the plan on the map and in the panels around it. */
@RunWith(RobolectricTestRunner.class)
public class PlanEditTest {
    /**
     * The application's mission plan instance, the object the screen's actions change and every
     * assertion here reads.
     */
    private static MissionPlan plan() {
        return CaptureApplication.getMissionPlanInstance();
    }

    /**
     * The map fragment sits in the layoutMap container; the cast fails the test if another map
     * implementation is placed there.
     */
    private static CaptureMapOSM osm(CaptureActivity a) {
        return (CaptureMapOSM) a.getSupportFragmentManager().findFragmentById(R.id.layoutMap);
    }

    private static String text(CaptureActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A single-pointer event whose down time and event time are both now, with meta state 0;
     * callers pass coordinates in the target view's own pixels.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    @Test
    public void dragAVertexAndTapIt() throws Exception {
        CaptureActivity a = App.openMain();
        MapView map = a.findViewById(R.id.gmap);
        // Marker 0 of the area list is compared with the plan's first target point below, so the
        // test relies on the two being the same vertex.
        List<Marker> vertices = ReflectionHelpers.getField(osm(a), "mMarkerArea");
        Marker vertex = vertices.get(0);
        double lat = plan().getTargetPoints().get(0).latitude;
        double lon = plan().getTargetPoints().get(0).longitude;
        // Route length of mission 1 and the statistics text are saved so that the asserts after
        // the drag can show each of them changed.
        double length = plan().getFlightLength(1);
        String stats = text(a, R.id.textFlight);

        // The map is drawn once, as the screen shows it, then: long press on the vertex, move the finger 40 px right and down, lift it.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        // Passing null makes toPixels return a new Point; the projection is only meaningful after
        // the draw above has laid the map out.
        Point p = map.getProjection().toPixels(vertex.getPosition(), null);
        // The long press must be accepted, which puts the marker into its drag, or the moves that
        // follow would not move it.
        assertTrue(vertex.onLongPress(touch(MotionEvent.ACTION_DOWN, p.x, p.y), map));
        // Screen y grows downwards, so +40 px in y moves the vertex south (lower latitude) and +40
        // px in x moves it east (higher longitude), which are the two directions asserted after
        // the lift.
        vertex.onTouchEvent(touch(MotionEvent.ACTION_MOVE, p.x + 40, p.y + 40), map);
        vertex.onTouchEvent(touch(MotionEvent.ACTION_UP, p.x + 40, p.y + 40), map);

        Point3D after = plan().getTargetPoints().get(0);
        assertTrue(after.latitude < lat);
        assertTrue(after.longitude > lon);
        assertNotEquals(length, plan().getFlightLength(1), 1e-6);
        assertNotEquals(stats, text(a, R.id.textFlight));
        // After the edit the plan has a project id above 0; ProjectsTest treats 0 as the plan
        // having no project.
        assertTrue(plan().getProject() > 0);

        // A tap on the vertex shows its position; a tap on the tips closes them.
        osm(a).onMarkerClick(vertex, map);
        TextView tips = a.findViewById(R.id.textTips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        // Vertices are numbered from 1, latitude and longitude shown with six decimals and
        // altitude with one, formatted in the default locale.
        assertEquals(String.format("Vertex 1: %.6f, %.6f, %.1f m", after.latitude, after.longitude, after.altitude),
                tips.getText().toString());
        tips.performClick();
        assertEquals(View.GONE, tips.getVisibility());
    }

    /** The screen is closed and opened again. */
    private static CaptureActivity restart() {
        // The old controller is taken through pause, stop and destroy in lifecycle order; App.main
        // is then replaced so later helpers reach the new activity.
        App.main.pause().stop().destroy();
        App.main = Robolectric.buildActivity(CaptureActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return App.main.get();
    }

    /**
     * The generic return lets each caller assign the panel to the class it expects; a wrong class
     * fails with a ClassCastException at that assignment.
     */
    private static <T> T panel(CaptureActivity a) {
        return ReflectionHelpers.getField(a, "configView");
    }

    /**
     * Opens the spinner as a user does, then picks the entry; as on a phone, the pick reaches its
     * listener after the next layout (Robolectric would otherwise call it at once, inside setSelection).
     */
    private static void choose(Spinner spinner, int position) {
        // Clicking first opens the spinner's popup, as a user's finger would.
        spinner.performClick();
        // The property is set only around setSelection and cleared in the finally block, so other
        // spinners keep Robolectric's default handling even if setSelection throws.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            spinner.setSelection(position);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // Advancing the looper by 100 ms lets the deferred selection reach the spinner's listener
        // before the caller asserts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void chooseTheCameraOrDefineACustomOne() throws Exception {
        CaptureActivity a = App.openMain();
        CaptureConfigView panel = panel(a);
        ReSpinner cameras = panel.view.findViewById(R.id.spinnerCam);
        String stats = text(a, R.id.textFlight);
        // Entry 5 is a built-in model: the plan takes that model's name, and the statistics text
        // changes with it.
        choose(cameras, 5);
        assertEquals(MissionPlan.cameraModels[5].name, plan().getCameraModel().name);
        assertNotEquals(stats, text(a, R.id.textFlight));

        // The custom entry needs the custom-camera licence: refused, the spinner goes back.
        int custom = MissionPlan.cameraModels.length;
        choose(cameras, custom);
        // Refusal is shown by the toast, the spinner going back to entry 5 and the plan keeping
        // model 5.
        assertEquals("No valid custom camera licence", ShadowToast.getTextOfLatestToast());
        assertEquals(5, cameras.getSelectedItemPosition());
        assertEquals(MissionPlan.cameraModels[5].name, plan().getCameraModel().name);

        // With the licence (the panel asks the account it had when the screen opened): define one.
        Plan.pay(PhotoMetricUser.PRIV_TYPE_CAMERA);
        // A new activity is needed so the panel is built with the paid account.
        a = restart();
        choose((Spinner) ((CaptureConfigView) panel(a)).view.findViewById(R.id.spinnerCam), custom);
        // The dialog is found by its fragment tag, the same tag the custom camera fragment is
        // looked up by later.
        AlertDialog d = Plan.dialog(a, "Custom camera");
        ((EditText) d.findViewById(R.id.editName)).setText("Survey cam");
        ((EditText) d.findViewById(R.id.editWidth)).setText("8000");
        ((EditText) d.findViewById(R.id.editHeight)).setText("6000");
        ((EditText) d.findViewById(R.id.editFocal)).setText("35");
        ((EditText) d.findViewById(R.id.editPixel)).setText("0.0045");
        // Pressing the positive button and idling the looper saves the typed model and makes it
        // the plan's camera.
        ProjectsTest.yes(d);
        assertEquals("Survey cam", plan().getCameraModel().name);
        assertEquals(255, plan().getCameraModel().id);

        // The next start lists it in the custom camera dialog (tap on the name field's arrow).
        a = restart();
        choose((Spinner) ((CaptureConfigView) panel(a)).view.findViewById(R.id.spinnerCam), custom);
        CustomCameraDialog dialog = (CustomCameraDialog) a.getSupportFragmentManager().findFragmentByTag("Custom camera");
        EditText name = dialog.getDialog().findViewById(R.id.editName);
        // The touch lands at the right edge of the name field (x = width - 1, y = 1), where its
        // arrow is; down and up are both sent so the field sees a whole tap.
        name.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, name.getWidth() - 1, 1));
        name.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, name.getWidth() - 1, 1));
        // The popup list is read by reflection; it holds exactly the one camera saved above.
        ListPopupWindow list = ReflectionHelpers.getField(dialog, "listPopupWindow");
        assertEquals(1, list.getListView().getAdapter().getCount());
        assertEquals("Survey cam", list.getListView().getAdapter().getItem(0));
    }

    @Test
    public void chooseTheRouteAndItsDirection() throws Exception {
        CaptureActivity a = App.openMain();
        CaptureConfigView panel = panel(a);
        // Entry 2 of the direction spinner is the cross pattern, which the list below shows as two
        // routes.
        choose((Spinner) panel.view.findViewById(R.id.spinnerDir), 2);   // cross: two routes
        ListView routes = a.findViewById(R.id.listRoutine);
        assertEquals(2, routes.getAdapter().getCount());
        // A new row from the adapter with no view to reuse; clicking it runs the row's own
        // listener rather than the ListView's item click.
        View row = routes.getAdapter().getView(1, null, routes);
        assertEquals(a.getString(R.string.ModeFrontBack), ((TextView) row.findViewById(R.id.textName)).getText().toString());

        String stats = text(a, R.id.textFlight);
        row.performClick();
        ShadowLooper.idleMainLooper();
        // Tapping row 1 sets the flight manager's mode to 2, one above the row index, while the
        // adapter's selection stays the row index.
        assertEquals(2, CaptureApplication.getFlightManagerInstance().getCurrentMode());
        assertEquals(1, ((RoutineListAdapter) routes.getAdapter()).getSelection());
        assertNotEquals(stats, text(a, R.id.textFlight));

        // Reverse: the route is flown from its other end.
        RockyWayPoint last = plan().getCurrentMission(2).get(plan().getCurrentMission(2).size() - 1);
        row = routes.getAdapter().getView(1, null, routes);
        ((CheckBox) row.findViewById(R.id.checkReverse)).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(plan().getFlightReverse(2));
        // After reversing, the first waypoint matches the old last one within 1e-9 degrees in
        // latitude and longitude.
        assertEquals(last.latitude, plan().getCurrentMission(2).get(0).latitude, 1e-9);
        assertEquals(last.longitude, plan().getCurrentMission(2).get(0).longitude, 1e-9);
    }

    @Test
    public void flyOnlyPartOfTheRoute() throws Exception {
        // Paid before the screen opens, so the waypoint mission at the end of the test is allowed.
        Plan.pay(PhotoMetricUser.PRIV_TYPE_FLIGHT);              // for the waypoint mission below
        CaptureActivity a = App.openMain();
        // The start arrow's position before any step, to show the step moves it.
        GeoPoint at = ((Marker) ReflectionHelpers.getField(osm(a), "mMarkerArrowFrom")).getPosition();
        // A finger's tap at the start arrow's centre as the map shows it, on the route's line.
        tapArrow(a, "mMarkerArrowFrom");
        View window = a.findViewById(R.id.layoutPercent);
        assertEquals(View.VISIBLE, window.getVisibility());
        TextView percent = a.findViewById(R.id.textPercent);
        assertEquals("0.00", percent.getText().toString());

        // Hold "+" for one step of the default 100 m.
        double step = 100.0 / plan().getFlightLength(1);
        press(a.findViewById(R.id.btnIncrease));
        // The start point is kept as a fraction of the route between 0 and 1.
        assertEquals(step, plan().getStartPoint(1), 1e-9);
        assertEquals(String.format("%.2f", step * 100), percent.getText().toString());
        assertNotEquals(at, ((Marker) ReflectionHelpers.getField(osm(a), "mMarkerArrowFrom")).getPosition());

        // Swap to the end point, step it back, close.
        a.findViewById(R.id.imgSwap).performClick();
        assertEquals("End point", text(a, R.id.textTitle));
        press(a.findViewById(R.id.btnDecrease));
        // One step back from the end leaves the end point at 1 minus the same fraction.
        assertEquals(1 - step, plan().getEndPoint(1), 1e-9);
        a.findViewById(R.id.btnClose).performClick();
        assertEquals(View.GONE, window.getVisibility());

        // A tap at either arrow's centre opens the window for its point, here and in a line mission (its target
        // zone over the arrows) and a waypoint mission (its points' markers over them).
        arrowsOpenTheWindow(a);
        // A line mission, so the arrows are tested under a line's target zone as well.
        ProjectsTest.newProject(a, "road", true);
        arrowsOpenTheWindow(a);
        AlertDialog d = Plan.open(a, R.id.btnPanoMission, "Panorama");
        Plan.type(d, R.id.editName, "points");
        Plan.tap(d.findViewById(R.id.radioWaypoint));
        Plan.ok(d);
        // The panorama dialog with the waypoint option set gives the plan mission type 9.
        assertEquals(9, plan().getMissionType());
        arrowsOpenTheWindow(a);
    }

    /**
     * Each arrow is tapped in turn; the title shows which point the window edits, and closing the
     * window each time means the next tap must open it again.
     */
    private static void arrowsOpenTheWindow(CaptureActivity a) {
        for (String arrow : new String[] {"mMarkerArrowFrom", "mMarkerArrowTo"}) {
            tapArrow(a, arrow);
            assertEquals(View.VISIBLE, a.findViewById(R.id.layoutPercent).getVisibility());
            assertEquals(arrow.endsWith("From") ? "Start point" : "End point", text(a, R.id.textTitle));
            Plan.tap(a.findViewById(R.id.btnClose));
        }
    }

    /** A tap at the arrow's centre on the drawn map; a tap once no second one follows. */
    private static void tapArrow(CaptureActivity a, String arrow) {
        // Drawing first gives the map a valid projection for the arrow's pixel position.
        MapView map = a.findViewById(R.id.gmap);
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(((Marker) ReflectionHelpers.getField(osm(a), arrow)).getPosition(), null);
        // A real tap through the map's touch handling, so whatever overlay is drawn above the
        // arrow also sees it.
        AircraftSettingsTest.tap(map, p.x, p.y);
        // 500 ms of looper time passes the wait for a second tap, so the map reports a single tap.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** Press and hold a repeat button long enough for one step, then release it. */
    private static void press(View button) throws InterruptedException {
        // Touch at (1, 1), inside the button's bounds.
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        // Held for 200 ms of wall-clock time before the looper runs, which the helper's comment
        // counts as long enough for one step.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statisticsFollowTheParameters() throws Exception {
        CaptureActivity a = App.openMain();
        String stats = text(a, R.id.textFlight);
        // The default plan flies at 120 m.
        assertTrue(stats, stats.contains("Flight height 120 m"));   // the default plan's
        Plan.keypad(a, R.id.textHeight, "90");                        // 9, 0, OK on the app's keypad
        assertEquals(90, plan().getFlightHeight(), 0);
        String now = text(a, R.id.textFlight);
        assertTrue(now, now.startsWith("Flight height 90 m, ground resolution "));
        // Everything after the first line must change too, not only the height line; with no
        // newline, substring(-1) would throw.
        assertNotEquals(stats.substring(stats.indexOf('\n')), now.substring(now.indexOf('\n')));
    }

    @Test
    public void heightStatisticsChart() throws Exception {
        CaptureActivity a = App.openMain();
        // The plan's ground: a local elevation file, as the terrain dialogs read it; 30 x 30 cells of
        // 0.001 degrees, each 1 m higher than its western neighbour.
        Point3D corner = plan().getTargetPoints().get(0);
        // Every row of the grid is the same: cell i has height 20 plus its column, so i = 31
        // (column 1) is 21 m.
        float[] h = new float[30 * 30];
        for (int i = 0; i < h.length; i++) h[i] = 20f + i % 30;
        File dem = new File("target/sdcard/dem.tif");
        // The grid's north-west corner is 0.01 degrees west and north of the first target point,
        // with 0.001-degree cells, so 30 cells span 0.03 degrees and place that point in column
        // 10.
        DEMTileTest.writeGeoTiff(dem, 30, 30, corner.longitude - 0.01, corner.latitude + 0.01, 0.001, h);
        plan().readDemFile(dem.getPath());
        // The route is planned again after the terrain file is read, so the chart's ground line
        // comes from it.
        plan().planRoutine();

        // The height statistics button opens the dialog tagged "HeightStat", whose chart holds the
        // data sets.
        LineData data = ((LineChart) Plan.dialog(a, R.id.btnHeightStat, "HeightStat").findViewById(R.id.chartHeight)).getData();
        List<RockyWayPoint> route = plan().getCurrentMission(1);
        ILineDataSet heights = data.getDataSetByIndex(0);
        ILineDataSet ground = data.getDataSetByIndex(1);
        assertEquals("Waypoint altitude", heights.getLabel());
        assertEquals("Ground altitude", ground.getLabel());
        // Both data sets have one entry for each waypoint of route 1.
        assertEquals(route.size(), heights.getEntryCount());
        assertEquals(route.size(), ground.getEntryCount());
        for (int i = 0; i < route.size(); i++) {
            RockyWayPoint wp = route.get(i);
            assertEquals(wp.altitude, heights.getEntryForIndex(i).getY(), 1e-3);
            // Expected ground is 20 plus the column the waypoint falls in; a waypoint 0.0005
            // degrees east of the corner gives floor(10.5) = 10, so 30 m.
            assertEquals(20 + Math.floor((wp.longitude - corner.longitude + 0.01) / 0.001), ground.getEntryForIndex(i).getY(), 1e-3);
        }
        // The last entry's x is above 0, so the x axis grows along the route.
        assertTrue(ground.getEntryForIndex(route.size() - 1).getX() > 0);
    }

    @Test
    public void addViewAndDeleteAMarker() throws Exception {
        CaptureActivity a = App.openMain();
        AlertDialog d = Plan.dialog(a, R.id.btnAddMarker, "AddMarker");
        // Entry 2 of the source spinner fills the fields from the map centre.
        choose((Spinner) d.findViewById(R.id.spinnerSource), 2);   // the map centre
        RockyLatLng centre = a.getMapCenter();
        // The latitude field shows the centre with nine decimals.
        assertEquals(String.format("%.9f", centre.latitude), ((EditText) d.findViewById(R.id.editLat)).getText().toString());
        ProjectsTest.yes(d);
        assertEquals(1, plan().getNumMarkers());
        List<Marker> markers = ReflectionHelpers.getField(osm(a), "mMarkers");
        assertEquals(1, markers.size());
        // Saving both stores the marker in the plan and puts its map marker among the map's
        // overlays.
        assertTrue(a.<MapView>findViewById(R.id.gmap).getOverlays().contains(markers.get(0)));

        // A tap on it shows it read-only, with Delete.
        Marker shown = markers.get(0);
        // A tap on the saved marker opens it in the dialog tagged "Marker".
        osm(a).onMarkerClick(shown, a.findViewById(R.id.gmap));
        ShadowLooper.idleMainLooper();
        d = Plan.dialog(a, "Marker");
        EditText name = d.findViewById(R.id.editName);
        assertEquals("Marker1", name.getText().toString());
        // Not focusable: the name field is shown read-only.
        assertTrue(!name.isFocusable());
        // In this dialog the positive button is Delete.
        assertEquals("Delete", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ProjectsTest.yes(d);
        assertEquals(0, plan().getNumMarkers());
        // Deleting removes the marker from the plan and its map marker from the overlays.
        assertTrue(!a.<MapView>findViewById(R.id.gmap).getOverlays().contains(shown));
    }

    @Test
    public void illegalCustomCameraValuesAreRefused() throws Exception {
        Plan.pay(PhotoMetricUser.PRIV_TYPE_CAMERA);
        CaptureActivity a = App.openMain();
        String camera = plan().getCameraModel().name;
        choose((Spinner) ((CaptureConfigView) panel(a)).view.findViewById(R.id.spinnerCam), MissionPlan.cameraModels.length);
        AlertDialog d = Plan.dialog(a, "Custom camera");
        ((EditText) d.findViewById(R.id.editWidth)).setText("0");
        ProjectsTest.yes(d);
        assertEquals("Invalid camera parameters", ShadowToast.getTextOfLatestToast());
        assertEquals(camera, plan().getCameraModel().name);
        // Nothing is added to the saved camera list when the values are refused.
        assertEquals(0, CameraModel.listCameras(a).size());
    }

    @Test
    public void theStartAndEndStayWithinTheRoute() throws Exception {
        CaptureActivity a = App.openMain();
        // A marker click on the start arrow opens the same window as a tap would.
        osm(a).onMarkerClick(ReflectionHelpers.getField(osm(a), "mMarkerArrowFrom"), a.findViewById(R.id.gmap));
        // A step longer than the route, typed on the keypad, stops at the end; back again stops at 0.
        Plan.keypad(a.findViewById(R.id.layoutPercent), R.id.textDelta, "999999");
        press(a.findViewById(R.id.btnIncrease));
        // One step clamps the start point to exactly 1.0, shown as "100.00".
        assertEquals(1.0, plan().getStartPoint(1), 0);
        assertEquals("100.00", text(a, R.id.textPercent));
        press(a.findViewById(R.id.btnDecrease));
        // The first step back clamps to 0; the second shows it stays at 0 instead of going
        // negative.
        press(a.findViewById(R.id.btnDecrease));
        assertEquals(0.0, plan().getStartPoint(1), 0);
        assertEquals("0.00", text(a, R.id.textPercent));
    }
}
