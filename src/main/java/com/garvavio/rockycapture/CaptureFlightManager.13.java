package com.garvavio.rockycapture;

import android.graphics.Point;

import dji.common.airlink.PhysicalSource;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.perception.DJILidarPointCloudRecord;
import dji.common.product.Model;
import dji.common.util.CommonCallbacks;
import dji.sdk.airlink.AirLink;
import dji.sdk.airlink.OcuSyncLink;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.camera.Lens;
import dji.sdk.flightcontroller.FlightAssistant;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.flightcontroller.RTK;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.lidar.Lidar;
import dji.sdk.mission.MissionControl;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointV2MissionOperator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class holds connection state, the pending-settings flags and the timed warnings for the
 * connected aircraft. The need flags are only written under lockConfig.
 */
public class CaptureFlightManager {
    public boolean droneConnected = false;

    public Model mAircraftModel;
    private boolean mUseMissionV2 = false;

    private WaypointMissionOperator mMissionManager;
    private WaypointV2MissionOperator mMissionManager2;
    private FlightController mFlightController;

    private int mGpsStatus = 0;
    private int mGpsNum = 0;
    public boolean mGimbalExtent = false;
    private int mDownLinkSignal = 0;
    private int mUpLinkSignal = 0;
    private int mBatteryRemain = 0;
    private int mBatteryVoltage = 0;
    private int mBatteryCurrent = 0;
    private String mAircraftName = "Aircraft";
    public boolean mExecuting = false;
    public boolean mRtkSupported = false;
    public boolean mRtkEnabled = false;
    private int mRtkStatus = -1;
    private long dateWindWarning1 = 0;
    private long dateWindWarning2 = 0;
    private long dateVisionWarning = 0;
    private int lidarRecordStatus = 0;
    private long lidarRecordTime = 0;
    private int lidarImuStatus = 0;
    private boolean lidarInited = false;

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
    private boolean needStorageLocation = false;
    private boolean needRtkEnable = false;
    private boolean needPpkEnabled = false;
    private boolean needLostAction = false;
    private boolean needCollisionAvoid = false;
    private boolean needGimbalExtent = false;

    private CaptureApplication context;

