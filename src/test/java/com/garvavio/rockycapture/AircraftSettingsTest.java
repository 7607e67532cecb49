/*
 * Robolectric tests that open the main CaptureActivity with a simulated aircraft attached and
 * operate its controls as a user would: taps on views, finger drags on seek bars, spinner
 * selections and dialog buttons. The results are then read back from the aircraft's SDK getters or
 * from the screen's text views. openMain stores the activity and the flight manager in fields used
 * by the rest of the test. ask turns the SDK's callback getters into a blocking read by polling
 * through AircraftFlightTest.fly, which also advances the main looper so that posted work and
 * callbacks run. Tests that choose a model through the dji.sim.model property rely on defaultModel
 * clearing it afterwards.
 */
package com.garvavio.rockycapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dji.common.airlink.PhysicalSource;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.camera.VideoFeeder;
import dji.sdk.flightcontroller.FlightController;

import java.util.concurrent.atomic.AtomicReference;

import me.jessyan.autosize.utils.AutoSizeUtils;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The aircraft and payload jobs of the main screen, driven as a user drives them, with the simulated aircraft. */
@RunWith(RobolectricTestRunner.class)
public class AircraftSettingsTest {
    /**
     * This holds the activity under test. It is replaced each time a test reopens the main screen,
     * as videoSourceDialogAssignsTheLinkChannels does.
     */
    private CaptureActivity a;
    private CaptureFlightManager manager;

    /**
     * Runs after every test, so an aircraft model chosen by one test does not carry into the next.
     */
    @After
    public void defaultModel() {
        System.clearProperty("dji.sim.model");
    }

