package com.garvavio.rockycapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The flight buttons of the main screen with the simulated aircraft. Take-off meets the
 * flight licence; the path behind it is flown by a user who has bought it (the test-only PaidUser).
 */
@RunWith(RobolectricTestRunner.class)
public class FlightScreenTest {
    private CaptureActivity a;
    private CaptureFlightManager manager;
    /** The upload ring's values as the app drew them. */
    private final List<Integer> ring = new ArrayList<>();

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void yes(String tag) {
        ProjectsTest.yes(Plan.dialog(a, tag));
    }

    /** The drone's place on the map. */
    private GeoPoint drone() {
        Marker marker = ReflectionHelpers.getField(a.getSupportFragmentManager().findFragmentById(R.id.layoutMap), "mMarkerDrone");
        return marker.getPosition();
    }

    private double metresFromHome() {
        FlightRecorder.FlightStatus s = manager.getFlightStatus();
        float[] d = new float[1];
        Location.distanceBetween(s.homeLatitude, s.homeLongitude, s.latitude, s.longitude, d);
        return d[0];
    }

    /**
     * Opens the main screen of a user who has bought flying, takes off with the default plan and
     * confirms, and returns the mission upload dialog once its slide is enabled.
     */
    private Dialog takeOffToUpload() throws Exception {
        Plan.pay(PhotoMetricUser.PRIV_TYPE_FLIGHT);
        a = App.openMain();
        manager = AircraftFlightTest.ready();
        Plan.tap(a.findViewById(R.id.btnTakeOff));
        ShadowLooper.idleMainLooper();
        yes("TakeOff");
        yes("Flight confirm");
        AircraftFlightTest.fly(() -> dialog("MissionUpload") != null, 10);
        Dialog upload = dialog("MissionUpload").getDialog();
        CircularProgressView progress = upload.findViewById(R.id.progUpload);
        SeekBar slide = upload.findViewById(R.id.seekConfirm);
        AircraftFlightTest.fly(() -> {
            if (ring.isEmpty() || ring.get(ring.size() - 1) != progress.getProgress()) ring.add(progress.getProgress());
            return slide.isEnabled();
        }, 20);
        return upload;
    }

    /** Slides to take off once the app waits for it, and waits until the mission runs. */
    private void slideToStart(Dialog upload) throws Exception {
        AircraftFlightTest.fly(() -> (int) ReflectionHelpers.getField(manager, "mCurrentStep") == 8, 10);
        ((SeekBar) upload.findViewById(R.id.seekConfirm)).setProgress(100);
        AircraftFlightTest.fly(() -> manager.mExecuting, 10);
    }

    /** A user without the flight licence is offered to buy it. */
    @Test
    public void takeOffMeetsTheFlightLicenceRefusal() throws Exception {
        a = App.openMain();
        manager = AircraftFlightTest.ready();
        Plan.tap(a.findViewById(R.id.btnTakeOff));
        ShadowLooper.idleMainLooper();
        Plan.assertBuyFlow("Flight");
        assertNull(dialog("TakeOff"));
        assertFalse(manager.canGohome());
    }

    /** Rules take-off rests on: the plan must keep to the aircraft's height and radius limits. */
    @Test
    public void takeOffKeepsToTheAircraftsHeightAndRadiusLimits() throws Exception {
        Plan.pay(PhotoMetricUser.PRIV_TYPE_FLIGHT);
        a = App.openMain();
        manager = AircraftFlightTest.ready();
        Dialog config = Plan.dialog(a, R.id.btnDroneConfig, "DroneConfig");
        Plan.keypad(config.getWindow().getDecorView(), R.id.textMaxHeightValue, "100");
        AircraftFlightTest.fly(() -> manager.mMaxFlightHeight == 100, 5);
        Plan.tap(a.findViewById(R.id.btnTakeOff));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast(a.getString(R.string.flight_height_exceed_limit, 100)));
        assertNull(dialog("TakeOff"));