    public void readCameraSettings() {
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return;

        // The flags are cleared before the profile load starts, so if the load fails they stay
        // false and nothing is marked for refresh.
        lockConfig.lock();
        needCameraExposure = false;
        needAELock = false;
        needStorageLocation = false;
        needFocusMode = false;
        needDewarp = false;
        needMaxFocusRing = false;
        needFocusRing = false;
        lockConfig.unlock();

        // The load runs asynchronously. The method returns before onResult, so the flags are still
        // false when the caller continues.
        camera.loadSettingsFromProfile(SettingsDefinitions.CustomSettingsProfile.PROFILE_1, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError error) {
                if (error == null) {
                    // Only a successful load raises these flags. Photo and video format flags are
                    // left as they are, because loading the profile only affects the settings
                    // below.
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

    public void initCamera(boolean initConnected) {
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera != null) {
            if (initConnected) {
                camera.setSystemStateCallback(cameraSystemCallback);
                camera.setStorageStateCallBack(cameraStorageCallback);
                camera.setMediaFileCallback(cameraFileCallback);
                // Cameras with lenses report exposure per lens, so the callback goes on lens 0.
                // Other cameras take it directly. Disconnect must follow the same branch to detach
                // it.
                if (isUsingLens(camera)) {
                    Lens lens = camera.getLens(0);
                    if (lens != null) {
                        lens.setExposureSettingsCallback(cameraExposureCallback);
                    }
                } else {
                    camera.setExposureSettingsCallback(cameraExposureCallback);
                }

                // The settings are not marked for refresh while a mission is executing. A
                // reconnect during a flight therefore leaves the pending flags unchanged.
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

                // Disconnect always clears every camera flag, even during a mission, so no request
                // stays pending for a camera that is gone.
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

    public void initLidar(boolean initConnected) {

        Lidar lidar = CaptureApplication.getLidarInstance();
        if (lidar != null) {
            if (initConnected) {
                // lidarInited keeps the listener from being added twice on repeated connects, or
                // removed when it was never added. The flag flips before the call, so add and
                // remove stay paired.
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
     * A null gimbal leaves needGimbalExtent unchanged on both connect and disconnect.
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

    public void setGimbalPitchRangeExtent(boolean extent) {
        // Requesting the state already held is a no-op. No callback runs, so updateCameraParam is
        // not called in that case.
        if (extent == mGimbalExtent) {
            return;
        }
        Gimbal gimbal = CaptureApplication.getGimbalInstance();
        if (gimbal != null) {
            gimbal.setPitchRangeExtensionEnabled(extent, new CommonCallbacks.CompletionCallback() {
                @Override
                public void onResult(DJIError djiError) {
                    if (djiError == null) {
                        // mGimbalExtent changes only when the gimbal confirms. On failure it keeps
                        // the old value, and the UI is refreshed either way so it shows the real
                        // state.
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
     * Readings are zeroed on both connect and disconnect, so the UI shows 0 until the battery
     * callback reports again.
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

    public PhysicalSource videoSource1 = PhysicalSource.LEFT_CAM;
    public PhysicalSource videoSource2 = PhysicalSource.FPV_CAM;

    public void setVideoSource(final PhysicalSource primary, final PhysicalSource secondary) {
        AirLink airlink = CaptureApplication.getAirlinkInstance();
        if (airlink != null) {
            OcuSyncLink ocuSyncLink = airlink.getOcuSyncLink();
            if (ocuSyncLink != null) {
                ocuSyncLink.assignSourceToPrimaryChannel(primary, secondary, new CommonCallbacks.CompletionCallback() {
                    @Override
                    public void onResult(DJIError error) {
                        if (error == null) {
                            // The stored sources change only after the link accepts the
                            // assignment. On error they keep describing the previous routing.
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
     * Signal levels drop to 0 immediately. On disconnect the detached callbacks can no longer
     * overwrite them.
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

    public void initProduct(boolean initConnected) {
        BaseProduct product = CaptureApplication.getProductInstance();

        if (initConnected) {
            if (product != null) {
                mAircraftModel = product.getModel();
                if (mAircraftModel != null) {
                    mAircraftName = mAircraftModel.getDisplayName();
                    showToast(String.format(context.getString(R.string.aircraft_connected), mAircraftName));
                    // This must be decided before initFlightController below, because that call
                    // creates the V2 operator only when mUseMissionV2 is already true. If getModel
                    // returns null, the previous value is kept.
                    if (mAircraftModel.equals(Model.MATRICE_300_RTK)) {
                        mUseMissionV2 = true;
                    } else {
                        mUseMissionV2 = false;
                    }
                }

                // The aircraft thread starts whenever a product is present, even with a null
                // model. startAircraftThread returns at once if a thread already exists.
                startAircraftThread();
            }
        } else {
            showToast(context.getString(R.string.aircraft_disconnected));
        }

        // This order is relied on. The flight controller setup reads mUseMissionV2, which is set
        // above.
        initFlightController(initConnected);
        initAirlink(initConnected);
        initBattery(initConnected);
        initCamera(initConnected);
        initGimbal(initConnected);
        initLidar(initConnected);
    }

    public void initFlightController(boolean initConnected) {
        droneConnected = initConnected;

        // Each operator is fetched and given its listeners only once. Later connects skip this
        // block, so listeners are not registered twice.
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

        // Position and RTK readings are reset on every connect and disconnect, so stale values are
        // never shown before the new callbacks report. mRtkStatus goes back to -1, its starting
        // value.
        mRtkEnabled = false;
        mGpsStatus = 0;
        mGpsNum = 0;
        mRtkStatus = -1;

        mFlightController = CaptureApplication.getFlightControllerInstance();
        if (mFlightController != null) {
            // RTK support is re-read on each call. The RTK callback is attached or detached only
            // when the aircraft reports support.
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
            // The RTK and PPK flags are raised only for RTK-capable aircraft, but disconnect
            // clears them unconditionally.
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

    private Thread threadAircraft;
    private boolean stopThread = false;
    private ReentrantLock lockThreadAircraft = new ReentrantLock();

    /**
     * At most one aircraft thread runs; a second start is ignored while threadAircraft is set.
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
     * This blocks the caller, polling every 100 ms until the runnable sees stopThread and exits.
     * The thread reference is cleared only after it has ended, so a later start creates a fresh
     * thread.
     */
    public void stopAircraftThread() {
        if (threadAircraft == null)
            return;

        lockThreadAircraft.lock();
        stopThread = true;
        // If the runnable never checks stopThread, this loop does not return.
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

    private long lowBatteryWarning = 0;
    private long seriousLowBatteryWarning = 0;
    private long dateWarningCameraHeat = 0;

    /**
     * A warning shows while its timestamp is within the last 6000 ms. For example, a wind warning
     * stamped at 10,000 ms is listed at 15,000 ms (5,000 ms old) and dropped at 16,001 ms.
     * Timestamps that start at 0 never qualify.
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
        // Level 1 wind takes precedence, so at most one wind line is returned even when both are
        // recent.
        if (timeNow - dateWindWarning1 <= 6000L) {
            warnings.add(context.getString(R.string.wind_warning_level1));
        } else if (timeNow - dateWindWarning2 <= 6000L)
            warnings.add(context.getString(R.string.wind_warning_level2));

        // A serious low battery warning hides the ordinary low battery warning, so at most one
        // battery line is returned.
        if (timeNow - seriousLowBatteryWarning <= 6000L) {
            warnings.add(context.getString(R.string.serial_low_battery_warning));
        } else if (timeNow - lowBatteryWarning <= 6000L)
            warnings.add(context.getString(R.string.low_battery_warning));
        return warnings;
    }

    private ReentrantLock lockConfig = new ReentrantLock();

    /**
     * This lets callers hold lockConfig while reading or clearing the pending flags. Every call
     * must be matched by unlockConfigLock on the same thread, because ReentrantLock counts holds
     * per thread.
     */
    public void lockConfigLock() {
        lockConfig.lock();
    }

    public void unlockConfigLock() {
        lockConfig.unlock();
    }

    public boolean setPpkEnabled(boolean enabled) {
        return false;
    }

    public interface CallbackWithPoint {
        void onSuccess(Point point);

        void onFail();
    }

    public interface CallbackWithXY {
        void onSuccess(float x, float y);

        void onFail();
    }
}
