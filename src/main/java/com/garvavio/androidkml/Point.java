/*
 * Holds one coordinate as three doubles behind plain getters and setters. KmlReader fills it
 * through the three-argument constructor, while the empty constructor leaves latitude, longitude
 * and height at 0 until the setters change them.
 */
package com.garvavio.androidkml;

/**
 * One KML coordinate. The constructor takes latitude first; KML itself writes "lon,lat[,alt]".
 */
public class Point {
    private double latitude = 0;
    private double longitude = 0;
    private double height = 0;

    public Point() {
    }

    public Point(double latitude, double longitude, double height) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
