// Stand-in for the DJI Mobile SDK: the simulated aircraft, the one product DJISDKManager.registerApp connects.
//
// Settings, Java system properties read when registerApp connects the aircraft:
//   dji.sim.model     a Model constant, default MAVIC_2_PRO (the app flies it by V1 waypoint missions);
//                     MATRICE_300_RTK (or MATRICE_350_RTK) takes the V2 path and carries an H20 camera (used through
//                     its lens), RTK and a Lidar; MAVIC_AIR_2, DJI_AIR_2S or a Mini take the virtual-stick path
//                     for area and strip missions.
//   dji.sim.firmware  firmware version, default 04.01.00.00; from 03.02.10.00 up the app lets the waypoint actions
//                     take the photos, below it drives the camera itself.
//   dji.sim.lat, dji.sim.lon  where the aircraft stands (and its home), default 31.09828, 121.5631.
//
// Time: everything runs on the main looper. Every STEP_MS (100 ms) of looper time the aircraft advances by a fixed
// 0.1 s, so a flight does not depend on wall time: the mission operators steer, the flight controller moves it, the
// camera shoots due interval photos, and the flight controller pushes its state (the gimbal and camera theirs
// when they change); battery, links, RTK, obstacle sensing and Lidar push once a second. Each answer to a request
// is posted to the main looper as well, so it comes exactly once and after the call has returned.
// Under Robolectric (paused looper) nothing moves until a test advances the main looper, e.g. by calling
// ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) in a loop until what it waits for holds. The app's own
// threads (flight sequence, settings poll, virtual-stick loop) sleep in real time, so such a loop should give them
// a few ms of real time per step and wait for what it needs, not for a number of steps. A virtual-stick command holds for 0.5 s of simulated time, then the aircraft
// hovers, so the simulation may run faster than the app sends commands.
package dji.sdk.products;

import android.os.Handler;
import android.os.Looper;

import dji.common.error.DJIError;
import dji.common.product.Model;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.lidar.Lidar;
import dji.sdk.mission.MissionControl;
import dji.sdk.sdkmanager.DJISDKManager;

import java.util.ArrayList;
import java.util.List;

public class Aircraft extends BaseProduct {
    private static final int STEP_MS = 100;
    private static final double DT = STEP_MS / 1000.0;

    private final FlightController flightController;
    private final List<Lidar> lidars = new ArrayList<>();
    private int steps;

    public Aircraft() {
        model = Model.valueOf(System.getProperty("dji.sim.model", "MAVIC_2_PRO"));
        boolean enterprise = model == Model.MATRICE_300_RTK || model == Model.MATRICE_350_RTK;
        flightController = new FlightController(this, enterprise, System.getProperty("dji.sim.firmware", "04.01.00.00"),
                Double.parseDouble(System.getProperty("dji.sim.lat", "31.09828")),
                Double.parseDouble(System.getProperty("dji.sim.lon", "121.5631")));
        camera = new Camera(enterprise ? Camera.DisplayNameZenmuseH20 : model.getDisplayName() + " Camera", enterprise);
        gimbal = new Gimbal();
        battery = new Battery();
        airLink = new AirLink();
        if (enterprise) {
            lidars.add(new Lidar());
        }
        connected = true;
        new Handler(Looper.getMainLooper()).postDelayed(this::step, STEP_MS);
    }

    public FlightController getFlightController() {
        return flightController;
    }

    public List<Lidar> getLidars() {
        return lidars;
    }

    /** One simulation step; stops once another aircraft has been connected. */
    private void step() {
        if (DJISDKManager.getInstance().getProduct() != this) {
            return;
        }
        boolean second = ++steps % (1000 / STEP_MS) == 0;
        MissionControl.getInstance().step(DT);
        flightController.step(DT, second);
        camera.step(DT);
        gimbal.step(DT, flightController.getCompass().getHeading(), second);
        if (second) {
            battery.step(flightController.areMotorsOn());
            airLink.step();
            for (Lidar lidar : lidars) {
                lidar.step();
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::step, STEP_MS);
    }

    /** Runs r on the main looper, where the simulation lives. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Answers a request: null error = success. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void answer(CommonCallbacks.CompletionCallback callback, DJIError error) {
        if (callback != null) {
            post(() -> callback.onResult(error));
        }
    }

    public static <T> void answer(CommonCallbacks.CompletionCallbackWith<T> callback, T value) {
        if (callback != null) {
            post(() -> callback.onSuccess(value));
        }
    }

    public static void refuse(CommonCallbacks.CompletionCallbackWith<?> callback, DJIError error) {
        if (callback != null) {
            post(() -> callback.onFailure(error));
        }
    }
}
