package com.garvavio.rockycapture;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyWayPoint;
import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.error.DJIWaypointV2Error;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypointv2.Action.WaypointV2Action;
import dji.common.mission.waypointv2.WaypointV2Mission;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.camera.Lens;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointV2MissionOperator;
import java.util.List;

public class CaptureFlightManager {

    private static String min_hardware_version = "03.02.10.00";

    private CaptureApplication context;
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    private WaypointMission mCurrentMission = null;
    private WaypointV2Mission mCurrentMission2;
    private List<WaypointV2Action> mCurrentActionList2;
    private VSMissionController vsMissionController;
    private WaypointMissionOperator mMissionManager;
    private WaypointV2MissionOperator mMissionManager2;

    private boolean mUseMissionV2 = false;
    private boolean mUseVirtualStick = false;

    /**
     * 181 is outside the valid ±180 degree range, so these defaults cannot be mistaken for a real
     * home position.
     */
    private double mHomeLatitude = 181.0;
    private double mHomeLongitude = 181.0;
    private float mCaptureInterval = 0.0f;

    public boolean mSmartRTH = true;
    public int mMissionFinishAction = 1; //Mission finish action for waypoint mission. 1-GoHome;2-LandHere
    public int mConLostAction = 2;  //Connection lost action for waypoint mission
    public int mExposureMode = 0;
    public int mExposureCompensation = 32;
    public int mISO = 0;
    public boolean mDewarp = false;
    public boolean mLostExitMission = false;
    public int mPhotoFileFormat = 0;
    public int mPhotoAspectRatio = 0;
    public int mVideoFileFormat = 0;
    public int mVideoResolution = 0;
    public boolean mVideoCaption = false;

    private String mAircraftName = "Aircraft";
    public String mHardwarePackageVersion = "00.00.00.00";
    public int totalWaypointsUpload = 0; //Total waypoints to upload, to display
    public int totalActionUpload = 0; //Total Action to upload, to display

    private int mCurrentStep = 0;
    /**
     * Step result that callers poll: 0 pending, 1 done, -1 camera timeout (the only case marked as
     * distinct from other errors), -2 failure. The SDK callbacks set it later on another call
     * path, so it can read 0 for a while after a method returns.
     */
    private int mFeedBack = 2;
    private List<RockyWayPoint> vsWayPoints = null;

