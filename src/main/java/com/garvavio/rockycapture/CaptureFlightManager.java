package com.garvavio.rockycapture;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyWayPoint;
import dji.common.error.DJIError;
import dji.common.flightcontroller.CompassCalibrationState;
import dji.common.mission.waypoint.WaypointExecutionProgress;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionDownloadEvent;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionState;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.common.mission.waypoint.WaypointUploadProgress;
import dji.common.mission.waypointv2.Action.WaypointV2Action;
import dji.common.mission.waypointv2.WaypointV2Mission;
import dji.common.mission.waypointv2.WaypointV2MissionState;
import dji.common.product.Model;
import dji.sdk.flightcontroller.Compass;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointMissionOperatorListener;
import dji.sdk.mission.waypoint.WaypointV2MissionOperator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

public class CaptureFlightManager {
    private CaptureApplication context = null;
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    private FlightRecorder mFlightRecorder = CaptureApplication.getFlightRecorder();

    private WaypointMissionOperator mMissionManager;
    private WaypointV2MissionOperator mMissionManager2;
    private WaypointMission mCurrentMission = null;
    private WaypointV2Mission mCurrentMission2;
    private List<WaypointV2Action> mCurrentActionList2;
    private boolean mUseMissionV2 = false;
    private boolean mUseVirtualStick = false;
    private VSMissionController vsMissionController;

    public Model mAircraftModel;
    private FlightController mFlightController;

    /**
     * About one meter in degrees of latitude; 10 m is roughly 0.0000899 degrees. East–west this
     * holds only near the equator.
     */
    private static final double ONE_METER_OFFSET = 0.00000899322;

    private double droneAltitude;
    boolean mMotorOn = false;
    public boolean droneConnected = false;

    private ReentrantLock lockDroneLocation = new ReentrantLock();

    /**
     * 181 lies outside every valid latitude and longitude and marks a position not known yet.
     */
    private double droneLocationLat = 181, droneLocationLng = 181;
    private double droneSpeedH = 0, droneSpeedV = 0;
    private double droneYaw = 0, dronePitch = 0, droneRoll = 0;
    private double gimbalYaw = 0, gimbalPitch = 0, gimbalRoll = 0;
    private int mGpsStatus = 0;
    private int mGpsNum = 0;

    public boolean mGimbalExtent = false;

    private int mDownLinkSignal = 0;
    private int mUpLinkSignal = 0;
    private int mBatteryRemain = 0;
    private int mBatteryVoltage = 0;
    private int mBatteryCurrent = 0;

    /**
     * Home is unknown until it is reported; 181 is outside the valid coordinate range.
     */
    private double mHomeLatitude = 181;
    private double mHomeLongitude = 181;
    private double mHomeAltitude = 0;
    private double mHomeAboveGround = 0;

    private double mSafeHeight = 500;

    /**
     * Starts at 1, which is FLIGHT_STEP_SET_CAM_MODE; the loop finishes by resetting to 0.
     */
    private int mCurrentMode = 1;
    /**
     * Steps run in numeric order and the loop relies on ++ and --, so renumbering or inserting a
     * step changes which method runs next.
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

    public int mCaptureCount = 0;
    public double mFlightLength = 0;
    public double mFlightTime = 0;
    public Date mCaptureStartTime = new Date();

    private float mCaptureInterval = 0;
    private float mCaptureDistance = 0;

    public int mCaptureIndex = 0;
    private int mCaptureMode = 0;
    public int mFirstWaypointIndex = 0;

    private int mCameraStatus = -1;

    public int mMaxFlightHeight = 500;
    public int mMaxFlightRadius = 500;
    public boolean mMaxFlightRadiusLimitation = false;
    public int mGoHomeHeight = 30;
    public int mLowBatteryThreshold = 20;
    public int mSeriousLowBatteryThreshold = 10;
    public boolean mSmartRTH = true;
    public boolean mCollisionAvoid = false;
    public boolean compassCalibrating = false;
    public boolean compassError = true;
    public int compassCalibrateStatus = 4;
    public float compassHeading = 0;

    public int mMissionFinishAction = 1;
    public int mConLostAction = 2;

    private static String min_hardware_version = "03.02.10.00";
    public int mExposureMode = 0;
    public boolean mAELock = false;
    public int mShutterSpeed = 0x47;
    public int mExposureCompensation = 0x20;
    public int mAperture = 0x20;
    public int mISO = 0;
    public int mFocusMode = 0x3;
    public int mFocusRing = 0;
    public int mMaxFocusRing = 0;
    public int mMinFocusRing = 0;
    public boolean mDewarp = false;
    public boolean mLostExitMission = false;

    public int mPhotoFileFormat = 0;
    public int mPhotoAspectRatio = 0;
    public int mVideoFileFormat = 0;
    public int mVideoResolution = 0;
    public boolean mVideoCaption = false;

    private String mAircraftName = "Aircraft";
    public String mHardwarePackageVersion = "00.00.00.00";

    public boolean mGohoming = false;
    public boolean mLanding = false;
    public boolean mExecuting = false;
    public boolean mExecutingPause = false;
    public boolean mRtkSupported = false;
    public boolean mRtkEnabled = false;
    public boolean mPpkEnabled = false;
    private int mRtkStatus = -1;
    public int mTotalStorage = 0;
    public int mRemainStorage = 0;
    public int mStorageLocation = 0;
    public int mTotalSD = 0;
    public int mRemainSD = 0;

    public int totalWaypointsUpload = 0;
    public int totalActionUpload = 0;
    public int currentWaypointsUpload = 0;

    private int mCurrentStep = 0;
    private boolean mCancelTakingOff = false;

    private Thread threadAircraft;

    /**
     * Written by SDK callbacks and read by the flight thread without a lock, so each callback sets
     * the value once per event.
     */
    private int mFeedBack = 2; // 2: Waiting 1: Successful, 0: In Process, -1: Tried  -2: Interrupted
    private int mRetry = 0;

