package com.garvavio.rockycapture;
import com.garvavio.rockygs.LogUtil;
import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.camera.Lens;
import dji.sdk.flightcontroller.FlightAssistant;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.flightcontroller.RTK;
import dji.sdk.gimbal.Gimbal;
import java.util.concurrent.locks.ReentrantLock;

public class CaptureFlightManager {
    private CaptureApplication context;

    private FlightController mFlightController;

    public boolean mGimbalExtent = false;

    private double mHomeLatitude = 181;
    private double mHomeLongitude= 181;
    public int  mMaxFlightHeight = 500;
    public int  mMaxFlightRadius = 500;
    public boolean  mMaxFlightRadiusLimitation = false;
    public int mGoHomeHeight = 30;
    public int  mLowBatteryThreshold = 20;
    public int mSeriousLowBatteryThreshold = 10;
    public boolean mSmartRTH = true;
    public boolean mCollisionAvoid = false;
    public int mConLostAction = 2;

    public int mExposureMode = 0;
    public boolean mAELock = false;
    public int mShutterSpeed = 71;
    public int mExposureCompensation = 32;
    public int mAperture = 32;
    public int mISO = 0;
    public int mFocusMode = 3;
    public int mFocusRing = 0;
    public int mMaxFocusRing = 0;
    public boolean mDewarp = false;

    public int  mPhotoFileFormat = 0;
    public int  mPhotoAspectRatio = 0;
    public int  mVideoFileFormat = 0;
    public int  mVideoResolution = 0;
    public boolean  mVideoCaption = false;
    public String mHardwarePackageVersion = "00.00.00.00";

    public boolean mExecuting = false;
    public boolean mRtkEnabled = false;
    public int mStorageLocation = 0;

    // status

    private boolean isGettingStatus = false;
    private boolean needMaxFlightHeight = false;
    private boolean needMaxFlightRadius = false;
    private boolean needMaxFlightRadiusLimitation = false;
    private boolean needGoHomeHeight = false;
    private boolean needLowBattery = false;
    private boolean needSeriousLowBattery = false;
    private boolean needSmartGoHome = false;
    private boolean needCameraPhotoFormat = false;
    private boolean needCameraPhotoAspect = false;
    private boolean needCameraVideoFormat = false;
    private boolean needCameraVideoResolution = false;
    private boolean needCameraVideoCaption = false;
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
    private boolean needLostAction = false;
    private boolean needCollisionAvoid = false;
    private boolean needGimbalExtent = false;

    // thread
    private ReentrantLock lockConfig = new ReentrantLock();
    private boolean stopThread = false;

