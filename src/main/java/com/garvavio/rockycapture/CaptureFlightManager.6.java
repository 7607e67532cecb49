package com.garvavio.rockycapture;
import com.garvavio.rockygs.MissionPlan;
import dji.common.error.DJIError;
import dji.common.error.DJIWaypointV2Error;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightAssistant;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointV2MissionOperator;

public class CaptureFlightManager {

    private static String min_hardware_version = "03.02.10.00";

    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();

    private FlightController mFlightController = null;
    private WaypointMissionOperator mMissionManager = null;
    private WaypointV2MissionOperator mMissionManager2 = null;

    private VSMissionController vsMissionController = null;

    private boolean mUseMissionV2 = false;
    private boolean mUseVirtualStick = false;

    private int mCameraStatus = -1;

    public int mLowBatteryThreshold = 20;
    public int mSeriousLowBatteryThreshold = 10;

    private CaptureApplication context;

    public String mHardwarePackageVersion = "00.00.00.00";

    public boolean mGohoming = false;
    public boolean mLanding = false;
    public boolean mExecuting = false;
    public boolean mExecutingPause = false;
    private int mCurrentStep = 0;
    private boolean mCancelTakingOff = false;

    /**
     * Result of the last camera step, polled by callers: 0 while a camera callback is pending, 1
     * on success, -1 on timeout or no camera (retryable), -2 on any other failure. Starts at 2,
     * which none of these paths produce.
     */
    private int mFeedBack = 0 + 2;

    private long lastTakenTime = 0L;

    /**
     * The local threshold changes only after the flight controller confirms. Calls with no
     * aircraft connected, or with the current value, do nothing. updateDroneParam runs on both
     * success and failure so the UI shows the real value.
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
     * Same confirm-then-store rule as the low battery threshold.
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

    public boolean mCollisionAvoid = false;

    /**
     * An unchanged value or no aircraft means nothing is sent. mCollisionAvoid changes only on a
     * confirmed set. A null flight assistant means the aircraft lacks the feature.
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

    private void checkCamera() {

        // 检查相机状态
        mFeedBack = 0 + 0;

        // Only acts when a payload exists and the camera status is not 0; with status 0 or no
        // payload there is nothing to stop and success is reported at once.
        if(mMission.getCameraModel().payload != 0 && mCameraStatus != 0) {

            // 正在拍照
            if(mCameraStatus == 0 + 1) {

                Camera camera = null;

                camera = CaptureApplication.getCameraInstance();

                if (camera == null) {
                    // A missing camera counts as a retryable failure, the same as a timeout.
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
                // A status other than 0, 1 or 2 cannot be stopped and is reported as a hard
                // failure.
                mFeedBack = 0 - 2;
            }

        }else{
            mFeedBack = 0 + 1;
        }

    }

    public void startShootPhoto() {

        // Timestamp is taken before any early return, so it is recorded for capture mode 1 and for
        // payload-less missions even when no command is sent.
        if(mMission.getCaptureMode() == 0 + 1 || mMission.getCameraModel().payload == 0) {
            lastTakenTime = System.currentTimeMillis();
        }

        // Returns success without touching the camera when there is no payload, when the mission
        // is not virtual stick and the package version is at least min_hardware_version, or when
        // point mode is 1. Operator precedence makes this a || (!vs && newFw) || c.
        if (mMission.getCameraModel().payload == 0 || !mUseVirtualStick && mHardwarePackageVersion.compareTo(min_hardware_version) >= 0 || mMission.getPointMode() == 1) {
            // 不需要拍照
            mFeedBack = 0 + 1;
            return;
        }

        // If the camera is already in the requested state (1 while taking photos in mode 0, 2
        // while recording otherwise), success is reported immediately so a repeated call does not
        // send a second start command.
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

        // Set to pending before the async call; the callback later overwrites it, so readers must
        // wait until it is no longer 0.
        mFeedBack = 0;

        Camera camera = null;

        camera = CaptureApplication.getCameraInstance();

        if (camera == null) {
            mFeedBack = 0 - 1;
            return;
        }

        showToast(context.getString(R.string.prepare_start_shoot_photo));

        if(mMission.getCaptureMode() == 0 + 0) {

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

                        // Timeouts map to -1 so callers can tell a retryable failure from other
                        // errors (-2).
                        if (error == DJIError.COMMON_TIMEOUT) {
                            mFeedBack = 0 - 1;
                        } else {
                            mFeedBack = 0 - 2;
                        }
                    }
                }
            });

        }else{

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

        // Same skip conditions as startShootPhoto, plus mission type 9, so start and stop stay
        // paired; keep the two conditions in sync.
        if (mMission.getMissionType() == 9 || mMission.getCameraModel().payload == 0 || !mUseVirtualStick && mHardwarePackageVersion.compareTo(min_hardware_version) >= 0 || mMission.getPointMode() == 1) {
            mFeedBack = 0 + 1;
            return;
        }

        // Camera status 0 means nothing is running, so success is returned without a command.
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

            // The stop command is chosen by capture mode, not by mCameraStatus, so it relies on
            // the mode not changing between start and stop.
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
     * Ignored unless a mission is executing. The backend is chosen in priority order: virtual
     * stick first, then waypoint V2, then the classic operator.
     */
    public void pauseCurrentMission() {

        if(!mExecuting) {
            return;
        }

        if(mUseVirtualStick) {

            if(vsMissionController == null) {
                return;
            }

            // The virtual stick path marks the mission paused whatever the success flag says.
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

            // On V2 pause is an interrupt; mExecutingPause is set only when the operator reports
            // no error.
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

    public void resumeCurrentMission() {

        if(!mExecuting) {
            return;
        }

        if(mUseVirtualStick) {

            if(vsMissionController == null) {
                return;
            }

            // Virtual stick resume has no callback, so the paused flag is cleared right away
            // without confirming the aircraft resumed.
            vsMissionController.resumeMisison();
            mExecutingPause = false;
            context.updatePauseStatus();

        }else if(mUseMissionV2){

            if(mMissionManager2 == null) {
                return;
            }

            // V2 resume uses recoverMission to pair with the interruptMission used for pausing.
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
     * When no mission runs, cancels whichever of landing or go-home is active, checking landing
     * first. If neither is active, stopping is only a request: mCancelTakingOff is set for the
     * take-off sequence to see, and only after it has advanced past step 0.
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

                // At step 0 no take-off has begun, so there is nothing to cancel.
                if(mCurrentStep > 0) {
                    mCancelTakingOff = true;
                }

            }

        }

    }

    /**
     * Does nothing while already landing. A running mission is stopped first and landHere runs
     * only from the stop callback, so landing never starts while the mission operator is still in
     * control.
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

                // Unlike stopCurrentMission there is no null check here; this path assumes
                // vsMissionController is set whenever mUseVirtualStick is true and a mission is
                // executing.
                vsMissionController.stopMission(new VSMissionController.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        // On virtual stick the landing goes ahead whatever the success flag says.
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

                // Go-home must be cancelled before landing; landHere is called only when the
                // cancel succeeds.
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

}
