/*
 * Process-wide hub for the capture app. At startup it builds shared objects (user, mission plan,
 * flight recorder, flight manager, finder, trajectory) and keeps them in static fields. It hands
 * out DJI SDK components by asking the SDK for the current product on each call. It relays state
 * changes to the UI as global broadcasts: each sender method packs its values into an Intent whose
 * action is one of the FLAG_ constants and whose extras use the matching key constants, so
 * receivers must register for the same strings. The static getters return null until onCreate has
 * run, and the component getters return null when no product is attached, the product is
 * disconnected, or its type does not fit.
 */
package com.garvavio.rockycapture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDex;

import com.hjq.toast.ToastUtils;
import com.hjq.toast.style.ToastAliPayStyle;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.Point3D;
import com.garvavio.rockygs.RockyLatLng;
import com.garvavio.rockygs.Trajectory;
import com.secneo.sdk.Helper;

import dji.sdk.airlink.AirLink;
import dji.sdk.base.BaseProduct;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.Compass;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;
import dji.sdk.lidar.Lidar;
import dji.sdk.products.Aircraft;
import dji.sdk.products.HandHeld;
import dji.sdk.sdkmanager.BluetoothProductConnector;
import dji.sdk.sdkmanager.DJISDKManager;

import java.util.LinkedList;
import java.util.List;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;

public class CaptureApplication extends Application {
    /**
     * Also the display name prefix that getFullName puts before the version.
     */
    private static final String TAG = "RockyCapture";
    /**
     * Activities handed in through addActivity, kept so exit can finish them. Nothing in this
     * class removes entries.
     */
    private List<Activity> mList = new LinkedList<Activity>();

    /**
     * Reads the versionName of this app's own package. The literal fallback is returned only if
     * the package manager reports the package as not found.
     */
    public String getVersion() {
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }

    public String getFullName(){
        // For example, a versionName of 2.3.1 yields "RockyCapture V2.3.1".
        return TAG + " V" + getVersion();
    };

    /**
     * Broadcast action names. Each one pairs with a sender method below, and the non-FLAG
     * constants grouped near it are the extra keys that sender attaches. Receivers must use these
     * constants or strings that match them exactly.
     */
    public static final String FLAG_CONNECTION_CHANGE = "capture_connection_change";
    public static final String FLAG_UPDATE_DRONE_LOCATION = "capture_update_drone_location";
    public static final String FLAG_UPDATE_TRACE = "capture_update_trace";
    public static final String FLAG_UPDATE_PHONE_LOCATION = "capture_update_phone_location";
    public static final String FLAG_UPDATE_PHONE_ORIENTAION = "capture_update_phone_orientation";
    public static final String FLAG_DRAW_ROUTINE = "capture_draw_routine";
    public static final String FLAG_TAKE_ONE_PHOTO = "capture_take_one_photo";
    public static final String FLAG_REDRAW_ROUTINE = "capture_redraw_routine";
    public static final String FLAG_ENABLE_UI = "capture_enable_ui";
    public static final String FLAG_DISABLE_UI = "capture_disable_ui";
    public static final String FLAG_UPDATE_BATTERY = "capture_update_battery";

    /**
     * Extra keys for FLAG_UPDATE_BATTERY. udpateBattery stores all three as ints, so receivers
     * need getIntExtra.
     */
    public static final String BATTERY_REMAIN = "battery_remain";
    public static final String BATTERY_VOLTAGE = "battery_voltage";
    public static final String BATTERY_CURRENT = "battery_current";

    public static final String FLAG_SHOW_TOAST = "capture_show_toast";
    public static final String FLAG_LOGIN_DJI_USER = "capture_login_dji_user";
    public static final String FLAG_LOGOUT_DJI_USER = "capture_logout_dji_user";
    public static final String FLAG_MAP_CLEAR_TRACE = "capture_map_clear_trace";
    public static final String FLAG_DRAW_FLIGHT = "capture_draw_flight";
    public static final String FLAG_UPDATE_LINK = "capture_update_link";

    /**
     * Int extras for FLAG_UPDATE_LINK, filled by updateLinkSignal.
     */
    public static final String UPLINK_SIGNAL = "uplink_signal";
    public static final String DOWNLINK_SIGNAL = "downlink_signal";

