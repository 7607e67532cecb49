package com.garvavio.rockycapture;

import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.EcefUtil;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyWayPoint;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.mission.waypointv2.Action.ActionTypes;
import dji.common.mission.waypointv2.Action.WaypointActuator;
import dji.common.mission.waypointv2.Action.WaypointCameraActuatorParam;
import dji.common.mission.waypointv2.Action.WaypointGimbalActuatorParam;
import dji.common.mission.waypointv2.Action.WaypointIntervalTriggerParam;
import dji.common.mission.waypointv2.Action.WaypointReachPointTriggerParam;
import dji.common.mission.waypointv2.Action.WaypointTrigger;
import dji.common.mission.waypointv2.Action.WaypointV2Action;
import dji.common.mission.waypointv2.WaypointV2;
import dji.common.mission.waypointv2.WaypointV2Mission;
import dji.common.mission.waypointv2.WaypointV2MissionTypes;
import dji.common.model.LocationCoordinate2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a DJI waypoint V2 mission and its action list from the current mission plan, and
 * estimates flight length, time and capture count. A 181 latitude or longitude cannot be a real
 * coordinate, so the home point starts out as not yet known.
 */
public class CaptureFlightManager {
    private CaptureApplication context;
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();

    private double mHomeLatitude = 181;
    private double mHomeLongitude = 181;
    private double mHomeAltitude = 0;
    private double mHomeAboveGround = 0;
    private double mSafeHeight = 500;
    private int mCurrentMode = 1;

    public int mCaptureCount = 0;
    public double mFlightLength = 0;
    public double mFlightTime = 0;                  // seconds

    private WaypointV2Mission mCurrentMission2;
    private List<WaypointV2Action> mCurrentActionList2;
    private float mCaptureInterval = 0;             // seconds
    private float mCaptureDistance = 0;             // meters
    public int mFirstWaypointIndex = 0;             // start capture from here

    public int mMaxFlightHeight = 500;
    public int mMaxFlightRadius = 500;
    public boolean mMaxFlightRadiusLimitation = false;
    public int mGoHomeHeight = 30;
    public int mMissionFinishAction = 1;
    public boolean mLostExitMission = false;

