package com.garvavio.rockycapture;
import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.EcefUtil;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.LogUtil;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyWayPoint;
import dji.common.error.DJIError;
import dji.common.error.DJIWaypointV2Error;
import dji.common.mission.waypoint.Waypoint;
import dji.common.mission.waypoint.WaypointAction;
import dji.common.mission.waypoint.WaypointActionType;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionFinishedAction;
import dji.common.mission.waypoint.WaypointMissionFlightPathMode;
import dji.common.mission.waypoint.WaypointMissionGotoWaypointMode;
import dji.common.mission.waypoint.WaypointMissionHeadingMode;
import dji.common.mission.waypoint.WaypointMissionState;
import dji.common.mission.waypoint.WaypointTurnMode;
import dji.common.mission.waypointv2.Action.WaypointV2Action;
import dji.common.mission.waypointv2.WaypointV2MissionState;
import dji.common.util.CommonCallbacks;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointV2MissionOperator;

import java.util.ArrayList;
import java.util.List;

public class CaptureFlightManager {
    /**
     * Compared as a string against mHardwarePackageVersion, so it must keep the same zero-padded
     * layout.
     */
    private static String min_hardware_version = "03.02.10.00";

    private CaptureApplication context;
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    private WaypointMission mCurrentMission = null;
    private boolean mUseMissionV2 = false;

    private WaypointMissionOperator mMissionManager;
    private WaypointV2MissionOperator mMissionManager2;
    private List<WaypointV2Action> mCurrentActionList2;

    /**
     * 181 lies outside any valid latitude or longitude, so it marks a home position that has not
     * been set.
     */
    private double mHomeLatitude = 181.0;
    private double mHomeLongitude = 181.0;
    private double mHomeAltitude = 0.0;
    private double mHomeAboveGround = 0.0;
    private double mSafeHeight = 500.0;
    private int mCurrentMode = 1;

    public int mCaptureCount = 0;
    public double mFlightLength = 0.0;
    public double mFlightTime = 0.0;

    private float mCaptureInterval = 0.0f;
    private float mCaptureDistance = 0.0f;
    public int mCaptureIndex = 0;
    public int mFirstWaypointIndex = 0;

    public int mMaxFlightHeight = 500;
    public int mMaxFlightRadius = 500;
    public boolean mMaxFlightRadiusLimitation = false;
    public int mGoHomeHeight = 30;
    public int mMissionFinishAction = 1;
    public boolean mLostExitMission = false;
    public String mHardwarePackageVersion = "00.00.00.00";
    private int mFeedBack = 2;

