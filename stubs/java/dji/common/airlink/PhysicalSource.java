// Stand-in for the DJI Mobile SDK: video sources of the aircraft's cameras.
package dji.common.airlink;

public enum PhysicalSource {
    LEFT_CAM, RIGHT_CAM, TOP_CAM, FPV_CAM;
}
