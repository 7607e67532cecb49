package com.garvavio.rockycapture;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.LogUtil;

import dji.common.airlink.PhysicalSource;
import dji.common.airlink.SignalQualityCallback;
import dji.common.battery.BatteryState;
import dji.common.battery.ConnectionState;
import dji.common.error.DJIWaypointV2Error;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.FlightWindWarning;
import dji.common.flightcontroller.PositioningSolution;
import dji.common.flightcontroller.RTKState;
import dji.common.flightcontroller.VisionDetectionState;
import dji.common.flightcontroller.VisionSystemWarning;
import dji.common.gimbal.GimbalState;
import dji.common.mission.waypointv2.Action.ActionDownloadEvent;
import dji.common.mission.waypointv2.Action.ActionExecutionEvent;
import dji.common.mission.waypointv2.Action.ActionUploadEvent;
import dji.common.mission.waypointv2.Action.ActionUploadProgress;
import dji.common.mission.waypointv2.WaypointV2ExecutionProgress;
import dji.common.mission.waypointv2.WaypointV2MissionDownloadEvent;
import dji.common.mission.waypointv2.WaypointV2MissionExecutionEvent;
import dji.common.mission.waypointv2.WaypointV2MissionUploadEvent;
import dji.common.mission.waypointv2.WaypointV2UploadProgress;
import dji.common.model.LocationCoordinate2D;
import dji.common.perception.DJILidarIMUPreheatStatus;
import dji.common.perception.RecordingStatus;
import dji.sdk.airlink.AirLink;
import dji.sdk.flightcontroller.Compass;
import dji.sdk.lidar.Lidar;
import dji.sdk.mission.waypoint.WaypointV2ActionListener;
import dji.sdk.mission.waypoint.WaypointV2MissionOperatorListener;
import java.util.concurrent.locks.ReentrantLock;

public class CaptureFlightManager {
	private FlightRecorder mFlightRecorder = CaptureApplication.getFlightRecorder();

	/**
	 * Latitude and longitude start at 181, outside the valid range of -180 to 180, so they read as
	 * no fix until the first position update arrives.
	 */
	private double droneLocationLat = 181;
    private double droneLocationLng = 181;
    private double droneAltitude = 0;
   	private double droneSpeedH =0;
    private double droneSpeedV =0;
    private double droneYaw = 0;
    private double dronePitch = 0;
    private double droneRoll = 0;

    private double gimbalYaw = 0;
    private double gimbalPitch = 0;
    private double gimbalRoll = 0;

    private int mGpsStatus = 0;
    private int mGpsNum = 0;
    private int mDownLinkSignal = 0;
    private int mUpLinkSignal = 0;

    private int mBatteryRemain = 0;
    private int mBatteryVoltage = 0;
    private int mBatteryCurrent = 0;

    /**
     * The home point starts at 181 for the same reason; the first valid home location then always
     * differs by more than the threshold and is always reported.
     */
    private double mHomeLatitude = 181;
    private double mHomeLongitude = 181;
    private double mHomeAltitude = 0;
    private double mHomeAboveGround = 0;
	boolean mMotorOn = false;
    public int mFirstWaypointIndex = 0;

    public int mLowBatteryThreshold = 20;
    public int mSeriousLowBatteryThreshold = 10;

    public boolean compassCalibrating=false;
    public boolean compassError=true;

    public boolean mGohoming = false;
    public boolean mLanding = false;

	public boolean mRtkEnabled = false;
	private ReentrantLock lockDroneLocation = new ReentrantLock();
    private int mRtkStatus = -1;

    public int totalWaypointsUpload = 0;
    public int currentWaypointsUpload = 0;

