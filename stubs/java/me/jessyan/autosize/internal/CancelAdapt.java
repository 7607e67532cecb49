// Small replacement for AndroidAutoSize (screen adaptation): scales the display density so the screen is
// design_width_in_dp (manifest meta-data) wide.
package me.jessyan.autosize.internal;

/**
 * Marks a screen part that asks to keep the system density. This replacement adapts only where
 * AutoSize.autoConvertDensityOfGlobal is called, so nothing needs to read the mark.
 */
public interface CancelAdapt {
}