        // Within the height limit, the route must also stay within the radius limit of home.
        Plan.keypad(config.getWindow().getDecorView(), R.id.textMaxHeightValue, "500");
        AircraftSettingsTest.slide(config.findViewById(R.id.seekMaxRadius), 1);
        config.findViewById(R.id.switchFlightRadiusLimit).performClick();
        AircraftFlightTest.fly(() -> manager.mMaxFlightHeight == 500 && manager.mMaxFlightRadiusLimitation, 5);
        Plan.tap(a.findViewById(R.id.btnTakeOff));
        ShadowLooper.idleMainLooper();
        yes("TakeOff");
        assertTrue(ShadowToast.showedToast(a.getString(R.string.mission_extend_flight_radius)));
        assertNull(dialog("Flight confirm"));
        assertTrue(a.findViewById(R.id.btnTakeOff).isEnabled());
    }

    /** Take-off, upload (its ring), slide to start; the mission flies, photos and flight logged. */
    @Test
    public void takeOffUploadsAndFliesTheMissionLoggingPhotosAndTheFlight() throws Exception {
        Dialog upload = takeOffToUpload();
        // The ring followed the upload to its end; the buttons wait for the take-off.
        assertTrue(ring.toString(), ring.size() > 3 && ring.get(0) == 0 && ring.get(ring.size() - 1) == 100);
        for (int i = 1; i < ring.size(); i++) assertTrue(ring.toString(), ring.get(i) > ring.get(i - 1));
        assertEquals(a.getString(R.string.slide_to_flight), ((TextView) upload.findViewById(R.id.textProg)).getText().toString());
        assertFalse(a.findViewById(R.id.btnTakeOff).isEnabled());
        // The statistics count the photos as the flight confirmation does.
        assertTrue(Plan.textFlight(a), Plan.textFlight(a).endsWith(", " + manager.mCaptureCount + " photos"));
        slideToStart(upload);

        // The drone leaves home on the map and the telemetry follows it; it comes back and lands.
        GeoPoint home = drone();
        // The live view's overlay shows the gimbal's pitch as it turns down for the photos.
        double[] farthest = {0}, pitch = {0};
        View cover = a.findViewById(R.id.viewCover);
        AircraftFlightTest.fly(() -> {
            pitch[0] = Math.min(pitch[0], (double) ReflectionHelpers.getField(cover, "pitchValue"));
            farthest[0] = Math.max(farthest[0], drone().distanceToAsDouble(home));
            return !manager.mExecuting && !manager.canGohome();
        }, 120);
        assertTrue(String.valueOf(farthest[0]), farthest[0] > 100);
        assertEquals(-90, pitch[0], 0.01);
        assertEquals(0, drone().distanceToAsDouble(home), 0.5);
        assertTrue(text(R.id.textTelemetry), text(R.id.textTelemetry).startsWith("H 0.0 m, D 0 m"));
        assertTrue(a.findViewById(R.id.btnTakeOff).isEnabled());

        // Each photo was logged with its position, and the screen counted them.
        MissionPlan mission = CaptureApplication.getMissionPlanInstance();
        List<String> photos = AircraftFlightTest.photos(mission);
        assertEquals(a.getString(R.string.photo_count, photos.size(), 100.0), text(R.id.textPhoto));
        assertTrue(photos.size() > 10);
        // The flight was recorded.
        assertEquals(1, FlightRecorder.listTrack(a).size());
    }

    /** Pause and resume; the button follows. */
    @Test
    public void pauseHoldsTheAircraftAndResumeFliesOn() throws Exception {
        slideToStart(takeOffToUpload());
        TextView pause = a.findViewById(R.id.btnPause);
        AircraftFlightTest.fly(() -> metresFromHome() > 30, 30);
        Plan.tap(pause);
        AircraftFlightTest.fly(() -> manager.mExecutingPause, 5);
        assertEquals(a.getString(R.string.resume), pause.getText().toString());
        AircraftFlightTest.fly(() -> manager.getFlightStatus().speedH == 0, 5);
        GeoPoint held = drone();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, drone().distanceToAsDouble(held), 0.01);

        Plan.tap(pause);
        AircraftFlightTest.fly(() -> !manager.mExecutingPause, 5);
        assertEquals(a.getString(R.string.pause), pause.getText().toString());
        AircraftFlightTest.fly(() -> drone().distanceToAsDouble(held) > 10, 10);
        assertTrue(manager.mExecuting);
        Plan.tap(a.findViewById(R.id.btnLand));
        AircraftFlightTest.fly(() -> !manager.canGohome(), 30);
    }

    /** Cancel at the upload, and stop in flight. */
    @Test
    public void stopEndsTheMissionAndCancelEndsTheUpload() throws Exception {
        Dialog upload = takeOffToUpload();
        ((AlertDialog) upload).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AircraftFlightTest.fly(() -> a.findViewById(R.id.btnTakeOff).isEnabled(), 10);
        assertNull(dialog("MissionUpload"));
        assertFalse(manager.canGohome());

        // Stop while the take-off checks run: the sequence ends, no upload, no take-off.
        Plan.tap(a.findViewById(R.id.btnTakeOff));
        ShadowLooper.idleMainLooper();
        yes("TakeOff");
        yes("Flight confirm");
        while ((int) ReflectionHelpers.getField(manager, "mCurrentStep") == 0) Thread.sleep(5);
        Plan.tap(a.findViewById(R.id.btnStop));
        AircraftFlightTest.fly(() -> a.findViewById(R.id.btnTakeOff).isEnabled(), 10);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(dialog("MissionUpload"));
        assertFalse(manager.canGohome());

        Plan.tap(a.findViewById(R.id.btnTakeOff));
        ShadowLooper.idleMainLooper();
        yes("TakeOff");
        yes("Flight confirm");
        AircraftFlightTest.fly(() -> dialog("MissionUpload") != null
                && dialog("MissionUpload").getDialog().findViewById(R.id.seekConfirm).isEnabled(), 20);
        slideToStart(dialog("MissionUpload").getDialog());
        AircraftFlightTest.fly(() -> metresFromHome() > 30, 30);
        assertTrue(manager.canStop());
        Plan.tap(a.findViewById(R.id.btnStop));
        AircraftFlightTest.fly(() -> !manager.mExecuting, 5);
        // The aircraft hovers where it was stopped.
        AircraftFlightTest.fly(() -> manager.getFlightStatus().speedH == 0, 5);
        GeoPoint held = drone();
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, drone().distanceToAsDouble(held), 0.01);
        assertTrue(manager.canGohome());
        assertFalse(manager.canStop());
        Plan.tap(a.findViewById(R.id.btnLand));
        AircraftFlightTest.fly(() -> !manager.canGohome(), 30);
    }

    /** Return home, then land where the aircraft is. */
    @Test
    public void goHomeReturnsAndLandHereLandsOnTheSpot() throws Exception {
        slideToStart(takeOffToUpload());
        AircraftFlightTest.fly(() -> metresFromHome() > 60, 30);
        Plan.tap(a.findViewById(R.id.btnGoHome));
        AircraftFlightTest.fly(() -> !manager.mExecuting, 5);
        double away = metresFromHome();
        AircraftFlightTest.fly(() -> metresFromHome() < away - 20, 10);
        Plan.tap(a.findViewById(R.id.btnLand));
        AircraftFlightTest.fly(() -> !manager.canGohome(), 60);
        FlightRecorder.FlightStatus landed = manager.getFlightStatus();
        assertEquals(0, landed.altitude, 0.01);
        assertTrue(metresFromHome() > 10);
        assertFalse(manager.canStop());
    }
}
