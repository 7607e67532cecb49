/*
 * Plain holder for one pose: azimuth, roll, pitch, position and time.
 */
package com.garvavio.rockycapture;

import java.util.Date;

public class PoseData {
    public double azimuth, roll, pitch, latitude, longtidue, height;
    public Date time;
}
