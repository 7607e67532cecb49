/*
 * Shared drawing styles for map overlays. Colours are packed ARGB ints with alpha in the top byte,
 * and widths are stroke sizes. All fields are public, static and non-final, so any code can change
 * them at run time.
 */
package com.garvavio.rockycapture;

public class CaptureConstants {
    public static int mission_routine_color = 0xEECD0000;
    public static float mission_routine_width = 5.0f;
    public static int mission_routine_color_light = 0xAACDCDCD;
    public static float mission_routine_width_light = 3.0f;
    /**
     * The normal and light fills share the RGB value 226BA9 and differ only in alpha, 0x66 against
     * 0x22.
     */
    public static int mission_area_fill_color = 0x66226BA9;
    public static int mission_area_light_fill_color = 0x22226BA9;
    public static int mission_area_stroke_color = 0xAA226BA9;
    public static int mission_area_stroke_green_color = 0XAA22A96B;
    public static float mission_area_stroke_width = 2.0f;

    public static int facade_area_fill_color = 0X66A9A922;
    public static int facade_area_stroke_color = 0XAAA9A922;
    public static float facade_area_stroke_width = 2.0f;

    public static int dem_area_fill_color = 0X33A9A922;
    public static int dem_area_stroke_color = 0X66A9A922;
    public static float dem_area_stroke_width = 2.0f;

    public static int kml_stroke_corlor = 0XAA00EE00;
    public static float kml_stroke_width =4.0f;

    public static int trace_color = 0XEE0000CD;
    public static int trace_width = 5;

    public static float mission_area_alpha = 0.7f;
}
