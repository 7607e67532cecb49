package com.garvavio.rockycapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;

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
import org.robolectric.RuntimeEnvironment;

/** The app flies its default area mission on the simulated aircraft, as CaptureActivity would drive it. */
@RunWith(RobolectricTestRunner.class)
public class AircraftFlightTest {
    @After
    public void defaultModel() {
        System.clearProperty("dji.sim.model");
    }

    /** Lets the aircraft fly 100 ms at a time, giving the app's own threads real time, until done holds. */
    private static void fly(BooleanSupplier done, int realSeconds) throws InterruptedException {
        long end = System.nanoTime() + realSeconds * 1_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(3);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Connects the aircraft, takes off with the default plan at 10 m/s, confirms, and waits for it to land. */
    private static void flyDefaultAreaMission() throws Exception {
        CaptureApplication app = CaptureApplication.getInstance();
        CaptureFlightManager manager = CaptureApplication.getFlightManagerInstance();
        MissionPlan mission = CaptureApplication.getMissionPlanInstance();
        DJISDKManager.getInstance().registerApp(app, new DJISDKManager.SDKManagerCallback() {
            @Override
            public void onRegister(DJIError error) {
            }

            @Override
            public void onProductConnect(BaseProduct product) {
                manager.initProduct(true);
            }
        });
        fly(() -> !manager.compassError && !manager.mHardwarePackageVersion.equals("00.00.00.00"), 20);
        mission.setFlightSpeed(10);
        assertTrue(manager.canExecuteMission());
        assertTrue(manager.prepareMission());
        manager.takeOff();
        fly(() -> {
            manager.doTakeOff();
            return manager.mExecuting;
        }, 30);
        fly(() -> !manager.mExecuting && !manager.canGohome(), 120);

        // The photos the aircraft took are logged with their positions, at the flight height.
        File pos = new File(app.getFilesDir(), "pos.txt");
        assertTrue(MissionPlan.exportPos(app, mission.getProject(), pos));
        List<String> photos = Files.readAllLines(pos.toPath());
        photos.remove(0);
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
    public void areaMissionFliesToItsEndByWaypointMission() throws Exception {
        flyDefaultAreaMission();
    }

    @Test
    public void areaMissionFliesToItsEndByWaypointMissionV2OnMatrice300() throws Exception {
        System.setProperty("dji.sim.model", "MATRICE_300_RTK");
        flyDefaultAreaMission();
    }
}
