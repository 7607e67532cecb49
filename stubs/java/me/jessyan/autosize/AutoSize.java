// Small replacement for AndroidAutoSize (screen adaptation): scales the display density so the screen is
// design_width_in_dp (manifest meta-data) wide.
package me.jessyan.autosize;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class AutoSize {

    /** Reads the design size from the manifest so later conversions can use it. */
    public static void initCompatMultiProcess(Context context) {
        AutoSizeConfig.getInstance().init(context);
    }

    /**
     * Sets the density of the activity and of the application so that the screen width in pixels
     * equals design_width_in_dp, e.g. a 1280 px wide screen with a 640 dp design gets density 2.
     */
    public static void autoConvertDensityOfGlobal(Activity activity) {
        AutoSizeConfig config = AutoSizeConfig.getInstance();
        if (config.getDesignWidthInDp() <= 0) {
            config.init(activity);
        }
        DisplayMetrics activityMetrics = activity.getResources().getDisplayMetrics();
        float density = (float) activityMetrics.widthPixels / config.getDesignWidthInDp();
        float scaledDensity = density * activity.getResources().getConfiguration().fontScale;
        setDensity(activityMetrics, density, scaledDensity);
        setDensity(activity.getApplication().getResources().getDisplayMetrics(), density, scaledDensity);
    }

    private static void setDensity(DisplayMetrics metrics, float density, float scaledDensity) {
        metrics.density = density;
        metrics.scaledDensity = scaledDensity;
        metrics.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
