package com.garvavio.rockycapture;

import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.EcefUtil;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyWayPoint;

import java.util.ArrayList;
import java.util.List;

public class CaptureFlightManager {

    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();

    private boolean mUseVirtualStick = false;

    private double mHomeAltitude = 0.0;
    private double mHomeAboveGround = 0.0;
    private double mSafeHeight = 500.0f;
    private int mCurrentMode = 1;

    public int mCaptureCount = 0;
    public double mFlightLength = 0.0;
    public double mFlightTime = 0.0;
    private float mCaptureInterval = 0;
    private float mCaptureDistance = 0;
    public int mCaptureIndex = 0;

    public int mFirstWaypointIndex = 0;

    public int mMaxFlightHeight = 500;
    public int mMaxFlightRadius = 500;
    public boolean mMaxFlightRadiusLimitation = false;
    // 返航高度
    public int mGoHomeHeight = 30;

    // 传递给飞机执行的航路点，含加入的wp2
    private List<RockyWayPoint> vsWayPoints = null;

    public boolean initVirtualStickMission()
    {
        // 执行航路任务前先保存项目
        if (mMission.getProject() <= 0) {
            mMission.save(context);
        }
        double maxHeight = -1000000.0f;
        double minHeight = 1000000.0f;
        int mode = mCurrentMode;
        ArrayList<RockyWayPoint> mList = mMission.getCurrentMission(mode);
        if (mList == null)
            return false;

        DEMTile demTile = mMission.getDemTile();
        if (!demTile.isEmpty()) {
            boolean extend = false;
            for (int i = 0; i < mList.size(); i++) {
                RockyWayPoint wp = mList.get(i);
                // The mission is rejected if any waypoint falls outside the DEM tile bounds.
                // Latitude is tested as above y0 or below y0 + ny*deltaY, so the tile's latitude
                // extent runs downward from y0 and deltaY is taken as negative.
                if (wp.latitude > demTile.y0
                        || wp.latitude < demTile.y0 + demTile.ny * demTile.deltaY
                        || wp.longitude < demTile.x0
                        || wp.longitude > demTile.x0 + demTile.nx * demTile.deltaX) {
                    extend = true;
                    break;
                }
            }
            if (extend) {
                showToast(context.getString(R.string.routine_extend_dem_tile));
                return false;
            }
        }

        // 干脆统一转成离地高度
        for (int i = 0; i < mList.size(); i++) {
            RockyWayPoint wp = mList.get(i);
            // This converts every altitude into height relative to the home point plus its height
            // above ground. The min and max checks below, and the later comparisons against the
            // go-home height, all assume this relative value.
            wp.altitude -= (mHomeAltitude + mHomeAboveGround);
            if (wp.altitude < minHeight)
                minHeight = wp.altitude;
            if (wp.altitude > maxHeight)
                maxHeight = wp.altitude;
        }

        if (maxHeight > mMaxFlightHeight) {
            showToast(String.format(context.getString(R.string.waypoint_height_too_high),
                    (int)maxHeight, mMaxFlightHeight));
            return false;
        }
        if (minHeight < -200.0f) {
            showToast(String.format(context.getString(R.string.waypoint_height_beneath_zero), (int)minHeight));
            return false;
        }

        int mode1 = mMission.getPointMode();
        int mode2 = mMission.getCaptureMode();
        float speed = mMission.getFlightSpeed();
        mMission.getFlightReverse(mode);
        int missionType = mMission.getMissionType();

        if (missionType == 9) {
           mode1 = 1;
        }

        mCaptureDistance = speed;
        mCaptureInterval = 1.0f;
        mCaptureCount = 0;

        mFirstWaypointIndex = 0;
        if (mode2 == 0) {
            mCaptureDistance = (float) mMission.getCaptureDistance(mode);
            // In distance capture mode, interval in seconds = distance / speed. For example, 20 m
            // at 5 m/s gives 4 s. The first waypoint carrying action 64, 32, 16 or 8 marks where
            // capture starts.
            mCaptureInterval = mCaptureDistance;
            mCaptureInterval /= speed;
            for (int i = 0; i < mList.size(); i++) {
                RockyWayPoint wp = mList.get(i);
                if (wp.action == 64
                        || wp.action == 32
                        || wp.action == 16
                        || wp.action == 8) {
                    mFirstWaypointIndex = i;
                    break;
                }
            }
        }
        if (mode1 == 1) {
            for (int i = 0; i < mList.size(); i++) {
                RockyWayPoint wp = mList.get(i);
                if (wp.action == 8) {
                    // In point mode the capture count is the number of action-8 waypoints. In the
                    // other mode it is recomputed from path length below.
                    mCaptureCount++;
                }
            }
        }

        double[] Ascii = null;
        double fullPathLength = 0.0;
        double fullPathLength2 = 0.0;
        for (int i = 0; i < mList.size(); i++) {
            RockyWayPoint wp = mList.get(i);
            if (i > 0) {
                RockyWayPoint first = mList.get(i - 1);
                double d = RockyWayPoint.dist(wp, first);
                fullPathLength += d;
                if (mode2 == 0) {
                    // fullPathLength2 counts only segments that begin at a waypoint with capture
                    // action 8, 32 or 16. It is used to estimate the photo count.
                    if (first.action == 8
                            || first.action == 32
                            || first.action == 16)
                        fullPathLength2 += d;
                }
                else {
                    if (i >= mCaptureIndex)
                        fullPathLength2 += d;
                }
            }
        }

        FlightRecorder.FlightStatus status = getFlightStatus();

        // 需要时在航线前加入wp2
        if (missionType == 1
                || missionType == 4
                || !demTile.isEmpty()) {
            double h = maxHeight;
            if (!demTile.isEmpty()) {
                // The buffer holds latitude/longitude pairs. The aircraft position comes first,
                // then home, then every waypoint, so size is (n+2)*2. With 3 waypoints that gives
                // 10 doubles and waypoint i at index (i+2)*2.
                Ascii = new double[(mList.size() + 2) * 2];
                Ascii[0] = status.latitude;
                Ascii[1] = status.longitude;
                Ascii[2] = status.homeLatitude;
                Ascii[3] = status.homeLongitude;
                for (int i = 0; i < mList.size(); i++) {
                    RockyWayPoint wp = mList.get(i);
                    Ascii[(i + 2) * 2] = wp.latitude;
                    Ascii[(i + 2) * 2 + 1] = wp.longitude;
                }
                // 加上安全高度特别保护
                double height = Math.min(mSafeHeight, mMission.getFlightHeight());
                double safeland = demTile.getMaxHeightConvex(Ascii);
                // With terrain data, the required height is the lower of the safe height and the
                // flight height, plus the highest ground within the convex area, shifted into the
                // same home-relative frame as the waypoints.
                h = height + safeland - mHomeAltitude - mHomeAboveGround;
            }

            int watchHeight = mGoHomeHeight;
            // The go-home height must clear the required height, so the mission aborts when it is
            // lower.
            if (watchHeight < h) {
                showToast(String.format(context.getString(R.string.go_home_height_warning), h));
                return false;
            }

            double wp2_h = watchHeight;
            RockyWayPoint wp1 = mList.get(0);

            if (!demTile.isEmpty()) {
                // wp2高度取到第一航点航线上的最大地面高度加飞行高度，限制在飞行高度与返航高度之间
                double line_path = demTile.getMaxHeightLine(status.latitude, status.longitude, wp1.latitude, wp1.longitude);
                // Highest ground on the line from the aircraft to the first waypoint, plus the
                // flight height, clamped to the range [flight height, go-home height].
                double h1 = line_path - mHomeAltitude - mHomeAboveGround + mMission.getFlightHeight();
                if (h1 > watchHeight)
                    h1 = watchHeight;
                if (h1 < mMission.getFlightHeight())
                    h1 = mMission.getFlightHeight();
                wp2_h = h1;
            }

            // A climb waypoint is inserted only when the first waypoint sits more than 2 m below
            // the climb height. Its offset of 0.00001798644 degrees in latitude and longitude
            // keeps it apart from the first waypoint, and the list is modified in place.
            if (wp1.altitude < wp2_h - 2.0f) {
                RockyWayPoint wp2 = new RockyWayPoint(wp1.latitude + 0.00001798644, wp1.longitude + 0.00001798644, (float)wp2_h);
                wp2.pitch = 0;
                wp2.direction = wp1.direction;
                EcefUtil.projPoint(wp2);
                mList.add(0, wp2);
                // Only the vertical climb is added to the path length. mFirstWaypointIndex is
                // shifted so it still points at the same original waypoint.
                fullPathLength += (wp2_h - wp1.altitude);
                mFirstWaypointIndex++;
            }
        }

        RockyWayPoint wp1 = new RockyWayPoint(status.homeLatitude, status.homeLongitude, 0.0);
        EcefUtil.projPoint(wp1);

        if (mMaxFlightRadiusLimitation) {
            for (int i = 0; i < mList.size(); i++) {
                RockyWayPoint wp = mList.get(i);
                // When the radius limit is enabled, every waypoint, including an inserted climb
                // point, must lie within mMaxFlightRadius of home.
                if (RockyWayPoint.dist(wp1, wp) > mMaxFlightRadius) {
                    showToast(context.getString(R.string.mission_extend_flight_radius));
                    return false;
                }
            }
        }

        mFlightLength = fullPathLength;
        if (mode1 == 1) {
            mFlightTime = fullPathLength / 3.0;   // 暂取均速3.0计算
        }
        else {
            mFlightTime = fullPathLength / speed;
            // 按拍照距离估算拍摄张数
            mCaptureCount = (int) Math.ceil(fullPathLength2 / mCaptureDistance);
        }

        RockyWayPoint start = new RockyWayPoint(status.latitude, status.longitude, status.altitude);
        EcefUtil.projPoint(start);

        RockyWayPoint first = mList.get(0);
        RockyWayPoint last = mList.get(mList.size() - 1);

        // The estimate adds the transit from the current position to the first point at mission
        // speed and the vertical change at 5 m/s. The return leg adds the climb or descent to
        // go-home height and then the descent from it.
        mFlightTime += (RockyWayPoint.dist2(start, first) / speed + Math.abs(first.altitude - start.altitude) / 5.0);
        mFlightTime += (RockyWayPoint.dist2(last, wp1) / speed + (Math.abs(mGoHomeHeight - last.altitude) + mGoHomeHeight) / 5.0);

        vsWayPoints = mList;
        mUseVirtualStick = true;

        return true;
    }

    private CaptureApplication context;
}
