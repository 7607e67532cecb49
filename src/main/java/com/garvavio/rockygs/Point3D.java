/*
 * Three-component vector whose norm, dot, add, sub and dist treat latitude, longitude and altitude
 * as plain Cartesian axes with no spherical correction.
 */
package com.garvavio.rockygs;

public class Point3D {
    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;

    public Point3D() {
    }

    public Point3D(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double norm() {
        return Math.sqrt(latitude*latitude+longitude*longitude+altitude*altitude);
    }

    public void scale(double f) {
        latitude*=f;
        longitude*=f;
        altitude*=f;
    }

    /**
     * Divides each component by the length; a zero vector gives 1/0 = Infinity, and each component
     * becomes 0 * Infinity = NaN.
     */
    public void normalize() {
        double norm=norm();

        scale(1/norm);
    }

    public static double dot(Point3D p1, Point3D p2) {
        return p1.latitude*p2.latitude+p1.longitude*p2.longitude+p1.altitude*p2.altitude;
    }

    /**
     * Returns p1 minus p2 as a new object and leaves both inputs unchanged.
     */
    public static Point3D sub(Point3D p1, Point3D p2) {
        return new Point3D(p1.latitude-p2.latitude,p1.longitude-p2.longitude,p1.altitude-p2.altitude);
    }

    public static Point3D add(Point3D p1, Point3D p2) {
        return new Point3D(p1.latitude+p2.latitude,p1.longitude+p2.longitude,p1.altitude+p2.altitude);
    }

    public static double dist(Point3D p1, Point3D p2) {
        return sub(p1,p2).norm();
    }
}
