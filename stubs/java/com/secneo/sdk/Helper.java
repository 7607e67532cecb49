// Stand-in for the DJI Mobile SDK: its class-loader helper, which has nothing to load here.
package com.secneo.sdk;

import android.app.Application;

public class Helper {
    public static void install(Application application) {
    }
}