    /**
     * Returns false, after showing a toast for any rule broken, when there are no waypoints, a
     * waypoint lies outside the DEM tile, heights or radius exceed limits, or the go-home height
     * is below the terrain clearance. On success mCurrentMission2 and mCurrentActionList2 hold the
     * new mission, and the estimate fields are updated.
     */
    public boolean initWaypointMission2() {
        if (mMission.getProject() <= 0) mMission.save(context);
        ArrayList<RockyWayPoint> mCurrentWaypoints = mMission.getCurrentMission(mCurrentMode);
        if (mCurrentWaypoints == null) {
            return false;
        }
        DEMTile mDemTile = mMission.getDemTile();
        boolean isDemEmpty = mDemTile.isEmpty();
        if (!isDemEmpty) {
            for (int i = 0; i < mCurrentWaypoints.size(); i++) {
                RockyWayPoint p = mCurrentWaypoints.get(i);
                // The tile is tested with y0 as its north edge and deltaY negative, so latitudes
                // run down from y0, while longitudes run up from x0.
                if (p.latitude > mDemTile.y0 ||
                        p.latitude < mDemTile.y0 + mDemTile.deltaY * mDemTile.ny ||
                        p.longitude < mDemTile.x0 ||
                        p.longitude > mDemTile.x0 + mDemTile.deltaX * mDemTile.nx) {
                    showToast(context.getString(R.string.routine_extend_dem_tile));
                    return false;
                }
            }
        }

        // waypoint heights relative to the home point must stay within the allowed range
        double min_height = 1000000.0, max_height = -1000000.0;
        for (int i = 0; i < mCurrentWaypoints.size(); i++) {
            // Heights are made relative to the take-off point: absolute altitude minus the home
            // altitude and the home height above ground.
            double ph = mCurrentWaypoints.get(i).altitude - mHomeAltitude - mHomeAboveGround;
            if (ph < min_height) min_height = ph;
            if (ph > max_height) max_height = ph;
        }
        if (max_height > mMaxFlightHeight) {
            showToast(String.format(context.getString(R.string.waypoint_height_too_high),
                    (int) max_height, mMaxFlightHeight));
            return false;
        }
        // A waypoint may lie up to 200 m below the home point, which allows for missions over
        // ground lower than take-off.
        if (min_height < -200.0) {
            showToast(String.format(context.getString(R.string.waypoint_height_too_low),
                    (int) min_height));
            return false;
        }

        // The home point is given altitude 0 and then projected, so that dist2 can compare it with
        // the projected waypoints.
        RockyWayPoint mHome = new RockyWayPoint(mHomeLatitude, mHomeLongitude, 0.0);
        EcefUtil.projPoint(mHome);
        if (mMaxFlightRadiusLimitation) {
            for (int i = 0; i < mCurrentWaypoints.size(); i++) {
                double r = RockyWayPoint.dist2(mHome, mCurrentWaypoints.get(i));
                if (r > mMaxFlightRadius) {
                    showToast(context.getString(R.string.mission_extend_flight_radius));
                    return false;
                }
            }
        }

        int mCaptureMode = mMission.getCaptureMode();
        int mMissionType = mMission.getMissionType();
        int mPointMode = mMission.getPointMode();
        float mFlightSpeed = mMission.getFlightSpeed();
        int mCameraDirection = mMission.getCameraDirection();

        WaypointV2Mission.Builder mBuilder = new WaypointV2Mission.Builder();
        WaypointV2MissionTypes.MissionFinishedAction finishedAction;
        switch (mMissionFinishAction) {
            case 0:
                finishedAction = WaypointV2MissionTypes.MissionFinishedAction.NO_ACTION;
                break;
            case 1:
                finishedAction = WaypointV2MissionTypes.MissionFinishedAction.GO_HOME;
                break;
            case 2:
                finishedAction = WaypointV2MissionTypes.MissionFinishedAction.AUTO_LAND;
                break;
            case 3:
                finishedAction = WaypointV2MissionTypes.MissionFinishedAction.GO_FIRST_WAYPOINT;
                break;
            default:
                finishedAction = WaypointV2MissionTypes.MissionFinishedAction.NO_ACTION;
        }
        mBuilder.setRepeatTimes(1);
        mBuilder.setFinishedAction(finishedAction);
        mBuilder.setAutoFlightSpeed(mFlightSpeed);
        // The mission maximum speed is fixed at 15 m/s whatever the plan's speed, and the plan's
        // speed is used as the cruise speed.
        mBuilder.setMaxFlightSpeed(15.0f);
        mBuilder.setGotoFirstWaypointMode(WaypointV2MissionTypes.MissionGotoWaypointMode.SAFELY);
        mBuilder.setExitMissionOnRCSignalLostEnabled(mLostExitMission);

        // p1 and p2 are copies, so moving their altitude to home-relative leaves the waypoint list
        // unchanged. p1 may later be replaced by the added climb point.
        RockyWayPoint p1 = new RockyWayPoint(mCurrentWaypoints.get(0));
        RockyWayPoint p2 = new RockyWayPoint(mCurrentWaypoints.get(mCurrentWaypoints.size() - 1));
        p1.altitude -= (mHomeAltitude + mHomeAboveGround);
        p2.altitude -= (mHomeAltitude + mHomeAboveGround);

        // The defaults equal one photo per second at cruise speed, so the interval is 1 s and the
        // distance is the speed times 1 s. For example, 8 m/s gives an 8 m distance.
        mCaptureDistance = mFlightSpeed;
        mCaptureInterval = 1.0f;
        mCaptureCount = 0;
        mFirstWaypointIndex = 0;
        // Only the first waypoint with a capture action sets the capture parameters. Action 32
        // gives a distance per photo and 16 or 8 give a time per photo, and the other value is
        // derived from the speed. For example, 20 m at 5 m/s gives 4 s.
        if (mCaptureMode == 0) {
            for (int i = 0; i < mCurrentWaypoints.size(); i++) {
                int a = mCurrentWaypoints.get(i).action;
                if (a == 8 || a == 32 || a == 16) {
                    mFirstWaypointIndex = i;
                    if (a == 32) {
                        mCaptureDistance = mCurrentWaypoints.get(i).param;
                        mCaptureInterval = mCaptureDistance / mFlightSpeed;
                    } else {
                        mCaptureInterval = mCurrentWaypoints.get(i).param;
                        mCaptureDistance = mFlightSpeed * mCaptureInterval;
                    }
                    break;
                }
            }
        }
        if (mPointMode == 1) {
            for (int i = 0; i < mCurrentWaypoints.size(); i++) {
                if (mCurrentWaypoints.get(i).action == 8) {
                    mCaptureCount++;
                }
            }
        }

        FlightRecorder.FlightStatus mAircraft = getFlightStatus();
        double mScanPathLength = 0;
        // The do/while(false) block runs once. It checks the go-home height against the terrain
        // and may add a climb point ahead of the first waypoint.
        if (mMissionType == 1 || mMissionType == 4 || !isDemEmpty) {
            do {
                if (!isDemEmpty) {
                    int nb = 2;
                    // The polygon holds the aircraft, the home point and every waypoint as
                    // latitude/longitude pairs, so the highest terrain under their convex hull
                    // bounds the whole flight, including the trip home.
                    double[] poly = new double[(nb + mCurrentWaypoints.size()) * 2];
                    poly[0] = mAircraft.latitude;
                    poly[1] = mAircraft.longitude;
                    poly[2] = mHomeLatitude;
                    poly[3] = mHomeLongitude;
                    for (int i = 0; i < mCurrentWaypoints.size(); i++) {
                        RockyWayPoint pi = mCurrentWaypoints.get(i);
                        poly[(i + nb) * 2] = pi.latitude;
                        poly[(i + nb) * 2 + 1] = pi.longitude;
                    }
                    // The clearance is the smaller of the safe height and the planned flight
                    // height, added to the highest terrain and made relative to home.
                    double s_height = Math.min(mSafeHeight, mMission.getFlightHeight());
                    max_height = mDemTile.getMaxHeightConvex(poly) + s_height -
                            mHomeAltitude - mHomeAboveGround;
                }

                // Without a DEM, max_height is still the highest waypoint from the earlier loop,
                // so the go-home height must clear every waypoint.
                if (mGoHomeHeight < max_height) {
                    showToast(String.format(context.getString(R.string.go_home_height_warning),
                            max_height));
                    return false;
                }
                double initHeight = mGoHomeHeight;
                if (!isDemEmpty) {
                    // The height of the entry leg is the highest terrain on the straight line from
                    // the aircraft to the first waypoint, plus the flight height. It is then
                    // clamped to lie between the flight height and the go-home height.
                    initHeight = mDemTile.getMaxHeightLine(
                            mAircraft.latitude, mAircraft.longitude, p1.latitude, p1.longitude) -
                            mHomeAltitude - mHomeAboveGround +
                            mMission.getFlightHeight();
                    if (initHeight > mGoHomeHeight) initHeight = mGoHomeHeight;
                    if (initHeight < mMission.getFlightHeight())
                        initHeight = mMission.getFlightHeight();
                }

                // climb first near the first waypoint if it is too low
                if (p1.altitude < initHeight - 2.0) {
                    WaypointV2.Builder wpBuilder = new WaypointV2.Builder();
                    // The same offset in degrees is added to latitude and longitude, moving the
                    // climb point slightly north-east of the first waypoint.
                    double lat = p1.latitude + 1.798644e-05;
                    double lon = 1.798644e-05 + p1.longitude;
                    wpBuilder.setCoordinate(new LocationCoordinate2D(lat, lon));
                    wpBuilder.setAltitude(initHeight);

                    wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.GOTO_FIRST_POINT_ALONG_STRAIGHT_LINE);
                    wpBuilder.setDampingDistance(0.2f);
                    wpBuilder.setAutoFlightSpeed(mFlightSpeed);
                    mBuilder.addWaypoint(wpBuilder.build());
                    // p1 now stands for the climb point, so the time to reach the first waypoint
                    // is measured to this point. The index shift keeps mFirstWaypointIndex aligned
                    // with the builder's waypoint indices.
                    p1 = new RockyWayPoint(lat, lon, initHeight);
                    EcefUtil.projPoint(p1);
                    // p1.altitude already equals initHeight here, so this adds nothing to the path
                    // length.
                    mScanPathLength += initHeight - p1.altitude;
                    mFirstWaypointIndex++;
                }
            } while (false);
        }

