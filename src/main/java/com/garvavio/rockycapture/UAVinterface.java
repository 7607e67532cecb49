/*
 * Declares what a vehicle backend must provide: take-off, mission start and stop, return home, a
 * home position query, fail-safe behaviour settings, photo format and shooting, and mission
 * upload, each method taking a RockyCallback.
 */
package com.garvavio.rockycapture;

public interface UAVinterface {
    void takeOff(RockyCallback callback);
    void startMission(RockyCallback callback);
    void stopMission(RockyCallback callback);
    void goHome(RockyCallback callback);

    void getHomePosition(RockyCallback callback);

    void setConnectionFailSafeBehavior(int behavior, RockyCallback callback);
    void setMissionFinishSafBehavior(int behavior, RockyCallback callback);
    void setLowBatterySafeBehavior(int behavior, RockyCallback callback);

    void setShootPhotoFormat(int photoFormat, RockyCallback callback);
    void setShhotPhotoParam(int param1, int param2, RockyCallback callback);

    void startShootPhoto(RockyCallback callback);
    void stopShootPhoto(RockyCallback callback);

    void uploadMission(RockyCallback callback);
}
