/*
 * Keeps a live picture of the connected DJI aircraft and drives its capture missions. SDK
 * callbacks write position, attitude, gimbal, battery, link, camera and LiDAR state into fields,
 * and getFlightStatus reads a consistent copy under lockDroneLocation. A polling thread reads back
 * aircraft and camera settings one request at a time. It is driven by need flags that the init
 * methods raise on connect and that each successful read lowers. Missions are built from the
 * shared plan in one of three forms: a waypoint V1 mission, a waypoint V2 mission with an action
 * list, or a virtual-stick point list. The flightRun thread then steps through camera setup, load,
 * upload, confirmation, start and capture, using mFeedBack to hand results back from SDK
 * callbacks.
 */
package com.garvavio.rockycapture;
import android.graphics.Point;
import android.graphics.PointF;
import com.garvavio.rockygs.AMapUtil;
import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.EcefUtil;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.LogUtil;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyWayPoint;
import dji.common.airlink.PhysicalSource;
import dji.common.airlink.SignalQualityCallback;
import dji.common.battery.BatteryState;
import dji.common.battery.ConnectionState;
import dji.common.camera.ExposureSettings;
import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.StorageState;
import dji.common.camera.SystemState;
import dji.common.error.DJIError;
import dji.common.error.DJIWaypointV2Error;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.CompassCalibrationState;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.FlightWindWarning;
import dji.common.flightcontroller.PositioningSolution;
import dji.common.flightcontroller.RTKState;
import dji.common.flightcontroller.VisionDetectionState;
import dji.common.flightcontroller.VisionSystemWarning;
import dji.common.flightcontroller.rtk.NetworkServicePlanType;
import dji.common.flightcontroller.rtk.NetworkServiceSettings;
import dji.common.flightcontroller.rtk.ReferenceStationSource;
import dji.common.gimbal.GimbalState;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.mission.waypoint.Waypoint;
import dji.common.mission.waypoint.WaypointAction;
import dji.common.mission.waypoint.WaypointActionType;
import dji.common.mission.waypoint.WaypointExecutionProgress;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionDownloadEvent;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionFinishedAction;
import dji.common.mission.waypoint.WaypointMissionFlightPathMode;
import dji.common.mission.waypoint.WaypointMissionGotoWaypointMode;
import dji.common.mission.waypoint.WaypointMissionHeadingMode;
import dji.common.mission.waypoint.WaypointMissionState;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.common.mission.waypoint.WaypointTurnMode;
import dji.common.mission.waypoint.WaypointUploadProgress;
import dji.common.mission.waypointv2.Action.ActionDownloadEvent;
import dji.common.mission.waypointv2.Action.ActionExecutionEvent;
import dji.common.mission.waypointv2.Action.ActionTypes;
import dji.common.mission.waypointv2.Action.ActionUploadEvent;
import dji.common.mission.waypointv2.Action.ActionUploadProgress;
import dji.common.mission.waypointv2.Action.WaypointActuator;
import dji.common.mission.waypointv2.Action.WaypointCameraActuatorParam;
import dji.common.mission.waypointv2.Action.WaypointGimbalActuatorParam;
import dji.common.mission.waypointv2.Action.WaypointIntervalTriggerParam;
import dji.common.mission.waypointv2.Action.WaypointReachPointTriggerParam;
import dji.common.mission.waypointv2.Action.WaypointTrigger;
import dji.common.mission.waypointv2.Action.WaypointV2Action;
import dji.common.mission.waypointv2.WaypointV2;
import dji.common.mission.waypointv2.WaypointV2ExecutionProgress;
import dji.common.mission.waypointv2.WaypointV2Mission;
import dji.common.mission.waypointv2.WaypointV2MissionDownloadEvent;
import dji.common.mission.waypointv2.WaypointV2MissionExecutionEvent;
import dji.common.mission.waypointv2.WaypointV2MissionState;
import dji.common.mission.waypointv2.WaypointV2MissionTypes;
import dji.common.mission.waypointv2.WaypointV2MissionUploadEvent;
import dji.common.mission.waypointv2.WaypointV2UploadProgress;
import dji.common.model.LocationCoordinate2D;
import dji.common.perception.DJILidarIMUPreheatStatus;
import dji.common.perception.DJILidarPointCloudRecord;
import dji.common.perception.RecordingStatus;
import dji.common.product.Model;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.airlink.OcuSyncLink;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.camera.Lens;
import dji.sdk.flightcontroller.Compass;
import dji.sdk.flightcontroller.FlightAssistant;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.flightcontroller.RTK;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.lidar.Lidar;
import dji.sdk.media.MediaFile;
import dji.sdk.mission.MissionControl;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointMissionOperatorListener;
import dji.sdk.mission.waypoint.WaypointV2ActionListener;
import dji.sdk.mission.waypoint.WaypointV2MissionOperator;
import dji.sdk.mission.waypoint.WaypointV2MissionOperatorListener;
import dji.sdk.network.RTKNetworkServiceProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the last known drone, gimbal, battery and link state, and sends camera, RTK and
 * flight-limit settings to the aircraft. Cached setting fields change only after the SDK reports
 * success.
 * Builds a DJI waypoint V2 mission and its action list from the current mission plan, and
 * estimates flight length, time and capture count. A 181 latitude or longitude cannot be a real
 * coordinate, so the home point starts out as not yet known.
 * This class holds connection state, the pending-settings flags and the timed warnings for the
 * connected aircraft. The need flags are only written under lockConfig.
 */
public class CaptureFlightManager {
    /**
     * Set only by the constructor. Every callback below uses it for strings, toasts and UI
     * refreshes, so they all depend on it being non-null by the time the SDK calls them.
     */
    private CaptureApplication context = null;
    /**
     * Shared mission plan. It supplies the waypoints for the current mode, the capture, point and
     * mission types, flight height and speed, and the DEM tile used for terrain checks. It also
     * receives capture records during execution.
     */
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    /**
     * Receives one flight record per second from the flight controller callback. It is started by
     * startCaptureTimer and ended when the motors stop.
     */
    private FlightRecorder mFlightRecorder = CaptureApplication.getFlightRecorder();

    /**
     * V1 mission operator, fetched once by initFlightController and given missionOperatorListener.
     * It is used whenever mUseMissionV2 is false.
     */
    private WaypointMissionOperator mMissionManager;
    /**
     * V2 mission operator. It is fetched only when mUseMissionV2 is already true at the time
     * initFlightController runs, so the product model must be read first.
     */
    private WaypointV2MissionOperator mMissionManager2;
    /**
     * Built by initWaypointMission and loaded by prepareCurrentMission. prepareMission clears it
     * before each build, so a failed build leaves it null.
     */
    private WaypointMission mCurrentMission = null;
    private WaypointV2Mission mCurrentMission2;
    /**
     * Camera and gimbal actions built together with mCurrentMission2. They are uploaded by
     * uploadActions only after the waypoints themselves are ready on the aircraft.
     */
    private List<WaypointV2Action> mCurrentActionList2;
    /**
     * True only for MATRICE_300_RTK, as set in initProduct. It selects the V2 path in the flight
     * thread, in pause, resume and stop, and in uploadMission and startMission.
     */
    private boolean mUseMissionV2 = false;
    /**
     * Set by initVirtualStickMission, cleared by prepareMission for the other mission forms and
     * cleared again when flightRun ends.
     */
    private boolean mUseVirtualStick = false;
    /**
     * Created on first use in prepareCurrentMission and kept for later missions. The pause, resume
     * and stop methods route to it while mUseVirtualStick is true.
     */
    private VSMissionController vsMissionController;

    /**
     * Model of the connected product, taken in initProduct; its display name becomes
     * mAircraftName.
     */
    public Model mAircraftModel;
    private FlightController mFlightController;

    /**
     * The climb-point offsets of 0.00001798644 degrees used when building missions equal exactly
     * twice this value, added to both latitude and longitude.
     */
    private static final double ONE_METER_OFFSET = 0.00000899322;

    /**
     * Altitude from the aircraft location, or from the RTK fusion altitude while RTK is enabled.
     * The trace adds the home ground height and the home offset to it.
     */
    private double droneAltitude;
    /**
     * Last motors-on state seen by the flight controller callback. A change from on to off ends
     * the flight record and the execution state.
     */
    boolean mMotorOn = false;
    /**
     * Mirrors the initConnected argument of initFlightController. The capture timer skips its
     * ticks while this is false.
     */
    public boolean droneConnected = false;

    /**
     * Guards the position, attitude, gimbal and home fields so that getFlightStatus copies one
     * consistent set. Writers hold it only briefly, and UI calls happen after unlock.
     */
    private ReentrantLock lockDroneLocation = new ReentrantLock();

    /**
     * 181 lies outside every valid latitude and longitude and marks a position not known yet.
     * Latitude and longitude start at 181, outside the valid range of -180 to 180, so they read as
     * no fix until the first position update arrives.
     * 181.0 lies outside every valid latitude and longitude, so it marks a position that has not
     * been reported yet. Readers should check for it before using these as coordinates.
     * 181 lies outside any valid latitude or longitude, so it marks "no fix yet" and fails
     * checkGpsCoordinate until a real position arrives.
     */
    private double droneLocationLat = 181, droneLocationLng = 181;
    // 水平方向速度 (droneSpeedH), 竖直方向速度 (droneSpeedV)
    private double droneSpeedH = 0, droneSpeedV = 0;
    /**
     * Aircraft attitude in degrees from FlightControllerState. It is written under
     * lockDroneLocation and copied into each flight record.
     */
    private double droneYaw = 0, dronePitch = 0, droneRoll = 0;
    /**
     * Gimbal attitude in degrees from gimbleCallback. It is stored with each capture record so the
     * image orientation is logged.
     */
    private double gimbalYaw = 0, gimbalPitch = 0, gimbalRoll = 0;
    /** 卫星信号 */
    private int mGpsStatus = 0;
    /** 卫星数量 */
    private int mGpsNum = 0;

    /**
     * Cached pitch range extension state of the gimbal. It is read by the polling thread when
     * needGimbalExtent is set and changed by setGimbalPitchRangeExtent on success.
     */
    public boolean mGimbalExtent = false;

    /**
     * Link quality values from the airlink callbacks. initAirlink resets them to 0, so a record
     * taken before the first report shows 0.
     */
    private int mDownLinkSignal = 0;
    private int mUpLinkSignal = 0;
    /**
     * Charge percent, voltage and current from batteryCallback. initBattery resets them to 0
     * whenever the battery is attached or detached.
     */
    private int mBatteryRemain = 0;
    private int mBatteryVoltage = 0;
    private int mBatteryCurrent = 0;

    /**
     * Home is unknown until it is reported; 181 is outside the valid coordinate range.
     * The home point starts at 181 for the same reason; the first valid home location then always
     * differs by more than the threshold and is always reported.
     * Same 181.0 marker as the drone position: the home point is unknown until it is set.
     * Home also starts at 181, so canExecuteMission refuses to run until getHomePoint or
     * setHomePoint has stored a real coordinate.
     * 181 lies outside any valid latitude or longitude, so it marks a home position that has not
     * been set.
     * 181 is outside the valid ±180 degree range, so these defaults cannot be mistaken for a real
     * home position.
     */
    private double mHomeLatitude = 181;
    private double mHomeLongitude = 181;
    //home ground elevation
    private double mHomeAltitude = 0;
    /**
     * Extra height added to mHomeAltitude. Each waypoint altitude is converted to a height
     * relative to the takeoff point by subtracting both, for example 180 minus (150 + 2) gives 28.
     */
    private double mHomeAboveGround = 0;

    /**
     * Terrain clearance cap. The climb checks add min(mSafeHeight, plan flight height) to the
     * highest DEM height under the route.
     */
    private double mSafeHeight = 500;

    /**
     * Index of the plan segment to fly. It is passed to getCurrentMission, getStartPoint,
     * getEndPoint and related plan calls, and copied into mCaptureMode when capture starts.
     */
    private int mCurrentMode = 1;
    /**
     * Steps run by flightRun, in order: camera check, camera mode, interval mode, interval time,
     * load, upload, waiting for upload and readiness, user confirmation, start, waiting for
     * execution and the first waypoint, capture start, flying, capture stop and end. V2 missions
     * detour through UPLOAD_ACTIONS and WAIT_UPLOAD_ACTIONS before confirmation, and virtual-stick
     * missions jump from load straight to WAY_POINT.
     */
    private static final int FLIGHT_STEP_CHECK_CAMERA = 0;
    private static final int FLIGHT_STEP_SET_CAM_MODE = 1;
    private static final int FLIGHT_STEP_SET_CAM_INTERVAL = 2;
    private static final int FLIGHT_STEP_SET_CAM_INTERVAL_TIME = 3;
    private static final int FLIGHT_STEP_PREPARE_MISSION = 4;
    private static final int FLIGHT_STEP_UPLOAD_MISSION = 5;
    private static final int FLIGHT_STEP_WAIT_UPLOAD_MISSION = 6;
    private static final int FLIGHT_STEP_WAIT_READY_TO_EXECUTE = 7;
    private static final int FLIGHT_STEP_CONFIRM_START_MISSION = 8;
    private static final int FLIGHT_STEP_START_MISSION = 9;
    private static final int FLIGHT_STEP_WAIT_START_MISSION = 10;
    private static final int FLIGHT_STEP_WAIT_EXECUTING = 11;
    private static final int FLIGHT_STEP_WAIT_FIRST_WAYPOINT = 12;
    private static final int FLIGHT_STEP_START_SHOOT_PHOTO = 13;
    private static final int FLIGHT_STEP_WAIT_START_SHOOT_PHOTO = 14;
    private static final int FLIGHT_STEP_WAY_POINT = 15;
    private static final int FLIGHT_STEP_STOP_SHOOT_PHOTO = 16;
    private static final int FLIGHT_STEP_WAIT_STOP_SHOOT_PHOTO = 17;
    private static final int FLIGHT_STEP_UPLOAD_ACTIONS = 18;
    private static final int FLIGHT_STEP_WAIT_UPLOAD_ACTIONS = 19;
    private static final int FLIGHT_STEP_END = 20;

    /**
     * Estimated number of captures. In point mode it is the count of action-8 waypoints; otherwise
     * it is the capture path length divided by the capture distance, rounded up.
     */
    public int mCaptureCount = 0;
    /**
     * Estimated path length from the mission builders: the sum of leg distances from
     * RockyWayPoint.dist plus any climb to the inserted climb point.
     */
    public double mFlightLength = 0;
    // seconds
    public double mFlightTime = 0;
    /**
     * Reset by startCaptureTimer at every execution start.
     */
    public Date mCaptureStartTime = new Date();

    // seconds
    private float mCaptureInterval = 0;
    // meters
    private float mCaptureDistance = 0;

    /**
     * Number of captures recorded during the current execution. It is advanced by the media file
     * callback in photo mode, or by the capture timer otherwise.
     */
    public int mCaptureIndex = 0;
    /**
     * Plan mode recorded at capture start, copied from mCurrentMode. endCaptureTimer ends the
     * capture only when it is above 0 and then resets it.
     */
    private int mCaptureMode = 0;
    // start capture from here
    public int mFirstWaypointIndex = 0;

    // -1 = unknown, 0 = idle, 1 = interval photo, 2 = recording
    private int mCameraStatus = -1;

    //flight maximum altitude
    public int mMaxFlightHeight = 500;
    /**
     * Radius checked against every waypoint's distance from home, but only while
     * mMaxFlightRadiusLimitation is true.
     */
    public int mMaxFlightRadius = 500;
    public boolean mMaxFlightRadiusLimitation = false;
    // 返航高度
    public int mGoHomeHeight = 30;
    /**
     * Percent thresholds compared with the charge remaining. Below the serious value a serious
     * warning is shown; otherwise, below this value, a low-battery warning is shown.
     */
    public int mLowBatteryThreshold = 20;
    public int mSeriousLowBatteryThreshold = 10;
    /**
     * Cached flight controller switches. Each is refreshed by the polling thread after connect and
     * changed only when the SDK confirms a set.
     */
    public boolean mSmartRTH = true;
    public boolean mCollisionAvoid = false;
    /**
     * Compass state from the flight controller callback. compassError starts true, so
     * canExecuteMission refuses to run until a compass report shows no error.
     */
    public boolean compassCalibrating = false;
    public boolean compassError = true;
    /**
     * Latest calibration state value from calibrateCallback, passed to the UI together with the
     * compass heading.
     */
    public int compassCalibrateStatus = 4;
    public float compassHeading = 0;

    //Mission finish action for waypoint mission. 1-GoHome;2-LandHere
    public int mMissionFinishAction = 1;
    //0 = hover, 1 = landing, 2 = go home
    //Connection lost action for waypoint mission
    public int mConLostAction = 2;

    /**
     * Compared with String.compareTo, which orders the zero-padded dotted versions
     * lexicographically. At or above this version, waypoint V1 missions carry their own photo
     * actions and the flight thread skips its own camera start and stop.
     */
    private static String min_hardware_version = "03.02.10.00";
    /**
     * Exposure mode index: 0 program, 1 shutter priority, 2 aperture priority, 3 for any other
     * mode or when a read fails.
     */
    public int mExposureMode = 0;
    public boolean mAELock = false;
    /**
     * Index into SettingsDefinitions.ShutterSpeed.values(). The exposure callback overwrites this
     * default as soon as the camera reports.
     */
    public int mShutterSpeed = 0x47;
    /**
     * Indexes into the ExposureCompensation and Aperture enum values(). setExposureCompensation
     * and setAperture use them directly as array positions.
     */
    public int mExposureCompensation = 0x20;
    public int mAperture = 0x20;
    /**
     * ISO index: 0 for a reported 0, 13 for 255, 14 for 65535, otherwise derived from the ISO
     * value by cameraExposureCallback.
     */
    public int mISO = 0;
    /**
     * Focus mode index: 0 manual, 1 auto, 2 AFC, 3 for any other mode or a failed read.
     */
    public int mFocusMode = 0x3;
    /**
     * Focus ring value and its upper bound as read from the camera or lens. The UI receives the
     * ring value with the exposure parameters.
     */
    public int mFocusRing = 0;
    public int mMaxFocusRing = 0;
    public int mMinFocusRing = 0;
    /**
     * Dewarping flag. It is read by the polling thread and changed by enableDewarp when the SDK
     * reports success.
     */
    public boolean mDewarp = false;
    /**
     * Passed to both mission builders as the exit-on-signal-loss setting, and written into the
     * flight log line.
     */
    public boolean mLostExitMission = false;

    /**
     * Photo format index: 0 JPEG, 1 any other format, which setPhotoFileFormat sends as RAW.
     */
    public int mPhotoFileFormat = 0;
    /**
     * Aspect ratio index: 0 for 4:3, 1 for 16:9, 2 for anything else, which setPhotoAspectRatio
     * sends as 3:2.
     */
    public int mPhotoAspectRatio = 0;
    /**
     * Video format index: 0 MOV, 1 otherwise, which setVideoFileFormat sends as MP4.
     */
    public int mVideoFileFormat = 0;
    /**
     * Video resolution index 0 to 5, shared by setVideoResolution and the polling read.
     */
    public int mVideoResolution = 0;
    public boolean mVideoCaption = false;

    /**
     * Display name of the connected model, used in the connection toast and the flight log line.
     */
    private String mAircraftName = "Aircraft";
    /**
     * Firmware version read by the polling thread. It is compared with min_hardware_version in the
     * camera steps and the V1 builder, and the all-zero default sorts below that version.
     */
    public String mHardwarePackageVersion = "00.00.00.00";

    //flight status
    public boolean mGohoming = false;
    /**
     * Flight state flags. mGohoming and mMotorOn follow the flight controller callback; the others
     * are set by landing requests and changeExecuteStatus.
     */
    public boolean mLanding = false;
    public boolean mExecuting = false;
    public boolean mExecutingPause = false;
    /**
     * Whether the flight controller reports RTK support. It gates setRtkEnabled and the RTK
     * callback registration.
     */
    public boolean mRtkSupported = false;
    //RTK
    public boolean mRtkEnabled = false;
    /**
     * Only setPpkEnabled relates to PPK, and it always returns false.
     */
    public boolean mPpkEnabled = false;
    /**
     * Solution code from rtkCallback: -1 when RTK is not in use, 0 for an unlisted solution, 1
     * single point, 2 float, 3 fixed.
     */
    private int mRtkStatus = -1;
    //internal storage info
    public int mTotalStorage = 0;
    public int mRemainStorage = 0;
    /**
     * 0 means SD card and any other value means internal storage, matching setStorageLocation.
     */
    //0：SD 其他：内置
    //0 = sdcard, 1 = internal storage
    public int mStorageLocation = 0;
    //sdcard storage info
    public int mTotalSD = 0;
    /**
     * SD card free space in MB. It is reset to 0 on each update that reports internal storage.
     */
    public int mRemainSD = 0;

    //Total waypoints to upload, to display
    public int totalWaypointsUpload = 0;
    //Total Action to upload, to display
    public int totalActionUpload = 0;
    /**
     * Uploaded count shown in the progress view. V2 action progress is added after the waypoint
     * count, so a V2 upload is complete when this equals the waypoints plus the actions.
     */
    public int currentWaypointsUpload = 0;

    //take off sequence state
    private int mCurrentStep = 0;
    /**
     * Set by stopCurrentMission while the takeoff sequence runs. flightRun checks it at the top of
     * each pass and then runs its cleanup.
     */
    private boolean mCancelTakingOff = false;

    /**
     * Polling thread started by startAircraftThread. It is null while no thread runs, which is
     * what both start and stop check.
     */
    private Thread threadAircraft;

    /**
     * Written by SDK callbacks and read by the flight thread without a lock, so each callback sets
     * the value once per event.
     * Result of the last camera step, polled by callers: 0 while a camera callback is pending, 1
     * on success, -1 on timeout or no camera (retryable), -2 on any other failure. Starts at 2,
     * which none of these paths produce.
     * Step result that callers poll: 0 pending, 1 done, -1 camera timeout (the only case marked as
     * distinct from other errors), -2 failure. The SDK callbacks set it later on another call
     * path, so it can read 0 for a while after a method returns.
     * Result status of the last camera-mode or mission-start request, polled by callers; 2 means
     * no request has been made yet.
     */
    private int mFeedBack = 2; // 2: Waiting 1: Successful, 0: In Process, -1: Tried  -2: Interrupted
    /**
     * Retries of a timed-out step in flightRun. It is reset when takeOff runs and after each
     * success.
     */
    private int mRetry = 0;

    /**
     * Registered on the compass only after startCompassCalibrate succeeds, and cleared by
     * stopCompassCalibrate. Each update passes the state and the current heading to the UI.
     */
    CompassCalibrationState.Callback calibrateCallback = new CompassCalibrationState.Callback() {
        @Override
        public void onUpdate(CompassCalibrationState compassCalibrationState) {
            Compass compass = CaptureApplication.getCompassInstance();

            float heading = compass != null ? compass.getHeading() : 0;

            compassCalibrateStatus = compassCalibrationState.value();
            context.updateCompassCalibrateStatus(compassCalibrateStatus, heading);
        }
    };