    public static final String FLAG_UPDATE_HOME_LOCATION = "capture_update_home_location";

    public static final String FLAG_UPDATE_PAUSE_STATUS = "capture_update_pause_status";

    public static final String FLAG_UPDATE_CAMERA_PARAM = "capture_update_camera_param";

    public static final String FLAG_UPDATE_COMPASS_CALIBRATE_STATUS="capture_update_compass_calibrate_status";
    /**
     * Extras for FLAG_UPDATE_COMPASS_CALIBRATE_STATUS: the status is an int and the heading a
     * float.
     */
    public static final String COMPASS_CALIBRATE_STATUS = "compass_calibrate_status";
    public static final String COMPASS_HEADING = "compass_heading";

    public static final String FLAG_UPDATE_COMPASS_STATUS = "capture_update_compass_status";
    /**
     * Boolean extras for FLAG_UPDATE_COMPASS_STATUS, read with getBooleanExtra.
     */
    public static final String COMPASS_STATUS = "compass_status";
    public static final String COMPASS_CALIBRATING = "compass_calibrating";

    public static final String FLAG_UPDATE_EXPOSURE_PARAM = "capture_update_exposure_param";
    /**
     * Int extras for FLAG_UPDATE_EXPOSURE_PARAM, all five set by updateExposureParam.
     */
    public static final String EXPOSURE_APERTURE = "exposure_apperture";
    public static final String EXPOSURE_SHUTTER_SPEED = "exposure_shutter_speed";
    public static final String EXPOSURE_ISO = "exposure_iso";
    public static final String EXPOSURE_COMPEANSATION = "exposure_compensation";
    public static final String FOCUS_RING = "focus_ring";

    public static final String FLAG_SHOW_WARNING = "capture_show_warning";
    public static final String WARNING_MSG = "warning_msg";

    public static final String FLAG_UPDATE_DRONE_PARAM = "capture_upate_dorne_param";

    public static final String FLAG_SHOW_MISSION_UPLOAD = "capture_show_mission_upload";
    public static final String FLAG_HIDE_MISSION_UPLOAD = "capture_hide_mission_upload";
    public static final String FLAG_UPDATE_MISSION_UPLOAD = "capture_update_mission_upload";

    public static final String FLAG_UPDATE_GIMBAL = "capture_update_gimbal";
    /**
     * Double extras for FLAG_UPDATE_GIMBAL.
     */
    public static final String GIMBAL_PITCH="gimbal_pitch";
    public static final String GIMBAL_ROLL="gimbal_roll";
    public static final String GIMBAL_YAW="gimbal_yaw";

    public static final String FLAG_UPDATE_CAMERA_STATUS = "capature_update_camera_status";

    public static final String CAMERA_STATUS="camera_status";

    public static final String FLAG_PLAY_SHOOT_SOUND="capture_play_shoot_sound";

    public static final String FLAG_STOP_SHOOT_PHOTO = "capture_stop_shoot_photo";
    public static final String FLAG_START_SHOOT_PHOTO = "capture_start_shoot_photo";
    public static final String FLAG_START_MISSION = "capture_start_mission";

    public static final String FLAG_UPDATE_WAYPOINT_CONFIG = "capture_update_waypoint_config";

    public static final String FLAG_UPDATE_LIDAR_RECORD_STATUS = "capture_update_lidar_record_status";
    /**
     * Int extra for the lidar record status broadcast.
     */
    public static final String LIDAR_RECORD_STATUS="lidar_record_status";

    public static final String FLAG_UPDATE_LIDAR_IMU_STATUS = "capture_update_lidar_imu_status";
    public static final String LIDAR_IMU_STATUS="lidar_imu_status";

    public static final String FLAG_UPDATE_LIDAR_RECORD_TIME = "capture_update_lidar_record_time";
    /**
     * This extra is stored as a long, so getIntExtra on the receiving side would return its
     * default value.
     */
    public static final String LIDAR_RECORD_TIME="lidar_record_time";

    /**
     * Finder actions carry no extras, and unlike the other actions their strings have no capture_
     * prefix.
     */
    public static final String FLAG_FINDER_CONNECTED = "finder_connected";
    public static final String FLAG_FINDER_DISCONNECTED = "finder_disconnected";
    public static final String FLAG_FINDER_UPDATE = "finder_update";

