package com.garvavio.rockycapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvavio.rockygs.EcefUtil;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.Point3D;
import com.garvavio.rockygs.RockyLatLng;
import com.garvavio.rockygs.RockyWayPoint;

import dji.common.error.DJIError;
import dji.sdk.base.BaseProduct;
import dji.sdk.sdkmanager.DJISDKManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app flies its missions on the simulated aircraft, as CaptureActivity would drive it. */
@RunWith(RobolectricTestRunner.class)
public class AircraftFlightTest {
    @After
    public void defaultModel() {
        System.clearProperty("dji.sim.model");
    }

    /** Lets the aircraft fly 100 ms at a time, giving the app's own threads real time, until done holds. */
    static void fly(BooleanSupplier done, int realSeconds) throws InterruptedException {
        long end = System.nanoTime() + realSeconds * 1_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(3);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Connects the aircraft and waits until the app has read it. */
    private static CaptureFlightManager connect() throws InterruptedException {
        CaptureFlightManager manager = CaptureApplication.getFlightManagerInstance();
        DJISDKManager.getInstance().registerApp(CaptureApplication.getInstance(), new DJISDKManager.SDKManagerCallback() {
            @Override
            public void onRegister(DJIError error) {
            }

            @Override
            public void onProductConnect(BaseProduct product) {
                manager.initProduct(true);
            }
        });
        return ready();
    }

    /** Waits until the app has read the connected aircraft. */
    static CaptureFlightManager ready() throws InterruptedException {
        CaptureFlightManager manager = CaptureApplication.getFlightManagerInstance();
        fly(() -> !manager.compassError && !manager.mHardwarePackageVersion.equals("00.00.00.00"), 20);
        return manager;
    }

    /** Takes off with the plan, confirms, and waits until done holds. */
    static void flyMission(CaptureFlightManager manager, BooleanSupplier done) throws InterruptedException {
        assertTrue(manager.canExecuteMission());
        assertTrue(manager.prepareMission());
        manager.takeOff();
        fly(() -> {
            manager.doTakeOff();
            return manager.mExecuting;
        }, 30);
        fly(done, 120);
    }

    /** The photos logged for the mission: name, latitude, longitude, altitude, roll, pitch, yaw, time. */
    static List<String> photos(MissionPlan mission) throws Exception {
        File pos = new File(CaptureApplication.getInstance().getFilesDir(), "pos.txt");
        assertTrue(MissionPlan.exportPos(CaptureApplication.getInstance(), mission.getProject(), pos));
        List<String> photos = Files.readAllLines(pos.toPath());
        photos.remove(0);
        return photos;
    }

    /** Connects the aircraft, takes off with the default plan at 10 m/s, confirms, and waits for it to land. */
    private static void flyDefaultAreaMission() throws Exception {
        CaptureApplication app = CaptureApplication.getInstance();
        CaptureFlightManager manager = connect();
        MissionPlan mission = CaptureApplication.getMissionPlanInstance();
        mission.setFlightSpeed(10);
        flyMission(manager, () -> !manager.mExecuting && !manager.canGohome());

        // The photos the aircraft took are logged with their positions, at the flight height.
        List<String> photos = photos(mission);
        assertEquals(manager.mCaptureCount, photos.size(), manager.mCaptureCount / 10.0);
        for (String photo : photos) {
            assertEquals(mission.getFlightHeight(), Double.parseDouble(photo.split(",")[3]), 0.5);
        }
        // The flight was recorded, and it ended at home after the aircraft came back and landed.
        List<FlightRecorder.FlightRecord> records = FlightRecorder.listTrack(app);
        assertEquals(1, records.size());
        FlightRecorder recorder = CaptureApplication.getFlightRecorder();
        recorder.readTrack(app, records.get(0).id);
        double highest = 0;
        for (FlightRecorder.FlightStatus status : recorder.getTrack()) {
            highest = Math.max(highest, status.altitude);
        }
        assertEquals(mission.getFlightHeight(), highest, 0.5);
        FlightRecorder.FlightStatus end = manager.getFlightStatus();
        assertEquals(end.homeLatitude, end.latitude, 1e-6);
        assertEquals(end.homeLongitude, end.longitude, 1e-6);
        assertEquals(0, end.altitude, 0.01);
        assertFalse(manager.canStop());
    }

    @Test
    public void areaMissionFliesToItsEndByWaypointMissionV2OnMatrice300() throws Exception {
        System.setProperty("dji.sim.model", "MATRICE_300_RTK");
        flyDefaultAreaMission();
    }

    /**
     * A waypoint mission (type 9, flown by virtual stick) made as PanoMissionDialog makes it about
     * the aircraft, its two points dragged and a third added on the map, height, speed and photo
     * waits set in its config view: VSMissionController's moves from calculateDroneMove reach each
     * waypoint, where it turns to the waypoint's heading and takes its photo.
     */
    @Test
    public void waypointMissionFliesThroughEachWaypointByVirtualStick() throws Exception {
        CaptureFlightManager manager = connect();
        MissionPlan mission = CaptureApplication.getMissionPlanInstance();
        RockyLatLng home = new RockyLatLng(31.09828, 121.5631);
        double m = 1 / 111320.0, mLon = m / Math.cos(Math.toRadians(home.latitude));
        mission.reset(home, 9, 1, 120f, 5f, 0.5f, 2.0f, 0f);
        mission.moveTargetPoint(0, new RockyLatLng(home.latitude - 20 * m, home.longitude - 30 * mLon));
        mission.moveTargetPoint(1, new RockyLatLng(home.latitude - 20 * m, home.longitude + 30 * mLon));
        mission.insertTargetPoint(2, new Point3D(home.latitude + 30 * m, home.longitude + 30 * mLon, 0));
        mission.setFlightHeight(30);
        mission.setFlightSpeed(10);
        mission.setHorizonOverlap(0.1f);
        mission.setVerticalOverlap(0.1f);
        mission.planRoutine();
        List<RockyWayPoint> route = mission.getRoutine(1);
        assertEquals(3, route.size());
        flyMission(manager, () -> !manager.mExecuting);

        // One photo at each waypoint, within the 1 m VSMissionController counts as arrived.
        List<String> photos = photos(mission);
        assertEquals(route.size(), photos.size());
        for (int i = 0; i < route.size(); i++) {
            String[] p = photos.get(i).split(",");
            RockyWayPoint at = new RockyWayPoint(Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            EcefUtil.projPoint(at);
            assertTrue(photos.get(i), RockyWayPoint.dist(at, route.get(i)) < 1.5);
            assertEquals(0, (Double.parseDouble(p[6]) - route.get(i).direction + 540) % 360 - 180, 2);
        }
    }
}
