package com.garvavio.rockycapture;

import com.garvavio.rockygs.PhotoMetricUser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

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
}
