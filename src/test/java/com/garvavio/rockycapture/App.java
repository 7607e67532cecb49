package com.garvavio.rockycapture;

import com.garvavio.rockygs.PhotoMetricUser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: the way in that every main-screen job shares. The host is prepared, an account is
 * registered and logged in through PhotoMetricUser as UserRegister and UserLogin do, and the main
 * screen opens as UserLogin opens it.
 */
public class App {
    public static ActivityController<CaptureActivity> main;

    public static CaptureActivity openMain() throws Exception {
        Host.prepare();
        PhotoMetricUser user = CaptureApplication.getUserInstance();
        user.initDevice();
        user.register("pilot", "secret1", "pilot@example.com", "13800000000", "Garvavio");
        user.username = "pilot";
        user.password = "secret1";
        user.login();
        main = Robolectric.buildActivity(CaptureActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    /** Lets the app's worker threads run, idling the main looper, until the condition holds (at most 10 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