    /** The main screen, with the aircraft it connected at start read. */
    private void openMain() throws Exception {
        a = App.openMain();
        // ready() returns only after the manager has read the connected aircraft, so tests never
        // start against an unread aircraft.
        manager = AircraftFlightTest.ready();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A finger's tap at (x, y) of a view. */
    static void tap(View v, float x, float y) {
        // Both events share downTime t and the up comes 50 ms later, so the view receives them as
        // one gesture. The final 0 is the meta state.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Slides a seek bar to a position with a finger. */
    static void slide(SeekBar bar, int progress) {
        // drag itself does not check where the thumb ended. This assert makes slide fail when the
        // bar refuses the value, which is why the snap-back case in the EV test calls drag
        // directly.
        drag(bar, progress);
        assertEquals(progress, bar.getProgress());
    }

    /** A finger's drag along the bar from its thumb to that progress. */
    static void drag(SeekBar bar, int progress) {
        // w is the track width inside the padding, and y is the vertical middle of the bar.
        // Positions map linearly from progress over max. Example: width 1000, padding 20 on each
        // side, max 100: w = 960, so progress 25 lies at x = 20 + 960 × 25 / 100 = 260.
        float w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight(), y = bar.getHeight() / 2f;
        float from = bar.getPaddingLeft() + w * bar.getProgress() / bar.getMax(), x = bar.getPaddingLeft() + w * progress / bar.getMax();
        long t = SystemClock.uptimeMillis();
        // The gesture starts on the thumb's current position, moves to the target at 25 ms and
        // lifts there at 50 ms, all with the same downTime.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** What the aircraft answers to a getter. */
    private static <T> T ask(Consumer<CommonCallbacks.CompletionCallbackWith<T>> getter) throws Exception {
        // An AtomicReference carries the value from whatever thread answers. onFailure leaves it
        // null, and so does a getter answering null. In either case fly's own assertion fails
        // after 5 real seconds.
        final AtomicReference<T> value = new AtomicReference<>();
        getter.accept(new CommonCallbacks.CompletionCallbackWith<T>() {
            @Override public void onSuccess(T t) { value.set(t); }
            @Override public void onFailure(DJIError e) { }
        });
        // fly advances the main looper in 100 ms steps while waiting, so callbacks posted to the
        // main thread can arrive.
        AircraftFlightTest.fly(() -> value.get() != null, 5);
        return value.get();
    }

    /** The aircraft connects as the screen opens; the drone, its home and its telemetry show. */
    @Test
    public void connectedAircraftAndItsHomeShowOnTheMapWithTelemetry() throws Exception {
        // The screen is opened without openMain, so the battery line can be checked as still empty
        // before the aircraft has been read.
        a = App.openMain();
        assertEquals("", text(R.id.textBattery));
        manager = AircraftFlightTest.ready();
        AircraftFlightTest.fly(() -> !text(R.id.textBattery).isEmpty() && !text(R.id.textLink).isEmpty(), 5);
        // These strings are what the simulated aircraft reports at rest. Changing the screen's
        // formatting or the simulator's defaults breaks these asserts.
        assertEquals("Battery 100 %, 17.4 V", text(R.id.textBattery));
        assertEquals("Uplink 100 %, downlink 100 %", text(R.id.textLink));
        assertEquals("F_2_DOT_8, SHUTTER_SPEED_1_500, ISO_100, EV ZERO", text(R.id.textCamera));
        assertTrue(text(R.id.textTelemetry), text(R.id.textTelemetry).startsWith("H 0.0 m, D 0 m"));
        // The markers are private fields of the map fragment and are read by reflection, so
        // renaming them breaks the test.
        CaptureMapOSM map = (CaptureMapOSM) a.getSupportFragmentManager().findFragmentById(R.id.layoutMap);
        Marker drone = ReflectionHelpers.getField(map, "mMarkerDrone");
        Marker home = ReflectionHelpers.getField(map, "mMarkerHome");
        assertEquals(121.5631, drone.getPosition().getLongitude(), 1e-9);
        assertEquals(31.09828, home.getPosition().getLatitude(), 1e-9);
        // The pilot takes off with the remote controller: the telemetry follows the climb.
        CaptureApplication.getFlightControllerInstance().startTakeoff(null);
        // The regex needs "VS" followed by a digit from 1 to 9. A zero, or a negative speed
        // starting with "-", does not match, so this waits for an actual climb.
        AircraftFlightTest.fly(() -> text(R.id.textTelemetry).matches(".*VS [1-9].*"), 10);   // climbing: positive
        AircraftFlightTest.fly(() -> text(R.id.textTelemetry).startsWith("H 1.2 m"), 10);
    }

    /** The live view takes the primary or the secondary feed; the video-source dialog assigns the link's channels. */
    @Test
    public void videoSourceDialogAssignsTheLinkChannels() throws Exception {
        openMain();
        // The live view listens to the primary feed (the simulated cameras send no frames).
        CaptureFragment video = (CaptureFragment) a.getSupportFragmentManager().findFragmentById(R.id.layoutVideo);
        Object listener = ReflectionHelpers.getField(video, "mVideoDataListener");
        // The private listener is compared by identity against the feed's registered listeners.
        assertTrue(VideoFeeder.getInstance().getPrimaryVideoFeed().getListeners().contains(listener));
        // Ticked, it shows the secondary feed, kept for the next start.
        Plan.tap(a.findViewById(R.id.checkSecondary));
        assertTrue(VideoFeeder.getInstance().getSecondaryVideoFeed().getListeners().contains(listener));
        assertFalse(VideoFeeder.getInstance().getPrimaryVideoFeed().getListeners().contains(listener));
        // Ticking the box stores 1 under "video_source" in the "settings" preferences. The
        // reopened screen at the end of the test reads that value back.
        assertEquals(1, a.getSharedPreferences("settings", 0).getInt("video_source", 0));
        Dialog d = Plan.dialog(a, R.id.btnVideoSource, "VideoSource");
        Spinner primary = d.findViewById(R.id.spinnerPrimaryCamera);
        Spinner secondary = d.findViewById(R.id.spinnerSecondaryCamera);
        // The dialog opens with the primary spinner at position 0 and the secondary at 3, before
        // the test changes them.
        assertEquals(0, primary.getSelectedItemPosition());
        assertEquals(3, secondary.getSelectedItemPosition());
        primary.setSelection(2);
        secondary.setSelection(1);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The asserts pin the mapping: primary position 2 becomes PhysicalSource.TOP_CAM and
        // secondary position 1 becomes RIGHT_CAM, once the positive button applies the choice.
        AircraftFlightTest.fly(() -> manager.videoSource1 == PhysicalSource.TOP_CAM, 5);
        assertEquals(PhysicalSource.RIGHT_CAM, manager.videoSource2);
        d = Plan.dialog(a, R.id.btnVideoSource, "VideoSource");
        // Reopened, the dialog shows the positions that were applied, not its starting defaults.
        assertEquals(2, ((Spinner) d.findViewById(R.id.spinnerPrimaryCamera)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) d.findViewById(R.id.spinnerSecondaryCamera)).getSelectedItemPosition());
        // Closed and started again (a new process: the fragment's static index back at 0), the box shows the feed in use.
        ReflectionHelpers.setStaticField(CaptureFragment.class, "cameraIndex", 0);
        a = App.openMain();
        // The fresh screen ticks the box from the stored preference, not from the fragment's
        // static index.
        assertTrue(((CheckBox) a.findViewById(R.id.checkSecondary)).isChecked());
    }

    /** A tap on the live view meters or focuses there; EV and the focus ring reach the camera. */
    @Test
    public void tapOnTheLiveViewMetersOrFocusesThereAndEvAndFocusRingReachTheCamera() throws Exception {
        openMain();
        View cover = a.findViewById(R.id.viewCover);
        // The camera meters in a 12 x 8 grid: a tap at three quarters across, a quarter down, is cell (9, 2).
        tap(cover, cover.getWidth() * 0.75f, cover.getHeight() * 0.25f);
        // Idling the main looper runs the tap handling the view posted before the camera is asked.
        ShadowLooper.idleMainLooper();
        Point target = ask(CaptureApplication.getCameraInstance()::getSpotMeteringTarget);
        // The metering cell follows from the tap: 0.75 × 12 = 9 across and 0.25 × 8 = 2 down.
        assertEquals(9, target.x);
        assertEquals(2, target.y);
        // With "Tap to focus" ticked, a tap is the focus target.
        Plan.tap(a.findViewById(R.id.checkFocus));
        tap(cover, cover.getWidth() * 0.25f, cover.getHeight() * 0.5f);
        ShadowLooper.idleMainLooper();
        PointF focus = ask(CaptureApplication.getCameraInstance()::getFocusTarget);
        // The focus target is reported as fractions of the view, so a tap at a quarter across and
        // halfway down reads back as about 0.25, 0.5.
        assertEquals(0.25, focus.x, 0.01);
        assertEquals(0.5, focus.y, 0.01);
        // EV +1.0 on its bar: the exposure line shows what the camera took.
        slide(a.findViewById(R.id.seekEV), SettingsDefinitions.ExposureCompensation.P_1_0.ordinal());
        AircraftFlightTest.fly(() -> text(R.id.textCamera).endsWith("EV P_1_0"), 5);
        // In manual exposure the camera refuses EV: the bar dragged to +2.3 shows the camera's +1.0 again.
        Dialog d = Plan.dialog(a, R.id.btnCameraConfig, "CameraConfig");
        ((Spinner) d.findViewById(R.id.spinnerExposure)).setSelection(3);
        // Exposure spinner position 3 is expected to make the manager's mExposureMode 3.
        AircraftFlightTest.fly(() -> manager.mExposureMode == 3, 5);
        d.dismiss();
        SeekBar ev = a.findViewById(R.id.seekEV);
        // drag is used rather than slide because the bar is expected to move back to P_1_0 instead
        // of staying at P_2_3.
        drag(ev, SettingsDefinitions.ExposureCompensation.P_2_3.ordinal());
        assertEquals(SettingsDefinitions.ExposureCompensation.P_1_0.ordinal(), ev.getProgress());
        // One second of main-looper time lets any late camera update arrive, so the exposure line
        // is checked after it would have changed.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(text(R.id.textCamera), text(R.id.textCamera).endsWith("EV P_1_0"));
        // The camera's focus can be set by hand: its ring shows, up to the camera's limit.
        SeekBar ring = a.findViewById(R.id.seekFocusRing);
        // This waits up to 20 real seconds for the ring bar to be shown with the camera's limit of
        // 1000 as its max. Sliding before then would be clamped to another range.
        AircraftFlightTest.fly(() -> ring.isShown() && ring.getMax() == 1000, 20);
        slide(ring, 400);
        // The unboxing cast fails with an exception if the camera answers null.
        assertEquals(400, (int) ask(CaptureApplication.getCameraInstance()::getFocusRingValue));
    }

    /** The drone dialog's settings reach the aircraft and show again when it opens. */
    @Test
    public void droneConfigDialogSettingsReachTheAircraftAndReadBack() throws Exception {
        openMain();
        // The private flag is read by reflection. The dialog opens only once needCollisionAvoid is
        // false.
        AircraftFlightTest.fly(() -> !(Boolean) ReflectionHelpers.getField(manager, "needCollisionAvoid"), 20);
        Dialog d = Plan.dialog(a, R.id.btnDroneConfig, "DroneConfig");
        TextView maxHeight = d.findViewById(R.id.textMaxHeightValue);
        // "500m" and lost-action position 2 are the simulated aircraft's starting values, shown
        // before anything is changed.
        assertEquals("500m", maxHeight.getText().toString());
        assertEquals(2, ((Spinner) d.findViewById(R.id.spinnerLostAction)).getSelectedItemPosition());
        maxHeight.performClick();
        // The keypad opens at its design size (160 x 250 dp).
        WindowManager.LayoutParams size = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        // The keypad is the latest dialog. Its window size must equal the 160 × 250 dp design
        // converted to pixels.
        assertEquals(AutoSizeUtils.dp2px(a, 160f), size.width);
        assertEquals(AutoSizeUtils.dp2px(a, 250f), size.height);
        // This guards against the conversion giving 0 on both sides, which would pass the two
        // equality checks.
        assertTrue(size.width > 0);
        Plan.keypad("300");
        // The asserts further down pin what each position means: home height 6 gives 80 m, radius
        // 15 gives 1500 m, low battery 10 gives 25 % and serious low battery 5 gives 15 %.
        slide(d.findViewById(R.id.seekHomeHight), 6);
        slide(d.findViewById(R.id.seekMaxRadius), 15);
        // Each switch click toggles from the aircraft's current state. After these clicks the
        // radius limit is on, smart return-to-home is off and collision avoidance is on.
        d.findViewById(R.id.switchFlightRadiusLimit).performClick();
        slide(d.findViewById(R.id.seekLowBattery), 10);
        slide(d.findViewById(R.id.seekSeriousLowBattery), 5);
        d.findViewById(R.id.switchSmartRTH).performClick();
        d.findViewById(R.id.switchCollisionAvoid).performClick();
        ((Spinner) d.findViewById(R.id.spinnerLostAction)).setSelection(1);
        // Idling sends the pending setter calls before the aircraft is asked.
        ShadowLooper.idleMainLooper();

        FlightController fc = CaptureApplication.getFlightControllerInstance();
        assertEquals(300, (int) ask(fc::getMaxFlightHeight));
        assertEquals(80, (int) ask(fc::getGoHomeHeightInMeters));
        assertEquals(1500, (int) ask(fc::getMaxFlightRadius));
        assertTrue(ask(fc::getMaxFlightRadiusLimitationEnabled));
        assertEquals(25, (int) ask(fc::getLowBatteryWarningThreshold));
        assertEquals(15, (int) ask(fc::getSeriousLowBatteryWarningThreshold));
        assertFalse(ask(fc::getSmartReturnToHomeEnabled));
        assertTrue(ask(fc.getFlightAssistant()::getCollisionAvoidanceEnabled));
        assertEquals(ConnectionFailSafeBehavior.LANDING, ask(fc::getConnectionFailSafeBehavior));

        // Opened again, the dialog shows what the aircraft has.
        d.dismiss();
        d = Plan.dialog(a, R.id.btnDroneConfig, "DroneConfig");
        // Values are shown with units, "m" and "%", except the home height, which has none.
        assertEquals("300m", ((TextView) d.findViewById(R.id.textMaxHeightValue)).getText().toString());
        assertEquals("80", ((TextView) d.findViewById(R.id.textHomeHeightValue)).getText().toString());
        assertEquals("1500m", ((TextView) d.findViewById(R.id.textMaxRadiusValue)).getText().toString());
        assertEquals("25%", ((TextView) d.findViewById(R.id.textLowBatteryValue)).getText().toString());
        assertEquals("15%", ((TextView) d.findViewById(R.id.textSeriousLowBatteryValue)).getText().toString());
        assertTrue(((Switch) d.findViewById(R.id.switchFlightRadiusLimit)).isChecked());
        assertFalse(((Switch) d.findViewById(R.id.switchSmartRTH)).isChecked());
        assertTrue(((Switch) d.findViewById(R.id.switchCollisionAvoid)).isChecked());
        assertEquals(1, ((Spinner) d.findViewById(R.id.spinnerLostAction)).getSelectedItemPosition());
        // The version text is the simulated aircraft's firmware version, read from it and not set
        // by the test.
        assertEquals("04.01.00.00", ((TextView) d.findViewById(R.id.textVersionValue)).getText().toString());
    }

    /** The home point is set at the phone (the remote controller) and at the aircraft. */
    @Test
    public void homePointMovesToThePhoneAndBackToTheAircraft() throws Exception {
        openMain();
        // This position is where the home point is expected to land after the remote-controller
        // button, as checked on the marker and on the aircraft below.
        MapScreenTest.fix(a, 31.0990, 121.5640);
        CaptureMapOSM map = (CaptureMapOSM) a.getSupportFragmentManager().findFragmentById(R.id.layoutMap);
        Dialog d = Plan.dialog(a, R.id.btnDroneConfig, "DroneConfig");
        d.findViewById(R.id.btnHomeRC).performClick();
        ShadowLooper.idleMainLooper();
        ((SeekBar) Plan.dialog(a, "Home point").findViewById(R.id.seekAction)).setProgress(100);
        FlightController fc = CaptureApplication.getFlightControllerInstance();
        // The marker's latitude is compared exactly, so it must carry the same double that was
        // fixed above.
        AircraftFlightTest.fly(() -> ((Marker) ReflectionHelpers.getField(map, "mMarkerHome")).getPosition().getLatitude() == 31.0990, 5);
        assertEquals(121.5640, ask(fc::getHomeLocation).getLongitude(), 1e-9);
        // The dialog's home status only reads "OK" after the home location has been set on the
        // aircraft.
        assertEquals("OK", ((TextView) d.findViewById(R.id.textHomeStatus)).getText().toString());

        d.findViewById(R.id.btnHomeAricraft).performClick();
        ShadowLooper.idleMainLooper();
        ((SeekBar) Plan.dialog(a, "Home point").findViewById(R.id.seekAction)).setProgress(100);
        // Set from the aircraft, the home point returns to the simulated aircraft's own position,
        // 31.09828, 121.5631.
        AircraftFlightTest.fly(() -> ((Marker) ReflectionHelpers.getField(map, "mMarkerHome")).getPosition().getLatitude() == 31.09828, 5);
        assertEquals(121.5631, ask(fc::getHomeLocation).getLongitude(), 1e-9);
    }

    /** Compass calibration from the drone dialog runs to its end. */
    @Test
    public void compassCalibrationRunsToItsEnd() throws Exception {
        openMain();
        Dialog d = Plan.dialog(a, R.id.btnDroneConfig, "DroneConfig");
        d.findViewById(R.id.btnCompass).performClick();
        ShadowLooper.idleMainLooper();
        // After the button click and an idle, a DialogFragment tagged "Compass calibrate" must be
        // present.
        DialogFragment calibrate = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Compass calibrate");
        assertNotNull(calibrate);
        // The manager must report calibrating before the dialog's compass text is checked.
        AircraftFlightTest.fly(() -> manager.compassCalibrating, 5);
        assertEquals("Calibrating", ((TextView) d.findViewById(R.id.textCompass)).getText().toString());
        // The calibration fragment's dialog going away marks the end. This waits up to 30 real
        // seconds, after which the manager's flag must be off and the text must read "OK".
        AircraftFlightTest.fly(() -> calibrate.getDialog() == null, 30);
        assertFalse(manager.compassCalibrating);
        assertEquals("OK", ((TextView) d.findViewById(R.id.textCompass)).getText().toString());
    }

    /** Camera settings reach the camera; read back from it, 1920x1080 shows at its place. */
    @Test
    public void cameraConfigDialogSets1920x1080AndReadsItBack() throws Exception {
        openMain();
        Dialog d = Plan.dialog(a, R.id.btnCameraConfig, "CameraConfig");
        // btnExtra is clicked before the video resolution spinner is used, and btnCommon before
        // the ISO spinner.
        d.findViewById(R.id.btnExtra).performClick();
        ((Spinner) d.findViewById(R.id.spinnerVideoResolution)).setSelection(4);
        d.findViewById(R.id.btnCommon).performClick();
        ((Spinner) d.findViewById(R.id.spinnerISO)).setSelection(SettingsDefinitions.ISO.ISO_400.ordinal());
        ShadowLooper.idleMainLooper();
        Camera camera = CaptureApplication.getCameraInstance();
        assertEquals(SettingsDefinitions.VideoResolution.RESOLUTION_1920x1080, ask(camera::getVideoResolutionAndFrameRate).getResolution());
        // The camera's exposure reaches the main screen.
        AircraftFlightTest.fly(() -> text(R.id.textCamera).contains("ISO_400"), 20);
        d.dismiss();

        // The aircraft connects again: the app reads its camera, and the dialog shows what it read.
        CaptureApplication.getInstance().notifyStatusChange();
        ShadowLooper.idleMainLooper();
        // Waiting for the private needCameraVideoResolution flag to turn false ensures the dialog
        // is opened only after the camera has been read again.
        AircraftFlightTest.fly(() -> !(Boolean) ReflectionHelpers.getField(manager, "needCameraVideoResolution"), 20);
        d = Plan.dialog(a, R.id.btnCameraConfig, "CameraConfig");
        // The selected items are display strings, so the spinner's labels are part of what is
        // checked.
        assertEquals("1920x1080", ((Spinner) d.findViewById(R.id.spinnerVideoResolution)).getSelectedItem());
        assertEquals("400", ((Spinner) d.findViewById(R.id.spinnerISO)).getSelectedItem());
    }

    /** RTK on, with the D-RTK 2 base station or a custom network service. */
    @Test
    public void rtkDialogConnectsTheBaseStationOrACustomNetworkService() throws Exception {
        // The model is set before openMain because the aircraft connects as the screen opens.
        System.setProperty("dji.sim.model", "MATRICE_300_RTK");
        openMain();
        Dialog d = Plan.dialog(a, R.id.btnRtkConfig, "RtkConfig");
        d.findViewById(R.id.switchRTK).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ask(CaptureApplication.getFlightControllerInstance().getRTK()::getRtkEnabled));
        ((Spinner) d.findViewById(R.id.spinnerSource)).setSelection(0);
        Spinner station = d.findViewById(R.id.spinnerStation);
        AircraftFlightTest.fly(() -> station.getCount() == 1, 5);
        assertEquals("Base station 1", station.getSelectedItem());
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success is judged only by the toast, matched through the string resource.
        AircraftFlightTest.fly(() -> ShadowToast.showedToast(a.getString(R.string.connect_to_base_success)), 5);

        d = Plan.dialog(a, R.id.btnRtkConfig, "RtkConfig");
        ((Spinner) d.findViewById(R.id.spinnerSource)).setSelection(2);
        // After choosing source 2, the looper is idled before the network fields are filled in.
        ShadowLooper.idleMainLooper();
        ((TextView) d.findViewById(R.id.editAddr)).setText("ntrip.example");
        ((TextView) d.findViewById(R.id.editPort)).setText("2101");
        ((TextView) d.findViewById(R.id.editMount)).setText("RTCM3");
        ((TextView) d.findViewById(R.id.editUser)).setText("pilot");
        ((TextView) d.findViewById(R.id.editPassword)).setText("secret");
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AircraftFlightTest.fly(() -> ShadowToast.showedToast(a.getString(R.string.network_service_start_finished)), 5);
        d = Plan.dialog(a, R.id.btnRtkConfig, "RtkConfig");
        assertEquals("ntrip.example", ((TextView) d.findViewById(R.id.editAddr)).getText().toString());
        // Reopened, the dialog keeps the network address and source 2 that were applied.
        assertEquals(2, ((Spinner) d.findViewById(R.id.spinnerSource)).getSelectedItemPosition());
    }

    /** LiDAR point-cloud recording, once the IMU has preheated. */
    @Test
    public void lidarRecordingStartsPausesResumesAndStops() throws Exception {
        System.setProperty("dji.sim.model", "MATRICE_300_RTK");
        openMain();
        Dialog d = Plan.dialog(a, R.id.btnLidarConfig, "LidarConfig");
        TextView status = d.findViewById(R.id.textLidarRecordStatus);
        TextView pause = d.findViewById(R.id.btnPause);
        // Recording is started only after the IMU status text reads preheated. This waits up to 20
        // real seconds.
        AircraftFlightTest.fly(() -> ((TextView) d.findViewById(R.id.textImuStatus)).getText().toString().equals(a.getString(R.string.imu_preheated)), 20);
        d.findViewById(R.id.btnStart).performClick();
        AircraftFlightTest.fly(() -> status.getText().toString().equals(a.getString(R.string.lidar_record_started)), 5);
        // The record time must begin with today's date as yyyy-MM-dd in local time.
        String today = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
        assertTrue(((TextView) d.findViewById(R.id.textLidarRecordTime)).getText().toString().startsWith(today));
        pause.performClick();
        AircraftFlightTest.fly(() -> status.getText().toString().equals(a.getString(R.string.lidar_record_pause)), 5);
        // The pause button's label toggles: it reads resume while paused and pause again after
        // resuming.
        assertEquals(a.getString(R.string.resume), pause.getText().toString());
        pause.performClick();
        AircraftFlightTest.fly(() -> status.getText().toString().equals(a.getString(R.string.lidar_record_resume)), 5);
        assertEquals(a.getString(R.string.pause), pause.getText().toString());
        d.findViewById(R.id.btnStop).performClick();
        AircraftFlightTest.fly(() -> status.getText().toString().equals(a.getString(R.string.lidar_record_stopped)), 5);
    }
}
