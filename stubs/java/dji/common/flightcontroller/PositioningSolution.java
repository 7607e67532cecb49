// Stand-in for the DJI Mobile SDK: RTK positioning solutions.
package dji.common.flightcontroller;

public enum PositioningSolution {
    SINGLE_POINT, FLOAT, FIXED_POINT;
}
