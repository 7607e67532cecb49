package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.RockyWayPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Strip, orbit, facade, panorama, waypoint and LiDAR missions. Each is a paid feature: a
 * user ends at its buy flow; with the feature paid (test only) the mission is planned, its config
 * panel shows, and an edit on the app's keypad changes the route and its statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionTypesTest {
    private MissionPlan mp;

    private CaptureActivity open() throws Exception {
        CaptureActivity a = App.openMain();
        mp = CaptureApplication.getMissionPlanInstance();
        return a;
    }

    /** The chooser button ends in the buy flow for the user; paid, it opens the mission dialog. */
    private AlertDialog soldThenOpened(CaptureActivity a, int button, String feature, String tag, Integer... paid) {
        Plan.chooser(a).findViewById(button).performClick();
        Plan.assertBuyFlow(feature);
        Plan.pay(paid);
        return Plan.open(a, button, tag);
    }

    /** Names the mission, ticks the given controls, presses OK; the type, mode and panel follow. */
    private void create(CaptureActivity a, AlertDialog d, String name, int type, int mode, Class<?> panel,
                        int... ticks) throws Exception {
        int projects = mp.listProject(a).size();
        Plan.type(d, R.id.editName, name);
        for (int id : ticks) Plan.tap(d.findViewById(id));
        Plan.ok(d);
        assertEquals(type, mp.getMissionType());
        assertEquals(mode, mp.getMissionMode());
        assertEquals(projects + 1, mp.listProject(a).size());
        assertEquals(name, mp.listProject(a).get(0).name);
        assertTrue(String.valueOf(Plan.configView(a)), panel.isInstance(Plan.configView(a)));
    }

    /** Route 1 as the map draws it: latitude, longitude and altitude of each waypoint. */
    private String route() {
        StringBuilder b = new StringBuilder();
        for (RockyWayPoint w : mp.getRoutine(1)) {
            b.append(String.format("%.7f %.7f %.2f\n", w.latitude, w.longitude, w.altitude));
        }
        return b.toString();
    }

    /** A keypad edit of the field replans: the first route and the statistics change. */
    private void assertKeypadReplans(CaptureActivity a, int field, String digits) {
        String before = route();
        String text = Plan.textFlight(a);
        Plan.keypad(a, field, digits);
        assertNotEquals(text, Plan.textFlight(a));
        assertTrue(mp.getRoutine(1).size() > 0);
        assertNotEquals(before, route());
    }

    /** The segment-length row is labelled so; its bar holds a new mission's 500 m and sets a longer segment. */
    private void assertSegmentRow(CaptureActivity a) {
        assertEquals("Segment length (m)", Plan.labels(a, R.id.textDir));
        SeekBar bar = a.findViewById(R.id.seekDir);
        assertEquals(500, bar.getProgress());
        String before = route();
        AircraftSettingsTest.drag(bar, 1000);
        assertTrue(bar.getProgress() > 500);
        assertEquals(bar.getProgress(), mp.getFlightDirection(), 0);
        assertNotEquals(before, route());
    }

    @Test
    public void stripMissionIsSoldToAUserAndPlannedWhenPaid() throws Exception {
        CaptureActivity a = open();
        AlertDialog d = soldThenOpened(a, R.id.btnStripMission, "Strip mission", "Strip",
                PhotoMetricUser.PRIV_TYPE_STRIP);
        create(a, d, "corridor", 5, 1, StripCaptureConfigView.class);
        assertEquals(2, mp.getNumberRoutine());                  // 800 m in 500 m segments
        assertTrue(mp.getTargetZone().length >= 4);
        assertKeypadReplans(a, R.id.textHeight, "150");
        assertSegmentRow(a);
    }

    @Test
    public void orbitMissionsOfEachKindAreSoldToAUserAndPlannedWhenPaid() throws Exception {
        CaptureActivity a = open();
        AlertDialog d = soldThenOpened(a, R.id.btnOrbitMission, "Orbit mission", "Orbit",
                PhotoMetricUser.PRIV_TYPE_ORBIT, PhotoMetricUser.PRIV_TYPE_STRIP);
        create(a, d, "tower", 2, 0, SingleOrbitConfigView.class);
        assertKeypadReplans(a, R.id.textHeight, "40");
        create(a, Plan.open(a, R.id.btnOrbitMission, "Orbit"), "plaza", 3, 0, HorizonOrbitConfigView.class,
                R.id.radioHorizon);
        assertKeypadReplans(a, R.id.textHeight, "80");
        create(a, Plan.open(a, R.id.btnOrbitMission, "Orbit"), "park", 3, 1, FreeOrbitConfigView.class,
                R.id.radioFree);
        assertKeypadReplans(a, R.id.textHeight, "80");
        create(a, Plan.open(a, R.id.btnOrbitMission, "Orbit"), "river", 3, 2, HorizonOrbitConfigView.class,
                R.id.radioLine);
        d = Plan.open(a, R.id.btnOrbitMission, "Orbit");         // one kind at a time: Line, then Vertical
        create(a, d, "chimney", 4, 0, VerticalOrbitConfigView.class, R.id.radioLine, R.id.radioVertical);
        assertFalse(((RadioButton) d.findViewById(R.id.radioLine)).isChecked());
        assertKeypadReplans(a, R.id.textRadius, "25");
        create(a, Plan.open(a, R.id.btnStripMission, "Strip"), "levee", 6, 1, StripOrbitConfigView.class,
                R.id.checkOrbit);
        assertKeypadReplans(a, R.id.textHeight, "70");
        assertSegmentRow(a);
    }

    /** A keypad entry that is no number (5, sign, back: "-") leaves the orbit's height as it was; the next entry applies. */
    @Test
    public void orbitHeightStaysWhenTheKeypadGivesNoNumber() throws Exception {
        CaptureActivity a = open();
        Plan.pay(PhotoMetricUser.PRIV_TYPE_ORBIT);
        create(a, Plan.open(a, R.id.btnOrbitMission, "Orbit"), "tower", 2, 0, SingleOrbitConfigView.class);
        float height = mp.getFlightHeight();
        Plan.tap(a.findViewById(R.id.layoutConfig).findViewById(R.id.textHeight));
        Dialog keypad = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.button5, R.id.buttonSign, R.id.buttonBack, R.id.buttonOk}) {
            keypad.findViewById(id).performClick();
        }
        assertEquals(height, mp.getFlightHeight(), 0);
        assertKeypadReplans(a, R.id.textHeight, "40");
    }

    @Test
    public void facadeMissionIsSoldToAUserAndPlannedWhenPaid() throws Exception {
        CaptureActivity a = open();
        AlertDialog d = soldThenOpened(a, R.id.btnFacadeMission, "Facade mission", "Facade",
                PhotoMetricUser.PRIV_TYPE_FACADE);
        create(a, d, "hall", 1, 0, FacadeCaptureConfigView.class);
        assertKeypadReplans(a, R.id.textHeight, "20");
        create(a, Plan.open(a, R.id.btnFacadeMission, "Facade"), "wall", 1, 1, FacadeCaptureConfigView.class,
                R.id.radioLine);
    }

    @Test
    public void panoramaMissionsAreSoldToAUserAndPlannedWhenPaid() throws Exception {
        CaptureActivity a = open();
        AlertDialog d = soldThenOpened(a, R.id.btnPanoMission, "Flight", "Panorama",
                PhotoMetricUser.PRIV_TYPE_FLIGHT);
        create(a, d, "square", 9, 0, PanoConfigView.class, R.id.radioDistPano);
        assertKeypadReplans(a, R.id.textHeight, "60");
        EditText speed = a.findViewById(R.id.layoutConfig).findViewById(R.id.textSpeed);  // typed on the phone's keyboard
        assertTrue(speed.isShown() && speed.isEnabled() && speed.requestFocus());
        float kept = mp.getFlightSpeed();
        speed.getText().clear();                                 // all digits deleted, before the new speed
        assertEquals(kept, mp.getFlightSpeed(), 0);
        create(a, Plan.open(a, R.id.btnPanoMission, "Panorama"), "nodes", 9, 2, PanoConfigView.class,
                R.id.radioNodePano);
    }

    @Test
    public void waypointMissionIsPlannedAndItsPointsEditedWhenPaid() throws Exception {
        CaptureActivity a = open();
        Plan.pay(PhotoMetricUser.PRIV_TYPE_FLIGHT);              // sold as the panorama is, by the same button
        create(a, Plan.open(a, R.id.btnPanoMission, "Panorama"), "points", 9, 1, WaypointCaptureConfigView.class,
                R.id.radioWaypoint);
        assertEquals(mp.getTargetPoints().size(), mp.getRoutine(1).size());  // one waypoint per point
        assertTrue(Plan.textFlight(a), Plan.textFlight(a).endsWith(", " + mp.getRoutine(1).size() + " photos"));  // one each
        assertKeypadReplans(a, R.id.textHeight, "80");
        for (RockyWayPoint w : mp.getRoutine(1)) assertEquals(80, w.altitude, 1e-6);
        // one waypoint of its own: the first point's editor in the popup
        a.findViewById(R.id.layoutConfig).findViewById(R.id.btnWaypoint).performClick();
        View popup = a.findViewById(R.id.layoutPopup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        popup.findViewById(R.id.textCheckHeight).performClick();  // not the route's height
        Plan.keypad(popup, R.id.textHeight, "50");
        assertEquals(50, mp.getRoutine(1).get(0).altitude, 1e-6);
        assertEquals(80, mp.getRoutine(1).get(1).altitude, 1e-6);
    }

    /** A fraction typed into the whole-number wait field ("0.7") leaves the waypoint mission as it was. */
    @Test
    public void waypointWaitStaysWhenAFractionIsTyped() throws Exception {
        CaptureActivity a = open();
        Plan.pay(PhotoMetricUser.PRIV_TYPE_FLIGHT);
        create(a, Plan.open(a, R.id.btnPanoMission, "Panorama"), "points", 9, 1, WaypointCaptureConfigView.class,
                R.id.radioWaypoint);
        float wait = mp.getHorizonOverlap();
        Plan.keypad(a, R.id.textWaitBefore, "0.7");
        assertEquals(wait, mp.getHorizonOverlap(), 0);
        assertKeypadReplans(a, R.id.textHeight, "80");
    }

    @Test
    public void lidarMissionsAreSoldToAUserAndPlannedWithTheBeeDanceWhenPaid() throws Exception {
        CaptureActivity a = open();
        AlertDialog d = soldThenOpened(a, R.id.btnLidarMission, "Custom camera", "Lidar",
                PhotoMetricUser.PRIV_TYPE_CAMERA);
        create(a, d, "survey", 7, 0, LidarCaptureConfigView.class);
        assertTrue(Plan.textFlight(a), Plan.textFlight(a).startsWith("Flight height 120 m\n"));  // no camera, no resolution
        int n = mp.getBeedanceNumPoint();
        assertTrue(n > 0);                                       // the IMU warm-up before the lines
        assertEquals(mp.getRoutine(1).size() + n, mp.getCurrentMission(1).size(), 1);
        assertKeypadReplans(a, R.id.textHeight, "100");
        assertEquals("Field of view (°) | Side overlap (%) | Pitch (°) | Bee dance half-length (m)",
                Plan.labels(a, R.id.textHovp, R.id.textVovp, R.id.textPitch, R.id.textBeeLength));
        Plan.keypad(a, R.id.textBeeLength, "150");              // the dance reaches 150 m from its centre
        assertEquals(150, danceReach(n), 0.5);
        Plan.keypad(a, R.id.textPitch, "30");                   // the scanner tilts 30 degrees, the dance stays
        assertEquals(150, danceReach(n), 0.5);
        for (RockyWayPoint w : mp.getRoutine(1)) assertEquals(-60, w.pitch, 1e-6);
        Plan.keypad(a, R.id.textShot, "5");                     // the route's captures take the interval
        assertEquals(5, mp.getRoutine(1).get(0).param, 0);
        create(a, Plan.open(a, R.id.btnLidarMission, "Lidar"), "pipeline", 7, 1, StripLidarCaptureConfigView.class,
                R.id.radioLine);
        assertEquals("Passes | Pass spacing (m)", Plan.labels(a, R.id.textHovp, R.id.textVovp));
        assertSegmentRow(a);
        Plan.keypad(a, R.id.textDir, "80");                     // a short segment typed on the keypad is taken
        assertEquals(80, mp.getFlightDirection(), 0);
        assertKeypadReplans(a, R.id.textHeight, "100");
    }

    /** How far the bee dance before route 1 reaches from its centre, in metres. */
    private double danceReach(int n) {
        double reach = 0;
        List<RockyWayPoint> flight = mp.getCurrentMission(1);
        for (int i = 1; i < n; i++) reach = Math.max(reach, RockyWayPoint.dist2(flight.get(0), flight.get(i)));
        return reach;
    }
}