        mCurrentActionList2 = new ArrayList<>();
        double mCaptureLen = 0.0;
        int mActionIndex = 1;
        for (int index = 0; index < mCurrentWaypoints.size(); index++) {
            RockyWayPoint rockyWp = mCurrentWaypoints.get(index);
            WaypointV2.Builder wpBuilder = new WaypointV2.Builder();
            wpBuilder.setCoordinate(new LocationCoordinate2D(rockyWp.latitude, rockyWp.longitude));
            wpBuilder.setAltitude(rockyWp.altitude - mHomeAltitude - mHomeAboveGround);
            float yaw = (float) rockyWp.direction;
            // Heading is wrapped into the range -180 to 180. For example, 270 becomes -90.
            if (yaw > 180) yaw -= 360;
            if (yaw < -180) yaw += 360;
            // Because && binds tighter than ||, mission type 7 always uses the AUTO heading,
            // whatever the camera direction.
            if ((mCameraDirection == 2 || mCameraDirection == 5) &&
                    mMissionType == 0
                    || mMissionType == 7) {
                wpBuilder.setHeadingMode(WaypointV2MissionTypes.WaypointV2HeadingMode.AUTO);
            } else {
                wpBuilder.setHeadingMode(WaypointV2MissionTypes.WaypointV2HeadingMode.WAYPOINT_CUSTOM);
                wpBuilder.setHeading(yaw);
            }
            wpBuilder.setAutoFlightSpeed(mFlightSpeed);

            // The first waypoint in the builder, which may be the climb point, goes to its
            // position in a straight line. The last waypoint flies straight out. All others take
            // their path mode from the plan.
            if (mBuilder.getWaypointCount() == 0) {
                wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.GOTO_FIRST_POINT_ALONG_STRAIGHT_LINE);
                wpBuilder.setDampingDistance(0.2f);
            } else if (index == mCurrentWaypoints.size() - 1) {
                wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.STRAIGHT_OUT);
                wpBuilder.setDampingDistance(0.2f);
            } else {
                if (rockyWp.pathmode == 2) {
                    wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.CURVATURE_CONTINUOUS_PASSED);
                } else {
                    if (rockyWp.pathmode == 3) {
                        wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.GOTO_POINT_STRAIGHT_LINE_AND_STOP);
                    } else
                        wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.COORDINATE_TURN);
                }
                if (mPointMode == 0) {
                    // In mode 0, waypoints after the first use their own radius as the damping
                    // distance. Otherwise a fixed 0.2 m is used.
                    if (index > 0)
                        wpBuilder.setDampingDistance((float) rockyWp.radius);
                    else
                        wpBuilder.setDampingDistance(0.2f);
                } else {
                    wpBuilder.setDampingDistance(0.2f);
                }
            }

            if (index < mCurrentWaypoints.size() - 1) {
                RockyWayPoint currentWayPoint = mCurrentWaypoints.get(index);
                RockyWayPoint nextWayPoint = mCurrentWaypoints.get(index + 1);
                double distance = RockyWayPoint.dist(currentWayPoint, nextWayPoint);
                mScanPathLength += distance;
                // The heading change to the next waypoint is normalised to 0–360. Below 179 the
                // turn is clockwise and above 181 it is counter-clockwise. Near 180 the turn sense
                // comes from the sign of the cross product of the previous and next legs, and on
                // the first waypoint no turn mode is set there.
                double angle = nextWayPoint.direction - currentWayPoint.direction;
                if (angle < 0) {
                    angle += 360.0;
                }
                if (angle < 179.0)
                    wpBuilder.setTurnMode(WaypointV2MissionTypes.WaypointV2TurnMode.CLOCKWISE);
                else if (angle > 181.0) {
                    wpBuilder.setTurnMode(WaypointV2MissionTypes.WaypointV2TurnMode.COUNTER_CLOCKWISE);
                } else if (index > 0) {
                    // about a half turn: decide by the side the path bends to
                    RockyWayPoint p = mCurrentWaypoints.get(index - 1);
                    double mc1 = currentWayPoint.east - p.east;
                    double ms1 = currentWayPoint.north - p.north;
                    double mc2 = nextWayPoint.east - currentWayPoint.east;
                    double ms2 = nextWayPoint.north - currentWayPoint.north;
                    if (mc1 * ms2 - mc2 * ms1 >= 0.0)
                        wpBuilder.setTurnMode(WaypointV2MissionTypes.WaypointV2TurnMode.COUNTER_CLOCKWISE);
                    else
                        wpBuilder.setTurnMode(WaypointV2MissionTypes.WaypointV2TurnMode.CLOCKWISE);
                }

                // The capture length counts legs that start at a photo waypoint in photo mode, and
                // every leg from the first capture waypoint in video mode.
                if (mCaptureMode == 0) {
                    int a = currentWayPoint.action;
                    if (a == 8 || a == 16 || a == 32)
                        mCaptureLen += distance;
                } else {
                    if (index >= mFirstWaypointIndex) mCaptureLen += distance;
                }
            }

            // actions
            int wp_index = mBuilder.getWaypointCount();
            WaypointV2Action action;
            WaypointTrigger trigger;
            WaypointActuator actuator;
            // Every waypoint gets a gimbal action that sets an absolute pitch over 3 s.
            // Float.MAX_VALUE for yaw is passed for the yaw axis.
            do {
                // set camera pitch
                trigger = new WaypointTrigger.Builder()
                        .setTriggerType(ActionTypes.ActionTriggerType.REACH_POINT)
                        .setReachPointParam(new WaypointReachPointTriggerParam.Builder()
                                .setStartIndex(wp_index)
                                .build()
                        )
                        .build();
                actuator = new WaypointActuator.Builder()
                        .setActuatorType(ActionTypes.ActionActuatorType.GIMBAL)
                        .setGimbalActuatorParam(new WaypointGimbalActuatorParam.Builder()
                                .operationType(ActionTypes.GimbalOperationType.ROTATE_GIMBAL)
                                .rotation(new Rotation.Builder()
                                        .mode(RotationMode.ABSOLUTE_ANGLE)
                                        .pitch((float) rockyWp.pitch)
                                        .roll(0)
                                        .yaw(Float.MAX_VALUE)
                                        .time(3)
                                        .build()
                                )
                                .build()
                        )
                        .build();
                // Action IDs are consecutive and start at 1, with one ID for each action added.
                action = new WaypointV2Action.Builder()
                        .setActionID(mActionIndex)
                        .setTrigger(trigger)
                        .setActuator(actuator)
                        .build();
                mCurrentActionList2.add(action);
                mActionIndex++;
            } while (false);

            do {
                // start capture if take video
                if (mCaptureMode != 1 || wp_index != mFirstWaypointIndex) {
                    break;
                }

                trigger = new WaypointTrigger.Builder()
                        .setTriggerType(ActionTypes.ActionTriggerType.REACH_POINT)
                        .setReachPointParam(new WaypointReachPointTriggerParam.Builder()
                                .setStartIndex(mFirstWaypointIndex)
                                .build()
                        )
                        .build();
                actuator = new WaypointActuator.Builder()
                        .setActuatorType(ActionTypes.ActionActuatorType.CAMERA)
                        .setCameraActuatorParam(new WaypointCameraActuatorParam.Builder()
                                .setCameraOperationType(ActionTypes.CameraOperationType.START_RECORD_VIDEO)
                                .build()
                        )
                        .build();
                action = new WaypointV2Action.Builder()
                        .setActionID(mActionIndex)
                        .setTrigger(trigger)
                        .setActuator(actuator)
                        .build();
                mCurrentActionList2.add(action);
                mActionIndex++;
            } while (false);

            do {
                // In photo mode, action 8 takes a single photo on arrival, 32 shoots by distance,
                // and 16 shoots by time, each starting at this waypoint. Other positive values add
                // nothing.
                if (mCaptureMode != 0 || rockyWp.action <= 0) {
                    break;
                }
                // capture images if take images
                if (rockyWp.action == 8) {
                    trigger = new WaypointTrigger.Builder()
                        .setTriggerType(ActionTypes.ActionTriggerType.REACH_POINT)
                        .setReachPointParam(new WaypointReachPointTriggerParam.Builder()
                                .setStartIndex(wp_index)
                                .build()
                        )
                        .build();
                        actuator = new WaypointActuator.Builder()
                            .setActuatorType(ActionTypes.ActionActuatorType.CAMERA)
                            .setCameraActuatorParam(new WaypointCameraActuatorParam.Builder()
                                    .setCameraOperationType(ActionTypes.CameraOperationType.SHOOT_SINGLE_PHOTO)
                                    .build()
                            )
                            .build();
                    action = new WaypointV2Action.Builder()
                            .setActionID(mActionIndex)
                            .setTrigger(trigger)
                            .setActuator(actuator)
                            .build();
                    mCurrentActionList2.add(action);
                    mActionIndex++;
                } else if (rockyWp.action == 32) {
                    trigger = new WaypointTrigger.Builder()
                            .setTriggerType(ActionTypes.ActionTriggerType.SIMPLE_INTERVAL)
                            .setIntervalTriggerParam(new WaypointIntervalTriggerParam.Builder()
                                    .setType(ActionTypes.ActionIntervalType.DISTANCE)
                                    .setInterval(mCaptureDistance)
                                    .setStartIndex(wp_index)
                                    .build()
                            )
                            .build();
                    actuator = new WaypointActuator.Builder()
                            .setActuatorType(ActionTypes.ActionActuatorType.CAMERA)
                            .setCameraActuatorParam(new WaypointCameraActuatorParam.Builder()
                                    .setCameraOperationType(ActionTypes.CameraOperationType.SHOOT_SINGLE_PHOTO)
                                    .build()
                            )
                            .build();
                    action = new WaypointV2Action.Builder()
                            .setActionID(mActionIndex)
                            .setTrigger(trigger)
                            .setActuator(actuator)
                            .build();
                    mCurrentActionList2.add(action);
                    mActionIndex++;
                } else if (rockyWp.action == 16) {
                    trigger = new WaypointTrigger.Builder()
                            .setTriggerType(ActionTypes.ActionTriggerType.SIMPLE_INTERVAL)
                            .setIntervalTriggerParam(new WaypointIntervalTriggerParam.Builder()
                                    .setType(ActionTypes.ActionIntervalType.TIME)
                                    .setInterval(mCaptureInterval)
                                    .setStartIndex(wp_index)
                                    .build()
                            )
                            .build();
                    actuator = new WaypointActuator.Builder()
                            .setActuatorType(ActionTypes.ActionActuatorType.CAMERA)
                            .setCameraActuatorParam(new WaypointCameraActuatorParam.Builder()
                                    .setCameraOperationType(ActionTypes.CameraOperationType.SHOOT_SINGLE_PHOTO)
                                    .build()
                            )
                            .build();
                    action = new WaypointV2Action.Builder()
                            .setActionID(mActionIndex)
                            .setTrigger(trigger)
                            .setActuator(actuator)
                            .build();
                    mCurrentActionList2.add(action);
                    mActionIndex++;
                }
            } while (false);

            mBuilder.addWaypoint(wpBuilder.build());
        }

        // The stop-video action is added after build(), so the last waypoint's index comes from
        // the built mission.
        mCurrentMission2 = mBuilder.build();

        do {
            // stop video recording at the last waypoint
            if (mCaptureMode != 1) break;
            WaypointTrigger trigger = new WaypointTrigger.Builder()
                    .setTriggerType(ActionTypes.ActionTriggerType.REACH_POINT)
                    .setReachPointParam(new WaypointReachPointTriggerParam.Builder()
                            .setStartIndex(mCurrentMission2.getWaypointCount() - 1)
                            .build()
                    )
                    .build();
            WaypointActuator actuator = new WaypointActuator.Builder()
                    .setActuatorType(ActionTypes.ActionActuatorType.CAMERA)
                    .setCameraActuatorParam(new WaypointCameraActuatorParam.Builder()
                            .setCameraOperationType(ActionTypes.CameraOperationType.STOP_RECORD_VIDEO)
                            .build()
                    )
                    .build();
            WaypointV2Action action = new WaypointV2Action.Builder()
                    .setActionID(mActionIndex)
                    .setTrigger(trigger)
                    .setActuator(actuator)
                    .build();
            mCurrentActionList2.add(action);
        } while (false);

        mFlightLength = mScanPathLength;
        if (mPointMode == 1) {
            // In point mode the flight time assumes 3 m/s and the capture count stays as the
            // number of action-8 waypoints. Otherwise the count is the capture length divided by
            // the distance per photo, rounded up. For example, 1000 m at 8 m/s gives 125.
            mFlightTime = mScanPathLength / 3.0;
        } else {
            mFlightTime = mScanPathLength / mFlightSpeed;
            // If mCaptureDistance is zero, the float division gives infinity or NaN before the int
            // cast.
            mCaptureCount = (int) Math.ceil(mCaptureLen / mCaptureDistance);
        }

        RockyWayPoint p0 = new RockyWayPoint(mAircraft.latitude, mAircraft.longitude, mAircraft.altitude);
        EcefUtil.projPoint(p0);
        // add the time to reach the first waypoint and to return home
        mFlightTime += (RockyWayPoint.dist2(p0, p1) / mFlightSpeed +
                Math.abs(p1.altitude - p0.altitude) / 5.0);
        mFlightTime += (RockyWayPoint.dist2(p2, mHome) / mFlightSpeed +
                (mGoHomeHeight + Math.abs(mGoHomeHeight - p2.altitude)) / 5.0);
        return true;
    }
}