    /**
     * Keeps the calibration state and current heading in step with the UI; the heading is 0 when
     * no compass is available.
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

    private Runnable flightRun = new Runnable() {
        @Override
        public void run() {

            int reupload_actions = 0;
            // Ticks between map redraws; at 100 ms per loop pass, a count of 100 redraws the
            // flight about every 10 seconds while executing.
            int counter = 0;

            // Starting with success makes the first pass dispatch the step that mCurrentStep
            // holds.
            mFeedBack = 1;
            while (!mCancelTakingOff) {
                if (mCurrentStep == FLIGHT_STEP_WAIT_READY_TO_EXECUTE) {
                    if (mUseMissionV2) {
                        WaypointV2MissionState missionState = null;
                        if (mMissionManager2 != null) {
                            missionState = mMissionManager2.getCurrentState();
                        }
                        if (missionState == WaypointV2MissionState.READY_TO_EXECUTE) {
                            // First time the V2 mission is ready, the waypoint actions still have
                            // to be uploaded; on the second pass (reupload_actions set) the step
                            // moves on to confirm only once waypoints plus actions are all counted
                            // as uploaded.
                            if (reupload_actions == 0) {
                                mFeedBack = 1;
                                mCurrentStep = FLIGHT_STEP_UPLOAD_ACTIONS;
                            } else if (currentWaypointsUpload == (totalWaypointsUpload + totalActionUpload)) {
                                mFeedBack = 1;
                                mCurrentStep++;
                                context.updateMissionUpload();
                            }
                        } else if ((missionState == WaypointV2MissionState.UPLOADING) || (missionState == WaypointV2MissionState.READY_TO_UPLOAD)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // missionState is null here if mMissionManager2 is missing, and name()
                            // would then throw; the same holds for getName() in the V1 branch.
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
                        if (missionState == WaypointMissionState.READY_TO_EXECUTE) {
                            mFeedBack = 1;
                            mCurrentStep++;
                            // V1 reports no action upload, so the progress counter is forced to
                            // full once the mission is ready.
                            currentWaypointsUpload = totalWaypointsUpload;
                            context.updateMissionUpload();
                        } else if ((missionState == WaypointMissionState.UPLOADING) || (missionState == WaypointMissionState.UPLOAD_STARTING) || (missionState == WaypointMissionState.READY_TO_UPLOAD) || (missionState == WaypointMissionState.READY_TO_RETRY_UPLOAD)) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            String logMessage = context.getString(R.string.upload_mission_failed) + missionState.getName();
                            logError(logMessage);
                            showToast(logMessage);

                            context.hideMissionUpload();
                            break;
                        }
                    }
                } else if (mCurrentStep == FLIGHT_STEP_CONFIRM_START_MISSION) {

                } else if (mCurrentStep == FLIGHT_STEP_WAIT_EXECUTING) {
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
                    if (executing)   {
                        mFeedBack = 1;
                        mCurrentStep ++;
                        changeExecuteStatus(true);
                        showToast(context.getString(R.string.mission_start) + context.getString(R.string.successfully));
                    }
                } else if (mCurrentStep == FLIGHT_STEP_WAIT_FIRST_WAYPOINT) {
                    // the listener advances the step once the first waypoint is passed
                    if (!mExecuting) {
                        break;
                    }
                } else if (mCurrentStep == FLIGHT_STEP_WAIT_START_SHOOT_PHOTO) {
                    if (mFeedBack == 1) {
                        mCurrentStep = FLIGHT_STEP_WAY_POINT;
                    } else if (mFeedBack == -1) {
                        // Shooting did not start: step back to FLIGHT_STEP_START_SHOOT_PHOTO and
                        // retry with no limit; an interruption skips shooting and goes on to the
                        // waypoint step.
                        mCurrentStep --;
                        mFeedBack = 1;
                    } else if (mFeedBack == -2) {
                        mCurrentStep = FLIGHT_STEP_WAY_POINT;
                    }
                } else if (mCurrentStep == FLIGHT_STEP_WAY_POINT) {
                    // With virtual stick, this loop drives the aircraft itself, so update() must
                    // run on every 100 ms tick.
                    if (mUseVirtualStick)
                        vsMissionController.update();
                    // The waypoint step ends when execution stops, whether the mission finished or
                    // was aborted; stopping the camera follows either way.
                    if (!mExecuting) {
                        mFeedBack = 1;
                        mCurrentStep ++;
                    }
                }
                else if (mCurrentStep == FLIGHT_STEP_WAIT_STOP_SHOOT_PHOTO) {
                    if (mFeedBack == 1) {
                        mCurrentStep = FLIGHT_STEP_END;
                    } else if (mFeedBack == -1) {
                        // A failed stop is retried with no limit, but an interruption ends the
                        // loop at once.
                        mCurrentStep --;
                        mFeedBack = 1;
                    } else if (mFeedBack == -2) {
                        break;
                    }
                } else if (mCurrentStep == FLIGHT_STEP_END) {
                    break;
                } else if (mFeedBack != 0){
                    if (mFeedBack == -1) {    //check step, tried
                        // A step that reports -1 is repeated at most six times with a 2 second
                        // pause each time, then the loop gives up and tears the mission down.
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
                        // An interruption only ends the loop when no mission is executing;
                        // otherwise the loop keeps waiting.
                        if (!mExecuting)
                            break;
                    } else if (mFeedBack == 1){  //success
                        mRetry = 0;
                        // 0 means in process: the loop does nothing for this step until a callback
                        // sets mFeedBack to 1, -1 or -2.
                        mFeedBack = 0;

                        if (mCurrentStep == FLIGHT_STEP_CHECK_CAMERA) {
                            checkCamera();
                        } else if (mCurrentStep == FLIGHT_STEP_SET_CAM_MODE ){
                            setCameraMode();
                        }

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
                            // Marks that actions were sent, so the next READY_TO_EXECUTE goes on
                            // to confirm instead of uploading actions again.
                            reupload_actions = 1;
                        }
                        // Every dispatched step advances here, so each step method is entered with
                        // the step already set to its matching WAIT step; a method that reports -1
                        // is sent back one step by the retry branch.
                        mCurrentStep ++;
                    }
                }

                if (mExecuting) {
                    counter++;
                    if ( counter == 100 ) {
                        CaptureApplication.getInstance().drawFlight();
                        counter = 0;
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    break;
                }
            }

            // Cleanup runs on every exit, including cancel, failure and interruption, so any
            // mission left executing or uploading is stopped and the UI is enabled again.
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
                    // Only V1 stops a paused mission and clears one that is ready but not started;
                    // V2 handles only executing and uploading states.
                    if ((missionState == WaypointMissionState.EXECUTING) || (missionState == WaypointMissionState.EXECUTION_PAUSED))        {
                        mMissionManager.stopMission(null);
                    } else if (missionState == WaypointMissionState.UPLOADING) {
                        mMissionManager.cancelUploadingMission(null);
                    } else if (missionState == WaypointMissionState.READY_TO_EXECUTE) {
                        mMissionManager.clearMission();
                    }
                }
            }

            // Resetting to FLIGHT_STEP_CHECK_CAMERA lets the next run start from the camera check.
            mCurrentStep = 0;
            context.enableUI();
        }
    };

    private List<RockyWayPoint> vsWayPoints = null;

    private boolean focusRingSetting = false;
    private Timer mTimerCapture = null;

    private ReentrantLock lockExecute = new ReentrantLock();

    private WaypointMissionOperatorListener missionOperatorListener = new WaypointMissionOperatorListener() {
        @Override
        public void onUploadUpdate(WaypointMissionUploadEvent uploadEvent) {
            DJIError error = uploadEvent.getError();
            if (error == null) {
                WaypointUploadProgress progress = uploadEvent.getProgress();
                if (progress != null) {
                    // uploadedWaypointIndex is zero based: index 4 means 5 waypoints are uploaded.
                    currentWaypointsUpload = progress.uploadedWaypointIndex + 1;
                    context.updateMissionUpload();
                }
            } else {
                String logMessage = context.getString(R.string.upload_mission_failed) + error.getDescription();
                logError(logMessage);
                showToast(logMessage);
                // An upload error only marks the step as interrupted; the flight loop decides from
                // the mission state whether to stop.
                mFeedBack = -2;
            }
        }

        @Override
        public void onExecutionUpdate(WaypointMissionExecutionEvent executionEvent) {
            WaypointExecutionProgress progress = executionEvent.getProgress();
            // Fires once, when the target has moved past the first capture waypoint, so shooting
            // starts after the lead-in leg; later progress events do nothing because the step has
            // already changed.
            if (progress != null && progress.targetWaypointIndex > mFirstWaypointIndex
                    && mCurrentStep == FLIGHT_STEP_WAIT_FIRST_WAYPOINT) {
                mFeedBack = 1;
                mCurrentStep ++;
            }
        }

        @Override
        public void onExecutionStart() {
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
}
