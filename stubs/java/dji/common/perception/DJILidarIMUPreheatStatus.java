// Stand-in for the DJI Mobile SDK: Lidar IMU preheat.
package dji.common.perception;

public enum DJILidarIMUPreheatStatus {
    PREHEATING, PREHEAT_COMPLETED;
}
