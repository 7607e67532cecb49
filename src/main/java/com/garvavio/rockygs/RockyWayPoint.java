/*
 * Mutable route waypoint holding a geographic position, local east/north offsets, camera pitch,
 * heading, a radius, an action bit mask with its parameter, and pathmode bits. The distance
 * helpers use only east, north and altitude as Cartesian axes and ignore latitude and longitude,
 * so east and north must be filled in before they give meaningful results.
 */
package com.garvavio.rockygs;

public class RockyWayPoint {
    public double latitude = 0;
    public double longitude = 0;
    public double altitude = 0;
    public double north = 0;
    public double east = 0;
    public double pitch = 0;
    public double direction = 0;
    public double radius = 0.2;
    public int action = 0;
    public float param = 0;
    public int pathmode = 0;    //0:统一 1:个性
                                //b0高度b1航线方向b2相机角度

    public static final int WAYPOINT_ACTION_NONE = 0;
    /**
     * The action values are single bits, so several can be combined with | in action.
     */
    public static final int WAYPOINT_ACTION_SET_GIMBAL_PITCH = 0x1; // 设置云台角度
    public static final int WAYPOINT_ACTION_SET_DRONE_YAW = 0x2; // 设置机头方向
    public static final int WAYPOINT_ACTION_AUTO_FOCUS = 0x4; // 自动对焦
    public static final int WAYPOINT_ACTION_TAKE_ONE_PHOTO = 0x8; // 拍摄一张照片
    public static final int WAYPOINT_ACTION_INTERVAL_TIME_PHOTO = 0x10; // 间隔时间拍照
    public static final int WAYPOINT_ACTION_INTERVAL_DIST_PHOTO = 0x20; // 间隔距离拍照
    public static final int WAYPOINT_ACTION_START_RECORD = 0x40; // 开始录像
    public static final int WAYPOINT_ACTION_END_RECORD = 0x80; // 结束录像

    public RockyWayPoint() {
        latitude = 0;
        longitude = 0;
        altitude = 0;
    }

    public RockyWayPoint(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    /**
     * Copies every field, including action, param and pathmode.
     */
    public RockyWayPoint(RockyWayPoint point) {
        latitude = point.latitude;
        longitude = point.longitude;
        altitude = point.altitude;

        pitch = point.pitch;
        direction = point.direction;
        radius = point.radius;

        action = point.action;
        east = point.east;
        north = point.north;
        param = point.param;
        pathmode = point.pathmode;
    }

    /**
     * Example: east differing by 3, north by 4 and altitude by 12 gives 13; dist2 ignores altitude
     * and gives 5 for the same pair.
     */
    public static double dist(RockyWayPoint p1,RockyWayPoint p2) {
        double x = p1.east - p2.east;
        double y = p1.north - p2.north;
        double z = p1.altitude - p2.altitude;
        return Math.sqrt(x*x+y*y+z*z);
    }

    public static double dist2(RockyWayPoint p1,RockyWayPoint p2) {
        double x = p1.east - p2.east;
        double y = p1.north - p2.north;
        return Math.sqrt(x*x+y*y);
    }


    /**
     * A clear bit means the point follows the route-wide setting, so the default pathmode of 0
     * makes all three getters return true.
     */
    public boolean getUsingRoutineHeight(){
        return (pathmode & 0x1)==0;
    }

    public void setUsingRoutineHeight(boolean b){
        if (b==false) {
            pathmode |= 0x1;
        } else {
            // Masking with 0xfe clears bit 0 and keeps bits 1 to 7, so the direction and pitch
            // bits are kept; 0xfd and 0xfb below do the same for bits 1 and 2.
            pathmode &= 0xfe;
        }
    }

    public boolean getUsingRoutineDirection(){
        return (pathmode&0x2)==0;
    }

    public void setUsingRoutineDirection(boolean b){
        if (b==false) {
            pathmode |= 0x2;
        } else {
            pathmode &= 0xfd;
        }
    }

    public boolean getUsingRoutinePitch(){
        return (pathmode&0x4)==0;
    }

    public void setUsingRoutinePitch(boolean b){
        if (b==false) {
            pathmode |= 0x4;
        } else {
            pathmode &= 0xfb;
        }
    }
}
