package com.garvavio.rockycapture;

import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.error.DJIWaypointV2Error;
import dji.common.product.Model;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseProduct;
import dji.sdk.camera.Camera;
import dji.sdk.camera.Lens;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointV2MissionOperator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class CaptureFlightManager {
    private FlightController mFlightController;

    private WaypointMissionOperator mMissionManager;
    private WaypointV2MissionOperator mMissionManager2;

    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    private FlightRecorder mFlightRecorder = CaptureApplication.getFlightRecorder();
    private boolean mUseMissionV2 = false;

    public boolean droneConnected = false;

    private double gimbalYaw = 0.0;
    private double gimbalPitch = 0.0;
    private double gimbalRoll = 0.0;

    /**
     * Copied into mCaptureMode when capture starts; later changes do not affect a capture already
     * running.
     */
    private int mCurrentMode = 1;

    public Date mCaptureStartTime = new Date();
    private float mCaptureInterval = 0.0f;

    public int mCaptureIndex = 0;
    private int mCaptureMode = 0;

    public boolean mSmartRTH = true;
    public int mShutterSpeed = 71;
    public int mExposureCompensation = 32;
    public int mAperture = 32;
    public int mISO = 0;

    public int mFocusMode = 3;
    public int mFocusRing = 0;
    public boolean mGohoming = false;
    public boolean mLanding = false;

    public boolean mExecuting = false;
    public boolean mExecutingPause = false;

    /**
     * Result status of the last camera-mode or mission-start request, polled by callers; 2 means
     * no request has been made yet.
     */
    private int mFeedBack = 2;
    private boolean focusRingSetting = false;

    private Timer mTimerCapture = null;
    private ReentrantLock lockExecute = new ReentrantLock();

    private CaptureApplication context;

    private long lastTakenTime = 0;

    /**
     * focusRingSetting stops a second request while one is in flight; the callback clears it.
     * mFocusRing is updated only when the SDK reports success, so on failure the exposure display
     * is refreshed with the old value.
     */
    public void setFocusRing(final int value) {
        if (mFocusRing == value)
            return;

        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return;

        if (focusRingSetting)
            return;

        focusRingSetting = true;

        // Cameras that expose lenses are driven through lens 0; others take the call on the camera
        // itself.
        if (isUsingLens(camera)) {
            Lens lens = camera.getLens(0);
            if (lens == null)
                return;

            if (!lens.isAdjustableFocalPointSupported()) {
                return;
            }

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
     * Returns 1 when a request was sent, 0 when nothing was sent because the mode is unchanged or
     * there is no camera or lens. Positions 0, 1 and 2 map to manual, auto and continuous
     * autofocus; any other position sends UNKNOWN. mFocusMode changes only in the success
     * callback.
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
     * Returns 1 when a request was sent and 0 otherwise. mAperture is never updated here, so the
     * equality check above compares against whatever value other code stored. The camera display
     * is refreshed only on failure.
     */
    public int setAperture(final int i)
    {
        if (mAperture == i) {
            return 0;
        }

        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return 0;

        // The index is used directly as an ordinal into the SDK enum, so it must lie within
        // Aperture.values() or this throws.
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
     * Same contract as setAperture: returns 1 if sent, mShutterSpeed is not written here, and the
     * display is refreshed only on failure.
     */
    public int setShutterSpeed(final int i)
    {
        if (mShutterSpeed == i) {
            return 0;
        }

        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return 0;

        // The index is used directly as an ordinal into ShutterSpeed.values() and must be in
        // range.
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
     * Does nothing without a flight controller or when the value is unchanged. mSmartRTH is
     * updated only on success, and the drone display is refreshed either way.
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
     * Sets mFeedBack as a status for callers: 0 while pending, 1 on success or when the camera
     * model has no payload, -1 on a timeout, -2 on no camera or any other error. Most outcomes
     * arrive later on the SDK callback.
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
        // Capture mode 0 selects photos, any other value selects video. Cameras with flat mode use
        // setFlatMode; others use the classic setMode.
        if (mMission.getCaptureMode() == 0) {
            if (camera.isFlatCameraModeSupported()) {
                SettingsDefinitions.FlatCameraMode flatCameraMode;
                // Point mode 0 shoots photos at intervals; any other point mode shoots single
                // photos.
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

    /**
     * These model checks return false when no product is connected.
     */
    public static boolean isM300() {
        BaseProduct mProduct = CaptureApplication.getProductInstance();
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

    /**
     * A timeout retries the landing request with no limit on attempts; any other error is shown
     * and logged, and mLanding stays unchanged.
     */
    public void landHere() {
        if (mFlightController == null) {
            showToast(context.getString(R.string.no_aircraft));
            return;
        }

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

    /**
     * Like landHere, a timeout retries with no limit on attempts, and mGohoming is set only when
     * the request succeeds.
     */
    public void goHome() {
        if (mFlightController == null) {
            showToast(context.getString(R.string.no_aircraft));
            return;
        }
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

    public void setCurrentMode(int mode) {
        mCurrentMode = mode;
    }

    private void showToast(String msg) {
        context.showToast(msg);
    }

    /**
     * Reports through mFeedBack with the same meaning as setCameraMode. Only the V1 path resets it
     * to 0 before starting; the V2 path leaves the previous value until its callback runs.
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
     * Resets index, start time and last taken time, and freezes the current mode as the capture
     * mode for the whole run.
     */
    private void startCaptureTimer() {
        mCaptureIndex = 0;
        mCaptureMode = mCurrentMode;
        mCaptureStartTime = new Date();
        lastTakenTime = 0;

        FlightRecorder.FlightStatus status = getFlightStatus();

        // The flight record is opened before the mission capture starts, both from the same status
        // snapshot.
        mFlightRecorder.startFlightRecord(context, mMission.getTableID(), status.latitude, status.longitude);

        // Altitude passed on is relative altitude plus home altitude.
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

                // The timer only photographs once lastTakenTime is nonzero; startCaptureTimer
                // resets it to 0, so this task takes nothing until lastTakenTime is set to a
                // positive value.
                if (lastTakenTime > 0) {
                    long current = System.currentTimeMillis();
                    long duration = current - lastTakenTime;

                    // Interval is in seconds, compared against milliseconds; with mCaptureInterval
                    // 2.5 a photo is taken once more than 2500 ms have passed. The one-second
                    // timer period means actual spacing rounds up to whole ticks, e.g. 3 s for
                    // 2.5.
                    if (duration > mCaptureInterval * 1000.0f) {
                        // Capture indices are recorded one-based: the first timed photo is "1"
                        // while mCaptureIndex is still 0.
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

        mTimerCapture = new Timer(true);
        // Runs as a daemon thread, every 1000 ms from now, so it never keeps the process alive and
        // fires off the caller's thread.
        mTimerCapture.schedule(task, 0, 1000);  // Timer loop over each seconds
    }

    private void endCaptureTimer() {
        if (mTimerCapture != null) {
            mTimerCapture.cancel();
            mTimerCapture = null;
        }

        // Only modes above zero are ended, and the mode is cleared afterwards, so a second call
        // does not end the same capture twice.
        if (mCaptureMode > 0) {
            mMission.endCapture(mCaptureMode);
            mCaptureMode = 0;
        }
    }

    /**
     * Only a real change of state starts or ends capture, so repeated calls with the same value
     * neither restart the timer nor reset the capture index. Pause is cleared on every change.
     */
    public void changeExecuteStatus(boolean executing) {
        if (mExecuting != executing) {
            // The lock covers only the two flag writes; starting or ending the timer and redrawing
            // happen after it is released.
            lockExecute.lock();
            mExecuting = executing;
            mExecutingPause = false;
            lockExecute.unlock();

            if (mExecuting)
                startCaptureTimer();
            else
                endCaptureTimer();

            context.drawFlight();
        }
    }

}