    /**
     * Starts the mission on one of three paths: virtual stick, waypoint V2 or waypoint V1. Virtual
     * stick takes precedence when both flags are set. Only the virtual stick path marks the
     * mission as executing and logs the flight parameters here.
     */
    private void prepareCurrentMission()
    {
        if (mUseVirtualStick) { //Virtual stick control
            int missionType = mMission.getMissionType();
            // Overlaps are passed as thousandths. The 500 default (0.5) applies to every mission
            // type except 9.
            int overlapH = 500;
            int overlapV = 500;
            if (missionType == 9) {
                // A ratio of 0.8 becomes 800. The cast truncates, so 0.8005 also gives 800.
                overlapH = (int) (mMission.getHorizonOverlap() * 1000.0f);
                overlapV = (int) (mMission.getVerticalOverlap() * 1000.0f);
            }
            VSMissionController.Options options = new VSMissionController.Options(mMission.getFlightSpeed(),
                    mMissionFinishAction, overlapH, overlapV);
            if (vsMissionController == null)
                vsMissionController = new VSMissionController();
            // Completion of the controlled flight triggers the configured finish action. 1 goes
            // home and 2 lands. Any other value leaves the aircraft where it stopped, and a false
            // result does nothing.
            vsMissionController.startMission(vsWayPoints, options, new VSMissionController.Callback() {
                @Override
                public void onResult(boolean finished) {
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
            // Status is set after startMission returns, so an immediate finished callback would be
            // overridden here.
            changeExecuteStatus(true);
            mFeedBack = 1;
            mCurrentStep = 14;
            CaptureApplication.getUserInstance().log(String.format("flight@%s,%f,%f,%d,%d,%d,%d", mAircraftName,
                    mHomeLatitude, mHomeLongitude, mConLostAction, mMissionFinishAction, mSmartRTH ? 1 : 0,
                    mLostExitMission ? 1 : 0));
        } else  if (mUseMissionV2) {
            if (mMissionManager2 == null) {
                mFeedBack = -2;
            } else {
                mFeedBack = 0;
                // The V2 load is asynchronous. The result stays 0 until the callback reports, and
                // the upload counters change only on success.
                mMissionManager2.loadMission(mCurrentMission2, new CommonCallbacks.CompletionCallback<DJIWaypointV2Error>() {
                    @Override
                    public void onResult(DJIWaypointV2Error djiWaypointV2Error) {
                        if (djiWaypointV2Error == null)
                        {
                            mFeedBack = 1;
                            totalWaypointsUpload = mCurrentMission2.getWaypointCount();
                            // mCurrentActionList2 must be non-null by the time the load succeeds.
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
                // The V1 load returns its error synchronously, so the result is final before this
                // method returns.
                DJIError error = mMissionManager.loadMission(mCurrentMission);
                if (error != null) {
                    String desc = context.getString(R.string.load_mission_failed) + error.getDescription();
                    logError(desc + mMissionManager.getCurrentState().toString());
                    showToast(desc);
                    mFeedBack = -2;
                } else {
                    mFeedBack = 1;
                    totalWaypointsUpload = mCurrentMission.getWaypointCount();
                    // V1 missions carry no separate action list, so the action counter is zeroed
                    // for display.
                    totalActionUpload = 0;
                    context.showMissionUpload();
                }
            }
        }
    }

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
     * Puts the camera in interval or single-shot mode before capture. It is skipped under the same
     * payload, capture-mode and firmware conditions as the interval time.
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
        // Cameras with flat camera mode report success without changing anything.
        if (mCamera.isFlatCameraModeSupported()) { //Cameras with flat camera mode skip the shoot photo mode setting
            mFeedBack = 1;
        } else {
            SettingsDefinitions.ShootPhotoMode shootPhotoMode = SettingsDefinitions.ShootPhotoMode.INTERVAL;
            // These cases trigger each shot individually, so the camera takes single shots instead
            // of timed ones.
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
     * Setters of this kind return without action when the value is unchanged or no camera is
     * present. The cached field changes only after the SDK confirms success, and the UI refreshes
     * on success or failure. Any format other than 1 means JPEG.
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
     * 1 selects 16:9, 2 selects 3:2, and any other value selects 4:3.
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

    /**
     * 1 selects MP4; any other value selects MOV.
     */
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
     * The frame rate is fixed at 24 fps. Indices 1 to 4 pick fixed resolutions, and 0 or any other
     * value outside them falls to 1280x720, never to the 6016x3200 used at construction.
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
        else resolutionAndFrameRate.setResolution(SettingsDefinitions.VideoResolution.RESOLUTION_1280x720);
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
        // Only the three named camera models route exposure settings through lens 0. A missing
        // display name counts as not using a lens.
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
            // A camera that should use a lens but reports none makes no request and returns 0.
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
                        // Only failure refreshes the camera parameters here.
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
        if (mExposureCompensation == index) return 0;
        // Compensation is ignored in manual exposure mode (3), where exposure is set directly.
        if (mExposureMode == 3) return 0;
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null) return 0;
        // index must be within the ExposureCompensation enum's range, or the lookup throws.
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
     * Returns 1 when a request is sent and 0 when the value is unchanged or no camera is present.
     * mDewarp follows only a confirmed change.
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


    /**
     * Reports false when no camera is connected.
     */
    public boolean isFocalPointAdjustable() {
        boolean adjustable = false;
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera != null) adjustable = camera.isAdjustableFocalPointSupported();
        return adjustable;
    }

}
