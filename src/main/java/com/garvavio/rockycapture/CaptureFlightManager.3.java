package com.garvavio.rockycapture;

import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import dji.common.camera.ExposureSettings;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.StorageState;
import dji.common.camera.SystemState;
import dji.sdk.media.MediaFile;

public class CaptureFlightManager {

    private CaptureApplication context;
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    private double gimbalYaw = 0.0;
    private double gimbalPitch = 0.0;
    private double gimbalRoll = 0.0;
    public  int mCaptureIndex;
    private int mCaptureMode;
    // -1 = unknown, 0 = idle, 1 = interval photo, 2 = recording
    private int mCameraStatus = -1;
    private int cameraShooting = 0;
    private long dateWarningCameraHeat = 0;

    public int mShutterSpeed       = 71;
    /**
     * These are initial indices into the SDK enum ordinals, replaced by the first exposure update.
     */
    public int mExposureCompensation   = 36 - 4;
    public int mAperture           = 36 - 4;
    public int mISO                = 0;
    public int mFocusRing          = 0;
    public boolean mExecuting = false;

    public int mTotalStorage;
    public int mRemainStorage;
    public int mTotalSD;
    public int mRemainSD;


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
            // A file is recorded only while a mission is executing, in capture mode 0, with a
            // payload present, and when it is newer than the last file taken. This keeps a
            // repeated or older file from being logged twice or advancing mCaptureIndex.
            if (mExecuting && (mMission.getCaptureMode() == 0) && (mMission.getCameraModel().payload > 0) && (lastTakenTime < dateCreated)) {
                String fileName = file.getFileName();
                FlightRecorder.FlightStatus fs = getFlightStatus();
                // Altitude is stored as the flight-status altitude plus the home altitude.
                mMission.updateCapture(mCaptureMode, fileName, fs.latitude, fs.longitude, fs.altitude + fs.homeAltitude, fs.gimbalPitch, fs.gimbalRoll, fs.gimbalYaw);
                mCaptureIndex++;
                lastTakenTime = dateCreated;
                // Each accepted file triggers the next photo, so capture continues one file at a
                // time.
                context.takeOnePhoto();
            }
        }
    };
    private long lastTakenTime = 0;

    private ExposureSettings.Callback cameraExposureCallback = new ExposureSettings.Callback() {
        @Override
        public void onUpdate(ExposureSettings exposureSettings) {
            boolean needUpdateUI = false;
            SettingsDefinitions.Aperture aperture = exposureSettings.getAperture();
            // The index stored is the enum ordinal, found by a linear scan. The break sits inside
            // the inequality check, so when the ordinal already matches, the scan goes on over the
            // remaining values.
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
                // Integer division happens before the conversion to double, so the ratio is
                // truncated. For example, ISO 100 gives ratio 2, log2 1 and index 2; ISO 75 gives
                // ratio 1 and index 1.
                double ratio = isoValue / 50;
                double log2 = Math.log(ratio) / Math.log(2);
                // The cast truncates toward zero, so a value between two powers of two falls to
                // the lower index. The +1 keeps index 0 free for the special ISO value 0.
                int iso = (int)log2 + 1;
                if (mISO != iso) {
                    mISO = iso;
                    needUpdateUI = true;
                }
            }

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

            // The exposure and camera parameters are pushed to the UI only if at least one stored
            // index changed.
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
            // Recording takes precedence over interval shooting when both are reported. Status 0
            // means neither.
            if (systemState.isRecording()) {
                ret = 2;
            } else if (systemState.isShootingIntervalPhoto()) {
                ret = 1;
            }
            int shootingSinglePhoto = systemState.isShootingSinglePhoto() ? 1 : 0;

            // The shutter sound plays only on the change from not shooting to shooting a single
            // photo, not on every update.
            if (cameraShooting != shootingSinglePhoto) {
                cameraShooting = shootingSinglePhoto;
                if (cameraShooting == 1) {
                    context.shootSound();
                }
            }

            // The UI is notified only when the status changes. The initial value of -1 forces the
            // first update through.
            if (mCameraStatus != ret) {
                mCameraStatus = ret;
                context.updateCameraStatus(mCameraStatus);
            }
            if (systemState.isOverheating()) {
                long dateNow = System.currentTimeMillis();
                // The overheating warning is shown at most once every 5000 ms. Because
                // dateWarningCameraHeat starts at 0, the first warning always shows.
                if (dateNow - dateWarningCameraHeat > 5000) {
                    context.showWarning(context.getString(R.string.camera_over_heat));
                    dateWarningCameraHeat = dateNow;
                }
            }
        }
    };

}