    /**
     * Holds the last product handle. Every getProductInstance call overwrites it, so the getters
     * here never return an older cached value.
     */
    private static BaseProduct mProduct = null;
    /**
     * Fetched from the SDK on the first request and reused afterwards. If that fetch gives null,
     * the next call asks the SDK again.
     */
    private static BluetoothProductConnector bluetoothConnector = null;
    /**
     * These synchronized getters return the static objects created in onCreate, or null if
     * onCreate has not run yet.
     */
    public static synchronized PhotoMetricUser getUserInstance() {
        return mUser;
    }
    public static synchronized  CaptureFlightManager getFlightManagerInstance(){return mFlightManager;}

    public static synchronized MissionPlan getMissionPlanInstance(){return mMission;}

    public static synchronized FlightRecorder getFlightRecorder(){return mFlightRecorder;}

    @Override
    protected void attachBaseContext(Context paramContext){
        super.attachBaseContext(paramContext);
        MultiDex.install(this);
        Helper.install(CaptureApplication.this);
        instance = this;
    }

    /**
     * Asks the SDK on every call instead of trusting the cache, so a product change or removal
     * shows up at once. It returns whatever the SDK reports at that moment.
     */
    public static synchronized BaseProduct getProductInstance() {
        mProduct = DJISDKManager.getInstance().getProduct();
        return mProduct;
    }
    public static synchronized BluetoothProductConnector getBluetoothProductConnector() {
        if (bluetoothConnector == null) {
            bluetoothConnector = DJISDKManager.getInstance()
                    .getBluetoothProductConnector();
        }
        return bluetoothConnector;
    }

    /**
     * Each check queries the SDK twice. instanceof alone already yields false for null.
     */
    public static boolean isAircraftConnected() {
        return getProductInstance() != null
                && getProductInstance() instanceof Aircraft;
    }

    public static boolean isHandHeldConnected() {
        return getProductInstance() != null
                && getProductInstance() instanceof HandHeld;
    }

    /**
     * Returns null when no product or a non-aircraft product is attached. The product is fetched
     * once more for the cast.
     */
    public static synchronized Aircraft getAircraftInstance() {
        if (!isAircraftConnected())
            return null;
        return (Aircraft) getProductInstance();
    }

    public static synchronized HandHeld getHandHeldInstance() {
        if (!isHandHeldConnected()) {
            return null;
        }
        return (HandHeld) getProductInstance();
    }