    /**
     * Builds mCurrentMission from the current plan. It returns false and shows a toast when the
     * route leaves the terrain tile, breaks a height or radius limit, or the go-home height is too
     * low. It also sets the capture count, flight length and flight time estimates as side
     * effects.
     */
    public boolean initWaypointMission() {
        if (mMission.getProject() <= 0) {
            mMission.save(context);
        }

        int mode = mCurrentMode;
        ArrayList<RockyWayPoint> wpts = mMission.getCurrentMission(mode);
        if (wpts == null) {
            return false;
        }

        DEMTile tile = mMission.getDemTile();
        if ( ! tile.isEmpty()) {
            for (int i=0; i< wpts.size(); i++) {
                RockyWayPoint point = wpts.get(i);

                if (point.latitude > tile.y0 || point.latitude < tile.y0 + tile.deltaY * tile.ny
                        || point.longitude < tile.x0 || point.longitude > tile.x0 + tile.deltaX * tile.nx) {
                    showToast(context.getString(R.string.routine_extend_dem_tile));
                    return false;
                }
            }
        }

        double minh = 1000000.0, maxh = -1000000.0;
        // Only the first 99 waypoints are height-checked, matching the cap applied when the
        // mission list is built. Heights are relative to home plus home height above ground.
        for (int i=0; i<wpts.size() && i<99; i++) {
            double h = wpts.get(i).altitude - mHomeAltitude - mHomeAboveGround;
            if (h < minh) minh = h;
            if (h > maxh) maxh = h;
        }
        if (maxh > mMaxFlightHeight) {
            String msg = String.format(context.getString(R.string.waypoint_height_too_high),
                (int)maxh, mMaxFlightHeight);
            showToast(msg);
            return false;
        }
        // Allows waypoints down to 200 m below the home reference, but not further.
        if (minh < -200) {
            String msg = String.format(context.getString(R.string.waypoint_height_too_low),
                (int)minh);
            showToast(msg);
            return false;
        }

        int point_mode = mMission.getPointMode();
        int capture_mode = mMission.getCaptureMode();
        float speed = mMission.getFlightSpeed();
        boolean reverse = mMission.getFlightReverse(mode);
        int type = mMission.getMissionType();
        mMission.getMissionMode();

        WaypointMission.Builder builder = new WaypointMission.Builder();
        builder.headingMode(WaypointMissionHeadingMode.USING_WAYPOINT_HEADING);

        WaypointMissionFinishedAction fa = WaypointMissionFinishedAction.NO_ACTION;
        switch (mMissionFinishAction) {
            case 0: fa = WaypointMissionFinishedAction.NO_ACTION; break;
            case 1: fa = WaypointMissionFinishedAction.GO_HOME; break;
            case 2: fa = WaypointMissionFinishedAction.AUTO_LAND; break;
            case 3: fa = WaypointMissionFinishedAction.GO_FIRST_WAYPOINT; break;
            default:
                fa = WaypointMissionFinishedAction.NO_ACTION;
        }
        builder.finishedAction(fa);

        boolean useGimbalPitch = true;
        for (int i=0; i<wpts.size(); i++) {
            RockyWayPoint point = wpts.get(i);
            // One waypoint with a positive pitch turns off per-waypoint gimbal pitch for the whole
            // mission, and every point then uses -90.
            if (point.pitch > 0) {
                useGimbalPitch = false;
                break;
            }
        }
        builder.setGimbalPitchRotationEnabled(useGimbalPitch);


        builder.autoFlightSpeed(speed);
        builder.maxFlightSpeed(15);


        WaypointMissionGotoWaypointMode mode1 = WaypointMissionGotoWaypointMode.SAFELY;
        builder.gotoFirstWaypointMode(mode1);

        builder.setExitMissionOnRCSignalLostEnabled(mLostExitMission);

        if (point_mode == 0) {
            builder.flightPathMode(WaypointMissionFlightPathMode.CURVED);
        } else {
            builder.flightPathMode(WaypointMissionFlightPathMode.NORMAL);
        }

        List<Waypoint> waypointList = new ArrayList<>();

        RockyWayPoint wp0 = new RockyWayPoint(wpts.get(0));
        RockyWayPoint wp1 = new RockyWayPoint(wpts.get(wpts.size() - 1));
        wp0.altitude -= mHomeAltitude + mHomeAboveGround;
        wp1.altitude -= mHomeAltitude + mHomeAboveGround;

        // Defaults give one photo per second, so the spacing in metres equals the speed. The first
        // waypoint with a photo action (8, 16 or 32) overrides them. Action 32 sets a distance,
        // and the interval is derived from it. For example, 20 m at 5 m/s gives 4 s. The other
        // actions set an interval, and the distance is derived from it.
        mCaptureDistance = speed;
        mCaptureInterval = 1.0f;
        mCaptureCount = 0;
        mFirstWaypointIndex = 0;

        if (capture_mode == 0) {
            for (int k = 0; k < wpts.size(); k++) {
                RockyWayPoint point = wpts.get(k);
                int action = point.action;
                if (action == 8 || action == 32 || action == 16) {
                    mFirstWaypointIndex = k;

                    if (action == 32) {
                        mCaptureDistance = point.param;
                        mCaptureInterval = mCaptureDistance / speed;
                    } else {
                        mCaptureInterval = point.param;
                        mCaptureDistance = mCaptureInterval * speed;
                    }
                    break;
                }
            }
        }

        if (point_mode == 1) {
            for (int k = 0; k < wpts.size(); k++) {
                RockyWayPoint point = wpts.get(k);
                if (point.action == 8) {
                    mCaptureCount += 1;
                }
            }
        }

        LogUtil.log(String.format("capture dist=%f,interval=%f,first waypoint=%d",
            mCaptureDistance, mCaptureInterval, mFirstWaypointIndex));

        double length = 0.0;
        double cap_length = 0.0;
        double total_length = 0.0;
        for(int i=0; i<wpts.size(); i++) {
            RockyWayPoint wp = wpts.get(i);
            Waypoint waypoint = new Waypoint(wp.latitude, wp.longitude, (float)(wp.altitude-mHomeAltitude-mHomeAboveGround));
            if (useGimbalPitch)
                waypoint.gimbalPitch = (float)wp.pitch;
            else
                waypoint.gimbalPitch = -90.0f;
            int heading = (int)wp.direction;
            // Brings a 0..360 direction into the -180..180 range the waypoint heading takes. For
            // example, 270 becomes -90.
            if (heading>180) heading -= 360;
            if (heading<-180) heading += 360;
            waypoint.heading = heading;
            waypoint.speed = speed;

            // The first and last points, and every point in point mode, get a near-zero corner
            // radius so the aircraft passes through them instead of rounding them.
            if (i == 0 || i == wpts.size()-1 || point_mode == 1 )
                waypoint.cornerRadiusInMeters = 0.2f;
            else
                waypoint.cornerRadiusInMeters = (float)wp.radius;

            if (i < wpts.size()-1) {
                RockyWayPoint wpNext = wpts.get(i+1);
                double angle = wpNext.direction - wp.direction;
                if (angle < 0.0) {
                    angle += 360.0;
                }
                // The heading change to the next waypoint is taken in 0..360. Under 179 degrees
                // turns clockwise and over 181 degrees counter-clockwise. Within a degree of a
                // half turn, the direction is ambiguous, so it falls back to the sign of the leg
                // cross product. The first waypoint keeps the default turn mode in that case.
                if (angle < 179.0) {
                    waypoint.turnMode = WaypointTurnMode.CLOCKWISE;
                } else if (angle > 181.0) {
                    waypoint.turnMode = WaypointTurnMode.COUNTER_CLOCKWISE;
                } else {
                    if (i > 0) {
                        RockyWayPoint wpPrev = wpts.get(i-1);

                        double dx1 = wp.east - wpPrev.east;
                        double dy1 = wp.north - wpPrev.north;

                        double dx2 = wpNext.east - wp.east;
                        double dy2 = wpNext.north - wp.north;

                        // cross product of the incoming and outgoing legs decides the turn direction
                        double dxy = dx1*dy2-dx2*dy1;

                        if (dxy >= 0.0) {
                            waypoint.turnMode = WaypointTurnMode.COUNTER_CLOCKWISE;
                        } else {
                            waypoint.turnMode = WaypointTurnMode.CLOCKWISE;
                        }
                    }
                }
            }

            if (capture_mode == 0) {
                // The version check is a plain string compare. It orders versions correctly only
                // because both strings use the same zero-padded "NN.NN.NN.NN" layout. Below that
                // version the action is left off unless point_mode is 1.
                if (point_mode != 1 && mHardwarePackageVersion.compareTo(min_hardware_version) < 0) {
                } else {
                    if (wp.action == 8) {
                        waypoint.addAction(new WaypointAction(WaypointActionType.START_TAKE_PHOTO, 0));
                    } else if (wp.action == 16) {
                        waypoint.shootPhotoTimeInterval = mCaptureInterval;
                        waypoint.addAction(new WaypointAction(WaypointActionType.START_TAKE_PHOTO, 0));
                    } else if (wp.action == 32) {
                        waypoint.shootPhotoDistanceInterval = mCaptureDistance;
                        waypoint.addAction(new WaypointAction(WaypointActionType.START_TAKE_PHOTO, 0));
                    }
                }
            } else {
                if (i == mFirstWaypointIndex) {
                    if (point_mode != 1 && mHardwarePackageVersion.compareTo(min_hardware_version) < 0) {
                    } else {
                        waypoint.addAction(new WaypointAction(WaypointActionType.START_RECORD, 0));
                    }
                }
            }

            if (i > 0) {
                RockyWayPoint wp0i = wpts.get(i-1);
                double arc0 = RockyWayPoint.dist(wp, wp0i);

                // legs longer than this are split by intermediate waypoints
                double maxArc = 2000;
                // Legs longer than 2000 m get evenly spaced extra points. For example, arc0 = 4500
                // gives num = ceil(2.25) = 3, so j = 2 and 1 add points 2/3 and 1/3 of the way
                // back from the current waypoint toward the previous one. They go in
                // nearest-to-previous first, so the list stays in flight order.
                if (arc0 > maxArc)
                {
                     int num = (int)Math.ceil(arc0/maxArc);

                     double delta0_x = (wp0i.longitude-wp.longitude)/num;
                     double delta0_y = (wp0i.latitude-wp.latitude)/num;
                     double delta0_h = (wp0i.altitude-wp.altitude)/num;
                     double delta0_a = (wp0i.direction-wp.direction)/num;
                     double delta0_g = (wp0i.pitch-wp.pitch)/num;

                     // from the previous waypoint towards the current one
                     for(int j=num-1; j>=1; j--)
                     {
                         Waypoint wpj = new Waypoint(wp.latitude+delta0_y*j,
                                 wp.longitude+delta0_x*j, (float)(wp.altitude-mHomeAltitude-mHomeAboveGround+j*delta0_h));
                         wpj.cornerRadiusInMeters = 0.2f;
                         wpj.heading = (int)(wp.direction+delta0_a*j);
                         if (wpj.heading>180) wpj.heading -= 360;
                         if (wpj.heading<-180) wpj.heading += 360;
                         wpj.gimbalPitch = (float)(wp.pitch+delta0_g*j);
                         wpj.speed = speed;

                        // Extra points carry a photo action only on hardware at or above
                        // min_hardware_version, and only for mission types other than 2, 3, 4 and
                        // 6 in photo capture mode. The interval mode picks time or distance
                        // spacing.
                        if (mHardwarePackageVersion.compareTo(min_hardware_version) < 0) {
                        } else {
                            if ((type != 2)&&(type != 3)&&(type != 4)&&(type != 6)&&(capture_mode == 0)) {
                                if (mMission.getIntervalMode() == 0) {
                                    wpj.shootPhotoTimeInterval = mCaptureInterval;
                                } else {
                                    wpj.shootPhotoDistanceInterval = mCaptureDistance;
                                }
                                wpj.addAction(new WaypointAction(WaypointActionType.START_TAKE_PHOTO, 0));
                            }
                        }

                         waypointList.add(wpj);

                         length += arc0 / num;
                         // Stops splitting once the list holds 97 entries, leaving room for the
                         // current waypoint, which is added after this loop and then trips the 98
                         // check.
                         if (waypointList.size() >= 97) break;
                     }
                }
                else
                {
                    length += arc0;
                }

                // In photo mode a leg counts toward capture length when its starting waypoint has
                // a photo action. In video mode it counts when its index is at least
                // mCaptureIndex.
                if (capture_mode == 0) {
                    if (wp0i.action == 8 || wp0i.action == 32 || wp0i.action == 16) {
                        cap_length += arc0;
                    }
                } else if (i >= mCaptureIndex) {
                    cap_length += arc0;
                }
                total_length += arc0;
            }
            waypointList.add(waypoint);

            // Hitting 98 entries ends the build early and keeps the mission to the points already
            // added. The start or end fraction of the flight plan is moved by the share of route
            // covered (total_length / full flight length), so a later run can resume from there.
            // wp1 is reset so the return-home time estimate starts from the last point actually
            // flown.
            if (waypointList.size() >= 98) {
                if (reverse) {
                    mMission.setStartPoint(mode, mMission.getEndPoint(mode)-total_length/mMission.getFlightLength(mode));
                } else {
                    mMission.setEndPoint(mode, mMission.getStartPoint(mode)+total_length/mMission.getFlightLength(mode));
                }

                wp1 = new RockyWayPoint(wp);
                wp1.altitude -= mHomeAltitude + mHomeAboveGround;
                break;
            }
        }

        // Video recording starts at the first capture waypoint and stops at the last waypoint in
        // the list, under the same version rule.
        if (capture_mode == 1) {
            if (point_mode == 1 || mHardwarePackageVersion.compareTo(min_hardware_version) >= 0) {
                Waypoint waypoint = waypointList.get(waypointList.size()-1);
                waypoint.addAction(new WaypointAction(WaypointActionType.STOP_RECORD, 0));
            }
        }

        FlightRecorder.FlightStatus status = getFlightStatus();

        if (type == 1 || type == 4 || !tile.isEmpty()) {
            if (!tile.isEmpty()) {
                // Layout is aircraft lat/lon, home lat/lon, then one lat/lon pair per waypoint.
                // That makes two extra pairs, hence size + 2.
                double[] xys = new double[(waypointList.size() + 2) * 2];

                xys[0] = status.latitude;
                xys[1] = status.longitude;
                xys[2] = status.homeLatitude;
                xys[3] = status.homeLongitude;
                for (int i = 0; i < waypointList.size(); i++) {
                    Waypoint wp = waypointList.get(i);
                    xys[4 + i * 2] = wp.coordinate.getLatitude();
                    xys[5 + i * 2] = wp.coordinate.getLongitude();
                }
                // With a terrain tile, maxh becomes the highest terrain over the hull of the
                // aircraft, home and all waypoints, plus the lower of the safe height and the
                // flight height, relative to home. Otherwise the maxh from the height check above
                // is used.
                maxh = Math.min(mSafeHeight, mMission.getFlightHeight()) + tile.getMaxHeightConvex(xys) - mHomeAltitude - mHomeAboveGround;
            }

            // Fails when the go-home height would not clear the highest point found.
            if (mGoHomeHeight < maxh) {
                showToast(String.format(context.getString(R.string.go_home_height_secon_warning), maxh));
                return false;
            }

            double ht = mGoHomeHeight;
            Waypoint waypoint0 = waypointList.get(0);
            if (!tile.isEmpty()) {
                // Transit height is the highest terrain on the line from the aircraft to the first
                // waypoint plus the flight height. It is capped at the go-home height and never
                // set below the flight height.
                ht = tile.getMaxHeightLine(status.latitude, status.longitude, waypoint0.coordinate.getLatitude(), waypoint0.coordinate.getLongitude())
                        - mHomeAltitude - mHomeAboveGround + mMission.getFlightHeight();
                if (ht > mGoHomeHeight) {
                    ht = mGoHomeHeight;
                }
                if (ht < mMission.getFlightHeight()) {
                    ht = mMission.getFlightHeight();
                }
            }

            // When the first waypoint is more than 2 m below the transit height, a point at that
            // height is put in front of it. This makes the aircraft climb before reaching the
            // route. It shifts every route index by one, so mFirstWaypointIndex moves with it. The
            // climb is added to the flight length.
            if (waypoint0.altitude < ht-2.0) {
                Waypoint waypoint2 = new Waypoint(waypoint0.coordinate.getLatitude() + 0.00001798644, waypoint0.coordinate.getLongitude() + 0.00001798644, (float) ht);
                waypoint2.gimbalPitch = -90.0f;
                waypoint2.heading = waypoint0.heading;
                waypointList.add(0, waypoint2);

                wp0 = new RockyWayPoint(waypoint2.coordinate.getLatitude(), waypoint2.coordinate.getLongitude(), ht);
                EcefUtil.projPoint(wp0);
                length += ht - waypoint0.altitude;
                mFirstWaypointIndex += 1;
            }
        }

        RockyWayPoint home= new RockyWayPoint(mHomeLatitude, mHomeLongitude, 0.0);
        EcefUtil.projPoint(home);

        // Every point, including added transit and split points, must lie within mMaxFlightRadius
        // of home measured by projected distance.
        if (mMaxFlightRadiusLimitation)
        {
            for(int i=0; i<waypointList.size(); i++)
            {
                Waypoint wp = waypointList.get(i);
                RockyWayPoint wp2 = new RockyWayPoint(wp.coordinate.getLatitude(), wp.coordinate.getLongitude(), 0.0);
                EcefUtil.projPoint(wp2);
                if (RockyWayPoint.dist(home, wp2) > mMaxFlightRadius)
                {
                    showToast(context.getString(R.string.mission_extend_flight_radius));
                    return false;
                }
            }
        }

        mFlightLength = length;
        mFlightTime = length/speed;
        // In point mode the time estimate uses 3 m/s instead of the mission speed.
        if (point_mode == 1) {
            mFlightTime = length / 3.0;
        }
        if (point_mode == 0) {
            // Curved-path capture count is the photo leg length divided by the capture spacing.
            // For example, 250 m at 20 m spacing gives ceil(12.5) = 13.
            mCaptureCount = (int) Math.ceil(cap_length / mCaptureDistance);
        }

        RockyWayPoint form2 = new RockyWayPoint(status.latitude, status.longitude, status.altitude);
        EcefUtil.projPoint(form2);

        // Adds the time to fly from the aircraft to the first point, climbing or descending at 5
        // m/s, and the time to return home from the last point. The return includes a vertical
        // move to the go-home height and a descent of mGoHomeHeight, all at 5 m/s.
        mFlightTime += RockyWayPoint.dist2(form2, wp0)/speed+Math.abs(wp0.altitude-form2.altitude)/5.0;
        mFlightTime += RockyWayPoint.dist2(wp1, home)/speed+(Math.abs(mGoHomeHeight-wp1.altitude)+mGoHomeHeight)/5.0;

        for(int i=0; i<waypointList.size(); i++) {
            builder.addWaypoint(waypointList.get(i));
        }

        mCurrentMission = builder.build();

        return true;
    }