    /**
     * Takeoff sequence run on a new thread by takeOff. It polls every 100 ms, issues the request
     * for a step when the previous result is success, and runs the cleanup below when the loop
     * exits.
     */
    private Runnable flightRun = new Runnable() {
        @Override
        public void run() {

            // Stays 0 until the V2 action list has been uploaded. WAIT_READY_TO_EXECUTE sends the
            // first readiness to action upload and the second one on to confirmation.
            int reupload_actions = 0;
            int counter = 0;

            // Starting at success makes the first generic pass issue checkCamera for step 0.
            mFeedBack = 1;
            while (!mCancelTakingOff) {
                if (mCurrentStep == FLIGHT_STEP_WAIT_READY_TO_EXECUTE) {
                    if (mUseMissionV2) {
                        WaypointV2MissionState missionState = null;
                        if (mMissionManager2 != null) {
                            missionState = mMissionManager2.getCurrentState();
                        }
                        // The first V2 readiness comes right after the waypoint upload, so the
                        // action list is uploaded next from step 18.
                        if (missionState == WaypointV2MissionState.READY_TO_EXECUTE) {
                            if (reupload_actions == 0) {
                                mFeedBack = 1;
                                mCurrentStep = FLIGHT_STEP_UPLOAD_ACTIONS;
                            } else if (currentWaypointsUpload == (totalWaypointsUpload + totalActionUpload)) {
                                // Reached on the second readiness after the actions are uploaded.
                                // It moves on only once the progress counter has reached waypoints
                                // plus actions, for example 40 + 85 = 125.
                                mFeedBack = 1;
                                mCurrentStep++;
                                context.updateMissionUpload();
                            }
                        } else if ((missionState == WaypointV2MissionState.UPLOADING) || (missionState == WaypointV2MissionState.READY_TO_UPLOAD)) {
                            try {
                                // Upload still in progress: keep polling. This extra 100 ms adds
                                // to the loop's own 100 ms sleep.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other state means the upload did not reach readiness. The
                            // progress view is hidden and the loop breaks into the cleanup.
                            String logMessage = context.getString(R.string.upload_mission_failed) + missionState.name();
                            logError(logMessage);
                            showToast(logMessage);

                            context.hideMissionUpload();
                            break;
                        }
                    } else {
                        WaypointMissionState missionState = null;
                        if (mMissionManager != null) {
                            missionState = mMissionManager.getCurrentState();
                        }
                        // V1 has no action list, so readiness goes straight on to confirmation,
                        // and the progress counter is forced to the total.
                        if (missionState == WaypointMissionState.READY_TO_EXECUTE) {
                            mFeedBack = 1;
                            mCurrentStep++;
                            currentWaypointsUpload = totalWaypointsUpload;
                            context.updateMissionUpload();
                        } else if ((missionState == WaypointMissionState.UPLOADING) || (missionState == WaypointMissionState.UPLOAD_STARTING) || (missionState == WaypointMissionState.READY_TO_UPLOAD) || (missionState == WaypointMissionState.READY_TO_RETRY_UPLOAD)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any state outside the upload states ends the sequence, for example a
                            // state in which the aircraft cannot upload.
                            String logMessage = context.getString(R.string.upload_mission_failed) + missionState.getName();
                            logError(logMessage);
                            showToast(logMessage);

                            context.hideMissionUpload();
                            break;
                        }
                    }
                } else if (mCurrentStep == FLIGHT_STEP_CONFIRM_START_MISSION) {

                } else if (mCurrentStep == FLIGHT_STEP_WAIT_EXECUTING) {
                    // Polls the operator until it reports EXECUTING. It then writes the flight log
                    // line, sets the execution state and moves on to wait for the first waypoint.
                    boolean executing = false;
                    if (mUseMissionV2) {
                        WaypointV2MissionState missionState = null;
                        if (mMissionManager2 != null)   {
                            missionState = mMissionManager2.getCurrentState();
                        }
                        if (missionState == WaypointV2MissionState.EXECUTING) {
                            executing = true;
                            CaptureApplication.getUserInstance().log(String.format("flight@%s,%f,%f,%d,%d,%d,%d", mAircraftName, mHomeLatitude, mHomeLongitude,
                                    mConLostAction, mMissionFinishAction, mSmartRTH ? 1 : 0, mLostExitMission ? 1 : 0));
                        }
                    } else {
                        WaypointMissionState missionState = null;
                        if (mMissionManager != null) {
                            missionState = mMissionManager.getCurrentState();
                        }
                        if (missionState == WaypointMissionState.EXECUTING)   {
                            executing = true;
                            CaptureApplication.getUserInstance().log(String.format("flight@%s,%f,%f,%d,%d,%d,%d", mAircraftName, mHomeLatitude, mHomeLongitude,
                                    mConLostAction, mMissionFinishAction, mSmartRTH ? 1 : 0, mLostExitMission ? 1 : 0));
                        }
                    }
                    // changeExecuteStatus(true) is also called by the operator listener's
                    // onExecutionStart. Its early return keeps the capture timer from starting
                    // twice.
                    if (executing)   {
                        mFeedBack = 1;
                        mCurrentStep ++;
                        changeExecuteStatus(true);
                        showToast(context.getString(R.string.mission_start) + context.getString(R.string.successfully));
                    }
                } else if (mCurrentStep == FLIGHT_STEP_WAIT_FIRST_WAYPOINT) {
                    // the listener advances the step once the first waypoint is passed
                    if (!mExecuting) {
                        // Execution ended before the first capture waypoint was passed, so the
                        // sequence stops and the cleanup below runs.
                        break;
                    }
                } else if (mCurrentStep == FLIGHT_STEP_WAIT_START_SHOOT_PHOTO) {
                    // Result of startShootPhoto. -1 steps back to START_SHOOT_PHOTO to retry, and
                    // -2 gives up on camera start but still flies the mission.
                    if (mFeedBack == 1) {
                        mCurrentStep = FLIGHT_STEP_WAY_POINT;
                    } else if (mFeedBack == -1) {
                        mCurrentStep --;
                        mFeedBack = 1;
                    } else if (mFeedBack == -2) {
                        mCurrentStep = FLIGHT_STEP_WAY_POINT;
                    }
                } else if (mCurrentStep == FLIGHT_STEP_WAY_POINT) {
                    // The virtual-stick controller is advanced on every pass, about every 100 ms,
                    // for as long as the mission executes.
                    if (mUseVirtualStick)
                        vsMissionController.update();
                    // The mission has ended, whether it finished, was stopped or the aircraft went
                    // home. Capture stop is issued next.
                    if (!mExecuting) {
                        mFeedBack = 1;
                        mCurrentStep ++;
                    }
                }
                else if (mCurrentStep == FLIGHT_STEP_WAIT_STOP_SHOOT_PHOTO) {
                    // Result of stopShootPhoto. A timeout retries it, and any other failure ends
                    // the loop without reaching the end step.
                    if (mFeedBack == 1) {
                        mCurrentStep = FLIGHT_STEP_END;
                    } else if (mFeedBack == -1) {
                        mCurrentStep --;
                        mFeedBack = 1;
                    } else if (mFeedBack == -2) {
                        break;
                    }
                } else if (mCurrentStep == FLIGHT_STEP_END) {
                    // End step reached: leave the loop so the cleanup runs.
                    break;
                } else if (mFeedBack != 0){
                    // Generic branch for steps without their own case. A -1 timeout steps back one
                    // and sleeps 2 s; the sixth timeout in a row breaks, because mRetry counts 0
                    // to 5.
                    if (mFeedBack == -1) {    //check step, tried
                        if (mRetry++ >= 5)
                            break;
                        mFeedBack = 1;
                        mCurrentStep --;
                        try {
                            Thread.sleep(2000);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (mFeedBack == -2) {  //interrupted
                        // A failure ends the sequence unless a mission is already executing. In
                        // that case the loop keeps waiting without issuing anything.
                        if (!mExecuting)
                            break;
                    } else if (mFeedBack == 1){  //success
                        // Success: clear the result to pending and issue the request for the
                        // current step. The called method or its callback sets the next result.
                        mRetry = 0;
                        mFeedBack = 0;

                        // The camera check and the mode setting are chained so that both are
                        // tested in the same pass. Only one of them runs, because the step does
                        // not change between the tests.
                        if (mCurrentStep == FLIGHT_STEP_CHECK_CAMERA) {
                            checkCamera();
                        } else if (mCurrentStep == FLIGHT_STEP_SET_CAM_MODE ){
                            setCameraMode();
                        }

                        // The remaining steps are issued here. Any step not named, such as
                        // WAIT_UPLOAD_MISSION or WAIT_START_MISSION, just advances on success.
                        if (mCurrentStep == FLIGHT_STEP_SET_CAM_INTERVAL) {
                            setCameraInterval();
                        } else if (mCurrentStep == FLIGHT_STEP_SET_CAM_INTERVAL_TIME) {
                            setCameraIntervalTime();
                        } else if (mCurrentStep == FLIGHT_STEP_PREPARE_MISSION ) {
                            prepareCurrentMission();
                        } else if (mCurrentStep == FLIGHT_STEP_UPLOAD_MISSION ) {
                            uploadMission();
                        } else if (mCurrentStep == FLIGHT_STEP_UPLOAD_ACTIONS) {
                            uploadActions();
                        } else if (mCurrentStep == FLIGHT_STEP_START_MISSION) {
                            startMission();
                        } else if (mCurrentStep == FLIGHT_STEP_START_SHOOT_PHOTO) {
                            startShootPhoto();
                        } else if (mCurrentStep == FLIGHT_STEP_STOP_SHOOT_PHOTO) {
                            stopShootPhoto();
                        } else if (mCurrentStep == FLIGHT_STEP_WAIT_UPLOAD_ACTIONS) {
                            // actions uploaded: wait for the mission to be ready again
                            mCurrentStep = FLIGHT_STEP_WAIT_UPLOAD_MISSION;
                            reupload_actions = 1;
                        }
                        // Every issued step advances by one. From WAIT_UPLOAD_ACTIONS the step was
                        // set back to WAIT_UPLOAD_MISSION, so this lands on WAIT_READY_TO_EXECUTE.
                        mCurrentStep ++;
                    }
                }

                // While executing, the flight is redrawn once every 100 passes, which is at least
                // about every ten seconds given the sleeps.
                if (mExecuting) {
                    counter++;
                    if ( counter == 100 ) {
                        CaptureApplication.getInstance().drawFlight();
                        counter = 0;
                    }
                }

                // A failing sleep ends the sequence in the same way as a cancel.
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    break;
                }
            }

            // Cleanup. A virtual-stick flight just drops its flag, while waypoint missions are
            // stopped or their upload cancelled according to the operator state.
            if (mUseVirtualStick) {
                mUseVirtualStick = false;
            } else if (mUseMissionV2) {
                if (mMissionManager2 != null) {
                    WaypointV2MissionState missionState = mMissionManager2.getCurrentState();
                    if (missionState == WaypointV2MissionState.EXECUTING) {
                        mMissionManager2.stopMission(null);
                    } else if (missionState == WaypointV2MissionState.UPLOADING) {
                        mMissionManager2.cancelUploadingMission(null);
                    }
                }
            } else {
                if (mMissionManager != null) {
                    WaypointMissionState missionState = mMissionManager.getCurrentState();
                    // A paused V1 mission is stopped as well, and a V1 mission loaded but never
                    // started is cleared from the operator.
                    if ((missionState == WaypointMissionState.EXECUTING) || (missionState == WaypointMissionState.EXECUTION_PAUSED))        {
                        mMissionManager.stopMission(null);
                    } else if (missionState == WaypointMissionState.UPLOADING) {
                        mMissionManager.cancelUploadingMission(null);
                    } else if (missionState == WaypointMissionState.READY_TO_EXECUTE) {
                        mMissionManager.clearMission();
                    }
                }
            }

            // Step 0 marks the sequence as idle, which canExecuteMission and stopCurrentMission
            // test with mCurrentStep > 0.
            mCurrentStep = 0;
            context.enableUI();
        }
    };

    // 传递给飞机执行的航路点，含加入的wp2
    private List<RockyWayPoint> vsWayPoints = null;

    private boolean focusRingSetting = false;
    private Timer mTimerCapture = null;

    private ReentrantLock lockExecute = new ReentrantLock();

    /**
     * V1 listener. It reports upload progress, advances the wait for the first waypoint and turns
     * the execution state on or off.
     */
    private WaypointMissionOperatorListener missionOperatorListener = new WaypointMissionOperatorListener() {
        @Override
        public void onUploadUpdate(WaypointMissionUploadEvent uploadEvent) {
            // An upload error is logged and shown, and -2 is stored for the flight thread's
            // generic branch.
            DJIError error = uploadEvent.getError();
            if (error == null) {
                WaypointUploadProgress progress = uploadEvent.getProgress();
                if (progress != null) {
                    // The SDK reports a zero-based index, so adding 1 turns it into a count: index
                    // 9 means 10 waypoints uploaded.
                    currentWaypointsUpload = progress.uploadedWaypointIndex + 1;
                    context.updateMissionUpload();
                }
            } else {
                String logMessage = context.getString(R.string.upload_mission_failed) + error.getDescription();
                logError(logMessage);
                showToast(logMessage);
                mFeedBack = -2;
            }
        }

        @Override
        public void onExecutionUpdate(WaypointMissionExecutionEvent executionEvent) {
            WaypointExecutionProgress progress = executionEvent.getProgress();
            // Moves on only during WAIT_FIRST_WAYPOINT. With mFirstWaypointIndex 3, a target of 4
            // means waypoint 3 has been reached, so capture starts.
            if (progress != null && progress.targetWaypointIndex > mFirstWaypointIndex
                    && mCurrentStep == FLIGHT_STEP_WAIT_FIRST_WAYPOINT) {
                mFeedBack = 1;
                mCurrentStep ++;
            }
        }

        @Override
        public void onExecutionStart() {
            // Start and finish events switch the capture timer through changeExecuteStatus, which
            // ignores a repeated state.
            changeExecuteStatus(true);
        }

        @Override
        public void onExecutionFinish(DJIError error) {
            changeExecuteStatus(false);
        }

        @Override
        public void onDownloadUpdate(WaypointMissionDownloadEvent downloadEvent) {
        }
    };

    /**
     * Only upload progress and errors of the V2 action list are used here.
     */
    private WaypointV2ActionListener actionOperatorListener2 = new WaypointV2ActionListener() {
        @Override
        public void onExecutionStart(int actionId) {

        }

        @Override
        public void onExecutionFinish(int actionId, DJIWaypointV2Error error) {

        }

        @Override
        public void onExecutionUpdate(ActionExecutionEvent actionExecutionEvent) {

        }

        @Override
        public void onDownloadUpdate(ActionDownloadEvent actionDownloadEvent) {}

        @Override
        public void onUploadUpdate(ActionUploadEvent event) {
            DJIWaypointV2Error error = event.getError();
            if (error == null) {
                ActionUploadProgress progress = event.getProgress();
                if (progress != null) {
                    // Action progress is counted after the waypoints, so both uploads share one
                    // progress bar and end at waypoints plus actions.
                    currentWaypointsUpload = totalWaypointsUpload + progress.getLastUploadedWaypointIndex()+1;
                    context.updateMissionUpload();
                }
            } else {
                String szResult = context.getString(R.string.upload_mission_failed) + error.getDescription();
                logError(szResult);
                showToast(szResult);
                // Failure of the action upload. The generic branch at WAIT_UPLOAD_ACTIONS sees -2
                // and stops unless a mission is executing.
                mFeedBack=-2;
            }
        }
    };

    /**
     * V2 listener with the same roles as the V1 one. It also ends execution on an explicit stop.
     */
    private WaypointV2MissionOperatorListener missionOperatorListener2 = new WaypointV2MissionOperatorListener() {
        @Override
        public void onDownloadUpdate(WaypointV2MissionDownloadEvent waypointV2MissionDownloadEvent) {

        }

        @Override
        public void onUploadUpdate(WaypointV2MissionUploadEvent waypointV2MissionUploadEvent) {
            DJIWaypointV2Error error = waypointV2MissionUploadEvent.getError();
            if (error == null) {
                WaypointV2UploadProgress progress = waypointV2MissionUploadEvent.getProgress();
                if (progress != null) {
                    // Zero-based last uploaded index turned into a count, as in the V1 listener.
                    currentWaypointsUpload = progress.getLastUploadedWaypointIndex() + 1;
                    context.updateMissionUpload();
                }
            } else {
                String szResult = context.getString(R.string.upload_mission_failed) + error.getDescription();
                logError(szResult);
                showToast(szResult);
                mFeedBack=-2;
            }
        }

        @Override
        public void onExecutionUpdate(WaypointV2MissionExecutionEvent waypointV2MissionExecutionEvent) {
            WaypointV2ExecutionProgress progress = waypointV2MissionExecutionEvent.getProgress();
            if (progress != null) {
                int target = progress.getTargetWaypointIndex();
                // 12 is FLIGHT_STEP_WAIT_FIRST_WAYPOINT. The target index counts the climb point
                // when there is one, and mFirstWaypointIndex was shifted the same way when it was
                // added.
                if (target > mFirstWaypointIndex && mCurrentStep == 12){
                    mFeedBack = 1;
                    mCurrentStep += 1;
                }
            }
        }

        @Override
        public void onExecutionStart() {
            changeExecuteStatus(true);
        }

        @Override
        public void onExecutionFinish(DJIWaypointV2Error djiWaypointV2Error) {
            changeExecuteStatus(false);
        }

        @Override
        public void onExecutionStopped() {
            changeExecuteStatus(false);
        }

    };

 	/**
 	 * Time of the last flight record. The callback compares it against the current time to write
 	 * at most one record per second.
 	 */
 	private long lastUpdate = 0;
    /**
     * Main telemetry handler. It stores position, home, speed, GPS and attitude under the lock,
     * then feeds the recorder, the trace and the UI, tracks motor and go-home changes and raises
     * timed warnings.
     */
    private FlightControllerState.Callback flightControllerCallback = new FlightControllerState.Callback() {
        @Override
        public void onUpdate(FlightControllerState state) {
            lockDroneLocation.lock();

            // With RTK enabled, position and home come from rtkCallback instead, so the two
            // sources never overwrite each other.
            if (!mRtkEnabled) {
                droneLocationLat = state.getAircraftLocation().getLatitude();
                droneLocationLng = state.getAircraftLocation().getLongitude();
                droneAltitude = state.getAircraftLocation().getAltitude();

                LocationCoordinate2D locationCoordinate2D = state.getHomeLocation();
                if (locationCoordinate2D.isValid()) {
                    // A new home is taken only when it moves more than 0.000001 degrees. The 181
                    // start value therefore always counts as a change on the first valid report.
                    if (Math.abs(mHomeLatitude - locationCoordinate2D.getLatitude()) > 0.000001 ||
                            Math.abs(mHomeLongitude - locationCoordinate2D.getLongitude()) > 0.000001) {
                        mHomeLatitude = locationCoordinate2D.getLatitude();
                        mHomeLongitude = locationCoordinate2D.getLongitude();
                        context.updateHomeLocation(mHomeLatitude, mHomeLongitude);
                    }
                }
            }

            double x = state.getVelocityX();
            double y = state.getVelocityY();
            // Horizontal speed is the length of the x/y velocity vector: 3 and 4 m/s give 5 m/s.
            // Vertical speed is z as reported.
            droneSpeedH = Math.sqrt(x*x+y*y);
            droneSpeedV = state.getVelocityZ();

            mGpsStatus = state.getGPSSignalLevel().value();
            mGpsNum = state.getSatelliteCount();

            Attitude attitude = state.getAttitude();
            droneYaw = attitude.yaw;
            dronePitch = attitude.pitch;
            droneRoll = attitude.roll;

            // Unlocked before the recorder and UI calls, so those do not run while holding the
            // lock.
            lockDroneLocation.unlock();

            // update the flight record and trace at most once per second
            long curTime = System.currentTimeMillis();
            if (curTime - lastUpdate >= 1000) {
                lastUpdate = curTime;
                mFlightRecorder.updateFlightRecord(droneLocationLat, droneLocationLng, droneAltitude,
                        mHomeLatitude, mHomeLongitude, mHomeAltitude+mHomeAboveGround,
                        dronePitch, droneRoll, droneYaw, mGpsNum, mGpsStatus, mRtkStatus,
                         mUpLinkSignal, mDownLinkSignal, mBatteryRemain, mBatteryVoltage, mBatteryCurrent,
                        droneSpeedH, droneSpeedV);
                // The trace altitude is made absolute by adding the home ground height and the
                // home offset to the relative altitude.
                context.updateTrace(droneLocationLat, droneLocationLng, droneAltitude+mHomeAltitude+mHomeAboveGround);
            }
            context.updateDroneLocation();

            // Reacts only to changes. Motors stopping ends the flight record, the execution state
            // and any landing flag.
            if (mMotorOn != state.areMotorsOn()) {
                mMotorOn = !mMotorOn;

                if (mMotorOn == false) {
                    mFlightRecorder.endFlightRecord();
                    changeExecuteStatus(false);
                    if (mLanding) {
                        mLanding = false;
                    }
                }
            }

            // Entering go-home ends the execution state. Leaving it just clears the flag.
            if (mGohoming != state.isGoingHome()) {
                mGohoming = !mGohoming;
                if (mGohoming) {
                    changeExecuteStatus(false);
                }
            }

            // Each wind level is shown at most once every 5 seconds. The stored time also lets
            // getWarnings list it for 6 seconds.
            if (state.getFlightWindWarning() == FlightWindWarning.LEVEL_1){
                if (curTime - dateWindWarning1>5000) {
                    context.showWarning(context.getString(R.string.wind_warning_level1));
                    dateWindWarning1 = curTime;
                }
            } else if (state.getFlightWindWarning() == FlightWindWarning.LEVEL_2){
                if (curTime - dateWindWarning2>5000) {
                    context.showWarning(context.getString(R.string.wind_warning_level2));
                    dateWindWarning2 = curTime;
                }
            }

            // The compass status is pushed to the UI and logged only when either flag changes.
            Compass compass = CaptureApplication.getCompassInstance();
            if (compass != null) {
                boolean calibrating = compass.isCalibrating();
                boolean error = compass.hasError();
                if (calibrating!=compassCalibrating || error!=compassError){
                    compassCalibrating = calibrating;
                    compassError = error;
                    context.updateCompassStatus(compassError, compassCalibrating);
                    LogUtil.log(String.format("compass status:%s,%s", calibrating?"calibrating":"nocalib", error?"Error":"OK"));
                }
            }
        }
    };
   	/**
   	 * Last display times of the throttled warnings, in milliseconds. getWarnings compares them
   	 * with the current time.
   	 */
   	private long dateWindWarning1 = 0, dateWindWarning2 = 0, dateVisionWarning = 0;
    private VisionDetectionState.Callback visionDetectionCallback = new VisionDetectionState.Callback() {
        @Override
        public void onUpdate(VisionDetectionState visionDetectionState) {
            // Only a DANGEROUS vision warning is shown, at most once every 5 seconds.
            if (visionDetectionState.getSystemWarning().equals(VisionSystemWarning.DANGEROUS)) {
                long curTime = System.currentTimeMillis();
                if (curTime - dateVisionWarning>5000) {
                    context.showWarning(context.getString(R.string.vision_detection_dangerous));
                    dateVisionWarning = curTime;
                }
            }
        }
    };

    private RTKState.Callback rtkCallback = new RTKState.Callback(){
		@Override
		public void onUpdate(RTKState rtkState) {
			// Used only while RTK is enabled, when it takes over position, altitude and home from
			// the flight controller callback.
			if (mRtkEnabled) {
				LocationCoordinate2D locationCoordinate2D = rtkState.getFusionMobileStationLocation();
				if (locationCoordinate2D.isValid()) {
					lockDroneLocation.lock();
                    droneLocationLat = locationCoordinate2D.getLatitude();
                    droneLocationLng = locationCoordinate2D.getLongitude();
                    droneAltitude = rtkState.getFusionMobileStationAltitude();

                    locationCoordinate2D = rtkState.getHomePointLocation();
                    // The null test comes before isValid, so a missing home point is skipped
                    // without a dereference.
                    if (locationCoordinate2D!=null && locationCoordinate2D.isValid()) {
                        if (Math.abs(mHomeLatitude - locationCoordinate2D.getLatitude()) > 0.000001 ||
                                Math.abs(mHomeLongitude - locationCoordinate2D.getLongitude()) > 0.000001) {
                            mHomeLatitude = locationCoordinate2D.getLatitude();
                            mHomeLongitude = locationCoordinate2D.getLongitude();
                            context.updateHomeLocation(mHomeLatitude, mHomeLongitude);
                        }
                    }
                    lockDroneLocation.unlock();
				}

                // The positioning solution maps to mRtkStatus 3, 2, 1 or 0, and RTK not in use
                // gives -1. The flight records carry this value.
                if (rtkState.isRTKBeingUsed()){
                    PositioningSolution solution = rtkState.getPositioningSolution();
                    if (solution == PositioningSolution.FIXED_POINT){
                        mRtkStatus = 3;
                    } else if (solution == PositioningSolution.FLOAT) {
                        mRtkStatus = 2;
                    } else if (solution == PositioningSolution.SINGLE_POINT) {
                        mRtkStatus =1;
                    } else {
                        mRtkStatus = 0;
                    }
                } else {
                    mRtkStatus = -1;
                }
			}
		}
	};

	// LIDAR listener------------
	private int lidarRecordStatus = 0;
   	/**
   	 * Last reported recording time. The UI is told only when it changes.
   	 */
   	private long lidarRecordTime = 0;
   	/**
   	 * IMU preheat state: 0 preheating, 1 completed, 2 any other state.
   	 */
   	private int lidarImuStatus = 0;
   	/**
   	 * Keeps the point cloud listener from being added or removed twice when initLidar is called
   	 * repeatedly.
   	 */
   	private boolean lidarInited = false;
    private Lidar.DJIPointCloudStatusListener lidarListener = new Lidar.DJIPointCloudStatusListener() {
        @Override
        public void onPointCloudRecordStatusChange(RecordingStatus recordingStatus) {
          	// The UI is updated only when the recording status value changes.
          	int status = recordingStatus.value();
           	if (lidarRecordStatus!=status) {
           	    lidarRecordStatus = status;
               	context.updateLidarRecordStatus(status);
            }
        }

        @Override
        public void onPointCloudRecordStatusRecordingTimeChange(long recordingTime) {
            if (recordingTime!=lidarRecordTime){
                lidarRecordTime = recordingTime;
                context.updateLdiarRecordTime(recordingTime);
            }
        }

        @Override
        public void onIMUPreHeatStatusChange(DJILidarIMUPreheatStatus djiLidarIMUPreheatStatus) {
            if (djiLidarIMUPreheatStatus == DJILidarIMUPreheatStatus.PREHEATING) {
            	lidarImuStatus = 0;
            } else if (djiLidarIMUPreheatStatus == DJILidarIMUPreheatStatus.PREHEAT_COMPLETED) {
                lidarImuStatus = 1;
            } else {
            	lidarImuStatus = 2;
            }
           	context.updateLidarImuStatus(lidarImuStatus);
        }
    };

    /**
     * Current video channel assignment. setVideoSource updates both only after the SDK confirms.
     */
    public PhysicalSource videoSource1 = PhysicalSource.LEFT_CAM;	// main camera
    public PhysicalSource videoSource2 = PhysicalSource.FPV_CAM;	// fpv camera

    // status
 	private boolean isGettingStatus = false;

    // config status ----------
    private boolean needMaxFlightHeight = false;
    /**
     * Need flags are raised on connect and lowered when the matching value has been read. The
     * polling thread serves one flag per pass in the order of its if chain.
     */
    private boolean needMaxFlightRadius = false;
    private boolean needMaxFlightRadiusLimitation = false;
    private boolean needGoHomeHeight = false;
    private boolean needLowBattery = false;
    private boolean needSeriousLowBattery = false;
    private boolean needSmartGoHome = false;

    /**
     * Camera read flags, raised by initCamera on connect when no mission is executing, and cleared
     * on disconnect.
     */
    private boolean needCameraPhotoFormat = false;
    private boolean needCameraPhotoAspect = false;
    private boolean needCameraVideoFormat = false;
    private boolean needCameraVideoResolution = false;
    private boolean needCameraVideoCaption = false;

    /**
     * Focus, exposure and dewarp flags, raised again by readCameraSettings and
     * restoreFactorySettings so that the values are re-read after profile or factory changes.
     */
    private boolean needFocusMode = false;
    private boolean needAELock = false;
    private boolean needFocusRing = false;
    private boolean needMaxFocusRing = false;
    private boolean needDewarp = false;
    private boolean needCameraExposure = false;
    private boolean needFirmwareVersion = false;
    private boolean needGoHomePoint = false;
    private boolean needStorageLocation = false;
    private boolean needRtkEnable = false;
    private boolean needPpkEnabled = false;

    /**
     * Flags for the loss action, collision avoidance and gimbal range extension. The polling
     * thread reads the first two from the flight controller and the last from the gimbal.
     */
    private boolean needLostAction = false;
    private boolean needCollisionAvoid = false;
    private boolean needGimbalExtent = false;

    // lock config ------------
    /**
     * Guards the need* flags above; each flag marks a camera setting that has to be applied
     * again.
     */
    private ReentrantLock lockConfig = new ReentrantLock();

    // thread control ---------------
   	private boolean stopThread = false;

    /**
     * Serialises startAircraftThread and stopAircraftThread.
     */
    private ReentrantLock lockThreadAircraft = new ReentrantLock();

    /**
     * Stores the gimbal attitude under lockDroneLocation and passes pitch, roll and yaw to the UI.
     */
    private GimbalState.Callback gimbleCallback = new GimbalState.Callback() {
        @Override
        public void onUpdate(GimbalState gimbalState) {
            dji.common.gimbal.Attitude gimbalAtt = gimbalState.getAttitudeInDegrees();

            lockDroneLocation.lock();
            gimbalYaw = gimbalAtt.getYaw();
            gimbalPitch = gimbalAtt.getPitch();
            gimbalRoll = gimbalAtt.getRoll();
            lockDroneLocation.unlock();

            context.updateGimbal(gimbalPitch, gimbalRoll, gimbalYaw);
        }
    };

    // BATTERY listeners----------
   	private long lowBatteryWarning = 0, seriousLowBatteryWarning = 0;

    /**
     * Stores charge, voltage and current and refreshes the UI. Low-charge warnings are raised only
     * while the battery connection is NORMAL.
     */
    private BatteryState.Callback batteryCallback = new BatteryState.Callback() {
        @Override
        public void onUpdate(BatteryState batteryState) {
            mBatteryRemain = batteryState.getChargeRemainingInPercent();
            mBatteryVoltage = batteryState.getVoltage();
            mBatteryCurrent = batteryState.getCurrent();

            context.udpateBattery(mBatteryRemain, mBatteryVoltage, mBatteryCurrent);
            if (ConnectionState.NORMAL.equals(batteryState.getConnectionState())) {
                // Serious low is tested first, so only one of the two warnings shows for an
                // update. With thresholds 20 and 10, a charge of 8 gives the serious warning.
                if (mBatteryRemain < mSeriousLowBatteryThreshold) {
                    long cur = System.currentTimeMillis();
                    if (cur -seriousLowBatteryWarning > 5000) {
                        context.showWarning(context.getString(R.string.serial_low_battery_warning));
                        seriousLowBatteryWarning = cur;
                    }
                } else if (mBatteryRemain < mLowBatteryThreshold) {
                    long cur = System.currentTimeMillis();
                    if (cur -lowBatteryWarning >5000) {
                        context.showWarning(context.getString(R.string.low_battery_warning));
                        lowBatteryWarning = cur;
                    }
                }
            }
        }
    };

    // LINK listener---------------------------
    private SignalQualityCallback upLinkCallback = new SignalQualityCallback() {

        @Override
        public void onUpdate(int i) {
            // The UI receives both link values, but only when the uplink changes. Every report is
            // logged.
            if (mUpLinkSignal!=i) {
                mUpLinkSignal = i;
               context.updateLinkSignal(mUpLinkSignal, mDownLinkSignal);
            }
            LogUtil.log(String.format("uplink=%d",i));
        }
    };

    private SignalQualityCallback downLinkCallback = new SignalQualityCallback() {

        @Override
        public void onUpdate(int i) {
            // The downlink follows the same rule: the UI is updated on change only, and every
            // report is logged.
            if (mDownLinkSignal!=i) {
                mDownLinkSignal = i;
                context.updateLinkSignal(mUpLinkSignal, mDownLinkSignal);
            }
            LogUtil.log(String.format("downlink=%d",i));
        }
    };

    private AirLink.CountryCodeCallback countryCodeCallback = new AirLink.CountryCodeCallback() {
        @Override
        public void onRequireUpdateCountryCode() {
        }
    };

    /**
     * Last time an overheating warning was shown, in milliseconds. It is used for the 5-second
     * throttle and the 6-second warning list.
     */
    private long dateWarningCameraHeat=0;
    /**
     * Single-shot state from the last report. The shutter sound plays only on a change from 0 to
     * 1.
     */
    private int cameraShooting = 0;


    /**
     * The reported sizes go to SD or internal storage by location, and an unknown location counts
     * as SD. The other pair is reset to 0 on each update.
     */
    private StorageState.Callback cameraStorageCallback = new StorageState.Callback() {
        @Override
        public void onUpdate(StorageState storageState) {
            SettingsDefinitions.StorageLocation storageLocation =  storageState.getStorageLocation();
            int remainSD = 0, totalSD = 0, remainStorage = 0, totalStorage = 0;
            if (SettingsDefinitions.StorageLocation.SDCARD.equals(storageLocation)) {
                remainSD = storageState.getRemainingSpaceInMB();
                totalSD = storageState.getTotalSpaceInMB();
            }  else if (SettingsDefinitions.StorageLocation.INTERNAL_STORAGE.equals(storageLocation)) {
                remainStorage = storageState.getRemainingSpaceInMB();
                totalStorage = storageState.getTotalSpaceInMB();
            } else {
                remainSD = storageState.getRemainingSpaceInMB();
                totalSD = storageState.getTotalSpaceInMB();
            }

            if (mRemainSD != remainSD) {
                mRemainSD = remainSD;
            }
            if (mTotalSD != totalSD) {
                mTotalSD = totalSD;
            }

            if (mRemainStorage != remainStorage) {
                mRemainStorage = remainStorage;
            }
            if (mTotalStorage != totalStorage) {
                mTotalStorage = totalStorage;
            }
        }
    };

    private MediaFile.Callback cameraFileCallback = new MediaFile.Callback() {
        @Override
        public void onNewFile(MediaFile file) {
            long dateCreated = file.getTimeCreated();
            if (mExecuting && (mMission.getCaptureMode() == 0) && (mMission.getCameraModel().payload > 0) && (lastTakenTime < dateCreated)) {
                String fileName = file.getFileName();
                FlightRecorder.FlightStatus fs = getFlightStatus();
                // The altitude stored with the capture is absolute: relative altitude plus home
                // ground height and offset.
                mMission.updateCapture(mCaptureMode, fileName, fs.latitude, fs.longitude, fs.altitude + fs.homeAltitude, fs.gimbalPitch, fs.gimbalRoll, fs.gimbalYaw);
                mCaptureIndex++;
                lastTakenTime = dateCreated;
                context.takeOnePhoto();
            }
        }
    };
    /**
     * Creation time of the last recorded file, or the time of the last timed capture.
     * startCaptureTimer resets it to 0 at each execution start.
     */
    private long lastTakenTime = 0;

    /**
     * Turns reported exposure values into the index fields, and refreshes the UI once if any of
     * them changed.
     */
    private ExposureSettings.Callback cameraExposureCallback = new ExposureSettings.Callback() {
        @Override
        public void onUpdate(ExposureSettings exposureSettings) {
            boolean needUpdateUI = false;
            // The aperture index is its position in Aperture.values().
            SettingsDefinitions.Aperture aperture = exposureSettings.getAperture();
            for (int i = 0; i < SettingsDefinitions.Aperture.values().length; i++) {
                if (aperture.equals(SettingsDefinitions.Aperture.values()[i])) {
                    if (mAperture != i) {
                        mAperture = i;
                        needUpdateUI = true;
                        break;
                    }
                }
            }

            // 0, 255 and 65535 are special ISO values; others map to a log2 index of ISO / 50
            int isoValue = exposureSettings.getISO();
            if (isoValue == 0) {
                if (mISO != 0) {
                    mISO = 0;
                    needUpdateUI = true;
                }
            } else if (isoValue == 255) {
                if (mISO != 13) {
                    mISO = 13;
                    needUpdateUI = true;
                }
            } else if (isoValue == 65535) {
                if (mISO != 14) {
                    mISO = 14;
                    needUpdateUI = true;
                }
            } else {
                // isoValue / 50 is integer division before the log is taken. ISO 400 gives 8, log2
                // 3, index 4; ISO 120 gives 2, log2 1, index 2.
                double ratio = isoValue / 50;
                double log2 = Math.log(ratio) / Math.log(2);
                int iso = (int)log2 + 1;
                if (mISO != iso) {
                    mISO = iso;
                    needUpdateUI = true;
                }
            }

            // Shutter and compensation indexes are positions in their enum values(). Each loop
            // stops at the first match.
            SettingsDefinitions.ShutterSpeed ss = exposureSettings.getShutterSpeed();
            for (int i = 0; i < SettingsDefinitions.ShutterSpeed.values().length; i++) {
                if (ss == SettingsDefinitions.ShutterSpeed.values()[i]) {
                    if (mShutterSpeed != i) {
                        mShutterSpeed = i;
                        needUpdateUI = true;
                    }
                    break;
                }
            }

            SettingsDefinitions.ExposureCompensation ev = exposureSettings.getExposureCompensation();
            for (int i = 0; i < SettingsDefinitions.ExposureCompensation.values().length; i++) {
                if (ev == SettingsDefinitions.ExposureCompensation.values()[i]) {
                    if (mExposureCompensation != i) {
                        mExposureCompensation = i;
                        needUpdateUI = true;
                    }
                    break;
                }
            }

            if (needUpdateUI) {
                context.updateExposureParam(mAperture, mShutterSpeed, mISO, mExposureCompensation, mFocusRing);
                context.updateCameraParam();
            }
        }
    };

    private SystemState.Callback cameraSystemCallback = new SystemState.Callback() {
        @Override
        public void onUpdate(SystemState systemState) {
            int ret = 0;
            // Recording takes priority over interval shooting. The result is 2, 1 or 0, matching
            // the mCameraStatus codes.
            if (systemState.isRecording()) {
                ret = 2;
            } else if (systemState.isShootingIntervalPhoto()) {
                ret = 1;
            }
            int shootingSinglePhoto = systemState.isShootingSinglePhoto() ? 1 : 0;

            if (cameraShooting != shootingSinglePhoto) {
                cameraShooting = shootingSinglePhoto;
                if (cameraShooting == 1) {
                    context.shootSound();
                }
            }

            // The camera status goes to the UI only when it changes. checkCamera, startShootPhoto
            // and stopShootPhoto read it.
            if (mCameraStatus != ret) {
                mCameraStatus = ret;
                context.updateCameraStatus(mCameraStatus);
            }
            // Overheating is shown at most once every 5 seconds.
            if (systemState.isOverheating()) {
                long dateNow = System.currentTimeMillis();
                if (dateNow - dateWarningCameraHeat > 5000) {
                    context.showWarning(context.getString(R.string.camera_over_heat));
                    dateWarningCameraHeat = dateNow;
                }
            }
        }
    };

    // thread
    // Polls pending settings from the flight controller, camera and gimbal, one request at a time.
    private Runnable aircraftRunnable = new Runnable() {

        @Override
        public void run() {
            // Each pass starts at most one read. isGettingStatus stays true until that request's
            // callback clears it, so the next request waits for the previous one.
            while (!stopThread) {
                // Flight controller reads come first. A flag earlier in the chain is served before
                // later ones, starting with the firmware version and the home point.
                if (mFlightController != null && !isGettingStatus) {
                    if (needFirmwareVersion) {
                        // Set before the request is issued so that the camera and gimbal blocks
                        // below skip this pass.
                        isGettingStatus = true;
                        mFlightController.getFirmwareVersion(new CommonCallbacks.CompletionCallbackWith<String>() {
                            @Override
                            public void onSuccess(String s) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                mHardwarePackageVersion = s;
                                needFirmwareVersion = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                // Failure clears only the busy flag. The need flag stays set, so
                                // the read is tried again on the next pass, 500 ms later or 2.5 s
                                // later while executing.
                                isGettingStatus = false;
                            }
                        });
                    } else if (needGoHomePoint) {
                        isGettingStatus = true;
                        mFlightController.getHomeLocation(new CommonCallbacks.CompletionCallbackWith<LocationCoordinate2D>() {
                            @Override
                            public void onSuccess(LocationCoordinate2D location) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                // An invalid home leaves the cached home as it was, but the flag
                                // is still cleared and the UI updated.
                                if (location.isValid()) {
                                    mHomeLatitude = location.getLatitude();
                                    mHomeLongitude = location.getLongitude();
                                }
                                needGoHomePoint = false;
                                lockConfig.unlock();
                                context.updateHomeLocation(mHomeLatitude, mHomeLongitude);
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                            }
                        });
                    } else if (needMaxFlightHeight) {
                        isGettingStatus = true;
                        mFlightController.getMaxFlightHeight(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                mMaxFlightHeight = integer;
                                needMaxFlightHeight = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                            }
                        });
                    } else if (needMaxFlightRadius) {
                        isGettingStatus = true;
                        mFlightController.getMaxFlightRadius(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                mMaxFlightRadius = integer;
                                needMaxFlightRadius = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                            }
                        });
                    } else if (needMaxFlightRadiusLimitation) {
                        isGettingStatus = true;
                        mFlightController.getMaxFlightRadiusLimitationEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                mMaxFlightRadiusLimitation = aBoolean;
                                needMaxFlightRadiusLimitation = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                            }
                        });
                    } else if (needGoHomeHeight) {
                        isGettingStatus = true;
                        mFlightController.getGoHomeHeightInMeters(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                mGoHomeHeight = integer;
                                needGoHomeHeight = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                            }
                        });
                    } else if (needLowBattery) {
                        isGettingStatus = true;
                        mFlightController.getLowBatteryWarningThreshold(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                mLowBatteryThreshold = integer;
                                needLowBattery = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                            }
                        });
                    } else if (needSeriousLowBattery) {
                        isGettingStatus = true;
                        mFlightController.getSeriousLowBatteryWarningThreshold(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                            @Override
                            public void onSuccess(Integer integer) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                mSeriousLowBatteryThreshold = integer;
                                needSeriousLowBattery = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                            }
                        });
                    } else if (needSmartGoHome) {
                        isGettingStatus = true;
                        mFlightController.getSmartReturnToHomeEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                mSmartRTH = aBoolean;
                                needSmartGoHome = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                            }
                        });
                    } else if (needRtkEnable) {
                        // Without an RTK object the flag is cleared without a request, so the pass
                        // does not block later reads.
                        RTK rtk = mFlightController.getRTK();
                        if (rtk != null) {
                            isGettingStatus = true;
                            rtk.getRtkEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    isGettingStatus = false;
                                    lockConfig.lock();
                                    mRtkEnabled = aBoolean;
                                    needRtkEnable = false;
                                    lockConfig.unlock();
                                }

                                @Override
                                public void onFailure(DJIError djiError) {
                                    isGettingStatus = false;
                                }
                            });
                        } else {
                            lockConfig.lock();
                            needRtkEnable = false;
                            lockConfig.unlock();
                        }

                    } else if (needPpkEnabled) {
                        // Cleared without any request.
                        needPpkEnabled = false;
                    } else if (needLostAction) {
                        isGettingStatus = true;
                        mFlightController.getConnectionFailSafeBehavior(new CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior>() {
                            @Override
                            public void onSuccess(ConnectionFailSafeBehavior connectionFailSafeBehavior) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                // Loss actions map to 0 hover, 1 landing, 2 go home and 3 for
                                // anything else. setLostAction uses the same 0 to 2 codes.
                                if (connectionFailSafeBehavior.equals(ConnectionFailSafeBehavior.HOVER)) {
                                    mConLostAction = 0;
                                } else if (connectionFailSafeBehavior.equals(ConnectionFailSafeBehavior.LANDING)) {
                                    mConLostAction = 1;
                                } else if (connectionFailSafeBehavior.equals(ConnectionFailSafeBehavior.GO_HOME)) {
                                    mConLostAction = 2;
                                } else {
                                    mConLostAction = 3;
                                }
                                needLostAction = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                            }
                        });
                    } else if (needCollisionAvoid) {
                        // Without a flight assistant the flag is cleared and collision avoidance
                        // keeps its cached value.
                        FlightAssistant flightAssistant = mFlightController.getFlightAssistant();
                        if (flightAssistant != null) {
                            isGettingStatus = true;
                            flightAssistant.getCollisionAvoidanceEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    isGettingStatus = false;
                                    lockConfig.lock();
                                    mCollisionAvoid = aBoolean;
                                    needCollisionAvoid = false;
                                    lockConfig.unlock();
                                }

                                @Override
                                public void onFailure(DJIError djiError) {
                                    isGettingStatus = false;
                                }
                            });
                        } else {
                            lockConfig.lock();
                            needCollisionAvoid = false;
                            lockConfig.unlock();
                        }
                    }
                }

                // Camera reads run only if no flight controller request was started in this pass.
                // The camera is fetched again each pass because it can come and go.
                Camera tmpCamera = CaptureApplication.getCameraInstance();
                if (tmpCamera != null && !isGettingStatus) {
                    if (needAELock) {
                        // Cameras named by isUsingLens are read through lens 0, and the others
                        // through the camera itself.
                        if (isUsingLens(tmpCamera)) {
                            Lens tmpLens = tmpCamera.getLens(0);
                            if (tmpLens != null) {
                                isGettingStatus = true;
                                tmpLens.getAELock(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean aBoolean) {
                                        isGettingStatus = false;
                                        lockConfig.lock();
                                        mAELock = aBoolean;
                                        needAELock = false;
                                        lockConfig.unlock();
                                        context.updateCameraParam();
                                    }

                                    @Override
                                    public void onFailure(DJIError djiError) {
                                        isGettingStatus = false;
                                        // Unlike the flight controller reads, a failed camera read
                                        // clears its need flag, so it is not retried until the
                                        // flag is raised again.
                                        needAELock = false;
                                    }
                                });
                            } else needAELock = false;
                        } else {
                            isGettingStatus = true;
                            tmpCamera.getAELock(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                                @Override
                                public void onSuccess(Boolean aBoolean) {
                                    isGettingStatus = false;
                                    lockConfig.lock();
                                    mAELock = aBoolean;
                                    needAELock = false;
                                    lockConfig.unlock();
                                    context.updateCameraParam();
                                }

                                @Override
                                public void onFailure(DJIError djiError) {
                                    isGettingStatus = false;
                                    needAELock = false;
                                }
                            });
                        }
                    } else if (needCameraExposure) {
                        if (isUsingLens(tmpCamera)) {
                            Lens tmpLens = tmpCamera.getLens(0);
                            if (tmpLens != null) {
                                isGettingStatus = true;
                                tmpLens.getExposureMode(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ExposureMode>() {
                                    @Override
                                    public void onSuccess(SettingsDefinitions.ExposureMode exposureMode) {
                                        isGettingStatus = false;
                                        lockConfig.lock();
                                        if (exposureMode.equals(SettingsDefinitions.ExposureMode.PROGRAM)) {
                                            mExposureMode = 0;
                                        } else if (exposureMode.equals(SettingsDefinitions.ExposureMode.SHUTTER_PRIORITY)) {
                                            mExposureMode = 1;
                                        } else if (exposureMode.equals(SettingsDefinitions.ExposureMode.APERTURE_PRIORITY)) {
                                            mExposureMode = 2;
                                        } else {
                                            mExposureMode = 3;
                                        }
                                        needCameraExposure = false;
                                        lockConfig.unlock();
                                        context.updateCameraParam();
                                        LogUtil.log(String.format("exposure=%d\n", mExposureMode));
                                    }

                                    @Override
                                    public void onFailure(DJIError djiError) {
                                        isGettingStatus = false;
                                        lockConfig.lock();
                                        // A failed exposure read falls back to index 3.
                                        mExposureMode = 3;
                                        needCameraExposure = false;
                                        lockConfig.unlock();
                                        LogUtil.log(String.format("exposure=%s\n", djiError.getDescription()));
                                    }
                                });
                            } else needCameraExposure = false;
                        } else {
                            isGettingStatus = true;
                            tmpCamera.getExposureMode(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ExposureMode>() {
                                @Override
                                public void onSuccess(SettingsDefinitions.ExposureMode exposureMode) {
                                    isGettingStatus = false;
                                    lockConfig.lock();
                                    if (exposureMode.equals(SettingsDefinitions.ExposureMode.PROGRAM)) {
                                        mExposureMode = 0;
                                    } else if (exposureMode.equals(SettingsDefinitions.ExposureMode.SHUTTER_PRIORITY)) {
                                        mExposureMode = 1;
                                    } else if (exposureMode.equals(SettingsDefinitions.ExposureMode.APERTURE_PRIORITY)) {
                                        mExposureMode = 2;
                                    } else {
                                        mExposureMode = 3;
                                    }
                                    needCameraExposure = false;
                                    lockConfig.unlock();
                                    context.updateCameraParam();
                                    LogUtil.log(String.format("exposure=%d\n", mExposureMode));
                                }

                                @Override
                                public void onFailure(DJIError djiError) {
                                    isGettingStatus = false;
                                    lockConfig.lock();
                                    mExposureMode = 3;
                                    needCameraExposure = false;
                                    lockConfig.unlock();
                                    LogUtil.log(String.format("exposure=%s\n", djiError.getDescription()));
                                }
                            });
                        }
                    } else if (needStorageLocation) {
                        isGettingStatus = true;
                        tmpCamera.getStorageLocation(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.StorageLocation>() {
                            @Override
                            public void onSuccess(SettingsDefinitions.StorageLocation location) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                if (SettingsDefinitions.StorageLocation.SDCARD.equals(location)) {
                                    mStorageLocation = 0;
                                } else if (SettingsDefinitions.StorageLocation.INTERNAL_STORAGE.equals(location)) {
                                    // Any other location leaves mStorageLocation unchanged. The
                                    // flag is still cleared.
                                    mStorageLocation = 1;
                                }
                                needStorageLocation = false;
                                lockConfig.unlock();
                                context.updateCameraParam();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                needStorageLocation = false;
                                lockConfig.unlock();
                                LogUtil.log(String.format("location=%s\n", djiError.getDescription()));
                            }
                        });
                    } else if (needFocusMode) {
                        if (isUsingLens(tmpCamera)) {
                            Lens tmpLens = tmpCamera.getLens(0);
                            if (tmpLens != null) {
                                isGettingStatus = true;
                                tmpLens.getFocusMode(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.FocusMode>() {
                                    @Override
                                    public void onSuccess(SettingsDefinitions.FocusMode focusMode) {
                                        isGettingStatus = false;
                                        lockConfig.lock();
                                        if (focusMode.equals(SettingsDefinitions.FocusMode.MANUAL)) {
                                            mFocusMode = 0;
                                        } else if (focusMode.equals(SettingsDefinitions.FocusMode.AUTO)) {
                                            mFocusMode = 1;
                                        } else if (focusMode.equals(SettingsDefinitions.FocusMode.AFC)) {
                                            mFocusMode = 2;
                                        } else {
                                            mFocusMode = 3;
                                        }
                                        needFocusMode = false;
                                        lockConfig.unlock();
                                        context.updateCameraParam();
                                        LogUtil.log(String.format("focusmode=%d\n", mFocusMode));
                                    }

                                    @Override
                                    public void onFailure(DJIError djiError) {
                                        isGettingStatus = false;
                                        lockConfig.lock();
                                        needFocusMode = false;
                                        lockConfig.unlock();
                                        mFocusMode = 3;
                                    }
                                });
                            } else needFocusMode = false;
                        } else {
                            isGettingStatus = true;
                            tmpCamera.getFocusMode(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.FocusMode>() {
                                @Override
                                public void onSuccess(SettingsDefinitions.FocusMode focusMode) {
                                    isGettingStatus = false;
                                    lockConfig.lock();
                                    if (focusMode.equals(SettingsDefinitions.FocusMode.MANUAL)) {
                                        mFocusMode = 0;
                                    } else if (focusMode.equals(SettingsDefinitions.FocusMode.AUTO)) {
                                        mFocusMode = 1;
                                    } else if (focusMode.equals(SettingsDefinitions.FocusMode.AFC)) {
                                        mFocusMode = 2;
                                    } else {
                                        mFocusMode = 3;
                                    }
                                    needFocusMode = false;
                                    lockConfig.unlock();
                                    context.updateCameraParam();
                                    LogUtil.log(String.format("focusmode=%d\n", mFocusMode));
                                }

                                @Override
                                public void onFailure(DJIError djiError) {
                                    isGettingStatus = false;
                                    lockConfig.lock();
                                    needFocusMode = false;
                                    lockConfig.unlock();
                                    mFocusMode = 3;
                                }
                            });
                        }
                    } else if (needFocusRing) {
                        if (isUsingLens(tmpCamera)) {
                            Lens tmpLens = tmpCamera.getLens(0);
                            // The focus ring is read only where an adjustable focal point is
                            // supported; otherwise the flag is just cleared.
                            if (tmpLens != null && tmpLens.isAdjustableFocalPointSupported()) {
                                isGettingStatus = true;
                                tmpLens.getFocusRingValue(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                                    @Override
                                    public void onSuccess(Integer integer) {
                                        isGettingStatus = false;
                                        lockConfig.lock();
                                        mFocusRing = integer;
                                        needFocusRing = false;
                                        lockConfig.unlock();
                                        context.updateExposureParam(mAperture, mShutterSpeed, mISO,
                                                mExposureCompensation, mFocusRing);
                                    }

                                    @Override
                                    public void onFailure(DJIError djiError) {
                                        isGettingStatus = false;
                                        lockConfig.lock();
                                        needFocusRing = false;
                                        lockConfig.unlock();
                                        mFocusRing = 0;
                                    }
                                });
                            } else needFocusRing = false;
                        } else {
                            if (tmpCamera.isAdjustableFocalPointSupported()) {
                                isGettingStatus = true;
                                tmpCamera.getFocusRingValue(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                                    @Override
                                    public void onSuccess(Integer integer) {
                                        isGettingStatus = false;
                                        lockConfig.lock();
                                        mFocusRing = integer;
                                        needFocusRing = false;
                                        lockConfig.unlock();
                                        context.updateExposureParam(mAperture, mShutterSpeed, mISO,
                                                mExposureCompensation, mFocusRing);
                                    }

                                    @Override
                                    public void onFailure(DJIError djiError) {
                                        isGettingStatus = false;
                                        lockConfig.lock();
                                        needFocusRing = false;
                                        lockConfig.unlock();
                                        mFocusRing = 0;
                                    }
                                });
                            } else needFocusRing = false;
                        }
                    } else if (needMaxFocusRing) {
                        // The upper bound is always read from the camera, even for cameras that
                        // use a lens for the ring value.
                        if (tmpCamera.isAdjustableFocalPointSupported()) {
                            isGettingStatus = true;
                            tmpCamera.getFocusRingValueUpperBound(new CommonCallbacks.CompletionCallbackWith<Integer>() {
                                @Override
                                public void onSuccess(Integer integer) {
                                    isGettingStatus = false;
                                    lockConfig.lock();
                                    mMaxFocusRing = integer;
                                    needMaxFocusRing = false;
                                    lockConfig.unlock();
                                    context.updateCameraParam();
                                    LogUtil.log(String.format("maxfocusring=%d\n", integer));
                                }

                                @Override
                                public void onFailure(DJIError djiError) {
                                    isGettingStatus = false;
                                    lockConfig.lock();
                                    needMaxFocusRing = false;
                                    lockConfig.unlock();
                                    mMaxFocusRing = 0;
                                    LogUtil.log(String.format("focusmode=%s\n", djiError.getDescription()));
                                }
                            });
                        } else needMaxFocusRing = false;
                    } else if (needDewarp) {
                        isGettingStatus = true;
                        tmpCamera.getDewarpingEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                mDewarp = aBoolean;
                                needDewarp = false;
                                lockConfig.unlock();
                                context.updateCameraParam();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                mDewarp = false;
                                needDewarp = false;
                                lockConfig.unlock();
                                LogUtil.log(String.format("dewarp=%s\n", djiError.getDescription()));
                            }
                        });
                    } else if (needCameraPhotoFormat) {
                        isGettingStatus = true;
                        tmpCamera.getPhotoFileFormat(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoFileFormat>() {
                            @Override
                            public void onSuccess(SettingsDefinitions.PhotoFileFormat photoFileFormat) {
                                // Format and aspect reads set their index before clearing the busy
                                // flag, and do not refresh the UI.
                                if (photoFileFormat.equals(SettingsDefinitions.PhotoFileFormat.JPEG)) {
                                    mPhotoFileFormat = 0;
                                } else {
                                    mPhotoFileFormat = 1;
                                }
                                isGettingStatus = false;
                                lockConfig.lock();
                                needCameraPhotoFormat = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                needCameraPhotoFormat = false;
                                lockConfig.unlock();
                            }
                        });
                    } else if (needCameraPhotoAspect) {
                        isGettingStatus = true;
                        tmpCamera.getPhotoAspectRatio(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoAspectRatio>() {
                            @Override
                            public void onSuccess(SettingsDefinitions.PhotoAspectRatio photoAspectRatio) {
                                if (photoAspectRatio.equals(SettingsDefinitions.PhotoAspectRatio.RATIO_4_3)) {
                                    mPhotoAspectRatio = 0;
                                } else if (photoAspectRatio.equals(SettingsDefinitions.PhotoAspectRatio.RATIO_16_9)) {
                                    mPhotoAspectRatio = 1;
                                } else {
                                    mPhotoAspectRatio = 2;
                                }
                                isGettingStatus = false;
                                lockConfig.lock();
                                needCameraPhotoAspect = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                needCameraPhotoAspect = false;
                                lockConfig.unlock();
                            }
                        });
                    } else if (needCameraVideoFormat) {
                        isGettingStatus = true;
                        tmpCamera.getVideoFileFormat(new CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.VideoFileFormat>() {
                            @Override
                            public void onSuccess(SettingsDefinitions.VideoFileFormat videoFileFormat) {
                                if (videoFileFormat.equals(SettingsDefinitions.VideoFileFormat.MOV)) {
                                    mVideoFileFormat = 0;
                                } else {
                                    mVideoFileFormat = 1;
                                }
                                isGettingStatus = false;
                                lockConfig.lock();
                                needCameraVideoFormat = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                needCameraVideoFormat = false;
                                lockConfig.unlock();
                            }
                        });
                    } else if (needCameraVideoResolution) {
                        isGettingStatus = true;
                        tmpCamera.getVideoResolutionAndFrameRate(new CommonCallbacks.CompletionCallbackWith<ResolutionAndFrameRate>() {
                            @Override
                            public void onSuccess(ResolutionAndFrameRate resolutionAndFrameRate) {
                                SettingsDefinitions.VideoResolution videoResolution = resolutionAndFrameRate.getResolution();
                                // Resolution maps to indexes 0 to 5, from largest to smallest, the
                                // order of CameraConfigDialog's spinner and setVideoResolution. Any
                                // other resolution leaves mVideoResolution unchanged. The frame
                                // rate is ignored.
                                if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_6016X3200)) {
                                    mVideoResolution = 0;
                                } else if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_4096x2160)) {
                                    mVideoResolution = 1;
                                } else if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_3840x2160)) {
                                    mVideoResolution = 2;
                                } else if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_2704x1520)) {
                                    mVideoResolution = 3;
                                } else if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_1920x1080)) {
                                    mVideoResolution = 4;
                                } else if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_1280x720)) {
                                    mVideoResolution = 5;
                                }
                                isGettingStatus = false;
                                lockConfig.lock();
                                needCameraVideoResolution = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                needCameraVideoResolution = false;
                                lockConfig.unlock();
                            }
                        });
                    } else if (needCameraVideoCaption) {
                        isGettingStatus = true;
                        tmpCamera.getVideoCaptionEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                mVideoCaption = aBoolean;
                                isGettingStatus = false;
                                lockConfig.lock();
                                needCameraVideoCaption = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                needCameraVideoCaption = false;
                                lockConfig.unlock();
                            }
                        });
                    }
                }
                // The gimbal read runs only when nothing else started this pass.
                Gimbal gimbal = CaptureApplication.getGimbalInstance();
                if (gimbal != null && !isGettingStatus) {
                    if (needGimbalExtent) {
                        isGettingStatus = true;
                        gimbal.getPitchRangeExtensionEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                lockConfig.lock();
                                mGimbalExtent = aBoolean;
                                needGimbalExtent = false;
                                lockConfig.unlock();
                                isGettingStatus = false;
                                LogUtil.log(String.format("gimbal ext=%s", aBoolean ? ("true") : ("false")));
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                lockConfig.lock();
                                needGimbalExtent = false;
                                lockConfig.unlock();
                                isGettingStatus = false;
                                LogUtil.log(String.format("gimbal error:%s", djiError.getDescription()));
                            }
                        });
                    }
                }
                // Base delay of 500 ms plus 2 s while a mission executes, so reads run less often
                // during flight.
                try {
                    Thread.sleep(500);
                    if (mExecuting) Thread.sleep(2000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            LogUtil.log("threadAircraft is over\n");
        }
    };
	
	public CaptureFlightManager(CaptureApplication context) {
		super();
		this.context = context;
	}

	/**
	 * Copies every telemetry field under lockDroneLocation into a new status. homeAltitude in the
	 * result is the ground height plus the offset above it.
	 */
	public FlightRecorder.FlightStatus getFlightStatus() {
		FlightRecorder.FlightStatus status = new FlightRecorder.FlightStatus();

		lockDroneLocation.lock();
		
		status.latitude = droneLocationLat;
		status.longitude = droneLocationLng;
		status.altitude = droneAltitude;

		status.homeLatitude = mHomeLatitude;
		status.homeLongitude = mHomeLongitude;
		status.homeAltitude = mHomeAltitude + mHomeAboveGround;
		
		status.pitch = dronePitch;
		status.roll = droneRoll;
		status.yaw = droneYaw;
		
		status.gpsNum = mGpsNum;
		status.gpsStatus = mGpsStatus;
		status.uplinkSignal = mUpLinkSignal;
		status.downlinkSignal = mDownLinkSignal;
		
		status.batteryRemain = mBatteryRemain;
		status.batteryCurrent = mBatteryCurrent;
		status.batteryVoltage = mBatteryVoltage;
		
		status.speedH = droneSpeedH;
		status.speedV = droneSpeedV;
		status.rtkStatus = mRtkStatus;
		
		status.gimbalPitch = gimbalPitch;
		status.gimbalRoll = gimbalRoll;
		status.gimbalYaw = gimbalYaw;
		
		lockDroneLocation.unlock();
		
		return status;
	}
	
	/**
	 * Sets AE lock through lens 0 or the camera. mAELock changes only when the SDK reports
	 * success.
	 */
	public void setAELock(final boolean lock) {
		Camera camera;
		if ((camera = CaptureApplication.getCameraInstance()) != null) {
			if (isUsingLens(camera)) {
				Lens lens = camera.getLens(0);
				if (null != lens) {
					lens.setAELock(lock, new CommonCallbacks.CompletionCallback() {

						@Override
						public void onResult(DJIError e) {
							if (e == null) {
								mAELock = lock;
								
								showToast(context.getString(R.string.set_ae_lock_success));
								context.updateCameraParam();
							} else {
								showToast(context.getString(R.string.set_ae_lock_fail));
							}
						}
						
					});
				}
			} else {
				camera.setAELock(lock, new CommonCallbacks.CompletionCallback() {
	
					@Override
					public void onResult(DJIError e) {
						if (e == null) {
							mAELock = lock;
							
							showToast(context.getString(R.string.set_ae_lock_success));
							context.updateCameraParam();
						} else {
							showToast(context.getString(R.string.set_ae_lock_fail));
						}
					}
					
				});
			}
		}
	}
	
		/**
		 * Result interface for getSpotMeteringTarget. Exactly one of the two methods is called per
		 * request that is issued.
		 */
		public interface CallbackWithPoint {
			public void onSuccess(Point p);
			public void onFail();
		}
		/**
		 * With no camera or no lens, nothing is requested and the callback is never called. A null
		 * callback is allowed.
		 */
		public void getSpotMeteringTarget(final CallbackWithPoint callback) {
			Camera camera;
			if ((camera = CaptureApplication.getCameraInstance()) != null) {
				if (isUsingLens(camera)) {
					Lens lens = camera.getLens(0);
					if (null != lens) {
						lens.getSpotMeteringTarget(new CommonCallbacks.CompletionCallbackWith<Point>() {

							@Override
							public void onSuccess(Point p) {
								if (callback != null) callback.onSuccess(p);
							}

							@Override
							public void onFailure(DJIError e) {
								if (callback != null) callback.onFail();
							}
						});
					}
				} else {
					camera.getSpotMeteringTarget(new CommonCallbacks.CompletionCallbackWith<Point>() {
	
						@Override
						public void onSuccess(Point p) {
							if (callback != null) callback.onSuccess(p);
						}

						@Override
						public void onFailure(DJIError e) {
							if (callback != null) callback.onFail();
						}
					});
				}
			}
		}

		/**
		 * Refused while AE lock is on. true means the request was sent, because the outcome is
		 * only logged.
		 */
		public boolean setSpotMeteringTarget(int x, int y) {
			if (mAELock) {
				showToast(context.getString(R.string.fail_spot_for_aelock));
				return false;
			}
			Camera camera;
			if ((camera = CaptureApplication.getCameraInstance()) != null) {

				if (!isUsingLens(camera)) {
					camera.setSpotMeteringTarget(new Point(x, y), new CommonCallbacks.CompletionCallback(){

						@Override
						public void onResult(DJIError error) {
							if (error != null) {
								logError("set spot metering target failed." + error.getDescription());
							}
						}
						
					});
				} else {
					Lens lens = camera.getLens(0);
					if (null != lens) {
						lens.setSpotMeteringTarget(new Point(x, y), new CommonCallbacks.CompletionCallback() {
	
							@Override
							public void onResult(DJIError error) {
								if (error != null) {
									logError("set spot metering target failed." + error.getDescription());
								}
							}
							
						});
					} else {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		}


		/**
		 * Result interface for getFocusTarget; the x and y values come from the reported PointF.
		 */
		public interface CallbackWithXY {
			public void onSuccess(float xVal, float yVal);
			public void onFail();
		}
		/**
		 * Issues a request only where an adjustable focal point is supported. Otherwise the
		 * callback is never called.
		 */
		public void getFocusTarget(final CallbackWithXY callback) {
			Camera camera;
			if ((camera = CaptureApplication.getCameraInstance()) != null) {
				if (isUsingLens(camera)) {
					Lens mLens = camera.getLens(0);
					if (null != mLens) {
						if (mLens.isAdjustableFocalPointSupported()) {
							mLens.getFocusTarget(new CommonCallbacks.CompletionCallbackWith<PointF>() {
					
								@Override
								public void onSuccess(PointF f) {
									if (callback != null) callback.onSuccess(f.x, f.y);
								}
					
								@Override
								public void onFailure(DJIError error) {
									if (callback != null) callback.onFail();
								}
							});
						}
					}
				} else {
					if (camera.isAdjustableFocalPointSupported()) {
						camera.getFocusTarget(new CommonCallbacks.CompletionCallbackWith<PointF>() {
	
							@Override
							public void onSuccess(PointF f) {
								if (callback != null) callback.onSuccess(f.x, f.y);
							}
	
							@Override
							public void onFailure(DJIError error) {
								if (callback != null) callback.onFail();
							}
						});
					}
				}
			}
		}

		/**
		 * Returns false when no camera or lens exists or the focal point cannot be adjusted. true
		 * only means the request was sent.
		 */
		public boolean setFocusTarget(float x, float y) {
			Camera camera;
			if ((camera = CaptureApplication.getCameraInstance()) != null) {

				if (isUsingLens(camera)) {
					Lens mLens = camera.getLens(0);
					if (null != mLens) {
						if (mLens.isAdjustableFocalPointSupported()) {
							mLens.setFocusTarget(new PointF(x, y), new CommonCallbacks.CompletionCallback() {
								
								@Override
								public void onResult(DJIError error) {
									if (error != null) {
										logError("set focus target failed." + error.getDescription());
									}
								}
								
							});
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					if (camera.isAdjustableFocalPointSupported()) {
						camera.setFocusTarget(new PointF(x, y), new CommonCallbacks.CompletionCallback() {

							@Override
							public void onResult(DJIError error) {
								if (error != null) {
									logError("set focus target failed." + error.getDescription());
								}
							}
							
						});
					} else {
						return false;
					}
				}
				return true;
			} else {
				return false;
			}
		}

	/**
	 * true means a toggle request was sent. That needs a flight controller, RTK support, a
	 * different target state and an RTK object; mRtkEnabled changes on success.
	 */
	public boolean setRtkEnabled(final boolean enabled) {
		if (null != mFlightController) {
			if (mRtkSupported) {
				if (mRtkEnabled != enabled) {
					RTK rtk = mFlightController.getRTK();
					if (null != rtk) {
						rtk.setRtkEnabled(enabled, new CommonCallbacks.CompletionCallback() {

							@Override
							public void onResult(DJIError error) {
								if (error == null) {
									mRtkEnabled = enabled;
									showToast(context.getString(R.string.switch_rtk_finished));
								} else {
									showToast(context.getString(R.string.swith_rtk_failed));
								}
							}
						});
						return true;
					}
				}
			}
		}

		return false;
	}

		/**
		 * Type 1 selects network RTK, 2 a custom network service, and any other value a base
		 * station. RTK support is read again before the request.
		 */
		public boolean setRtkSource(int type) {
			if (null != mFlightController) {
				if (mRtkEnabled) {
					mRtkSupported = mFlightController.isRTKSupported();
					if (mRtkSupported) {
						RTK rtk = mFlightController.getRTK();
						if (null != rtk) {
							ReferenceStationSource source = ReferenceStationSource.BASE_STATION;
							if (type == 1) {
								source = ReferenceStationSource.NETWORK_RTK;
							} else if (type == 2) {
								source = ReferenceStationSource.CUSTOM_NETWORK_SERVICE;
							}
							rtk.setReferenceStationSource(source, new CommonCallbacks.CompletionCallback() {
	
								@Override
								public void onResult(DJIError error) {
									if (error == null) {
										showToast(context.getString(R.string.set_rtk_source_finish));
									} else {
										showToast(context.getString(R.string.set_rtk_source_fail));
									}
								}
							});
							return true;
						}
					}
				}
			}
			return false;
		}

		/**
		 * Connects to a base station by its id while RTK is enabled. The outcome is only shown as
		 * a toast.
		 */
		public void setBaseStation(long id) {
			if (null != mFlightController) {
				if (mRtkEnabled) {
					RTK rtk = mFlightController.getRTK();
					if (null != rtk) {
						rtk.connectToBaseStation(id, new CommonCallbacks.CompletionCallback() {

							@Override
							public void onResult(DJIError error) {
								if (error == null) {
									showToast(context.getString(R.string.connect_to_base_success));
								} else {
									showToast(context.getString(R.string.connect_to_base_fail));
								}
							}
						});
					}
				}
			}
		}

		/**
		 * Registers the list callback before searching, so base stations found during the search
		 * reach the caller.
		 */
		public void startSearchStation(RTK.RTKBaseStationListCallback callback) {
			if (null != mFlightController) {
				if (mRtkEnabled) {
					RTK rtk = mFlightController.getRTK();
					if (null != rtk) {
						rtk.setRtkBaseStationListCallback(callback);
						rtk.startSearchBaseStation(new CommonCallbacks.CompletionCallback() {

							@Override
							public void onResult(DJIError error) {
							}
						});
					}
				}
			}
		}
		
		/**
		 * The port string goes through Integer.valueOf, so a non-numeric port throws
		 * NumberFormatException before any setting is stored.
		 */
		public void setNetworkRtk(String ip, String port, String mp, String user, String pass) {
			RTKNetworkServiceProvider provider = RTKNetworkServiceProvider.getInstance();
			NetworkServiceSettings.Builder builder = new NetworkServiceSettings.Builder();
			builder.ip(ip).port(Integer.valueOf(port)).mountPoint(mp).userName(user).password(pass);
			provider.setCustomNetworkSettings(builder.build());
		}
		
		/**
		 * Starts the service that uses the settings from setNetworkRtk, and reports the result in
		 * a toast.
		 */
		public void startNetworkRtk() {
			RTKNetworkServiceProvider provider = RTKNetworkServiceProvider.getInstance();
			provider.startNetworkService(new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
					if (error == null) {
						showToast(context.getString(R.string.network_service_start_finished));
					} else {
						showToast(context.getString(R.string.network_service_start_failed) + error.getDescription());
					}
				}
			});
		}
		
		/**
		 * Activates plan type A. The result is ignored.
		 */
		public void activeNetworkRtk() {
			RTKNetworkServiceProvider provider = RTKNetworkServiceProvider.getInstance();
			provider.activateNetworkService(NetworkServicePlanType.A, new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
				}
			});
		}
		
		/**
		 * Stops the network service. The result is ignored.
		 */
		public void stopNetworkRtk() {
			RTKNetworkServiceProvider provider = RTKNetworkServiceProvider.getInstance();
			provider.stopNetworkService(new CommonCallbacks.CompletionCallback() {
				
				@Override
				public void onResult(DJIError error) {
				}
			});
		}
		
		/**
		 * Returns 0 only when there is no camera; 1 means no change was needed or a request was
		 * sent. 0 selects SD and anything else internal storage.
		 */
		public int setStorageLocation(final int location) {
			Camera camera = CaptureApplication.getCameraInstance();
			if (null == camera) return 0;
			if (mStorageLocation == location) return 1; 
			camera.setStorageLocation(location == 0 ? SettingsDefinitions.StorageLocation.SDCARD : SettingsDefinitions.StorageLocation.INTERNAL_STORAGE, new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
					if (error == null) {
						showToast(context.getString(R.string.set_storage_location_finish));
						mStorageLocation = location;
					} else {
						showToast(context.getString(R.string.set_storage_location_fail) + error.getDescription());
					}
					context.updateCameraParam();
				}
				
			});
			
			return 1;
		}
		
		/**
		 * Formats internal storage only. The camera parameters are refreshed whatever the result.
		 */
		public void formatStorage() {
			Camera camera = CaptureApplication.getCameraInstance();
			if (null == camera) return;
			camera.formatStorage(SettingsDefinitions.StorageLocation.INTERNAL_STORAGE, new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
					if (error == null) {
						context.showToast(context.getString(R.string.format_storage_finish));
					} else {
						context.showToast(context.getString(R.string.format_storage_failed));
					}
					context.updateCameraParam();
				}
				
			});
		}
		
		/**
		 * Formats the SD card. The parameters are refreshed only on success.
		 */
		public void formatSDCard() {
			Camera camera = CaptureApplication.getCameraInstance();
			if (null == camera) return;
			camera.formatSDCard(new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
					if (error == null) {
						context.showToast(context.getString(R.string.format_sdcard_finish));
						context.updateCameraParam();
					} else {
						context.showToast(context.getString(R.string.format_sdcard_failed));
					}
				}
				
			});
		}
		
		/**
		 * A successful restore raises the camera need flags, so the polling thread reads the
		 * restored values back.
		 */
		public void restoreFactorySettings() {
			Camera camera = CaptureApplication.getCameraInstance();
			if (null == camera) return;
			camera.restoreFactorySettings(new CommonCallbacks.CompletionCallback() {

				@Override
				public void onResult(DJIError error) {
					if (error == null) {
						lockConfig.lock();
						needCameraExposure = true;
						needAELock = true;
						needStorageLocation = true;
						needFocusMode = true;
						needFocusRing = true;
						needDewarp = true;
						lockConfig.unlock();

						context.showToast(context.getString(R.string.restore_factory_settings_finish));
					} else {
						context.showToast(context.getString(R.string.restore_factory_settings_failed));
					}
				}
				
			});
		}
		
	/**
	 * The flight limit setters share one pattern. An equal value sends nothing, the cache changes
	 * only on success and the drone parameters are refreshed after any reply.
	 */
	public void setMaxFlightHeight(final int maxHeight) {
		if (null != mFlightController) {
			if (maxHeight != mMaxFlightHeight) {
				mFlightController.setMaxFlightHeight(maxHeight, new CommonCallbacks.CompletionCallback() {

					@Override
					public void onResult(DJIError error) {
						if (error == null) {
							mMaxFlightHeight = maxHeight;
							showToast(context.getString(R.string.set_max_flight_height_finish));
						} else {
							showToast(context.getString(R.string.set_max_flight_height_fail) + error.getDescription());
						}
						context.updateDroneParam();
					}
				});
			}
		}
	}

	/**
	 * Same pattern for the maximum flight radius.
	 */
	public void setmMaxFlightRadius(final int maxRadius) {
		if (null != mFlightController) {
			if (maxRadius != mMaxFlightRadius) {
				mFlightController.setMaxFlightRadius(maxRadius, new CommonCallbacks.CompletionCallback() {

					@Override
					public void onResult(DJIError error) {
						if (error == null) {
							mMaxFlightRadius = maxRadius;
							showToast(context.getString(R.string.set_max_flight_radius_finish));
						} else {
							showToast(context.getString(R.string.set_max_flight_radius_fail) + error.getDescription());
						}
						context.updateDroneParam();
					}
				});
			}
		}
	}

	/**
	 * The radius limit switch returns early on an equal value.
	 */
	public void setMaxFlightRadiusLimitation(final boolean limit) {
		if (mMaxFlightRadiusLimitation == limit) return;
		if (null != mFlightController) {
			if (mMaxFlightRadiusLimitation != limit) {
				mFlightController.setMaxFlightRadiusLimitationEnabled(limit, new CommonCallbacks.CompletionCallback() {

					@Override
					public void onResult(DJIError error) {
						if (error == null) {
							mMaxFlightRadiusLimitation = limit;
							showToast(context.getString(R.string.set_max_flight_limitation_success));
						} else {
							showToast(context.getString(R.string.set_max_flight_limitation_fail));
						}

						context.updateDroneParam();
					}
				});
			}
		}
	}

	/**
	 * The go-home height set here is also the ceiling checked by the mission builders' climb
	 * logic.
	 */
	public void setGoHomeHeight(final int goHomeHeight) {
		if (null != mFlightController) {
			if (goHomeHeight != mGoHomeHeight) {
				mFlightController.setGoHomeHeightInMeters(goHomeHeight, new CommonCallbacks.CompletionCallback() {

					@Override
					public void onResult(DJIError error) {
						if (error == null) {
							mGoHomeHeight = goHomeHeight;
							showToast(context.getString(R.string.set_go_home_height_finish));
						} else {
							showToast(context.getString(R.string.set_go_home_height_fail) + error.getDescription());
						}
						context.updateDroneParam();
					}
				});
			}
		}
	}

    /**
     * The low-battery threshold also drives the warnings in batteryCallback.
     */
    public void setLowBatteryThreshold(final int lowBatteryThreshold) {

        if(mFlightController != null && lowBatteryThreshold != mLowBatteryThreshold) {

            mFlightController.setLowBatteryWarningThreshold(lowBatteryThreshold, new CommonCallbacks.CompletionCallback() {

                @Override
                public void onResult(DJIError error) {

                    if(error == null) {
                        mLowBatteryThreshold = lowBatteryThreshold;
                        showToast(context.getString(R.string.set_low_battery_finish));
                    }else{
                        showToast(context.getString(R.string.set_low_battery_fail)+error.getDescription());
                    }

                    context.updateDroneParam();
                }
            });

        }

    }

    /**
     * The serious threshold is checked before the low one in batteryCallback.
     */
    public void setSeriousLowBatteryThreshold(final int seriousLowBatteryThreshold) {

        if(mFlightController != null && seriousLowBatteryThreshold != mSeriousLowBatteryThreshold) {

            mFlightController.setSeriousLowBatteryWarningThreshold(seriousLowBatteryThreshold, new CommonCallbacks.CompletionCallback() {

                @Override
                public void onResult(DJIError error) {

                    if(error == null) {
                        mSeriousLowBatteryThreshold = seriousLowBatteryThreshold;
                        showToast(context.getString(R.string.set_serious_low_battery_finish));
                    }else{
                        showToast(context.getString(R.string.set_serious_low_battery_fail)+error.getDescription());
                    }

                    context.updateDroneParam();
                }
            });

        }

    }

    /**
     * Without a flight assistant, the user is told that collision avoidance is unavailable.
     */
    public void setCollisionAvoid(final boolean enabled) {

        if(mFlightController != null && mCollisionAvoid != enabled) {

            FlightAssistant assistant = null;

            assistant = mFlightController.getFlightAssistant();

            if(assistant != null) {

                assistant.setCollisionAvoidanceEnabled(enabled, new CommonCallbacks.CompletionCallback() {

                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            mCollisionAvoid = enabled;
                            showToast(context.getString(R.string.set_colission_avoid_sucess));
                        } else {
                            showToast(context.getString(R.string.set_collission_avoid_failed));
                        }

                        context.updateDroneParam();
                    }
                });

            }else{
                showToast(context.getString(R.string.aircraft_has_no_collision_avoid));
            }

        }

    }

    /**
     * Step 0 of flightRun. It succeeds at once without a payload or when the camera is idle, and
     * otherwise stops interval shooting (status 1) or recording (status 2).
     */
    private void checkCamera() {

        // 检查相机状态
        mFeedBack = 0 + 0;

        // mCameraStatus starts at -1. Until the first system-state report, a payload camera falls
        // to the final else and yields -2, which ends the sequence.
        if(mMission.getCameraModel().payload != 0 && mCameraStatus != 0) {

            // 正在拍照
            if(mCameraStatus == 0 + 1) {

                Camera camera = null;

                camera = CaptureApplication.getCameraInstance();

                if (camera == null) {
                    mFeedBack = 0 - 1;
                    return;
                }

                // 停止拍照
                camera.stopShootPhoto(new CommonCallbacks.CompletionCallback() {

                    @Override
                    public void onResult(DJIError error) {

                        if (error == null) {
                            mFeedBack = 0 + 1;
                        } else {
                            // A timeout gives -1, so flightRun retries after 2 s; any other error
                            // gives -2.
                            if (error == DJIError.COMMON_TIMEOUT) {
                                mFeedBack = 0 - 1;
                            } else {
                                mFeedBack = 0 - 2;
                            }
                        }

                    }
                });

            }else if(mCameraStatus == 0 + 2) {

                Camera camera = null;

                camera = CaptureApplication.getCameraInstance();

                if (camera == null) {
                    mFeedBack = 0 - 1;
                    return;
                }

                // 停止录像
                camera.stopRecordVideo(new CommonCallbacks.CompletionCallback() {

                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            mFeedBack = 0 + 1;
                        } else {
                            if (error == DJIError.COMMON_TIMEOUT) {
                                mFeedBack = 0 - 1;
                            } else {
                                mFeedBack = 0 - 2;
                            }
                        }
                    }
                });

            }else{
                mFeedBack = 0 - 2;
            }

        }else{
            mFeedBack = 0 + 1;
        }

    }

    public void startShootPhoto() {

        // In video mode or without a payload, lastTakenTime starts now, so the capture timer
        // records its first capture one interval after shooting starts.
        if(mMission.getCaptureMode() == 0 + 1 || mMission.getCameraModel().payload == 0) {
            lastTakenTime = System.currentTimeMillis();
        }

        // && binds tighter than ||. Shooting is skipped without a payload, for waypoint missions
        // on firmware at or above min_hardware_version, or in point mode 1.
        if (mMission.getCameraModel().payload == 0 || !mUseVirtualStick && mHardwarePackageVersion.compareTo(min_hardware_version) >= 0 || mMission.getPointMode() == 1) {
            // 不需要拍照
            mFeedBack = 0 + 1;
            return;
        }

        // Already shooting intervals (photo mode) or recording (video mode) counts as success
        // without a new request.
        if(mMission.getCaptureMode() == 0 + 0) {

            if(mCameraStatus == 0 + 1) {
                mFeedBack = 0 + 1;
                showToast(context.getString(R.string.start_shoot_photo)+context.getString(R.string.successfully));
                return;
            }

        }else if(mCameraStatus == 0 + 2) {

            mFeedBack = 0 + 1;
            showToast(context.getString(R.string.start_record_video)+context.getString(R.string.successfully));
            return;

        }

        mFeedBack = 0;

        Camera camera = null;

        camera = CaptureApplication.getCameraInstance();

        if (camera == null) {
            mFeedBack = 0 - 1;
            return;
        }

        showToast(context.getString(R.string.prepare_start_shoot_photo));

        if(mMission.getCaptureMode() == 0 + 0) {

            // Photo mode starts interval shooting. A timeout gives -1, which the
            // WAIT_START_SHOOT_PHOTO step retries.
            camera.startShootPhoto(new CommonCallbacks.CompletionCallback() {

                @Override
                public void onResult(DJIError error) {

                    if (error == null) {

                        mFeedBack = 0 + 1;

                        showToast(context.getString(R.string.start_shoot_photo) + context.getString(R.string.successfully));

                    }else{

                        String error_info = context.getString(R.string.start_shoot_photo) + error.getDescription();

                        showToast(error_info);

                        logError(error_info);

                        if (error == DJIError.COMMON_TIMEOUT) {
                            mFeedBack = 0 - 1;
                        } else {
                            mFeedBack = 0 - 2;
                        }
                    }
                }
            });

        }else{

            // Video mode starts recording, with the same timeout and failure codes.
            camera.startRecordVideo(new CommonCallbacks.CompletionCallback() {

                @Override
                public void onResult(DJIError error) {

                    if (error == null) {

                        mFeedBack = 0 + 1;

                        showToast(context.getString(R.string.start_record_video) + context.getString(R.string.successfully));

                    } else {

                        String error_info = context.getString(R.string.start_record_video) + error.getDescription();

                        showToast(error_info);

                        logError(error_info);

                        if (error == DJIError.COMMON_TIMEOUT) {
                            mFeedBack = 0 - 1;
                        } else {
                            mFeedBack = 0 - 2;
                        }

                    }
                }
            });

        }

    }

    public void stopShootPhoto() {

        // Same skip rules as startShootPhoto, with mission type 9 also skipped.
        if (mMission.getMissionType() == 9 || mMission.getCameraModel().payload == 0 || !mUseVirtualStick && mHardwarePackageVersion.compareTo(min_hardware_version) >= 0 || mMission.getPointMode() == 1) {
            mFeedBack = 0 + 1;
            return;
        }

        // An idle camera needs no stop.
        if(mCameraStatus == 0 + 0) {

            mFeedBack = 0 + 1;

            return;

        }else{

            mFeedBack = 0 + 0;

            Camera camera = null;

            camera = CaptureApplication.getCameraInstance();

            if (camera == null) {
                mFeedBack = 0 - 1;
                return;
            }

            // The stop request matches the capture mode: photo shooting for mode 0, recording
            // otherwise.
            if(mMission.getCaptureMode() == 0 + 0) {
                // 停止拍照
                camera.stopShootPhoto(new CommonCallbacks.CompletionCallback() {

                    @Override
                    public void onResult(DJIError error) {

                        if (error == null) {
                            mFeedBack = 0 + 1;
                        } else {

                            String error_info = context.getString(R.string.end_shoot_photo) + error.getDescription();

                            showToast(error_info);

                            logError(error_info);

                            if (error == DJIError.COMMON_TIMEOUT) {
                                mFeedBack = 0 - 1;
                            } else {
                                mFeedBack = 0 - 2;
                            }

                        }
                    }

                });
            }else{
                // 停止录像
                camera.stopRecordVideo(new CommonCallbacks.CompletionCallback() {

                    @Override
                    public void onResult(DJIError error) {

                        if (error == null) {
                            mFeedBack = 0 + 1;
                        } else {

                            String error_info = context.getString(R.string.stop_record_video) + error.getDescription();

                            showToast(error_info);

                            logError(error_info);

                            if (error == DJIError.COMMON_TIMEOUT) {
                                mFeedBack = 0 - 1;
                            } else {
                                mFeedBack = 0 - 2;
                            }

                        }
                    }
                });
            }

        }

    }

    /**
     * Works only while executing. The virtual-stick path marks the pause whatever the callback
     * reports, while the operators do so only on success.
     */
    public void pauseCurrentMission() {

        if(!mExecuting) {
            return;
        }

        if(mUseVirtualStick) {

            if(vsMissionController == null) {
                return;
            }

            vsMissionController.pauseMission(new VSMissionController.Callback() {

                @Override
                public void onResult(boolean success) {
                    showToast(context.getString(R.string.puase_mission_finish));
                    mExecutingPause = true;
                    context.updatePauseStatus();
                }
            });

        }else if(mUseMissionV2) {

            if(mMissionManager2 == null) {
                return;
            }

            mMissionManager2.interruptMission(new CommonCallbacks.CompletionCallback<DJIWaypointV2Error>() {
                @Override
                public void onResult(DJIWaypointV2Error error) {
                    if(error == null) {
                        showToast(context.getString(R.string.puase_mission_finish));
                        mExecutingPause = true;
                        context.updatePauseStatus();
                    }else{
                        String info = context.getString(R.string.pause_mission) + error.getDescription();
                        showToast(info);
                    }
                }
            });

        }else {

            if(mMissionManager == null) {
                return;
            }

            mMissionManager.pauseMission(new CommonCallbacks.CompletionCallback() {

                @Override
                public void onResult(DJIError error) {
                    if(error == null) {
                        showToast(context.getString(R.string.puase_mission_finish));
                        mExecutingPause = true;
                        context.updatePauseStatus();
                    }else{
                        String info = context.getString(R.string.pause_mission) + error.getDescription();
                        showToast(info);
                    }
                }
            });

        }

    }

    /**
     * The virtual-stick resume is sent without waiting for a result, and the pause flag clears at
     * once.
     */
    public void resumeCurrentMission() {

        if(!mExecuting) {
            return;
        }

        if(mUseVirtualStick) {

            if(vsMissionController == null) {
                return;
            }

            vsMissionController.resumeMisison();
            mExecutingPause = false;
            context.updatePauseStatus();

        }else if(mUseMissionV2){

            if(mMissionManager2 == null) {
                return;
            }

            mMissionManager2.recoverMission(new CommonCallbacks.CompletionCallback<DJIWaypointV2Error>() {
                @Override
                public void onResult(DJIWaypointV2Error error) {
                    if(error == null) {
                        showToast(context.getString(R.string.resume_mission_finish));
                        mExecutingPause = false;
                        context.updatePauseStatus();
                    }else{
                        String info = context.getString(R.string.resume_mission) + error.getDescription();
                        showToast(info);
                    }
                }
            });

        }else{

            if(mMissionManager == null) {
                return;
            }

            mMissionManager.resumeMission(new CommonCallbacks.CompletionCallback() {

                @Override
                public void onResult(DJIError error) {
                    if(error == null) {
                        showToast(context.getString(R.string.resume_mission_finish));
                        mExecutingPause = false;
                        context.updatePauseStatus();
                    }else{
                        String info = context.getString(R.string.resume_mission) + error.getDescription();
                        showToast(info);
                    }
                }
            });

        }

    }

    /**
     * Stops whatever is in progress, in priority order: a running mission, a landing, go-home, and
     * finally a takeoff sequence that has not yet started executing.
     */
    public void stopCurrentMission() {

        if(mFlightController == null) {
            showToast(context.getString(R.string.no_aircraft));
            return;
        }

        if(mExecuting) {

            if(mUseVirtualStick) {

                if(vsMissionController != null) {
                    vsMissionController.stopMission(new VSMissionController.Callback() {
                        @Override
                        public void onResult(boolean success) {
                            showToast(context.getString(R.string.stop_mission_finish));
                            changeExecuteStatus(false);
                        }
                    });
                }

            }else if(mUseMissionV2) {

                if(mMissionManager2 != null) {
                    mMissionManager2.stopMission(new CommonCallbacks.CompletionCallback<DJIWaypointV2Error>() {
                        @Override
                        public void onResult(DJIWaypointV2Error error) {
                            if (error == null) {
                                showToast(context.getString(R.string.stop_mission_finish));
                                changeExecuteStatus(false);
                            } else {
                                String info = context.getString(R.string.stop_mission) + error.getDescription();
                                logError(info);
                                showToast(info);
                            }
                        }
                    });
                }

            }else{

                if(mMissionManager != null) {
                    mMissionManager.stopMission(new CommonCallbacks.CompletionCallback() {

                        @Override
                        public void onResult(DJIError error) {
                            if (error == null) {
                                showToast(context.getString(R.string.stop_mission_finish));
                                changeExecuteStatus(false);
                            } else {
                                String info = context.getString(R.string.stop_mission) + error.getDescription();
                                logError(info);
                                showToast(info);
                            }
                        }
                    });
                }

            }

        }else{

            if(mLanding) {

                mFlightController.cancelLanding(new CommonCallbacks.CompletionCallback() {

                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            showToast(context.getString(R.string.cancel_landing_finish));
                            mLanding = false;
                        } else {
                            String info = context.getString(R.string.cancel_landing) + error.getDescription();
                            logError(info);
                            showToast(info);
                        }
                    }
                });

            }else if(mGohoming) {

                mFlightController.cancelGoHome(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if(error == null) {
                            showToast(context.getString(R.string.cancel_gohome_finish));
                            mGohoming = false;
                        }else{
                            String info = context.getString(R.string.cancel_gohome) + error.getDescription();
                            logError(info);
                            showToast(info);
                        }
                    }
                });

            }else{

                if(mCurrentStep > 0) {
                    // Only flags the cancel. flightRun sees it on its next pass and runs its
                    // cleanup.
                    mCancelTakingOff = true;
                }

            }

        }

    }

    /**
     * Stops a running mission or cancels go-home first, then starts landing from the success
     * callback. A landing in progress is left alone.
     */
    public void stopAndLandHere() {

        if(mFlightController == null) {
            showToast(context.getString(R.string.no_aircraft));
            return;
        }

        if(mLanding) {
            return;
        }

        if(mExecuting) {

            if(mUseVirtualStick) {

                vsMissionController.stopMission(new VSMissionController.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        changeExecuteStatus(false);
                        landHere();
                    }
                });

            }else if(mUseMissionV2) {

                if(mMissionManager2 != null) {
                    mMissionManager2.stopMission(new CommonCallbacks.CompletionCallback<DJIWaypointV2Error>() {
                        @Override
                        public void onResult(DJIWaypointV2Error error) {
                            if (error == null) {
                                changeExecuteStatus(false);
                                landHere();
                            } else {
                                String info = context.getString(R.string.stop_mission) + error.getDescription();
                                logError(info);
                                showToast(info);
                            }
                        }
                    });
                }

            }else{

                if(mMissionManager != null) {
                    mMissionManager.stopMission(new CommonCallbacks.CompletionCallback() {

                        @Override
                        public void onResult(DJIError error) {
                            if (error == null) {
                                changeExecuteStatus(false);
                                landHere();
                            } else {
                                String info = context.getString(R.string.stop_mission) + error.getDescription();
                                logError(info);
                                showToast(info);
                            }
                        }
                    });
                }

            }

        }else {

            if (mGohoming) {

                mFlightController.cancelGoHome(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            showToast(context.getString(R.string.cancel_gohome_finish));
                            mGohoming = false;
                            landHere();
                        } else {
                            String info = context.getString(R.string.cancel_gohome) + error.getDescription();
                            logError(info);
                            showToast(info);
                        }
                    }
                });

            } else {

                landHere();

            }

        }

    }

    /**
     * Stops a mission or cancels a landing first, then starts go-home from the success callback.
     * An active go-home returns at once.
     */
    public void stopAndGohome(){
        if(mFlightController == null){
            showToast(context.getString(R.string.no_aircraft));
            return;
        }

        if(mGohoming) return;

        if(mExecuting){
            if(mUseVirtualStick){
                vsMissionController.stopMission(new VSMissionController.Callback() {
                    @Override
                    public void onResult(boolean stopRes) {
                        changeExecuteStatus(false);
                        goHome();
                    }
                });

            }else if(mUseMissionV2){
                if(mMissionManager2 == null) return;

                mMissionManager2.stopMission(new CommonCallbacks.CompletionCallback<DJIWaypointV2Error>() {
                    @Override
                    public void onResult(DJIWaypointV2Error djiError) {
                        if(djiError == null){
                            changeExecuteStatus(false);
                            goHome();
                        }else{
                            String result = context.getString(R.string.stop_mission) + djiError.getDescription();
                            logError(result);
                            showToast(result);
                        }
                    }
                });
            }else{
                if(mMissionManager == null) return;

                mMissionManager.stopMission(new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError djiError) {
                        if(djiError == null){
                            changeExecuteStatus(false);
                            goHome();
                        }else{
                            String result = context.getString(R.string.stop_mission) + djiError.getDescription();
                            logError(result);
                            showToast(result);
                        }
                    }
                });
            }
        }else if(mLanding){
            mFlightController.cancelLanding(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if(djiError == null){
                        showToast(context.getString(R.string.cancel_landing_finish));
                        mLanding = false;
                        goHome();
                    }else{
                        String result = context.getString(R.string.cancel_landing) + djiError.getDescription();
                        logError(result);
                        showToast(result);
                    }
                }
            });

        }else{
            goHome();
        }
    }

    /**
     * Codes 0, 1 and 2 map to hover, landing and go home. Any other value is sent as UNKNOWN and
     * is cached only if the SDK accepts it.
     */
    public void setLostAction(final int lostAction){
        if(mFlightController == null) return;
        if(mConLostAction == lostAction) return;

        ConnectionFailSafeBehavior failSafeBehavior = ConnectionFailSafeBehavior.UNKNOWN;

        switch(lostAction){
            case 0:
                failSafeBehavior = ConnectionFailSafeBehavior.HOVER;
                break;
            case 1:
                failSafeBehavior = ConnectionFailSafeBehavior.LANDING;
                break;
            case 2:
                failSafeBehavior = ConnectionFailSafeBehavior.GO_HOME;
                break;
        }

        mFlightController.setConnectionFailSafeBehavior(failSafeBehavior, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if(djiError == null){
                    mConLostAction = lostAction;
                    showToast(context.getString(R.string.set_lost_action_sucess));
                }else
                    showToast(context.getString(R.string.set_lost_action) + djiError.getDescription());
                context.updateDroneParam();
            }
        });
    }

    /**
     * Skipped while RTK is enabled, because rtkCallback supplies home then. An out-of-range home
     * is reported as none.
     */
    public void getHomePoint(){
        if(mFlightController == null){
            showToast(context.getString(R.string.no_aircraft));
            return;
        }

        if(mRtkEnabled) return;

        mFlightController.getHomeLocation(new CommonCallbacks.CompletionCallbackWith<LocationCoordinate2D>() {
            @Override
            public void onSuccess(LocationCoordinate2D locationCoordinate2D) {
                if(AMapUtil.checkGpsCoordinate(locationCoordinate2D.getLatitude(), locationCoordinate2D.getLongitude())){
                    mHomeLatitude = locationCoordinate2D.getLatitude();
                    mHomeLongitude = locationCoordinate2D.getLongitude();
                    showToast(context.getString(R.string.get_home_point_finished));
                    context.updateHomeLocation(mHomeLatitude, mHomeLongitude);
                    context.updateDroneParam();
                }else{
                    showToast(context.getString(R.string.no_home));
                }
            }

            @Override
            public void onFailure(DJIError djiError) {
                showToast(context.getString(R.string.no_home) + djiError.getDescription());
            }
        });
    }

    public double getHomeAltitude(){
        return mHomeAltitude;
    }

    public double getHomeAboveGround(){
        return mHomeAboveGround;
    }

    /**
     * Sets the home ground height from the DEM at the home point, or 0 for no DEM or a nodata
     * cell. It does nothing while home is unknown.
     */
    public void updateHomeAltitude(){

        DEMTile dem = mMission.getDemTile();

        if(!AMapUtil.checkGpsCoordinate(mHomeLatitude, mHomeLongitude)) return;

        if(!dem.isEmpty()){
            float homeHeight = dem.getHeight(mHomeLatitude, mHomeLongitude);
            if(homeHeight == dem.nodata){
                setHomeAltitude(0);
            }else{
                setHomeAltitude(homeHeight);
            }

        }else{
            setHomeAltitude(0);
        }

    }

    /**
     * The cache and the UI take the new home only after the aircraft accepts it. The drone
     * parameters are refreshed after any reply.
     */
    public void setHomePoint(final double latitude, final double longitude){
        if(mFlightController == null){
            showToast(context.getString(R.string.no_aircraft));
            return;
        }

        LocationCoordinate2D newHome = new LocationCoordinate2D(latitude, longitude);
        mFlightController.setHomeLocation(newHome, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if(djiError == null){
                    lockDroneLocation.lock();
                    mHomeLatitude = latitude;
                    mHomeLongitude = longitude;
                    lockDroneLocation.unlock();
                    context.updateHomeLocation(mHomeLatitude, mHomeLongitude);
                    context.showToast(context.getString(R.string.set_home_success));
                }
                context.updateDroneParam();
            }
        });
    }

    /**
     * On success, home takes the position cached at callback time, which the aircraft was asked to
     * use as its new home.
     */
    public void setHomePoint(){
        if(mFlightController == null){
            showToast(context.getString(R.string.no_aircraft));
            return;
        }

        mFlightController.setHomeLocationUsingAircraftCurrentLocation(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if(djiError == null){
                    lockDroneLocation.lock();
                    mHomeLatitude = droneLocationLat;
                    mHomeLongitude = droneLocationLng;
                    lockDroneLocation.unlock();
                    context.updateHomeLocation(mHomeLatitude, mHomeLongitude);
                    context.showToast(context.getString(R.string.set_home_success));
                }
                context.updateDroneParam();
            }
        });
    }

    public void setHomeAltitude(double value){

        lockDroneLocation.lock();
        mHomeAltitude = value;
        lockDroneLocation.unlock();
    }

    /**
     * The offset is written without lockDroneLocation, unlike setHomeAltitude.
     */
    public void setHomeAboveGround(double value){
        if(mHomeAboveGround != value){
            mHomeAboveGround = value;
        }
    }

    //compass calibration
    public boolean startHorizonCalibrate(){
        // Starts calibration without registering calibrateCallback, so no state updates reach the
        // UI.
        if(mFlightController == null) return false;

        Compass compass = mFlightController.getCompass();
        if(compass == null) return false;

        compass.startCalibration(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if(djiError == null)
                    context.showToast(context.getString(R.string.start_calibrate));
            }
        });
        return true;
    }

    /**
     * The state callback is attached only after the start succeeds, so updates follow a
     * calibration that actually runs.
     */
    public boolean startCompassCalibrate(){
        if(mFlightController == null) return false;

        final Compass compass = mFlightController.getCompass();
        if(compass == null) return false;

        compass.startCalibration(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if(djiError == null){
                    compass.setCalibrationStateCallback(calibrateCallback);
                    context.showToast(context.getString(R.string.start_calibrate));
                }
            }
        });
        return true;
    }

    /**
     * The state callback is removed before the stop request, so no update arrives after it.
     */
    public boolean stopCompassCalibrate(){
        if(mFlightController == null) return false;

        Compass compass = mFlightController.getCompass();
        if(compass == null) return false;

        compass.setCalibrationStateCallback(null);
        compass.stopCalibration(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if(djiError == null)
                    context.showToast(context.getString(R.string.stop_calibrate));
            }
        });

        return true;
    }

    /**
     * Returns the same value as getHomeAboveGround.
     */
    public double getHoemAboveGround(){
        return mHomeAboveGround;
    }

    /**
     * Checks, in order, for an aircraft, an idle sequence, no go-home, storage space, the compass,
     * a known home, height limits, a non-empty segment and DEM cover at home. On success it stores
     * the home ground height.
     */
    public boolean canExecuteMission(){
        if(mFlightController == null){
            showToast(context.getString(R.string.no_aircraft));
            return false;
        }

        if(mCurrentStep > 0){
            showToast(context.getString(R.string.executing_mission));
            return false;
        }

        if(mGohoming){
            showToast(context.getString(R.string.go_homeing));
            return false;
        }

        // Storage is checked only when its total is known (above 0). For example, SD selected with
        // total 64000 and remaining 0 is refused.
        if(mStorageLocation == 0 && mTotalSD > 0 && mRemainSD <= 0 ||
                mStorageLocation == 1 && mTotalStorage > 0 && mRemainStorage <= 0){
            showToast(context.getString(R.string.sdcard_remain_empty));
            return false;
        }

        if(compassError){
            showToast(context.getString(R.string.compass_error));
            return false;
        }

        if(!AMapUtil.checkGpsCoordinate(mHomeLatitude, mHomeLongitude)){
            showToast(context.getString(R.string.no_home));
            // An unknown home triggers a background read, so a later attempt can pass this check.
            Runnable goHomeRun = new Runnable() {
                @Override
                public void run() {
                    getHomePoint();
                }
            };
            new Thread(goHomeRun).start();
            return false;
        }

        // Mission modes 0 and 1 check the flight height; mode 2 checks the highest building height
        // against the limit.
        if((mMission.getMissionMode() < 2 && mMission.getFlightHeight() > mMaxFlightHeight) ||
                (mMission.getMissionMode() == 2 && mMission.getMaxBuildingHeight() > mMaxFlightHeight)){
            showToast(String.format(context.getString(R.string.flight_height_exceed_limit), mMaxFlightHeight));
            return false;
        }

        // A segment whose start is not before its end has already been flown.
        if(mMission.getStartPoint(mCurrentMode) >= mMission.getEndPoint(mCurrentMode)){
            showToast(context.getString(R.string.mission_flight_over));
            return false;
        }

        DEMTile dem = mMission.getDemTile();

        if(!dem.isEmpty()){
            float homeHeight = dem.getHeight(mHomeLatitude, mHomeLongitude);
            // A home outside the DEM data is refused, because every terrain-relative height
            // depends on it.
            if(homeHeight == dem.nodata){
                showToast(context.getString(R.string.home_no_dem_warning));
                return false;
            }else{
                setHomeAltitude(homeHeight);
            }

        }else{
            setHomeAltitude(0);
        }
       return true;
    }

    /**
     * Mission type 9 always flies by virtual stick. Types 0 and 5 do so on the Air 2 and Mini
     * families.
     */
    public boolean needVirtualStick(){
        int type = mMission.getMissionType();
        if(type == 9) return true;

        if(type == 0 || type == 5){
            if(isMavicAir2() || isMavicMini()) return true;
        }
        return false;
    }

    /**
     * Clears any previous build, then picks virtual stick, V2 or V1. It returns whether a mission
     * was built.
     */
    public boolean prepareMission(){
        mCurrentMission = null;
        mCurrentMission2 = null;
        vsWayPoints = null;

        if(needVirtualStick()){
            return initVirtualStickMission();
        }

        mUseVirtualStick = false;

        if(mUseMissionV2){
            return initWaypointMission2();
        }else{
            return initWaypointMission();
        }
    }

    /**
     * Stop is available while executing, returning home or landing.
     */
    public boolean canStop(){
        return mExecuting || mGohoming || mLanding;
    }

    /**
     * Go-home is offered only while the motors run.
     */
    public boolean canGohome(){
        if(mMotorOn){
          return true;
        }
        return false;
    }

    /**
     * User confirmation. It releases step 8 with success, so the next generic pass calls
     * startMission.
     */
    public void doTakeOff(){
        if(mCurrentStep == 8){
            mFeedBack = 1;
            mCurrentStep ++;
        }
    }

    /**
     * Each call starts a new flightRun thread. canExecuteMission refuses while mCurrentStep > 0,
     * which keeps two sequences from overlapping.
     */
    public void takeOff(){
        mCurrentStep = 0;
        mRetry = 0;
        mCancelTakingOff = false;
        context.disableUI();
        new Thread(flightRun).start();
    }

    public double getSafeHeight(){
        return mSafeHeight;
    }

    /**
     * The new value applies to the next mission build.
     */
    public void setSafeHeight(double newValue){
        if(newValue != mSafeHeight){
            mSafeHeight = newValue;
        }
    }


    public WaypointMission getCurrentMission(){
        return mCurrentMission;
    }
    public WaypointV2Mission getCurrentMission2(){
        return mCurrentMission2;
    }

    /**
     * Point list passed to the virtual-stick controller, including the inserted climb point. It is
     * null until initVirtualStickMission succeeds.
     */
    public List<RockyWayPoint> getVsWayPoints(){
        return vsWayPoints;
    }

    /**
     * Writes an "error@" line to the user log.
     */
    private void logError(String msg){
        CaptureApplication.getUserInstance().log(String.format("error@%s", msg));
    }

    /**
     * Builds the V2 mission and its action list for the current segment. It checks DEM cover,
     * height range, radius and go-home height, optionally adds a climb point, and estimates
     * length, time and capture count.
     */
    public boolean initWaypointMission2() {
        // A project without a positive id is saved first.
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
                // The check treats y0 as the upper latitude edge and y0 + deltaY * ny as the lower
                // one. Any waypoint outside the tile stops the build.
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
        // Heights are made relative to the takeoff point. The highest must not exceed
        // mMaxFlightHeight, and the lowest must not be below -200.
        for (int i = 0; i < mCurrentWaypoints.size(); i++) {
            double ph = mCurrentWaypoints.get(i).altitude - mHomeAltitude - mHomeAboveGround;
            if (ph < min_height) min_height = ph;
            if (ph > max_height) max_height = ph;
        }
        if (max_height > mMaxFlightHeight) {
            showToast(String.format(context.getString(R.string.waypoint_height_too_high),
                    (int) max_height, mMaxFlightHeight));
            return false;
        }
        if (min_height < -200.0) {
            showToast(String.format(context.getString(R.string.waypoint_height_too_low),
                    (int) min_height));
            return false;
        }

        // Home is projected at altitude 0 to measure waypoint distances for the radius limit.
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
        // Finish codes 0 to 3 map to none, go home, auto land and first waypoint. Any other code
        // means no action.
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
        // One pass, with a fixed 15 m/s maximum speed and a safe approach to the first waypoint.
        mBuilder.setRepeatTimes(1);
        mBuilder.setFinishedAction(finishedAction);
        mBuilder.setAutoFlightSpeed(mFlightSpeed);
        mBuilder.setMaxFlightSpeed(15.0f);
        mBuilder.setGotoFirstWaypointMode(WaypointV2MissionTypes.MissionGotoWaypointMode.SAFELY);
        mBuilder.setExitMissionOnRCSignalLostEnabled(mLostExitMission);

        // Copies of the first and last waypoints, in relative height, used in the time estimate
        // for the approach and the return.
        RockyWayPoint p1 = new RockyWayPoint(mCurrentWaypoints.get(0));
        RockyWayPoint p2 = new RockyWayPoint(mCurrentWaypoints.get(mCurrentWaypoints.size() - 1));
        p1.altitude -= (mHomeAltitude + mHomeAboveGround);
        p2.altitude -= (mHomeAltitude + mHomeAboveGround);

        // Defaults: one capture per second of flight. For example, at 5 m/s the capture distance
        // is 5.
        mCaptureDistance = mFlightSpeed;
        mCaptureInterval = 1.0f;
        mCaptureCount = 0;
        mFirstWaypointIndex = 0;
        // The first waypoint with a photo action sets the spacing. Action 32 gives a distance (20
        // at 5 m/s means a 4 s interval), and actions 8 and 16 give an interval (2 s at 5 m/s
        // means 10 m).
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
        // In point mode every action-8 waypoint is one capture.
        if (mPointMode == 1) {
            for (int i = 0; i < mCurrentWaypoints.size(); i++) {
                if (mCurrentWaypoints.get(i).action == 8) {
                    mCaptureCount++;
                }
            }
        }

        FlightRecorder.FlightStatus mAircraft = getFlightStatus();
        double mScanPathLength = 0;
        // The climb logic runs for mission types 1 and 4, and for any mission with a DEM.
        if (mMissionType == 1 || mMissionType == 4 || !isDemEmpty) {
            do {
                if (!isDemEmpty) {
                    // The hull input holds aircraft, home, then each waypoint as latitude,
                    // longitude pairs. For 10 waypoints that is 24 values.
                    int nb = 2;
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
                    // Clearance is the smaller of the safe height and the flight height, for
                    // example min(500, 80) = 80 above the highest terrain.
                    double s_height = Math.min(mSafeHeight, mMission.getFlightHeight());
                    max_height = mDemTile.getMaxHeightConvex(poly) + s_height -
                            mHomeAltitude - mHomeAboveGround;
                }

                // The go-home height must clear the highest point that was found; otherwise the
                // build is refused.
                if (mGoHomeHeight < max_height) {
                    showToast(String.format(context.getString(R.string.go_home_height_warning),
                            max_height));
                    return false;
                }
                // Without a DEM the climb height is the go-home height. With one it is the highest
                // terrain on the line to the first waypoint plus the flight height, clamped
                // between the flight height and the go-home height.
                double initHeight = mGoHomeHeight;
                if (!isDemEmpty) {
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
                    // The climb point is offset from the first waypoint by twice ONE_METER_OFFSET
                    // in both latitude and longitude. It uses the straight approach path mode.
                    WaypointV2.Builder wpBuilder = new WaypointV2.Builder();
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
                    // The climb from the first waypoint up to initHeight is added to the path
                    // length.
                    mScanPathLength += initHeight - p1.altitude;
                    p1 = new RockyWayPoint(lat, lon, initHeight);
                    EcefUtil.projPoint(p1);
                    mFirstWaypointIndex++;
                }
            } while (false);
        }

        // Action ids start at 1 and grow by one for each action added.
        mCurrentActionList2 = new ArrayList<>();
        double mCaptureLen = 0.0;
        int mActionIndex = 1;
        for (int index = 0; index < mCurrentWaypoints.size(); index++) {
            RockyWayPoint rockyWp = mCurrentWaypoints.get(index);
            WaypointV2.Builder wpBuilder = new WaypointV2.Builder();
            wpBuilder.setCoordinate(new LocationCoordinate2D(rockyWp.latitude, rockyWp.longitude));
            wpBuilder.setAltitude(rockyWp.altitude - mHomeAltitude - mHomeAboveGround);
            // Headings are brought into -180 to 180: 270 becomes -90.
            float yaw = (float) rockyWp.direction;
            if (yaw > 180) yaw -= 360;
            if (yaw < -180) yaw += 360;
            // && binds tighter than ||, so automatic heading applies to camera direction 2 or 5 in
            // type 0, and to every type-7 mission.
            if ((mCameraDirection == 2 || mCameraDirection == 5) &&
                    mMissionType == 0
                    || mMissionType == 7) {
                wpBuilder.setHeadingMode(WaypointV2MissionTypes.WaypointV2HeadingMode.AUTO);
            } else {
                wpBuilder.setHeadingMode(WaypointV2MissionTypes.WaypointV2HeadingMode.WAYPOINT_CUSTOM);
                wpBuilder.setHeading(yaw);
            }
            wpBuilder.setAutoFlightSpeed(mFlightSpeed);

            // The first waypoint in the builder gets the straight approach mode. When a climb
            // point was added first, the count is already 1 and the first plan waypoint takes the
            // middle branch.
            if (mBuilder.getWaypointCount() == 0) {
                wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.GOTO_FIRST_POINT_ALONG_STRAIGHT_LINE);
                wpBuilder.setDampingDistance(0.2f);
            } else if (index == mCurrentWaypoints.size() - 1) {
                wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.STRAIGHT_OUT);
                wpBuilder.setDampingDistance(0.2f);
            } else {
                // Path mode 2 gives a curvature-continuous pass, 3 a straight line with a stop,
                // and anything else a coordinated turn.
                if (rockyWp.pathmode == 2) {
                    wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.CURVATURE_CONTINUOUS_PASSED);
                } else {
                    if (rockyWp.pathmode == 3) {
                        wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.GOTO_POINT_STRAIGHT_LINE_AND_STOP);
                    } else
                        wpBuilder.setFlightPathMode(WaypointV2MissionTypes.WaypointV2FlightPathMode.COORDINATE_TURN);
                }
                if (mPointMode == 0) {
                    // Index 0 reaches this branch only when a climb point comes before it, and
                    // then gets the 0.2 damping distance.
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
                // The turn direction comes from the heading change wrapped to 0 to 360. Below 179
                // it is clockwise and above 181 counter-clockwise; for example, 90 to 300 gives
                // 210, counter-clockwise.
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
                    // Near a half turn, the cross product of the incoming and outgoing legs
                    // decides. East then north gives +1, so counter-clockwise. At index 0 no turn
                    // mode is set.
                    if (mc1 * ms2 - mc2 * ms1 >= 0.0)
                        wpBuilder.setTurnMode(WaypointV2MissionTypes.WaypointV2TurnMode.COUNTER_CLOCKWISE);
                    else
                        wpBuilder.setTurnMode(WaypointV2MissionTypes.WaypointV2TurnMode.CLOCKWISE);
                }

                // Photo mode counts legs that start at a photo waypoint; video mode counts legs
                // from the first capture waypoint on.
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
            do {
                // set camera pitch
                trigger = new WaypointTrigger.Builder()
                        .setTriggerType(ActionTypes.ActionTriggerType.REACH_POINT)
                        .setReachPointParam(new WaypointReachPointTriggerParam.Builder()
                                .setStartIndex(wp_index)
                                .build()
                        )
                        .build();
                // Every waypoint gets a gimbal action on arrival that rotates to the waypoint's
                // pitch with roll 0.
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
                // Photo actions start at this waypoint: 8 is a single photo on arrival, 32 a
                // distance interval and 16 a time interval.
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

            // The waypoint is added after its actions, so wp_index matched its position.
            mBuilder.addWaypoint(wpBuilder.build());
        }

        mCurrentMission2 = mBuilder.build();

        // In video mode, recording stops at the last waypoint of the built mission, with the next
        // free action id.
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

        // Point mode assumes 3 m/s. Otherwise the time is length over speed, and the capture count
        // is the capture length over distance rounded up: 1000 over 20 gives 50.
        mFlightLength = mScanPathLength;
        if (mPointMode == 1) {
            mFlightTime = mScanPathLength / 3.0;
        } else {
            mFlightTime = mScanPathLength / mFlightSpeed;
            mCaptureCount = (int) Math.ceil(mCaptureLen / mCaptureDistance);
        }

        // The approach adds horizontal distance over speed plus height change over 5. The return
        // adds the climb to the go-home height and the descent: 100 m at 5 m/s with go-home 60
        // from 40 adds 20 + (60 + 20)/5 = 36 s.
        RockyWayPoint p0 = new RockyWayPoint(mAircraft.latitude, mAircraft.longitude, mAircraft.altitude);
        EcefUtil.projPoint(p0);
        // add the time to reach the first waypoint and to return home
        mFlightTime += (RockyWayPoint.dist2(p0, p1) / mFlightSpeed +
                Math.abs(p1.altitude - p0.altitude) / 5.0);
        mFlightTime += (RockyWayPoint.dist2(p2, mHome) / mFlightSpeed +
                (mGoHomeHeight + Math.abs(mGoHomeHeight - p2.altitude)) / 5.0);
        return true;
    }

    /**
     * Builds the point list for virtual-stick flight. It rewrites the altitudes of the list
     * returned by getCurrentMission to relative heights and may insert a climb point into it, then
     * hands that list over as vsWayPoints.
     */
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
        // Same DEM cover test as the waypoint builders; one point outside the tile stops the
        // build.
        if (!demTile.isEmpty()) {
            boolean extend = false;
            for (int i = 0; i < mList.size(); i++) {
                RockyWayPoint wp = mList.get(i);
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

        // Type 9 missions always use point mode.
        if (missionType == 9) {
           mode1 = 1;
        }

        mCaptureDistance = speed;
        mCaptureInterval = 1.0f;
        mCaptureCount = 0;

        mFirstWaypointIndex = 0;
        // In photo mode the spacing comes from the plan's capture distance. The interval is
        // distance over speed, for example 15 m at 5 m/s gives 3 s. Action 64 also marks the first
        // capture waypoint.
        if (mode2 == 0) {
            mCaptureDistance = (float) mMission.getCaptureDistance(mode);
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
                    mCaptureCount++;
                }
            }
        }

        double[] Ascii = null;
        double fullPathLength = 0.0;
        double fullPathLength2 = 0.0;
        // fullPathLength sums every leg. fullPathLength2 sums only capture legs: those starting at
        // a photo waypoint in photo mode, or from the first capture index on in video mode.
        for (int i = 0; i < mList.size(); i++) {
            RockyWayPoint wp = mList.get(i);
            if (i > 0) {
                RockyWayPoint first = mList.get(i - 1);
                double d = RockyWayPoint.dist(wp, first);
                fullPathLength += d;
                if (mode2 == 0) {
                    if (first.action == 8
                            || first.action == 32
                            || first.action == 16)
                        fullPathLength2 += d;
                }
                else {
                    if (i >= mFirstWaypointIndex)
                        fullPathLength2 += d;
                }
            }
        }

        FlightRecorder.FlightStatus status = getFlightStatus();

        // 需要时在航线前加入wp2
        if (missionType == 1
                || missionType == 4
                || !demTile.isEmpty()) {
            // Without a DEM the required height is the highest waypoint height.
            double h = maxHeight;
            if (!demTile.isEmpty()) {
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
                h = height + safeland - mHomeAltitude - mHomeAboveGround;
            }

            // The go-home height must cover the required height; otherwise the build is refused.
            int watchHeight = mGoHomeHeight;
            if (watchHeight < h) {
                showToast(String.format(context.getString(R.string.go_home_height_warning), h));
                return false;
            }

            double wp2_h = watchHeight;
            RockyWayPoint wp1 = mList.get(0);

            if (!demTile.isEmpty()) {
                // wp2高度取到第一航点航线上的最大地面高度加飞行高度，限制在飞行高度与返航高度之间
                double line_path = demTile.getMaxHeightLine(status.latitude, status.longitude, wp1.latitude, wp1.longitude);
                double h1 = line_path - mHomeAltitude - mHomeAboveGround + mMission.getFlightHeight();
                if (h1 > watchHeight)
                    h1 = watchHeight;
                if (h1 < mMission.getFlightHeight())
                    h1 = mMission.getFlightHeight();
                wp2_h = h1;
            }

            // A climb point is inserted when the first point lies more than 2 below the climb
            // height. The climb distance is added to the path length and the first capture index
            // is shifted.
            if (wp1.altitude < wp2_h - 2.0f) {
                RockyWayPoint wp2 = new RockyWayPoint(wp1.latitude + 0.00001798644, wp1.longitude + 0.00001798644, (float)wp2_h);
                wp2.pitch = 0;
                wp2.direction = wp1.direction;
                EcefUtil.projPoint(wp2);
                mList.add(0, wp2);
                fullPathLength += (wp2_h - wp1.altitude);
                mFirstWaypointIndex++;
            }
        }

        // Home at altitude 0 is used for the radius limit and the return-time estimate.
        RockyWayPoint wp1 = new RockyWayPoint(status.homeLatitude, status.homeLongitude, 0.0);
        EcefUtil.projPoint(wp1);

        if (mMaxFlightRadiusLimitation) {
            for (int i = 0; i < mList.size(); i++) {
                RockyWayPoint wp = mList.get(i);
                if (RockyWayPoint.dist(wp1, wp) > mMaxFlightRadius) {
                    showToast(context.getString(R.string.mission_extend_flight_radius));
                    return false;
                }
            }
        }

        // Point mode assumes 3 m/s; otherwise the plan speed is used, and the capture count is the
        // capture length over the capture distance, rounded up.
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

        mFlightTime += (RockyWayPoint.dist2(start, first) / speed + Math.abs(first.altitude - start.altitude) / 5.0);
        mFlightTime += (RockyWayPoint.dist2(last, wp1) / speed + (Math.abs(mGoHomeHeight - last.altitude) + mGoHomeHeight) / 5.0);

        // Only a successful build makes the virtual-stick path active.
        vsWayPoints = mList;
        mUseVirtualStick = true;

        return true;
    }

    /**
     * Builds the V1 mission for the current segment. It splits long legs, caps the waypoint count
     * and moves the plan's start or end point when it truncates, then applies the same climb,
     * radius and time logic as the V2 builder.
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
        // Only the first 99 waypoints are height-checked.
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

        // If any waypoint pitch is positive, gimbal pitch rotation is turned off and every
        // waypoint uses -90.
        boolean useGimbalPitch = true;
        for (int i=0; i<wpts.size(); i++) {
            RockyWayPoint point = wpts.get(i);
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

        // Point mode 0 flies curved paths and point mode 1 flies straight lines.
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

        // The capture spacing comes from the first photo waypoint, as in the V2 builder.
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
            // Headings are truncated to int and wrapped into -180 to 180.
            int heading = (int)wp.direction;
            if (heading>180) heading -= 360;
            if (heading<-180) heading += 360;
            waypoint.heading = heading;
            waypoint.speed = speed;

            // First, last and point-mode waypoints get a 0.2 corner radius; the others use their
            // own radius.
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

            // Photo actions are attached only in point mode or on firmware at or above
            // min_hardware_version; older firmware leaves capture to the flight thread.
            if (capture_mode == 0) {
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
                // Video recording starts at the first capture waypoint under the same firmware
                // rule.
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
                if (arc0 > maxArc)
                {
                     // A leg longer than maxArc is split into num = ceil(arc / 2000) parts. 4500
                     // gives 3, so two points are inserted, with height, heading and pitch
                     // interpolated.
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

                        // On new enough firmware, inserted points of types other than 2, 3, 4 and
                        // 6 keep photo shooting in photo mode, by time or by distance according to
                        // the interval mode.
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

                         // Each inserted point adds one num-th of the leg to the length. No more
                         // points are inserted once the list holds 97.
                         length += arc0 / num;
                         if (waypointList.size() >= 97) break;
                     }
                }
                else
                {
                    length += arc0;
                }

                // In photo mode a leg counts toward capture length when its starting waypoint has
                // a photo action. In video mode it counts when its index is at least
                // mFirstWaypointIndex.
                if (capture_mode == 0) {
                    if (wp0i.action == 8 || wp0i.action == 32 || wp0i.action == 16) {
                        cap_length += arc0;
                    }
                } else if (i >= mFirstWaypointIndex) {
                    cap_length += arc0;
                }
                // total_length counts whole legs and feeds the fraction used when the mission is
                // truncated.
                total_length += arc0;
            }
            waypointList.add(waypoint);

            // At 98 waypoints the build stops. The plan's end (or, in reverse, its start) moves by
            // total_length over the segment length: 3000 of 10000 from start 0 gives end 0.3.
            if (waypointList.size() >= 98) {
                if (reverse) {
                    mMission.setStartPoint(mode, mMission.getEndPoint(mode)-total_length/mMission.getFlightLength(mode));
                } else {
                    mMission.setEndPoint(mode, mMission.getStartPoint(mode)+total_length/mMission.getFlightLength(mode));
                }

                // The last kept waypoint becomes the return point for the time estimate.
                wp1 = new RockyWayPoint(wp);
                wp1.altitude -= mHomeAltitude + mHomeAboveGround;
                break;
            }
        }

        if (capture_mode == 1) {
            // The last waypoint stops recording, under the same firmware rule as the start.
            if (point_mode == 1 || mHardwarePackageVersion.compareTo(min_hardware_version) >= 0) {
                Waypoint waypoint = waypointList.get(waypointList.size()-1);
                waypoint.addAction(new WaypointAction(WaypointActionType.STOP_RECORD, 0));
            }
        }

        FlightRecorder.FlightStatus status = getFlightStatus();

        // Same climb logic as the V2 builder, applied to the built list, which includes any
        // inserted points.
        if (type == 1 || type == 4 || !tile.isEmpty()) {
            if (!tile.isEmpty()) {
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
                maxh = Math.min(mSafeHeight, mMission.getFlightHeight()) + tile.getMaxHeightConvex(xys) - mHomeAltitude - mHomeAboveGround;
            }

            if (mGoHomeHeight < maxh) {
                showToast(String.format(context.getString(R.string.go_home_height_secon_warning), maxh));
                return false;
            }

            double ht = mGoHomeHeight;
            Waypoint waypoint0 = waypointList.get(0);
            if (!tile.isEmpty()) {
                ht = tile.getMaxHeightLine(status.latitude, status.longitude, waypoint0.coordinate.getLatitude(), waypoint0.coordinate.getLongitude())
                        - mHomeAltitude - mHomeAboveGround + mMission.getFlightHeight();
                if (ht > mGoHomeHeight) {
                    ht = mGoHomeHeight;
                }
                if (ht < mMission.getFlightHeight()) {
                    ht = mMission.getFlightHeight();
                }
            }

            // The altitude of the first waypoint is already relative, so it is compared directly
            // with the climb height.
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

        if (mMaxFlightRadiusLimitation)
        {
            // Every waypoint, inserted ones included, is checked against the radius limit.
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

        // Point mode uses 3 m/s for time, and only mode 0 estimates a capture count.
        mFlightLength = length;
        mFlightTime = length/speed;
        if (point_mode == 1) {
            mFlightTime = length / 3.0;
        }
        if (point_mode == 0) {
            mCaptureCount = (int) Math.ceil(cap_length / mCaptureDistance);
        }

        RockyWayPoint form2 = new RockyWayPoint(status.latitude, status.longitude, status.altitude);
        EcefUtil.projPoint(form2);

        mFlightTime += RockyWayPoint.dist2(form2, wp0)/speed+Math.abs(wp0.altitude-form2.altitude)/5.0;
        mFlightTime += RockyWayPoint.dist2(wp1, home)/speed+(Math.abs(mGoHomeHeight-wp1.altitude)+mGoHomeHeight)/5.0;

        // Waypoints go into the builder only after every check has passed.
        for(int i=0; i<waypointList.size(); i++) {
            builder.addWaypoint(waypointList.get(i));
        }

        mCurrentMission = builder.build();

        return true;
    }

    /**
     * Step 18 of the V2 flow. A timeout gives -1 for a retry, and any other error gives -2.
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
     * V2 uploads only from READY_TO_UPLOAD, while V1 also accepts READY_TO_RETRY_UPLOAD. Any other
     * state fails at once with -2.
     */
    private void uploadMission() {
        if (mUseMissionV2) {
            if (mMissionManager2 == null) {
                mFeedBack = -2;
                return;
            }

            // Nothing is uploaded unless a mission was loaded first by prepareCurrentMission.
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

    /**
     * Step 4. Virtual-stick missions start at once; V2 missions load asynchronously and V1
     * synchronously, and both record the totals for the progress view.
     */
    private void prepareCurrentMission()
    {
        if (mUseVirtualStick) { //Virtual stick control
            int missionType = mMission.getMissionType();
            // Overlaps are sent scaled by 1000, so 0.8 becomes 800. Only type 9 reads them from
            // the plan; the default is 500.
            int overlapH = 500;
            int overlapV = 500;
            if (missionType == 9) {
                overlapH = (int) (mMission.getHorizonOverlap() * 1000.0f);
                overlapV = (int) (mMission.getVerticalOverlap() * 1000.0f);
            }
            VSMissionController.Options options = new VSMissionController.Options(mMission.getFlightSpeed(),
                    mMissionFinishAction, overlapH, overlapV);
            if (vsMissionController == null)
                vsMissionController = new VSMissionController();
            vsMissionController.startMission(vsWayPoints, options, new VSMissionController.Callback() {
                @Override
                public void onResult(boolean finished) {
                    // When the controller reports that it finished, execution ends and the finish
                    // action runs: 1 goes home, 2 lands.
                    if (finished) {
                        changeExecuteStatus(false);
                        if (mMissionFinishAction == 1) {
                            goHome();
                        } else if (mMissionFinishAction == 2) {
                            landHere();
                        }
                    }
                }
            });
            changeExecuteStatus(true);
            mFeedBack = 1;
            // Setting step 14 with success lets the generic branch advance to WAY_POINT, so the
            // upload, start and shoot steps are skipped.
            mCurrentStep = 14;
            CaptureApplication.getUserInstance().log(String.format("flight@%s,%f,%f,%d,%d,%d,%d", mAircraftName,
                    mHomeLatitude, mHomeLongitude, mConLostAction, mMissionFinishAction, mSmartRTH ? 1 : 0,
                    mLostExitMission ? 1 : 0));
        } else  if (mUseMissionV2) {
            if (mMissionManager2 == null) {
                mFeedBack = -2;
            } else {
                mFeedBack = 0;
                mMissionManager2.loadMission(mCurrentMission2, new CommonCallbacks.CompletionCallback<DJIWaypointV2Error>() {
                    @Override
                    public void onResult(DJIWaypointV2Error djiWaypointV2Error) {
                        if (djiWaypointV2Error == null)
                        {
                            mFeedBack = 1;
                            totalWaypointsUpload = mCurrentMission2.getWaypointCount();
                            totalActionUpload = mCurrentActionList2.size();
                            context.showMissionUpload();
                        } else {
                            String desc = context.getString(R.string.load_mission_failed) + djiWaypointV2Error.getDescription();
                            logError(desc + mMissionManager2.getCurrentState().toString());
                            showToast(desc);
                            mFeedBack = -2;
                        }
                    }
                });
            }
        } else {
            if (mMissionManager == null) {
                mFeedBack = -2;
            } else {
                mFeedBack = 0;
                // V1 loading returns its error directly, so the result is known before this method
                // returns.
                DJIError error = mMissionManager.loadMission(mCurrentMission);
                if (error != null) {
                    String desc = context.getString(R.string.load_mission_failed) + error.getDescription();
                    logError(desc + mMissionManager.getCurrentState().toString());
                    showToast(desc);
                    mFeedBack = -2;
                } else {
                    mFeedBack = 1;
                    totalWaypointsUpload = mCurrentMission.getWaypointCount();
                    totalActionUpload = 0;
                    context.showMissionUpload();
                }
            }
        }
    }

    /**
     * Step 3. It sets the camera's photo interval, or succeeds at once in any case where the
     * interval is not used.
     */
    private void setCameraIntervalTime() {
        mFeedBack = 0;
        if (mMission.getMissionType() == 9 || mMission.getCameraModel().payload == 0 ||
                mMission.getCaptureMode() == 1 ||
                mMission.getPointMode() == 1 ||
                (!mUseVirtualStick && mHardwarePackageVersion.compareTo(min_hardware_version) >= 0) ||
                (mUseVirtualStick  && mMission.getIntervalMode() == 1)) {
            mFeedBack = 1;
            return;
        }
        Camera mCamera = CaptureApplication.getCameraInstance();
        if (mCamera == null) {
            mFeedBack = -2;
            return;
        }
        SettingsDefinitions.PhotoTimeIntervalSettings timeIntervalSettings =
                new SettingsDefinitions.PhotoTimeIntervalSettings(255, (int)Math.floor(mCaptureInterval + 0.5));
        mCamera.setPhotoTimeIntervalSettings(timeIntervalSettings, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    mFeedBack = 1;
                } else {
                    logError(context.getString(R.string.set_capture_interval) + djiError.getDescription());
                    showToast(context.getString(R.string.set_capture_interval) + djiError.getDescription());
                    if (djiError == DJIError.COMMON_TIMEOUT) {
                        mFeedBack = -1;
                    } else {
                        mFeedBack = -2;
                    }
                }
            }
        });
    }

    /**
     * Step 2. It selects interval or single shoot mode, and skips cameras with flat mode because
     * setCameraMode already set their mode.
     */
    private void setCameraInterval() { //Set camera to support interval capture
        mFeedBack = 0;
        if (mMission.getCameraModel().payload == 0 || mMission.getCaptureMode() == 1
                || (!mUseVirtualStick && mHardwarePackageVersion.compareTo(min_hardware_version) >= 0)) {
            mFeedBack = 1;
            return;
        }
        Camera mCamera = CaptureApplication.getCameraInstance();
        if (mCamera == null) {
            mFeedBack = -2;
            return;
        }
        if (mCamera.isFlatCameraModeSupported()) { //Cameras with flat camera mode skip the shoot photo mode setting
            mFeedBack = 1;
        } else {
            SettingsDefinitions.ShootPhotoMode shootPhotoMode = SettingsDefinitions.ShootPhotoMode.INTERVAL;
            // Type 9, point mode and virtual stick with interval mode 1 use single shots, because
            // the photos are triggered one by one.
            if (mMission.getMissionType() == 9 ||
                    mMission.getPointMode() == 1 ||
                    (mUseVirtualStick  && mMission.getIntervalMode() == 1)) {
                shootPhotoMode = SettingsDefinitions.ShootPhotoMode.SINGLE;
            }
            mCamera.setShootPhotoMode(shootPhotoMode, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        mFeedBack = 1;
                    } else {
                        logError(context.getString(R.string.set_capture_interval) + djiError.getDescription());
                        showToast(context.getString(R.string.set_capture_interval) + djiError.getDescription());
                        if (djiError == DJIError.COMMON_TIMEOUT) {
                            mFeedBack = -1;
                        } else {
                            mFeedBack = -2;
                        }
                    }
                }
            });
        }
    }

    /**
     * The camera setters share one pattern. An equal value or no camera sends nothing, the cache
     * changes only on success and the camera parameters refresh after any reply.
     */
    public void setPhotoFileFormat(final int format) {
        if (mPhotoFileFormat == format) return;
        Camera mCamera = CaptureApplication.getCameraInstance();
        if (mCamera == null) return;
        SettingsDefinitions.PhotoFileFormat photoFileFormat = SettingsDefinitions.PhotoFileFormat.JPEG;
        if (format == 1) photoFileFormat = SettingsDefinitions.PhotoFileFormat.RAW;
        mCamera.setPhotoFileFormat(photoFileFormat, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    mPhotoFileFormat = format;
                } else {
                    showToast(context.getString(R.string.set_photo_file_format) + djiError.getDescription());
                }
                context.updateCameraParam();
            }
        });
    }

    /**
     * Index 1 sends 16:9, 2 sends 3:2, and any other value 4:3.
     */
    public void setPhotoAspectRatio(final int ratio) {
        if (mPhotoAspectRatio == ratio) return;
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null) return;
        SettingsDefinitions.PhotoAspectRatio photoAspectRatio = SettingsDefinitions.PhotoAspectRatio.RATIO_4_3;
        if (ratio == 1) photoAspectRatio = SettingsDefinitions.PhotoAspectRatio.RATIO_16_9;
        else if (ratio == 2) photoAspectRatio = SettingsDefinitions.PhotoAspectRatio.RATIO_3_2;
        camera.setPhotoAspectRatio(photoAspectRatio, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    mPhotoAspectRatio = ratio;
                } else {
                    showToast(context.getString(R.string.set_photo_aspect_ratio) + djiError.getDescription());
                }
                context.updateCameraParam();
            }
        });
    }

    public void setVideoFileFormat(final int format) {
        if (mVideoFileFormat == format) return;
        Camera mCamera = CaptureApplication.getCameraInstance();
        if (mCamera == null) return;
        SettingsDefinitions.VideoFileFormat resolutionType = SettingsDefinitions.VideoFileFormat.MOV;
        if (format == 1) resolutionType = SettingsDefinitions.VideoFileFormat.MP4;
        mCamera.setVideoFileFormat(resolutionType, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    mVideoFileFormat = format;
                } else {
                    showToast(context.getString(R.string.set_video_file_format) + djiError.getDescription());
                }
                context.updateCameraParam();
            }
        });
    }

    /**
     * Index 0 or any out-of-range value sends 6016x3200. The frame rate is always 24 fps.
     */
    public void setVideoResolution(final int resolution) {
        if (mVideoResolution == resolution) return;
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null) return;
        ResolutionAndFrameRate resolutionAndFrameRate = new ResolutionAndFrameRate(
                SettingsDefinitions.VideoResolution.RESOLUTION_6016X3200, SettingsDefinitions.VideoFrameRate.FRAME_RATE_24_FPS);
        if (resolution == 1) resolutionAndFrameRate.setResolution(SettingsDefinitions.VideoResolution.RESOLUTION_4096x2160);
        else if (resolution == 2) resolutionAndFrameRate.setResolution(SettingsDefinitions.VideoResolution.RESOLUTION_3840x2160);
        else if (resolution == 3) resolutionAndFrameRate.setResolution(SettingsDefinitions.VideoResolution.RESOLUTION_2704x1520);
        else if (resolution == 4) resolutionAndFrameRate.setResolution(SettingsDefinitions.VideoResolution.RESOLUTION_1920x1080);
        else if (resolution == 5) resolutionAndFrameRate.setResolution(SettingsDefinitions.VideoResolution.RESOLUTION_1280x720);
        camera.setVideoResolutionAndFrameRate(resolutionAndFrameRate, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    mVideoResolution = resolution;
                } else {
                    showToast(context.getString(R.string.set_video_resolution) + djiError.getDescription());
                }
                context.updateCameraParam();
            }
        });
    }

    /**
     * Video caption on or off, cached on success.
     */
    public void setVideoCaption(final boolean enabled) {
        if (mVideoCaption == enabled) return;
        Camera mCamera = CaptureApplication.getCameraInstance();
        if (mCamera == null) return;
        mCamera.setVideoCaptionEnabled(enabled, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    mVideoCaption = enabled;
                } else {
                    showToast(context.getString(R.string.set_video_caption) + djiError.getDescription());
                }
                context.updateCameraParam();
            }
        });
    }

    /**
     * Whether exposure settings go through the camera's first lens instead of the camera itself.
     */
    public boolean isUsingLens(Camera camera) {
        // True only for the three camera display names listed, whose exposure and focus settings
        // go through lens 0.
        if (camera == null) return false;
        boolean isUsing = false;
        String name = camera.getDisplayName();
        if (name == null) return isUsing;
        if (name.equals(Camera.DisplayNameMavic2EnterpriseAdvancedCamera) ||
                name.equals(Camera.DisplayNameZenmuseH20) || name.equals(Camera.DisplayNameZenmuseH20T))
            isUsing = true;
        return isUsing;
    }

    /**
     *
     * @param position 0-Program;1-Shutter;2-Aperture;3-Manual
     * @return 0-nothing set;1-Camera setting requested
     */
    public int setExposureMode(final int position) {
        // Returns 0 when nothing is sent. An index outside 0 to 3 is sent as UNKNOWN.
        if (mExposureMode == position) return 0;
        final Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null) return 0;
        SettingsDefinitions.ExposureMode exposureMode = SettingsDefinitions.ExposureMode.PROGRAM;
        if (position == 0) {
            exposureMode = SettingsDefinitions.ExposureMode.PROGRAM;
        } else if (position == 1) {
            exposureMode = SettingsDefinitions.ExposureMode.SHUTTER_PRIORITY;
        } else if (position == 2) {
            exposureMode = SettingsDefinitions.ExposureMode.APERTURE_PRIORITY;
        } else if (position == 3) {
            exposureMode = SettingsDefinitions.ExposureMode.MANUAL;
        } else {
            exposureMode = SettingsDefinitions.ExposureMode.UNKNOWN;
        }
        if (isUsingLens(camera)) {
            Lens lens = camera.getLens(0);
            if (lens == null) return 0;
            final SettingsDefinitions.ExposureMode mode = exposureMode;
            lens.setExposureMode(mode, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        showToast(context.getString(R.string.set_exposure_finished));
                        mExposureMode = position;
                    } else {
                        showToast(context.getString(R.string.set_exposure_failed) + djiError.getDescription());
                    }
                    context.updateCameraParam();
                }
            });
        } else {
            final SettingsDefinitions.ExposureMode mode = exposureMode;
            camera.setExposureMode(mode, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        showToast(context.getString(R.string.set_exposure_finished));
                        mExposureMode = position;
                    } else {
                        showToast(context.getString(R.string.set_exposure_failed) + djiError.getDescription());
                    }
                    context.updateCameraParam();
                }
            });
        }
        return 1;
    }

    /**
     *
     * @param isoIndex  index into SettingsDefinitions.ISO values
     */
    public int setISO(final int isoIndex) {
        // isoIndex must lie within ISO.values(). mISO is not set here; it follows the next
        // exposure report.
        if (mISO == isoIndex) return 0;
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null) return 0;
        SettingsDefinitions.ISO iso = SettingsDefinitions.ISO.values()[isoIndex];
        if (isUsingLens(camera)) {
            Lens lens = camera.getLens(0);
            if (lens == null) return 0;
            lens.setISO(iso, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        showToast(context.getString(R.string.set_iso_finish));
                    } else {
                        showToast(context.getString(R.string.set_iso_failed) + djiError.getDescription());
                        context.updateCameraParam();
                    }
                }
            });
        } else {
            camera.setISO(iso, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        showToast(context.getString(R.string.set_iso_finish));
                    } else {
                        showToast(context.getString(R.string.set_iso_failed) + djiError.getDescription());
                        context.updateCameraParam();
                    }
                }
            });
        }
        return 1;
    }

    public int setExposureCompensation(final int index) {
        // No change is sent in manual exposure (mode 3) or when the index is unchanged.
        if (mExposureCompensation == index) return 0;
        if (mExposureMode == 3) return 0;
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null) return 0;
        SettingsDefinitions.ExposureCompensation exposureCompensation = SettingsDefinitions.ExposureCompensation.values()[index];
        if (isUsingLens(camera)) {
            Lens lens = camera.getLens(0);
            if (lens == null) return 0;
            lens.setExposureCompensation(exposureCompensation, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        showToast(context.getString(R.string.set_exposure_compensation_finished));
                    } else {
                        showToast(context.getString(R.string.set_exposure_compensation_failed) + djiError.getDescription());
                    }
                }
            });
        } else {
            camera.setExposureCompensation(exposureCompensation, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        showToast(context.getString(R.string.set_exposure_compensation_finished));
                    } else {
                        showToast(context.getString(R.string.set_exposure_compensation_failed) + djiError.getDescription());
                    }
                }
            });
        }
        return 1;
    }

    /**
     * Returns 1 once the request is sent; mDewarp changes on success.
     */
    public int enableDewarp(final boolean dewarp) {
        if (dewarp == mDewarp) return 0;
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null) return 0;
        camera.setDewarpingEnabled(dewarp, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (djiError == null) {
                    mDewarp = dewarp;
                } else {
                    showToast(context.getString(R.string.set_dewarp_failed) + djiError.getDescription());
                }
                context.updateCameraParam();
            }
        });
        return 1;
    }


    public boolean isFocalPointAdjustable() {
        boolean adjustable = false;
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera != null) adjustable = camera.isAdjustableFocalPointSupported();
        return adjustable;
    }

    /**
     * focusRingSetting allows one request at a time, so a value sent while one is pending is
     * dropped. The UI then shows the value that took effect.
     */
    public void setFocusRing(final int value) {
        if (mFocusRing == value)
            return;

        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return;

        if (focusRingSetting)
            return;

        if (isUsingLens(camera)) {
            Lens lens = camera.getLens(0);
            if (lens == null)
                return;

            if (!lens.isAdjustableFocalPointSupported()) {
                return;
            }

            focusRingSetting = true;
            lens.setFocusRingValue(value, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error == null) {
                        mFocusRing = value;
                    }
                    focusRingSetting = false;
                    context.updateExposureParam(mAperture, mShutterSpeed, mISO, mExposureCompensation, mFocusRing);
                }
            });
        } else {
            if (!camera.isAdjustableFocalPointSupported()) {
                return;
            }

            focusRingSetting = true;
            camera.setFocusRingValue(value, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error == null) {
                        mFocusRing = value;
                    }
                    focusRingSetting = false;
                    context.updateExposureParam(mAperture, mShutterSpeed, mISO, mExposureCompensation, mFocusRing);
                }
            });
        }

    }

    /**
     * Index 0 manual, 1 auto, 2 AFC, and any other value UNKNOWN. The cache changes on success.
     */
    public int setFocusMode(final int position) {
        if (mFocusMode == position) {
            return 0;
        }

        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return 0;

        SettingsDefinitions.FocusMode mode;
        if (position == 0) {
            mode = SettingsDefinitions.FocusMode.MANUAL;
        } else if (position == 1) {
            mode = SettingsDefinitions.FocusMode.AUTO;
        } else if (position == 2) {
            mode = SettingsDefinitions.FocusMode.AFC;
        } else {
            mode = SettingsDefinitions.FocusMode.UNKNOWN;
        }

        if (isUsingLens(camera)) {
            Lens lens = camera.getLens(0);
            if (lens == null)
                return 0;

            lens.setFocusMode(mode, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error == null) {
                        showToast(context.getString(R.string.set_focus_mode_finish));
                        mFocusMode = position;
                    } else {
                        showToast(context.getString(R.string.set_focus_mode_failed) + error.getDescription());
                    }

                    context.updateCameraParam();
                }
            });

        }  else {
            camera.setFocusMode(mode, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error == null) {
                        showToast(context.getString(R.string.set_focus_mode_finish));
                        mFocusMode = position;
                    } else {
                        showToast(context.getString(R.string.set_focus_mode_failed) + error.getDescription());
                    }

                    context.updateCameraParam();
                }
            });
        }

        return 1;
    }

    /**
     * The index must lie within Aperture.values(). The cache follows the exposure callback, not
     * this reply.
     */
    public int setAperture(final int i)
    {
        if (mAperture == i) {
            return 0;
        }

        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return 0;

        SettingsDefinitions.Aperture aperture = SettingsDefinitions.Aperture.values()[i];
        if (isUsingLens(camera)) {
            Lens lens = camera.getLens(0);
            if (lens == null)
                return 0;

            lens.setAperture(aperture,new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error == null) {
                        showToast(context.getString(R.string.set_aperture_finished));
                    } else {
                        showToast(context.getString(R.string.set_aperture_failed) + error.getDescription());
                        context.updateCameraParam();
                    }
                }
            });
        } else {
            camera.setAperture(aperture,new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error == null) {
                        showToast(context.getString(R.string.set_aperture_finished));
                    } else {
                        showToast(context.getString(R.string.set_aperture_failed) + error.getDescription());
                        context.updateCameraParam();
                    }
                }
            });
        }

        return 1;
    }

    /**
     * The index must lie within ShutterSpeed.values(). On failure the UI is refreshed back to the
     * cached values.
     */
    public int setShutterSpeed(final int i)
    {
        if (mShutterSpeed == i) {
            return 0;
        }

        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return 0;

        SettingsDefinitions.ShutterSpeed speed = SettingsDefinitions.ShutterSpeed.values()[i];
        if (isUsingLens(camera)) {
            Lens lens = camera.getLens(0);
            if (lens == null)
                return 0;

            lens.setShutterSpeed(speed,new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error == null) {
                        showToast(context.getString(R.string.set_shutter_success));
                    } else {
                        showToast(context.getString(R.string.set_shutter_failed) + error.getDescription());
                        context.updateCameraParam();
                    }
                }
            });
        } else {
            camera.setShutterSpeed(speed,new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error == null) {
                        showToast(context.getString(R.string.set_shutter_success));
                    } else {
                        showToast(context.getString(R.string.set_shutter_failed) + error.getDescription());
                        context.updateCameraParam();
                    }
                }
            });
        }

        return 1;
    }

    /**
     * Smart return to home, cached on success.
     */
    public void setSmartRTH(final boolean rth) {
        if (mFlightController != null && mSmartRTH != rth) {
            mFlightController.setSmartReturnToHomeEnabled(rth, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error == null) {
                        mSmartRTH = rth;
                        showToast(context.getString(R.string.set_smart_rth_sucess));
                    } else {
                        showToast(context.getString(R.string.set_smart_rth_fail) + error.getDescription());
                    }
                    context.updateDroneParam();
                }
            });
        }
    }

    /**
     * Step 1. Photo mode uses flat interval or single mode (single in point mode) or SHOOT_PHOTO;
     * video mode uses flat VIDEO_NORMAL or RECORD_VIDEO.
     */
    private void setCameraMode() {
        mFeedBack = 0;

        if (mMission.getCameraModel().payload == 0) {
            mFeedBack = 1;
            return;
        }

        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null) {
            mFeedBack = -2;
            return;
        }
        if (mMission.getCaptureMode() == 0) {
            if (camera.isFlatCameraModeSupported()) {
                SettingsDefinitions.FlatCameraMode flatCameraMode;
                if (mMission.getPointMode() == 0) {
                    flatCameraMode = SettingsDefinitions.FlatCameraMode.PHOTO_INTERVAL;
                } else {
                    flatCameraMode = SettingsDefinitions.FlatCameraMode.PHOTO_SINGLE;
                }

                camera.setFlatMode(flatCameraMode, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            mFeedBack = 1;
                        } else {
                            String msg = context.getString(R.string.set_capture_mode) + error.getDescription();

                            logError(msg);
                            showToast(msg);

                            if (error == DJIError.COMMON_TIMEOUT) {
                                mFeedBack = -1;
                            } else {
                                mFeedBack = -2;
                            }
                        }
                    }
                });
            } else {
                camera.setMode(SettingsDefinitions.CameraMode.SHOOT_PHOTO, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            mFeedBack = 1;
                        } else {
                            String msg = context.getString(R.string.set_capture_mode) + error.getDescription();

                            logError(msg);
                            showToast(msg);

                            if (error == DJIError.COMMON_TIMEOUT) {
                                mFeedBack = -1;
                            } else {
                                mFeedBack = -2;
                            }
                        }
                    }
                });
            }
        } else {
            if (camera.isFlatCameraModeSupported()) {
                camera.setFlatMode(SettingsDefinitions.FlatCameraMode.VIDEO_NORMAL, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            mFeedBack = 1;
                        } else {
                            String msg = context.getString(R.string.set_capture_mode) + error.getDescription();

                            logError(msg);
                            showToast(msg);

                            if (error == DJIError.COMMON_TIMEOUT) {
                                mFeedBack = -1;
                            } else {
                                mFeedBack = -2;
                            }
                        }
                    }
                });
            } else {
                camera.setMode(SettingsDefinitions.CameraMode.RECORD_VIDEO, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            mFeedBack = 1;
                        } else {
                            String msg = context.getString(R.string.set_capture_mode) + error.getDescription();

                            logError(msg);
                            showToast(msg);

                            if (error == DJIError.COMMON_TIMEOUT) {
                                mFeedBack = -1;
                            } else {
                                mFeedBack = -2;
                            }
                        }
                    }
                });
            }

        }
    }

    public static boolean isM300() {
        BaseProduct mProduct = CaptureApplication.getProductInstance();
        // The model checks return false when no product is connected.
        return (mProduct != null && (mProduct.getModel() == Model.MATRICE_300_RTK || mProduct.getModel() == Model.MATRICE_350_RTK));
    }

    public static boolean isMavic2() {
        BaseProduct mProduct = CaptureApplication.getProductInstance();
        return (mProduct != null && (mProduct.getModel() == Model.MAVIC_2_PRO || mProduct.getModel() == Model.MAVIC_2_ZOOM));
    }

    public static boolean isMavicAir2() {
        BaseProduct mProduct = CaptureApplication.getProductInstance();
        return (mProduct != null && (mProduct.getModel() == Model.MAVIC_AIR_2 || mProduct.getModel() == Model.DJI_AIR_2S));
    }

    public static boolean isMavicMini() {
        BaseProduct mProduct = CaptureApplication.getProductInstance();
        return (mProduct != null && (mProduct.getModel() == Model.MAVIC_MINI || mProduct.getModel() == Model.DJI_MINI_SE || mProduct.getModel() == Model.DJI_MINI_2));
    }

    public static boolean isPhantom3() {
        BaseProduct mProduct = CaptureApplication.getProductInstance();
        return (mProduct != null &&
                (mProduct.getModel() == Model.Phantom_3_SE ||
                        mProduct.getModel() == Model.PHANTOM_3_ADVANCED ||
                        mProduct.getModel() == Model.PHANTOM_3_PROFESSIONAL ||
                        mProduct.getModel() == Model.PHANTOM_3_STANDARD));
    }

    public void landHere() {
        if (mFlightController == null) {
            showToast(context.getString(R.string.no_aircraft));
            return;
        }

        // A timeout sends the landing request again from its own callback. Other errors are shown
        // and logged.
        mFlightController.startLanding(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError error) {
                if (error == null) {
                    mLanding = true;
                    showToast(context.getString(R.string.landing_step) + context.getString(R.string.successfully));
                } else if (error == DJIError.COMMON_TIMEOUT) {
                    landHere();
                } else {
                    showToast(context.getString(R.string.landing_step) + error.getDescription());
                    logError(context.getString(R.string.landing_step) + error.getDescription());
                }
            }
        });
    }

    public void goHome() {
        if (mFlightController == null) {
            showToast(context.getString(R.string.no_aircraft));
            return;
        }
        // Go-home follows the same retry-on-timeout rule as landHere.
        mFlightController.startGoHome(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError error) {
                if (error == null) {
                    mGohoming = true;
                    showToast(context.getString(R.string.gohome_step) + context.getString(R.string.successfully));
                } else if (error == DJIError.COMMON_TIMEOUT) {
                    goHome();
                } else {
                    showToast(context.getString(R.string.gohome_step) + error.getDescription());
                    logError(context.getString(R.string.gohome_step) + error.getDescription());
                }
            }
        });
    }

    public int getCurrentMode() {
        return mCurrentMode;
    }

    /**
     * The new mode applies to later checks and builds.
     */
    public void setCurrentMode(int mode) {
        mCurrentMode = mode;
    }

    private void showToast(String msg) {
        context.showToast(msg);
    }

    /**
     * Step 9. The V2 branch relies on the generic branch having already set mFeedBack to 0 before
     * calling.
     */
    public void startMission() {
        if (mUseMissionV2) {
            if (mMissionManager2 == null) {
                mFeedBack = -2;
                return;
            }

            mMissionManager2.startMission(new CommonCallbacks.CompletionCallback<DJIWaypointV2Error>() {
                @Override
                public void onResult(DJIWaypointV2Error djiWaypointV2Error) {
                    if (djiWaypointV2Error == null) {
                        mFeedBack = 1;
                    } else {
                        showToast(context.getString(R.string.start_mission_failed) + djiWaypointV2Error.getDescription());
                        logError(context.getString(R.string.start_mission_failed) + djiWaypointV2Error.getDescription());
                        mFeedBack = -2;
                    }
                }
            });
        } else {
            if (mMissionManager == null) {
                mFeedBack = -2;
                return;
            }

            mFeedBack = 0;

            mMissionManager.startMission(new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        mFeedBack = 1;
                    } else {
                        showToast(context.getString(R.string.start_mission_failed) + djiError.getDescription());
                        logError(context.getString(R.string.start_mission_failed) + djiError.getDescription());
                        mFeedBack = -2;
                    }
                }
            });
        }
    }

    /**
     * Runs when execution starts. It resets the capture count, starts the flight record and the
     * capture log, then starts a timer only for video or payload-less missions.
     */
    private void startCaptureTimer() {
        mCaptureIndex = 0;
        mCaptureMode = mCurrentMode;
        mCaptureStartTime = new Date();
        lastTakenTime = 0;

        FlightRecorder.FlightStatus status = getFlightStatus();

        mFlightRecorder.startFlightRecord(context, mMission.getTableID(), status.latitude, status.longitude);

        mMission.startCapture(context, mCaptureMode, status.latitude, status.longitude, status.altitude + status.homeAltitude,
                status.gimbalPitch, status.gimbalRoll, status.gimbalYaw);

        // Timed capture only for video capture mode or missions without camera payload
        if (mMission.getCaptureMode() != 1 && mMission.getCameraModel().payload != 0)
            return;

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!droneConnected)
                    return;

                // Nothing is recorded until startShootPhoto sets lastTakenTime. A capture is then
                // recorded each time more than the interval has passed: with 2.5 s and 1 s ticks,
                // that is about every 3 s.
                if (lastTakenTime > 0) {
                    long current = System.currentTimeMillis();
                    long duration = current - lastTakenTime;

                    if (duration > mCaptureInterval * 1000.0f) {
                        String captureIndex = String.format("%d", mCaptureIndex + 1);
                        FlightRecorder.FlightStatus status = getFlightStatus();

                        mMission.updateCapture(mCaptureMode, captureIndex, status.latitude, status.longitude, status.altitude + status.homeAltitude,
                                status.gimbalPitch, status.gimbalRoll, status.gimbalYaw);

                        context.takeOnePhoto();

                        mCaptureIndex = mCaptureIndex + 1;
                        lastTakenTime = current;
                    }
                }
            }
        };

        // The daemon timer does not keep the process alive, and ticks every second from now.
        mTimerCapture = new Timer(true);
        mTimerCapture.schedule(task, 0, 1000);  // Timer loop over each seconds
    }

    /**
     * Cancels the timer and ends the capture log for the mode recorded at start.
     */
    private void endCaptureTimer() {
        if (mTimerCapture != null) {
            mTimerCapture.cancel();
            mTimerCapture = null;
        }

        if (mCaptureMode > 0) {
            mMission.endCapture(mCaptureMode);
            mCaptureMode = 0;
        }
    }

    public void changeExecuteStatus(boolean executing) {
        // The lock covers the check, the flag writes and starting or ending the timer; redrawing
        // happens after it is released.
        lockExecute.lock();
        try {
            // Returning on an unchanged state makes repeated calls from listeners, motor changes
            // and go-home harmless.
            if (mExecuting == executing)
                return;
            mExecuting = executing;
            mExecutingPause = false;

            if (mExecuting)
                startCaptureTimer();
            else
                endCaptureTimer();
        } finally {
            lockExecute.unlock();
        }

        context.drawFlight();
    }

    /**
     * Clears the camera need flags, loads profile 1, and raises them again on success so the
     * polling thread reads the loaded values.
     */
    public void readCameraSettings() {
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return;

        lockConfig.lock();
        needCameraExposure = false;
        needAELock = false;
        needStorageLocation = false;
        needFocusMode = false;
        needDewarp = false;
        needMaxFocusRing = false;
        needFocusRing = false;
        lockConfig.unlock();

        camera.loadSettingsFromProfile(SettingsDefinitions.CustomSettingsProfile.PROFILE_1, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError error) {
                if (error == null) {
                    lockConfig.lock();
                    needCameraExposure = true;
                    needAELock = true;
                    needStorageLocation = true;
                    needFocusMode = true;
                    needFocusRing = true;
                    needMaxFocusRing = true;
                    needDewarp = true;
                    lockConfig.unlock();
                    showToast(context.getString(R.string.load_camera_settings_finished));
                } else {
                    logError(context.getString(R.string.load_camera_settings_failed) + error.getDescription());
                    showToast(context.getString(R.string.load_camera_settings_failed));
                }
            }
        });
    }

    /**
     * Saves the current camera settings to profile 1.
     */
    void saveCameraSettings() {
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return;

        camera.saveSettingsToProfile(SettingsDefinitions.CustomSettingsProfile.PROFILE_1, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError error) {
                if (error == null) {
                    showToast(context.getString(R.string.save_camera_settings_finished));
                } else {
                    showToast(context.getString(R.string.save_camera_settings_failed));
                    logError(context.getString(R.string.save_camera_settings_failed) + error.getDescription());
                }
            }
        });
    }

    /**
     * Attaches or detaches the camera callbacks. The exposure callback goes to lens 0 for the
     * cameras named by isUsingLens.
     */
    public void initCamera(boolean initConnected) {
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera != null) {
            if (initConnected) {
                camera.setSystemStateCallback(cameraSystemCallback);
                camera.setStorageStateCallBack(cameraStorageCallback);
                camera.setMediaFileCallback(cameraFileCallback);
                if (isUsingLens(camera)) {
                    Lens lens = camera.getLens(0);
                    if (lens != null) {
                        lens.setExposureSettingsCallback(cameraExposureCallback);
                    }
                } else {
                    camera.setExposureSettingsCallback(cameraExposureCallback);
                }

                // Camera reads are queued only when no mission is executing.
                if (!mExecuting) {
                    lockConfig.lock();
                    needCameraExposure = true;
                    needAELock = true;
                    needStorageLocation = true;
                    needFocusMode = true;
                    needFocusRing = true;
                    needMaxFocusRing = true;
                    needDewarp = true;
                    needCameraPhotoAspect = true;
                    needCameraPhotoFormat = true;
                    needCameraVideoFormat = true;
                    needCameraVideoResolution = true;
                    needCameraVideoCaption = true;
                    lockConfig.unlock();
                }
            } else {
                camera.setSystemStateCallback(null);
                camera.setStorageStateCallBack(null);
                camera.setMediaFileCallback(null);
                if (isUsingLens(camera)) {
                    Lens lens = camera.getLens(0);
                    if (lens != null) {
                        lens.setExposureSettingsCallback(null);
                    }
                } else {
                    camera.setExposureSettingsCallback(null);
                }

                lockConfig.lock();
                needCameraExposure = false;
                needAELock = false;
                needStorageLocation = false;
                needFocusMode = false;
                needFocusRing = false;
                needMaxFocusRing = false;
                needDewarp = false;
                needCameraPhotoAspect = false;
                needCameraPhotoFormat = false;
                needCameraVideoFormat = false;
                needCameraVideoResolution = false;
                needCameraVideoCaption = false;
                lockConfig.unlock();
            }
        }
    }

    public int getLidarRecordStatus() {
        return lidarRecordStatus;
    }

    public long getLidarRecordTime() {
        return lidarRecordTime;
    }

    public int getLidarImuStatus() {
        return lidarImuStatus;
    }

    /**
     * lidarInited keeps the listener registered exactly once across connects.
     */
    public void initLidar(boolean initConnected) {

        Lidar lidar = CaptureApplication.getLidarInstance();
        if (lidar != null) {
            if (initConnected) {
                if (!lidarInited) {
                    lidarInited = true;
                    lidar.addPointCloudStatusListener(lidarListener);
                }
            } else {
                if (lidarInited) {
                    lidarInited = false;
                    lidar.removePointCloudStatusListener(lidarListener);
                }
            }
        }
    }

    /**
     * Recording commands report only failures, as a toast and a log line.
     */
    public void startLidarRecord() {
        Lidar lidar = CaptureApplication.getLidarInstance();
        if (lidar != null) {
            lidar.pointCloudRecord(DJILidarPointCloudRecord.START_POINT_CLOUD_RECORDING, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error != null) {
                        context.showToast("Start lidar failed." + error.getDescription());
                        logError("Start lidar failed." + error.getDescription());
                    }
                }
            });
        }
    }

    public void pauseLidarRecord() {
        Lidar lidar = CaptureApplication.getLidarInstance();
        if (lidar != null) {
            lidar.pointCloudRecord(DJILidarPointCloudRecord.PAUSE_POINT_CLOUD_RECORDING, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error != null) {
                        context.showToast("Pause lidar failed.");
                        logError("Pause lidar failed." + error.getDescription());
                    }
                }
            });
        }
    }

    public void resumeLidarRecord() {
        Lidar lidar = CaptureApplication.getLidarInstance();
        if (lidar != null) {
            lidar.pointCloudRecord(DJILidarPointCloudRecord.RESUME_POINT_CLOUD_RECORDING, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error != null) {
                        context.showToast("Resume lidar failed.");
                        logError("Resume lidar failed." + error.getDescription());
                    }
                }
            });
        }
    }

    public void stopLidarRecord() {
        Lidar lidar = CaptureApplication.getLidarInstance();
        if (lidar != null) {
            lidar.pointCloudRecord(DJILidarPointCloudRecord.STOP_POINT_CLOUD_RECORDING, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError error) {
                    if (error != null) {
                        context.showToast("Stop lidar failed.");
                        logError("Stop lidar failed." + error.getDescription());
                    }
                }
            });
        }
    }

    /**
     * Connecting sets the state callback and queues the extension read. Disconnecting only clears
     * the flag.
     */
    public void initGimbal(boolean initConnected) {
        Gimbal gimbal = CaptureApplication.getGimbalInstance();
        if (gimbal != null) {
            if (initConnected) {
                gimbal.setStateCallback(gimbleCallback);
                lockConfig.lock();
                needGimbalExtent = true;
                lockConfig.unlock();
            } else {
                lockConfig.lock();
                needGimbalExtent = false;
                lockConfig.unlock();
            }
        }
    }

    /**
     * The cache changes on success; the camera parameters refresh after any reply.
     */
    public void setGimbalPitchRangeExtent(boolean extent) {
        if (extent == mGimbalExtent) {
            return;
        }
        Gimbal gimbal = CaptureApplication.getGimbalInstance();
        if (gimbal != null) {
            gimbal.setPitchRangeExtensionEnabled(extent, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        mGimbalExtent = extent;
                        showToast(context.getString(R.string.set_gimbal_extent_success));
                    } else {
                        showToast(context.getString(R.string.set_gimbal_extent_failed));
                    }
                    context.updateCameraParam();
                }
            });
        }
    }

    /**
     * Values are cleared before the callback is attached or detached, so the UI does not show the
     * previous battery.
     */
    public void initBattery(boolean initConnected) {
        mBatteryRemain = 0;
        mBatteryVoltage = 0;
        mBatteryCurrent = 0;

        Battery battery = CaptureApplication.getBatteryInstance();
        if (battery != null) {
            if (initConnected) {
                battery.setStateCallback(batteryCallback);
            } else {
                battery.setStateCallback(null);
            }
        }
    }

    /**
     * Assigns the primary and secondary video sources. The cached fields change only on success.
     */
    public void setVideoSource(final PhysicalSource primary, final PhysicalSource secondary) {
        AirLink airlink = CaptureApplication.getAirlinkInstance();
        if (airlink != null) {
            OcuSyncLink ocuSyncLink = airlink.getOcuSyncLink();
            if (ocuSyncLink != null) {
                ocuSyncLink.assignSourceToPrimaryChannel(primary, secondary, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            videoSource1 = primary;
                            videoSource2 = secondary;
                        } else {
                            context.showToast(error.getDescription());
                        }
                    }
                });
            }
        }
    }

    /**
     * Link values reset to 0, then both quality callbacks are set or cleared.
     */
    public void initAirlink(boolean initConnected) {
        mUpLinkSignal = 0;
        mDownLinkSignal = 0;

        AirLink airlink = CaptureApplication.getAirlinkInstance();
        if (airlink != null) {
            if (initConnected) {
                airlink.setUplinkSignalQualityCallback(upLinkCallback);
                airlink.setDownlinkSignalQualityCallback(downLinkCallback);
            } else {
                airlink.setUplinkSignalQualityCallback(null);
                airlink.setDownlinkSignalQualityCallback(null);
            }
        }
    }

    /**
     * The model and the V2 choice are read before initFlightController, which fetches the V2
     * operator only when mUseMissionV2 is already true. The polling thread starts on connect.
     */
    public void initProduct(boolean initConnected) {
        BaseProduct product = CaptureApplication.getProductInstance();

        if (initConnected) {
            if (product != null) {
                mAircraftModel = product.getModel();
                if (mAircraftModel != null) {
                    mAircraftName = mAircraftModel.getDisplayName();
                    showToast(String.format(context.getString(R.string.aircraft_connected), mAircraftName));
                    if (mAircraftModel.equals(Model.MATRICE_300_RTK)) {
                        mUseMissionV2 = true;
                    } else {
                        mUseMissionV2 = false;
                    }
                }

                startAircraftThread();
            }
        } else {
            showToast(context.getString(R.string.aircraft_disconnected));
        }

        initFlightController(initConnected);
        initAirlink(initConnected);
        initBattery(initConnected);
        initCamera(initConnected);
        initGimbal(initConnected);
        initLidar(initConnected);
    }

    public void initFlightController(boolean initConnected) {
        droneConnected = initConnected;

        // Operators are fetched once and keep their listeners across reconnects.
        if (mMissionManager == null) {
            mMissionManager = MissionControl.getInstance().getWaypointMissionOperator();
            if (mMissionManager != null) {
                mMissionManager.addListener(missionOperatorListener);
            }
        }
        if (mUseMissionV2 && mMissionManager2 == null) {
            mMissionManager2 = MissionControl.getInstance().getWaypointMissionV2Operator();
            if (mMissionManager2 != null) {
                mMissionManager2.addWaypointEventListener(missionOperatorListener2);
                mMissionManager2.addActionListener(actionOperatorListener2);
            }
        }

        // RTK and GPS state reset on every connect change, so stale values are not kept.
        mRtkEnabled = false;
        mGpsStatus = 0;
        mGpsNum = 0;
        mRtkStatus = -1;

        mFlightController = CaptureApplication.getFlightControllerInstance();
        if (mFlightController != null) {
            mRtkSupported = mFlightController.isRTKSupported();
            FlightAssistant flightAssistant = mFlightController.getFlightAssistant();
            mFlightController.getCompass();

            if (initConnected) {
                mFlightController.setStateCallback(flightControllerCallback);

                if (mRtkSupported) {
                    RTK rtk = mFlightController.getRTK();
                    if (rtk != null) {
                        rtk.setStateCallback(rtkCallback);
                    }
                }
                if (flightAssistant != null) {
                    flightAssistant.setVisionDetectionStateUpdatedCallback(visionDetectionCallback);
                }
            } else {
                mFlightController.setStateCallback(null);

                if (mRtkSupported) {
                    RTK rtk = mFlightController.getRTK();
                    if (rtk != null) {
                        rtk.setStateCallback(null);
                    }
                }
                if (flightAssistant != null) {
                    flightAssistant.setVisionDetectionStateUpdatedCallback(null);
                }
            }
        }

        // Connecting queues every flight controller read, with the RTK ones only when RTK is
        // supported. Disconnecting drops them all.
        if (initConnected) {
            lockConfig.lock();
            needMaxFlightHeight = true;
            needMaxFlightRadius = true;
            needMaxFlightRadiusLimitation = true;
            needGoHomeHeight = true;
            needLowBattery = true;
            needSeriousLowBattery = true;
            needSmartGoHome = true;
            needLostAction = true;
            needFirmwareVersion = true;
            needCollisionAvoid = true;
            if (mRtkSupported) {
                needRtkEnable = true;
                needPpkEnabled = true;
            }
            lockConfig.unlock();
        } else {
            lockConfig.lock();
            needMaxFlightHeight = false;
            needMaxFlightRadius = false;
            needMaxFlightRadiusLimitation = false;
            needGoHomeHeight = false;
            needLowBattery = false;
            needSeriousLowBattery = false;
            needSmartGoHome = false;
            needLostAction = false;
            needCollisionAvoid = false;
            needRtkEnable = false;
            needPpkEnabled = false;
            needFirmwareVersion = false;
            lockConfig.unlock();
        }


    }

    /**
     * Returns if a thread already exists. Otherwise the stop flag is cleared and a new polling
     * thread is started under the lock.
     */
    public void startAircraftThread() {
        if (threadAircraft != null)
            return;

        lockThreadAircraft.lock();

        stopThread = false;
        threadAircraft = new Thread(aircraftRunnable);
        try {
            threadAircraft.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        lockThreadAircraft.unlock();
    }

    /**
     * Sets the stop flag and waits, checking every 100 ms, until the thread exits; that can take
     * up to one 2.5 s sleep.
     */
    public void stopAircraftThread() {
        if (threadAircraft == null)
            return;

        lockThreadAircraft.lock();
        stopThread = true;
        while (threadAircraft.isAlive()) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        threadAircraft = null;

        lockThreadAircraft.unlock();
    }

    /**
     * Lists warnings shown within the last 6 s, one second longer than the 5 s throttle, so a
     * warning stays listed between repeats.
     */
    public List<String> getWarnings() {
        List<String> warnings = new ArrayList<String>();
        long timeNow = System.currentTimeMillis();
        if (timeNow - dateWarningCameraHeat <= 6000L) {
            warnings.add(context.getString(R.string.camera_over_heat));
        }
        if (timeNow - dateVisionWarning <= 6000L) {
            warnings.add(context.getString(R.string.vision_detection_dangerous));
        }
        // Wind level 1 wins over level 2, and serious low battery over low battery, so each pair
        // adds at most one line.
        if (timeNow - dateWindWarning1 <= 6000L) {
            warnings.add(context.getString(R.string.wind_warning_level1));
        } else if (timeNow - dateWindWarning2 <= 6000L)
            warnings.add(context.getString(R.string.wind_warning_level2));

        if (timeNow - seriousLowBatteryWarning <= 6000L) {
            warnings.add(context.getString(R.string.serial_low_battery_warning));
        } else if (timeNow - lowBatteryWarning <= 6000L)
            warnings.add(context.getString(R.string.low_battery_warning));
        return warnings;
    }

    /**
     * Lets callers hold lockConfig while they change need flags or read cached settings.
     */
    public void lockConfigLock() {
        lockConfig.lock();
    }

    public void unlockConfigLock() {
        lockConfig.unlock();
    }

    /**
     * Always returns false without contacting the aircraft.
     */
    public boolean setPpkEnabled(boolean enabled) {
        return false;
    }
}
