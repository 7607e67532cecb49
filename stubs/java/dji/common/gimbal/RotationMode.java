// Stand-in for the DJI Mobile SDK: gimbal rotation mode.
package dji.common.gimbal;

public enum RotationMode {
    ABSOLUTE_ANGLE;
}
