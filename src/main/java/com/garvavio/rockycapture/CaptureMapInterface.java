/*
 * Declares what a map view must provide to the capture screen. This covers lifecycle calls,
 * choosing tile source and map type, and centring on the drone or phone. It also covers drawing
 * markers, traces, mission areas, routines, DEM and KML layers, and reading back the centre,
 * rotation and phone location.
 */
package com.garvavio.rockycapture;

import android.location.Location;
import android.os.Bundle;

import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.Point3D;
import com.garvavio.rockygs.RockyLatLng;

public interface CaptureMapInterface {

    enum  MapType {
        MAP_TYPE_SATELLITE,
        MAP_TYPE_NORMAL
    }

    enum MapSource {
        MAP_GAODE,
        MAP_TIANDITU,
        MAP_GOOGLE,
        MAP_MAPBOX,
        MAP_OFFLINE
    }

    /**
     * Interface fields are implicitly public, static and final, so implementations read this as
     * one shared constant.
     */
    final int MAX_TRACE_NUM = 4096; // 最大的航迹数量

    void invalidate();

    void onOrientationChanged(double azimuth);

    void onLocationChanged(Location location);

    void startMap();

    void stopMap();

    void saveInstanceState(Bundle outState);

    void setMapSource(MapSource mapSource, boolean isLocationCorrect, String mapOfflineSource);

    MapSource getMapSource();

    void setMapType(MapType mapType);

    MapType getMapType();

    void updateHomeLocation(double latitude, double longitude);

    void updateDroneLocation(FlightRecorder.FlightStatus droneStatus);

    void drawMarker();

    RockyLatLng getPhoneLocation();

    void locateToDrone();

    void locateToPhone();

    void drawDEM();

    RockyLatLng getCenter();

    void drawMissionArea(boolean isShow);

    /**
     * Two overloads: one takes a single position as separate coordinates, the other a whole array
     * of points.
     */
    void drawTrace(double latitude, double longitude, double altitude);

    void drawTrace(Point3D[] trace);

    void drawFinder();

    void drawStartEnd();

    void drawRoutine();

    void drawKML();

    boolean getMapCorrect();

    String getMapOfflineSource();

    void setRotation(double rotation);

    double getRotation();

    void clearTrace();

    void pauseMap();

    void resumeMap();

    void destroyMap();
}