    // Polls pending settings from the flight controller, camera and gimbal, one request at a time.
    private Runnable aircraftRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs until stopThread is set; each pass issues at most one flight controller
            // request, then a camera or gimbal request only if that first request already
            // finished, then sleeps.
            while (!stopThread) {
                // isGettingStatus is the single in-flight guard: it is set before a request and
                // cleared in both callbacks, so only one SDK query is outstanding at a time and
                // the next pending flag waits its turn.
                if (mFlightController != null && !isGettingStatus) {
                    // The else-if chain fixes the query order: firmware version, home point,
                    // height and radius limits, go-home height, battery thresholds, smart return,
                    // RTK, lost-link action, collision avoidance. Earlier flags starve later ones
                    // until they clear.
                    if (needFirmwareVersion) {
                        isGettingStatus = true;
                        mFlightController.getFirmwareVersion(new CommonCallbacks.CompletionCallbackWith<String>() {
                            @Override
                            public void onSuccess(String s) {
                                // The guard is cleared before the lock is taken, so the loop may
                                // start the next request while this value is still being stored.
                                isGettingStatus = false;
                                lockConfig.lock();
                                mHardwarePackageVersion = s;
                                needFirmwareVersion = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                // A failed query leaves needFirmwareVersion set, so the same
                                // request is retried on the next pass, every 500 ms or slower
                                // while executing.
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
                                // An invalid fix keeps the previous coordinates. Until a valid one
                                // arrives they stay at 181, which is outside any real latitude or
                                // longitude range.
                                if (location.isValid()) {
                                    mHomeLatitude = location.getLatitude();
                                    mHomeLongitude = location.getLongitude();
                                }
                                // The flag is cleared even when the location was invalid, so no
                                // retry happens until someone sets needGoHomePoint again.
                                needGoHomePoint = false;
                                lockConfig.unlock();
                                // This is called outside the lock, and also with the previous or
                                // initial 181 values when the fix was invalid.
                                context.updateHomeLocation(mHomeLatitude, mHomeLongitude);
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                // Failure leaves needGoHomePoint set, so the home point is
                                // requested again on the next pass.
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
                                // The Integer is auto-unboxed; a null result would throw here
                                // while the lock is already held.
                                mMaxFlightHeight = integer;
                                needMaxFlightHeight = false;
                                lockConfig.unlock();
                            }

                            @Override
                            public void onFailure(DJIError djiError) {
                                // Flight controller reads keep their flag on failure and retry
                                // indefinitely, unlike most camera reads below, which clear the
                                // flag on failure.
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
                        // Aircraft without an RTK module return null here; the flag is then simply
                        // cleared so the chain can move on.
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
                            // The flag is cleared without a request, so mRtkEnabled keeps its
                            // previous value, false by default.
                            lockConfig.lock();
                            needRtkEnable = false;
                            lockConfig.unlock();
                        }

                    } else if (needPpkEnabled) {
                        // This flag is only acknowledged; no value is fetched for it.
                        needPpkEnabled = false;
                    } else if (needLostAction) {
                        isGettingStatus = true;
                        mFlightController.getConnectionFailSafeBehavior(new CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior>() {
                            @Override
                            public void onSuccess(ConnectionFailSafeBehavior connectionFailSafeBehavior) {
                                isGettingStatus = false;
                                lockConfig.lock();
                                // Fail-safe behaviour maps to 0 hover, 1 landing, 2 go home and 3
                                // any other value. The default 2 matches go home.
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
                        // When the flight assistant is absent, mCollisionAvoid stays at its last
                        // value, false by default.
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

                // The camera instance is fetched again on every pass, so a camera that is swapped
                // or disconnected is picked up without restarting the thread.
                Camera tmpCamera = CaptureApplication.getCameraInstance();
                // This runs in the same pass as the flight controller query, but it is skipped
                // while that query is still outstanding.
                if (tmpCamera != null && !isGettingStatus) {
                    // Camera reads follow the order AE lock, exposure mode, storage location,
                    // focus mode, focus ring, max focus ring, dewarp, photo format, aspect, video
                    // format, resolution, caption.
                    if (needAELock) {
                        // Multi-lens cameras are queried through lens 0; single-lens cameras are
                        // queried directly. Each branch mirrors the other.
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
                                        // Unlike flight controller reads, a failed camera read
                                        // clears its flag, so it is tried only once per request.
                                        // Here the flag is written without the lock.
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
                                        // Exposure mode maps to 0 program, 1 shutter priority, 2
                                        // aperture priority and 3 anything else, including manual.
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
                                        // Failure falls back to 3, the same code used for
                                        // unmatched modes.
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
                                // Any location other than SD card or internal storage leaves
                                // mStorageLocation unchanged.
                                if (SettingsDefinitions.StorageLocation.SDCARD.equals(location)) {
                                    mStorageLocation = 0;
                                } else if (SettingsDefinitions.StorageLocation.INTERNAL_STORAGE.equals(location)) {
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
                                        // Focus mode maps to 0 manual, 1 auto, 2 AFC and 3
                                        // anything else.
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
                                        // The fallback is written after the unlock, outside the
                                        // lock that guards the other writes.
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
                            // The focus ring is only read on lenses that support an adjustable
                            // focal point; otherwise the request is dropped and mFocusRing keeps
                            // its value.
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
                                        // mFocusRing is passed together with the current exposure
                                        // fields, which are read here without holding the lock.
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
                        // The upper bound is always read from the camera itself, even on
                        // multi-lens cameras.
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
                                    // On failure the upper bound becomes 0, the same as its
                                    // initial value.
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
                                // Any format other than JPEG, such as RAW or RAW+JPEG, is stored
                                // as 1.
                                if (photoFileFormat.equals(SettingsDefinitions.PhotoFileFormat.JPEG)) {
                                    mPhotoFileFormat = 0;
                                } else {
                                    // The photo, video and caption fields are written before the
                                    // lock is taken and before the guard is cleared, unlike the
                                    // reads above.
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
                                // Aspect ratio maps to 0 for 4:3, 1 for 16:9 and 2 for anything
                                // else.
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
                                // Video format maps to 0 for MOV and 1 for anything else.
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
                                // getResolution() is compared with equals, so a null resolution
                                // would throw before the guard is cleared.
                                SettingsDefinitions.VideoResolution videoResolution = resolutionAndFrameRate.getResolution();
                                // Resolution maps to indexes 0 to 4, from largest to smallest. Any
                                // other resolution leaves mVideoResolution unchanged. The frame
                                // rate is ignored.
                                if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_6016X3200)) {
                                    mVideoResolution = 0;
                                } else if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_4096x2160)) {
                                    mVideoResolution = 1;
                                } else if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_3840x2160)) {
                                    mVideoResolution = 2;
                                } else if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_1920x1080)) {
                                    mVideoResolution = 3;
                                } else if (videoResolution.equals(SettingsDefinitions.VideoResolution.RESOLUTION_1280x720)) {
                                    mVideoResolution = 4;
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
                Gimbal gimbal = CaptureApplication.getGimbalInstance();
                // The gimbal read only runs when neither the flight controller nor the camera
                // query is still outstanding.
                if (gimbal != null && !isGettingStatus) {
                    if (needGimbalExtent) {
                        isGettingStatus = true;
                        gimbal.getPitchRangeExtensionEnabled(new CommonCallbacks.CompletionCallbackWith<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                // Here the guard is cleared after the unlock, so the next request
                                // cannot start before mGimbalExtent is stored.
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
                try {
                    // Each pass waits at least 500 ms. While a mission runs it waits 2.5 s in
                    // total, which slows polling during mExecuting.
                    Thread.sleep(500);
                    if (mExecuting) Thread.sleep(2000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            LogUtil.log("threadAircraft is over\n");
        }
    };

}
