// Stand-in for the DJI Mobile SDK: its loader helper, installed as the app starts; the simulated SDK then starts
// with no product connected.
package com.secneo.sdk;

import android.app.Application;

import dji.sdk.sdkmanager.DJISDKManager;

public class Helper {
    public static void install(Application application) {
        DJISDKManager.install();
    }
}