    /**
     * mFeedBack reports the result: 1 success, -1 timeout, -2 failure. The callback sets it later,
     * not on return.
     */
    private void uploadActions() {
        if (mMissionManager2 == null) {
            mFeedBack = -2;
            return;
        }

        mMissionManager2.uploadWaypointActions(mCurrentActionList2, new CommonCallbacks.CompletionCallback<DJIWaypointV2Error>() {
            @Override
            public void onResult(DJIWaypointV2Error error) {
                if (error == null) {
                    mFeedBack = 1;
                } else if (error == DJIError.COMMON_TIMEOUT) {
                    showToast(context.getString(R.string.upload_mission_timeout));
                    mFeedBack = -1;
                } else {
                    String msg = context.getString(R.string.upload_mission_failed) + error.getDescription();
                    logError(msg);
                    showToast(msg);
                    mFeedBack = -2;
                }
            }
        });
    }

    /**
     * Uploads through the V2 or V1 operator. mFeedBack is 0 while the upload runs, 1 on success,
     * -1 on timeout and -2 on any failure, including a missing operator, no loaded mission or a
     * wrong state.
     */
    private void uploadMission() {
        if (mUseMissionV2) {
            if (mMissionManager2 == null) {
                mFeedBack = -2;
                return;
            }

            if (mMissionManager2.getLoadedMission() == null) {
                mFeedBack = -2;
                return;
            }

            if (WaypointV2MissionState.READY_TO_UPLOAD.equals( mMissionManager2.getCurrentState())) {
                mFeedBack = 0;
                mMissionManager2.uploadMission(new CommonCallbacks.CompletionCallback<DJIWaypointV2Error>() {
                    @Override
                    public void onResult(DJIWaypointV2Error error) {
                        if (error == null) {
                            mFeedBack = 1;
                        } else if (error == DJIError.COMMON_TIMEOUT) {
                            showToast(context.getString(R.string.upload_mission_timeout));
                            mFeedBack = -1;
                        } else {
                            String msg = context.getString(R.string.upload_mission_failed) + error.getDescription();
                            logError(msg);
                            showToast(msg);
                            mFeedBack = -2;
                        }
                    }
                });
            } else {
                mFeedBack = -2;
                showToast(context.getString(R.string.upload_mission_failed) + mMissionManager2.getCurrentState().name());
            }
        } else {
            if (mMissionManager == null) {
                mFeedBack = -2;
                return;
            }

            if (mMissionManager.getLoadedMission() == null) {
                mFeedBack = -2;
                return;
            }

            // V1 also accepts the retry state, so a failed upload can be sent again. V2 uploads
            // only from READY_TO_UPLOAD.
            if (WaypointMissionState.READY_TO_RETRY_UPLOAD.equals(mMissionManager.getCurrentState()) || WaypointMissionState.READY_TO_UPLOAD.equals(mMissionManager.getCurrentState())) {
                mFeedBack = 0;
                mMissionManager.uploadMission(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            mFeedBack = 1;
                        } else if (error == DJIError.COMMON_TIMEOUT) {
                            showToast(context.getString(R.string.upload_mission_timeout));
                            mFeedBack = -1;
                        } else {
                            String msg = context.getString(R.string.upload_mission_failed) + error.getDescription();
                            logError(msg);
                            showToast(msg);
                            mFeedBack = -2;
                        }
                    }
                });
            } else {
                mFeedBack = -2;
                showToast(context.getString(R.string.upload_mission_failed) + mMissionManager.getCurrentState().getName());
            }
        }
    }

}
