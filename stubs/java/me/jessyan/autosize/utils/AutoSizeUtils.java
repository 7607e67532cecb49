// Small replacement for AndroidAutoSize (screen adaptation): scales the display density so the screen is
// design_width_in_dp (manifest meta-data) wide.
package me.jessyan.autosize.utils;

import android.content.Context;

public class AutoSizeUtils {

    /** dp to pixels at the context's current density, rounded. */
    public static int dp2px(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
