// Stand-in for the DJI Mobile SDK: Lidar point-cloud recording commands.
package dji.common.perception;

public enum DJILidarPointCloudRecord {
    START_POINT_CLOUD_RECORDING, PAUSE_POINT_CLOUD_RECORDING, RESUME_POINT_CLOUD_RECORDING, STOP_POINT_CLOUD_RECORDING;
}