    private int mCurrentStep = 0;
    private int mFeedBack = 2;
    private CaptureApplication context;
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
                    // Action upload progress is counted on top of totalWaypointsUpload, so the
                    // reported figure continues after the waypoint upload; for example 40
                    // waypoints plus last action index 9 gives 50.
                    currentWaypointsUpload = totalWaypointsUpload + progress.getLastUploadedWaypointIndex()+1;
                    context.updateMissionUpload();
                }
            } else {
                String szResult = context.getString(R.string.upload_mission_failed) + error.getDescription();
                logError(szResult);
                showToast(szResult);
                // Feedback -2 marks a failed upload for whoever polls mFeedBack; both the action
                // and the mission listener set it the same way.
                mFeedBack=-2;
            }
        }
    };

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
                    // The waypoint index is zero based, so adding one turns it into a count: last
                    // index 24 means 25 waypoints are uploaded.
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
                // A progress report only advances the sequence while it is at step 12 and the
                // target index has moved past mFirstWaypointIndex; it then raises feedback to 1
                // and moves to step 13, so later reports cannot trigger it again.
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

 	private long lastUpdate = 0;
    private FlightControllerState.Callback flightControllerCallback = new FlightControllerState.Callback() {
        @Override
        public void onUpdate(FlightControllerState state) {
            // Position, speed and attitude are written under lockDroneLocation so readers holding
            // the same lock see one consistent sample; the RTK and gimbal callbacks share this
            // lock.
            lockDroneLocation.lock();

            // With RTK enabled, position and home point come from rtkCallback instead, so only one
            // source writes these fields at a time.
            if (!mRtkEnabled) {
                droneLocationLat = state.getAircraftLocation().getLatitude();
                droneLocationLng = state.getAircraftLocation().getLongitude();
                droneAltitude = state.getAircraftLocation().getAltitude();

                LocationCoordinate2D locationCoordinate2D = state.getHomeLocation();
                if (locationCoordinate2D.isValid()) {
                    // Home changes smaller than 0.000001 degree, roughly 0.1 m of latitude, are
                    // ignored so tiny jitter does not trigger a home update on every callback.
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
            droneSpeedH = Math.sqrt(x*x+y*y);
            droneSpeedV = state.getVelocityZ();

            mGpsStatus = state.getGPSSignalLevel().value();
            mGpsNum = state.getSatelliteCount();

            Attitude attitude = state.getAttitude();
            droneYaw = attitude.yaw;
            dronePitch = attitude.pitch;
            droneRoll = attitude.roll;

            lockDroneLocation.unlock();

            // update the flight record and trace at most once per second
            long curTime = System.currentTimeMillis();
            // Recording and trace updates run at most once per 1000 ms, while the drone location
            // display is refreshed on every callback.
            if (curTime - lastUpdate >= 1000) {
                lastUpdate = curTime;
                mFlightRecorder.updateFlightRecord(droneLocationLat, droneLocationLng, droneAltitude,
                        mHomeLatitude, mHomeLongitude, mHomeAltitude+mHomeAboveGround,
                        dronePitch, droneRoll, droneYaw, mGpsNum, mGpsStatus, mRtkStatus,
                         mUpLinkSignal, mDownLinkSignal, mBatteryRemain, mBatteryVoltage, mBatteryCurrent,
                        droneSpeedH, droneSpeedV);
                // The trace altitude adds the home altitude and the home height above ground to
                // the drone altitude.
                context.updateTrace(droneLocationLat, droneLocationLng, droneAltitude+mHomeAltitude+mHomeAboveGround);
            }
            context.updateDroneLocation();

            // Only a change in motor state is acted upon; motors turning off closes the flight
            // record, ends execution status and clears the landing flag.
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

            // Entering go home ends the mission execution status; leaving it changes only the
            // flag.
            if (mGohoming != state.isGoingHome()) {
                mGohoming = !mGohoming;
                if (mGohoming) {
                    changeExecuteStatus(false);
                }
            }

            // Each wind level has its own timestamp, so each warning repeats at most once per 5000
            // ms while the condition lasts.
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

            Compass compass = CaptureApplication.getCompassInstance();
            if (compass != null) {
                boolean calibrating = compass.isCalibrating();
                boolean error = compass.hasError();
                // The compass status is passed on and logged only when calibration or error state
                // changes; compassError starts true, so a healthy compass is reported on the first
                // check.
                if (calibrating!=compassCalibrating || error!=compassError){
                    compassCalibrating = calibrating;
                    compassError = error;
                    context.updateCompassStatus(compassError, compassCalibrating);
                    LogUtil.log(String.format("compass status:%s,%s", calibrating?"calibrating":"nocalib", error?"Error":"OK"));
                }
            }
        }
    };
   	private long dateWindWarning1 = 0, dateWindWarning2 = 0, dateVisionWarning = 0;
    private VisionDetectionState.Callback visionDetectionCallback = new VisionDetectionState.Callback() {
        @Override
        public void onUpdate(VisionDetectionState visionDetectionState) {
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
			if (mRtkEnabled) {
				LocationCoordinate2D locationCoordinate2D = rtkState.getFusionMobileStationLocation();
				if (locationCoordinate2D.isValid()) {
					lockDroneLocation.lock();
                    droneLocationLat = locationCoordinate2D.getLatitude();
                    droneLocationLng = locationCoordinate2D.getLongitude();
                    droneAltitude = rtkState.getFusionMobileStationAltitude();

                    locationCoordinate2D = rtkState.getHomePointLocation();
                    // locationCoordinate2D is dereferenced by isValid before the null test, so the
                    // null check does not prevent a null dereference here.
                    if (locationCoordinate2D.isValid() && locationCoordinate2D!=null) {
                        if (Math.abs(mHomeLatitude - locationCoordinate2D.getLatitude()) > 0.000001 ||
                                Math.abs(mHomeLongitude - locationCoordinate2D.getLongitude()) > 0.000001) {
                            mHomeLatitude = locationCoordinate2D.getLatitude();
                            mHomeLongitude = locationCoordinate2D.getLongitude();
                            context.updateHomeLocation(mHomeLatitude, mHomeLongitude);
                        }
                    }
                    lockDroneLocation.unlock();
				}

                // The RTK status is encoded as -1 not in use, 0 other solution, 1 single point, 2
                // float and 3 fixed; this value goes into the flight record.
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
   	private long lidarRecordTime = 0;
   	private int lidarImuStatus = 0;
   	private boolean lidarInited = false;
    private Lidar.DJIPointCloudStatusListener lidarListener = new Lidar.DJIPointCloudStatusListener() {
        @Override
        public void onPointCloudRecordStatusChange(RecordingStatus recordingStatus) {
          	int status = recordingStatus.value();
           	// Record status and recording time are forwarded only when they change, so repeated
           	// identical reports do not refresh the display.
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
            // The IMU preheat state is encoded as 0 preheating, 1 completed and 2 any other state.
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

    public PhysicalSource videoSource1 = PhysicalSource.LEFT_CAM;	// main camera
    public PhysicalSource videoSource2 = PhysicalSource.FPV_CAM;	// fpv camera

 	private boolean isGettingStatus = false;

    // config status ----------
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

    // lock config ------------
    private ReentrantLock lockConfig = new ReentrantLock();

    // thread control ---------------
   	private boolean stopThread = false;

    private ReentrantLock lockThreadAircraft = new ReentrantLock();

    private GimbalState.Callback gimbleCallback = new GimbalState.Callback() {
        @Override
        public void onUpdate(GimbalState gimbalState) {
            dji.common.gimbal.Attitude gimbalAtt = gimbalState.getAttitudeInDegrees();

            // Gimbal angles share lockDroneLocation with the drone attitude so both can be read as
            // one consistent sample.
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

    private BatteryState.Callback batteryCallback = new BatteryState.Callback() {
        @Override
        public void onUpdate(BatteryState batteryState) {
            mBatteryRemain = batteryState.getChargeRemainingInPercent();
            mBatteryVoltage = batteryState.getVoltage();
            mBatteryCurrent = batteryState.getCurrent();

            context.udpateBattery(mBatteryRemain, mBatteryVoltage, mBatteryCurrent);
            if (ConnectionState.NORMAL.equals(batteryState.getConnectionState())) {
                // The serious threshold is checked first, so below 10 percent only the serious
                // warning shows; each warning repeats at most once per 5000 ms and only while the
                // battery connection is normal.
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
            // The link display is refreshed only on change, but every reading is logged.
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

    private long dateWarningCameraHeat=0;
    private int cameraShooting = 0;
}