    /**
     * Finishes each registered activity and skips null entries. System.exit(0) sits in the finally
     * block, so the process ends even if finishing an activity throws.
     */
    public void exit() {
        try {
            for (Activity activity : mList) {
                if (activity != null)
                    activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.exit(0);
        }
    }

    /**
     * Callers register their activities here so that exit can close them later.
     */
    public void addActivity(Activity activity) {
        mList.add(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtils.init(this);
        ToastUtils.initStyle(new ToastAliPayStyle(this));
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(this);
        instance = this;
        mUser = new PhotoMetricUser(this);
        // The mission plan starts from fixed literal values. Anything that reads
        // getMissionPlanInstance before other code changes the plan sees these defaults.
        mMission = new MissionPlan(new RockyLatLng(31.09828, 121.5631), 120, 5, 0.8f, 0.6f, 45);
        mFlightRecorder = new FlightRecorder();
        mFlightManager = new CaptureFlightManager(CaptureApplication.this);
        mFinder = new RockyFinder();
        // The trajectory is what updateTrace feeds, and getTraceManger returns it.
        mTraceManager = new Trajectory(4096);
        // Sets up the screen-size adaptation library for multi-process use and turns on custom
        // adaptation for fragments.
        AutoSize.initCompatMultiProcess(this);
        AutoSizeConfig.getInstance().setCustomFragment(true);
    }

    @Override
    public void onTerminate() {
        mFlightManager.stopAircraftThread();
        super.onTerminate();
    }

    /**
     * Null until attachBaseContext has run; onCreate assigns the same object again.
     */
    public static CaptureApplication getInstance() {
        return instance;
    }

    /**
     * Shared static state. Every field except instance is assigned in onCreate, and none of them
     * is reset here afterwards.
     */
    private static CaptureApplication instance = null;
    private static PhotoMetricUser mUser = null;
    private static FlightRecorder mFlightRecorder = null;
    private static CaptureFlightManager mFlightManager = null;
    private static MissionPlan mMission = null;
    private static RockyFinder mFinder = null;
    private static Trajectory mTraceManager = null;

    public static RockyFinder getFinderInstance(){
        return  mFinder;
    }

    public static Trajectory getTraceManger() {return mTraceManager;}


    /**
     * The connected check matters because a product object can exist while disconnected. In that
     * case the getter returns null instead of the camera.
     */
    public static synchronized Camera getCameraInstance() {
        BaseProduct product = getProductInstance();
        if (null==product||!product.isConnected()) {
            return null;
        } else {
            return product.getCamera();
        }
    }

    /**
     * Only an aircraft can carry lidars. When the SDK lists several, the first is used, and a null
     * or empty list yields null.
     */
    public static synchronized Lidar getLidarInstance() {
        BaseProduct product = getProductInstance();
        if (null==product||!product.isConnected()) {
            return null;
        } else {
            if (!(product instanceof Aircraft)) return null;
            List<Lidar> lidars = ((Aircraft)product).getLidars();
            if(lidars==null||lidars.size()==0) return null;
            return lidars.get(0);
        }
    }

    /**
     * Handhelds get null here even when connected, because only an Aircraft exposes a flight
     * controller through this path.
     */
    public static synchronized FlightController getFlightControllerInstance() {
        BaseProduct product = getProductInstance();
        if (null==product||!product.isConnected()) {
            return null;
        } else {
            if (!(product instanceof Aircraft)) return null;
            return ((Aircraft) product).getFlightController();
        }
    }

    /**
     * Null passes straight through: no connected aircraft means no flight controller, and so no
     * compass.
     */
    public static synchronized Compass getCompassInstance() {
        FlightController flightController = getFlightControllerInstance();
        if(flightController==null) return null;
        return flightController.getCompass();
    }

    /**
     * Unlike the lidar and flight controller getters, this getter and the battery and air link
     * getters below accept any connected product, handhelds included.
     */
    public static synchronized Gimbal getGimbalInstance() {
        BaseProduct product = getProductInstance();
        if (null==product||!product.isConnected()) {
            return null;
        } else {
            return product.getGimbal();
        }
    }



    public static synchronized Battery getBatteryInstance() {
        BaseProduct product = getProductInstance();
        if (null==product||!product.isConnected()) {
            return null;
        } else {
            return product.getBattery();
        }
    }

    public static synchronized AirLink getAirlinkInstance() {
        BaseProduct product = getProductInstance();
        if (null==product||!product.isConnected()) {
            return null;
        } else {
            return product.getAirLink();
        }
    }

    /**
     * Broadcasts without extras. Receivers must read the new state themselves, for example through
     * getProductInstance.
     */
    public void notifyStatusChange() {
        Intent intent = new Intent(FLAG_CONNECTION_CHANGE);
        sendBroadcast(intent);
    }

    public void updateDroneLocation() {
        Intent intent = new Intent(FLAG_UPDATE_DRONE_LOCATION);
        sendBroadcast(intent);
    }

    /**
     * The point goes to the trajectory, and the broadcast is sent from its addPoint callback, so
     * whether and when FLAG_UPDATE_TRACE fires depends on Trajectory.add. The extras carry the
     * three method arguments, not the Point3D passed back.
     */
    public void updateTrace(double lattitute, double longitude, double altitude) {
        getTraceManger().add(lattitute, longitude, altitude, new Trajectory.CallbackWithPoint3D() {
            @Override
            public void addPoint(Point3D lastElement) {
                Intent intent = new Intent(FLAG_UPDATE_TRACE);
                intent.putExtra(LATITUDE,lattitute);
                intent.putExtra(LONGITUDE,longitude);
                intent.putExtra(ALTITUDE,altitude);
                sendBroadcast(intent);
            }
        });
    }

    public void updatePhoneLocation() {
        Intent intent = new Intent(FLAG_UPDATE_PHONE_LOCATION);
        sendBroadcast(intent);
    }

    public void updatePhoneOrientation() {
        Intent intent = new Intent(FLAG_UPDATE_PHONE_ORIENTAION);
        sendBroadcast(intent);
    }

    public void drawRoutine() {
        Intent intent = new Intent(FLAG_DRAW_ROUTINE);
        sendBroadcast(intent);
    }

    public void reDrawRoutine() {
        Intent intent = new Intent(FLAG_REDRAW_ROUTINE);
        sendBroadcast(intent);
    }

    public void takeOnePhoto(){
        Intent intent = new Intent(FLAG_TAKE_ONE_PHOTO);
        sendBroadcast(intent);
    }

    public void enableUI() {
        Intent intent = new Intent(FLAG_ENABLE_UI);
        sendBroadcast(intent);
    }

    public void disableUI() {
        Intent intent = new Intent(FLAG_DISABLE_UI);
        sendBroadcast(intent);
    }

    /**
     * Values are passed on as given, with no scaling or range checks.
     */
    public void udpateBattery(int remain,int voltage,int current){
        Intent intent = new Intent(FLAG_UPDATE_BATTERY);
        intent.putExtra(BATTERY_REMAIN,remain);
        intent.putExtra(BATTERY_VOLTAGE,voltage);
        intent.putExtra(BATTERY_CURRENT,current);
        sendBroadcast(intent);
    }

    /**
     * Shows the toast directly through the toast utility, unlike showWarning, which only
     * broadcasts and leaves display to whoever receives it.
     */
    public void showToast(String msg){
        ToastUtils.show(msg);
    }

    public void loginDjiUser(){
        Intent intent = new Intent(FLAG_LOGIN_DJI_USER);
        sendBroadcast(intent);
    }

    public void logoutDjiUser(){
        Intent intent = new Intent(FLAG_LOGOUT_DJI_USER);
        sendBroadcast(intent);
    }

    public void clearTrace(){
        Intent intent = new Intent(FLAG_MAP_CLEAR_TRACE);
        sendBroadcast(intent);
    }

    public void drawFlight(){
        Intent intent = new Intent(FLAG_DRAW_FLIGHT);
        sendBroadcast(intent);
    }

    public void updateLinkSignal(int uplink,int downlink){
        Intent intent = new Intent(FLAG_UPDATE_LINK);
        intent.putExtra(UPLINK_SIGNAL,uplink);
        intent.putExtra(DOWNLINK_SIGNAL,downlink);
        sendBroadcast(intent);
    }

    /**
     * Reuses the LATITUDE and LONGITUDE keys from updateTrace but sends no altitude, so a receiver
     * asking for ALTITUDE gets its default.
     */
    public void updateHomeLocation(double lat, double lon){
        Intent intent = new Intent(FLAG_UPDATE_HOME_LOCATION);
        intent.putExtra(LATITUDE,lat);
        intent.putExtra(LONGITUDE,lon);
        sendBroadcast(intent);
    }
    public void updatePauseStatus(){
        Intent intent = new Intent(FLAG_UPDATE_PAUSE_STATUS);
        sendBroadcast(intent);
    }

    public void updateFinder(){
        Intent intent = new Intent(FLAG_FINDER_UPDATE);
        sendBroadcast(intent);
    }
    public void connectFinder(){
        Intent intent = new Intent(FLAG_FINDER_CONNECTED);
        sendBroadcast(intent);
    }
    public void disconnectFinder(){
        Intent intent = new Intent(FLAG_FINDER_DISCONNECTED);
        sendBroadcast(intent);
    }

    public void updateCameraParam(){
        Intent intent = new Intent(FLAG_UPDATE_CAMERA_PARAM);
        sendBroadcast(intent);
    }

    /**
     * The heading is stored as a float. Receivers must read it with getFloatExtra; getDoubleExtra
     * would return the default value.
     */
    public void updateCompassCalibrateStatus(int oriCalibrteSatus,float heading){
        Intent intent = new Intent(FLAG_UPDATE_COMPASS_CALIBRATE_STATUS);
        intent.putExtra(COMPASS_CALIBRATE_STATUS,oriCalibrteSatus);
        intent.putExtra(COMPASS_HEADING,heading);
        sendBroadcast(intent);
    }

    public void updateCompassStatus(boolean oriCompassStatus,boolean calibrating){
        Intent intent = new Intent(FLAG_UPDATE_COMPASS_STATUS);
        intent.putExtra(COMPASS_STATUS,oriCompassStatus);
        intent.putExtra(COMPASS_CALIBRATING,calibrating);
        sendBroadcast(intent);
    }

    /**
     * All five exposure values travel as raw ints, exactly as the caller passed them.
     */
    public void updateExposureParam(int apperture,int shutterSpeed,int iso,int compensation,int focusRing){
        Intent intent = new Intent(FLAG_UPDATE_EXPOSURE_PARAM);
        intent.putExtra(EXPOSURE_APERTURE,apperture);
        intent.putExtra(EXPOSURE_SHUTTER_SPEED,shutterSpeed);
        intent.putExtra(EXPOSURE_ISO,iso);
        intent.putExtra(EXPOSURE_COMPEANSATION,compensation);
        intent.putExtra(FOCUS_RING,focusRing);
        sendBroadcast(intent);
    }

    /**
     * The message rides in WARNING_MSG. A null msg is stored as a null extra.
     */
    public void showWarning(String msg){
        Intent intent = new Intent(FLAG_SHOW_WARNING);
        intent.putExtra(WARNING_MSG,msg);
        sendBroadcast(intent);
    }

    public void updateDroneParam(){
        Intent intent = new Intent(FLAG_UPDATE_DRONE_PARAM);
        sendBroadcast(intent);
    }

    public void showMissionUpload(){
        Intent intent = new Intent(FLAG_SHOW_MISSION_UPLOAD);
        sendBroadcast(intent);
    }

    public void hideMissionUpload(){
        Intent intent = new Intent(FLAG_HIDE_MISSION_UPLOAD);
        sendBroadcast(intent);
    }

    public void updateMissionUpload(){
        Intent intent = new Intent(FLAG_UPDATE_MISSION_UPLOAD);
        sendBroadcast(intent);
    }

    /**
     * Angles are stored as doubles, so getFloatExtra on the receiving side would return the
     * default value.
     */
    public void updateGimbal(double pitch,double roll,double yaw){
        Intent intent = new Intent(FLAG_UPDATE_GIMBAL);
        intent.putExtra(GIMBAL_PITCH,pitch);
        intent.putExtra(GIMBAL_ROLL,roll);
        intent.putExtra(GIMBAL_YAW,yaw);
        sendBroadcast(intent);
    }

    /**
     * The int status is passed through unchanged under CAMERA_STATUS.
     */
    public void updateCameraStatus(int camera_status){
        Intent intent = new Intent(FLAG_UPDATE_CAMERA_STATUS);
        intent.putExtra(CAMERA_STATUS,camera_status);
        sendBroadcast(intent);
    }

    public void shootSound() {
        Intent intent = new Intent(FLAG_PLAY_SHOOT_SOUND);
        sendBroadcast(intent);
    }

    /**
     * Extra keys shared by updateTrace and updateHomeLocation. They are declared after the methods
     * that use them, which Java allows for static constants.
     */
    public static final String ALTITUDE = "altitude";
    public static final String LATITUDE = "lattidue";
    public static final String LONGITUDE = "longitude";

    public void updateLidarRecordStatus(int status) {
        Intent intent = new Intent(FLAG_UPDATE_LIDAR_RECORD_STATUS);
        intent.putExtra(LIDAR_RECORD_STATUS, status);
        sendBroadcast(intent);
    }

    public void updateLdiarRecordTime(long recordTime){
        Intent intent = new Intent(FLAG_UPDATE_LIDAR_RECORD_TIME);
        intent.putExtra(LIDAR_RECORD_TIME,recordTime);
        sendBroadcast(intent);
    }

    /**
     * The IMU status is an int extra read under LIDAR_IMU_STATUS.
     */
    public void updateLidarImuStatus(int imuStatus){
        Intent intent = new Intent(FLAG_UPDATE_LIDAR_IMU_STATUS);
        intent.putExtra(LIDAR_IMU_STATUS,imuStatus);
        sendBroadcast(intent);
    }
}
