package com.garvavio.rockycapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvavio.rockygs.EcefUtil;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A waypoint mission flown by virtual stick on the simulated aircraft, VSMissionController steering with calculateDroneMove. */
@RunWith(RobolectricTestRunner.class)
public class VirtualStickFlightTest {
    /** Lets the aircraft fly 100 ms at a time, giving the app's own threads real time, until done holds. */
    private static void fly(BooleanSupplier done, int realSeconds) throws InterruptedException {
        long end = System.nanoTime() + realSeconds * 1_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void waypointMissionFliesThroughEachWaypointByVirtualStick() throws Exception {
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

        // As PanoMissionDialog makes a waypoint mission about the aircraft, then the map drags its
        // two points and adds a third, and the config view sets height, speed and the photo waits.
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
        List<RockyWayPoint> route = new ArrayList<RockyWayPoint>(mission.getRoutine(1));
        assertEquals(3, route.size());

        assertTrue(manager.canExecuteMission());
        assertTrue(manager.prepareMission());
        manager.takeOff();
        fly(() -> {
            manager.doTakeOff();
            return manager.mExecuting;
        }, 30);
        fly(() -> !manager.mExecuting, 120);

        // One photo at each waypoint, taken where the moves brought the aircraft: within the 1 m
        // VSMissionController counts as arrived, at its height, facing its heading.
        File pos = new File(app.getFilesDir(), "pos.txt");
        assertTrue(MissionPlan.exportPos(app, mission.getProject(), pos));
        List<String> photos = Files.readAllLines(pos.toPath());
        photos.remove(0);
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
