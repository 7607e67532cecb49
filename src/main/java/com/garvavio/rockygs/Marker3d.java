/*
 * Plain mutable holder for a named marker: latitude, longitude and altitude plus yaw and pitch
 * angles.
 */
package com.garvavio.rockygs;

public class Marker3d {
    public String name = "default";
    public double latitude;
    public double longitude;
    public double altitude=0;
    public double yaw;
    public double pitch;

    public Marker3d() {
        latitude =0;
        longitude =0;
        altitude =0;
    }

    /**
     * The arguments come as pitch then yaw, the reverse of the field order.
     */
    public Marker3d(String name,double latitude,double longitude,double altitude,double pitch,double yaw) {
        this.name = name;
        this.latitude=latitude;
        this.longitude=longitude;
        this.altitude=altitude;
        this.yaw=yaw;
        this.pitch=pitch;
    }
}
