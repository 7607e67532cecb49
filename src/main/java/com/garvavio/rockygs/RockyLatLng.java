/*
 * Immutable latitude/longitude pair whose getters return the public final fields; the copy
 * constructor reads the source's fields directly, so a null argument throws NullPointerException.
 */
package com.garvavio.rockygs;

public class RockyLatLng {
    public final double latitude;
    public final double longitude;

    public RockyLatLng(double latitude,double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public RockyLatLng(RockyLatLng latlng) {
        this.latitude = latlng.latitude;
        this.longitude = latlng.longitude;
    }

    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
}
