// Small replacement for AndroidAutoSize (screen adaptation): scales the display density so the screen is
// design_width_in_dp (manifest meta-data) wide.
package me.jessyan.autosize;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AutoSizeConfig {
    private static final String KEY_DESIGN_WIDTH_IN_DP = "design_width_in_dp";
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    private int designWidthInDp;

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(KEY_DESIGN_WIDTH_IN_DP) != null) {
                designWidthInDp = (int) Float.parseFloat(metaData.get(KEY_DESIGN_WIDTH_IN_DP).toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public int getDesignWidthInDp() {
        return designWidthInDp;
    }

    /** Not kept: this replacement adapts only where autoConvertDensityOfGlobal is called. */
    public AutoSizeConfig setCustomFragment(boolean customFragment) {
        return this;
    }
}
