package com.garvavio.rockycapture;

import com.garvavio.rockygs.AMapUtil;
import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyWayPoint;
import dji.common.error.DJIError;
import dji.common.error.DJIWaypointV2Error;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypointv2.WaypointV2Mission;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.sdk.flightcontroller.Compass;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointV2MissionOperator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CaptureFlightManager {
    private CaptureApplication context;
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    private WaypointMission mCurrentMission = null;
    private WaypointV2Mission mCurrentMission2;

    private WaypointMissionOperator mMissionManager;
    private WaypointV2MissionOperator mMissionManager2;

    private FlightController mFlightController;
    private VSMissionController vsMissionController;

    private boolean mUseMissionV2 = false;
    private boolean mUseVirtualStick = false;

    boolean mMotorOn = false;

    private ReentrantLock lockDroneLocation = new ReentrantLock();

    /**
     * 181 lies outside any valid latitude or longitude, so it marks "no fix yet" and fails
     * checkGpsCoordinate until a real position arrives.
     */
    private double droneLocationLat = 181.0;
    private double droneLocationLng = 181.0;
    /**
     * Home also starts at 181, so canExecuteMission refuses to run until getHomePoint or
     * setHomePoint has stored a real coordinate.
     */
    private double mHomeLatitude = 181.0;
    private double mHomeLongitude = 181.0;
    private double mHomeAltitude = 0;    //home ground elevation
    private double mHomeAboveGround = 0;
    private double mSafeHeight = 500.0;

    private int mCurrentMode = 1;

    public int mMaxFlightHeight = 500;      //flight maximum altitude
    public boolean compassError = true;

    //0 = hover, 1 = landing, 2 = go home
    public int mConLostAction = 2;

    //flight status
    public boolean mGohoming = false;
    public boolean mLanding = false;
    public boolean mExecuting = false;

    public boolean mRtkEnabled = false; //RTK

    //internal storage info
    public int mTotalStorage = 0;
    public int mRemainStorage = 0;
    //0 = sdcard, 1 = internal storage
    public int mStorageLocation = 0;

    //sdcard storage info
    public int mTotalSD = 0;
    public int mRemainSD = 0;

    //take off sequence state
    private int mCurrentStep = 0;
    private boolean mCancelTakingOff = false;
    private int mFeedBack = 2;
    private int mRetry = 0;

    private List<RockyWayPoint> vsWayPoints = null;

    /**
     * Stops whatever the aircraft is doing, then returns it home. A running mission is stopped
     * first, or a landing is cancelled, and goHome runs only from the success callback. If
     * stopping fails the aircraft keeps its current task and only an error is shown.
     */
    public void stopAndGohome(){
        if(mFlightController == null){
            showToast(context.getString(R.string.no_aircraft));
            return;
        }

        // A second request while already returning home is ignored.
        if(mGohoming) return;

        if(mExecuting){
            if(mUseVirtualStick){
                vsMissionController.stopMission(new VSMissionController.Callback() {
                    @Override
                    public void onResult(boolean stopRes) {
                        // The virtual-stick stop result is ignored, so go-home is always sent
                        // after it.
                        changeExecuteStatus(false);
                        goHome();
                    }
                });

            }else if(mUseMissionV2){
                // Without an operator nothing is stopped and go-home is not sent.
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
     * Maps 0/1/2 to hover, landing or go home. Any other value sends UNKNOWN. mConLostAction
     * changes only after the aircraft accepts the value, so a failed call keeps the old setting
     * and a retry is not skipped by the equality check.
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
                // Drone parameters are refreshed on success and failure alike, so the UI shows
                // what was actually set.
                context.updateDroneParam();
            }
        });
    }

    public void getHomePoint(){
        if(mFlightController == null){
            showToast(context.getString(R.string.no_aircraft));
            return;
        }

        // With RTK on, the home point is not read from the flight controller.
        if(mRtkEnabled) return;

        mFlightController.getHomeLocation(new CommonCallbacks.CompletionCallbackWith<LocationCoordinate2D>() {
            @Override
            public void onSuccess(LocationCoordinate2D locationCoordinate2D) {
                // A reported home that fails the coordinate check leaves the stored home
                // unchanged.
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
     * Same DEM lookup as in canExecuteMission, but a nodata home height falls back to 0 instead of
     * blocking. Does nothing while home is unknown.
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
                    // Home coordinates are written under the same lock as the drone position, so
                    // readers never see latitude and longitude from different points.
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
                    // Copies the last drone position known to this class. If no fix has arrived
                    // yet these are still 181 and home stays invalid.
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

    public void setHomeAboveGround(double value){
        if(mHomeAboveGround != value){
            mHomeAboveGround = value;
        }
    }

    //compass calibration
    public boolean startHorizonCalibrate(){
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
     * The calibration state callback is attached only after the aircraft confirms the start, so no
     * state events arrive for a start that failed.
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

    public boolean stopCompassCalibrate(){
        if(mFlightController == null) return false;

        Compass compass = mFlightController.getCompass();
        if(compass == null) return false;

        // The callback is detached before stopping so no calibration state events arrive after the
        // stop is requested.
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

    public double getHoemAboveGround(){
        return mHomeAboveGround;
    }

    public boolean canExecuteMission(){
        if(mFlightController == null){
            showToast(context.getString(R.string.no_aircraft));
            return false;
        }

        // A nonzero step means a take-off sequence is in progress.
        if(mCurrentStep > 0){
            showToast(context.getString(R.string.executing_mission));
            return false;
        }

        if(mGohoming){
            showToast(context.getString(R.string.go_homeing));
            return false;
        }

        // Full-storage block applies only when a capacity was reported: a total of 0 (no card or
        // no data yet) never blocks, only a known capacity with nothing left does.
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
            // The home point is re-read on a new thread and this call still fails; the user has to
            // try again once getHomePoint has stored a valid coordinate.
            Runnable goHomeRun = new Runnable() {
                @Override
                public void run() {
                    getHomePoint();
                }
            };
            new Thread(goHomeRun).start();
            return false;
        }

        // Modes below 2 are checked by flight height and mode 2 by maximum building height; other
        // modes skip the height limit.
        if((mMission.getMissionMode() < 2 && mMission.getFlightHeight() > mMaxFlightHeight) ||
                (mMission.getMissionMode() == 2 && mMission.getMaxBuildingHeight() > mMaxFlightHeight)){
            showToast(String.format(context.getString(R.string.flight_height_exceed_limit), mMaxFlightHeight));
            return false;
        }

        // Start index at or past the end index means this mode's waypoints are all flown, so there
        // is nothing left to execute.
        if(mMission.getStartPoint(mCurrentMode) >= mMission.getEndPoint(mCurrentMode)){
            showToast(context.getString(R.string.mission_flight_over));
            return false;
        }

        DEMTile dem = mMission.getDemTile();

        // With a DEM loaded, a home point outside its coverage (nodata) blocks the mission instead
        // of assuming a ground height; with no DEM at all the home ground height is taken as 0.
        if(!dem.isEmpty()){
            float homeHeight = dem.getHeight(mHomeLatitude, mHomeLongitude);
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
     * Type 9 always flies by virtual stick. Types 0 and 5 do so only on Mavic Air 2 or Mavic Mini;
     * everything else uses waypoint missions.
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
     * Clears every prepared mission first, so only the one built for the chosen mode is non-null
     * afterwards.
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

    public boolean canStop(){
        return mExecuting || mGohoming || mLanding;
    }

    public boolean canGohome(){
        if(mMotorOn){
          return true;
        }
        return false;
    }

    public void doTakeOff(){
        // Only step 8 advances. There the sequence is waiting for take-off confirmation, and other
        // steps ignore the call.
        if(mCurrentStep == 8){
            mFeedBack = 1;
            mCurrentStep ++;
        }
    }

    /**
     * Resets the sequence state and runs the take-off steps off the calling thread, with the UI
     * disabled while they run.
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

    public List<RockyWayPoint> getVsWayPoints(){
        return vsWayPoints;
    }

    private void logError(String msg){
        CaptureApplication.getUserInstance().log(String.format("error@%s", msg));
    }

}
