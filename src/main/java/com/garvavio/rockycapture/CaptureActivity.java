/*
 * Builds the main screen in onCreate, then keeps it current from three sources: the broadcast
 * receiver, which turns each CaptureApplication flag into a map, text or dialog update; the
 * phone's GPS and rotation sensors, which feed the map; and a one-second clock that refreshes
 * mCurrentTime. workingMode is shared state: in replay (1) live drone updates and plan redraws are
 * ignored, and the flight recorder's samples drive the map and telemetry instead. The map is
 * created before the receiver is registered, since most handlers use it without a null check.
 * onDestroy stops the clock, the receiver and the sensor listeners that onCreate starts.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Build;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.LogUtil;
import com.garvavio.rockygs.Marker3d;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.Point3D;
import com.garvavio.rockygs.RockyLatLng;
import com.garvavio.rockygs.RockyWayPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dji.common.camera.SettingsDefinitions;
import dji.common.error.DJIError;
import dji.common.useraccount.UserAccountState;
import dji.common.util.CommonCallbacks;
import dji.sdk.base.BaseProduct;
import dji.sdk.sdkmanager.DJISDKManager;
import dji.sdk.useraccount.UserAccountManager;

/**
 * The main screen UserLogin opens after a successful login. It hosts the map fragment (held as a
 * CaptureMapInterface), the live video fragment, the current mission's config panel, the routine
 * list, the flight buttons and one popup for the project, waypoint and record panels. It turns the
 * application's status broadcasts into map and text updates.
 */
public class CaptureActivity extends FragmentActivity {
    /** 0 live (plan and fly), 1 replay of a recorded flight. */
    int workingMode = 0;
    /** The phone's last location, null until the first fix. */
    Location mCurrentLocation = null;
    /** Now, for the licence checks: the account server's time, kept current while the screen runs. */
    Date mCurrentTime = new Date();

    /**
     * Taken from CaptureApplication once, when the activity object is built, so the application
     * must have created them before this screen starts; the fields are final, so every handler
     * below works on these same objects.
     */
    private final MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    private final CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    private final PhotoMetricUser mUser = CaptureApplication.getUserInstance();
    private final FlightRecorder mFlightRecorder = CaptureApplication.getFlightRecorder();

    /**
     * Replaced by setMap when the engine changes; most callers use it without a null check, so
     * setMap runs in onCreate before the receiver and sensors are registered.
     */
    private CaptureMapInterface map;
    private CaptureFragment captureFragment;
    /**
     * The placed config panel, held as Object and reached through instanceof casts in
     * updateConfigView. configType and configMode record the mission type and mode it was built
     * for; a null panel makes the next updateConfigView build a new one.
     */
    private Object configView;
    private int configType = -1;
    private int configMode = -1;
    /**
     * Set while the waypoint panel is in the popup, so further onShowPoint calls reuse it instead
     * of building another; closePopupWindow clears it.
     */
    private WaypointConfigView waypointConfigView;
    private RoutinePercentWindow percentWindow;
    private RoutineListAdapter routineAdapter;
    private FinderDialog finderDialog;

    private FrameLayout layoutPopup;
    private FrameLayout layoutConfig;
    private FrameLayout layoutPercent;
    private ListView listRoutine;
    private TextView textFlight;
    private TextView textTips;
    private TextView textTelemetry;
    private TextView textBattery;
    private TextView textLink;
    private TextView textPhoto;
    private TextView textCamera;
    private TextView textWarning;
    private TextView textFinder;
    private Button btnPause;
    private SeekBar seekEV;
    private SeekBar seekFocusRing;
    /**
     * Only the take-off button is ever added, so enableFlightButtons never touches pause, stop, go
     * home or land.
     */
    private final List<View> flightButtons = new ArrayList<>();

    /**
     * Bound to the main looper, so the clock and anything posted here run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private ToneGenerator toneGenerator;

    private final Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            // Falls back to the device clock whenever the user object has no server time, then
            // reschedules itself one second later until onDestroy removes it.
            Date t = mUser.serverTime();
            mCurrentTime = t != null ? t : new Date();
            handler.postDelayed(this, 1000);
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored before the map is told, so FLAG_UPDATE_PHONE_LOCATION can hand the latest fix
            // to the map again later.
            mCurrentLocation = location;
            if (map != null) map.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final SensorEventListener orientationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Rotation vector to a 3x3 rotation matrix to azimuth, pitch and roll; o[0] is the
            // azimuth in radians from north, so 1.5708 becomes a heading of 90 degrees, east, and
            // headings run from -180 to 180.
            float[] r = new float[9];
            float[] o = new float[3];
            SensorManager.getRotationMatrixFromVector(r, event.values);
            SensorManager.getOrientation(r, o);
            if (map != null) map.onOrientationChanged(Math.toDegrees(o[0]));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CaptureApplication.getInstance().addActivity(this);
        LogUtil.initLog();
        setContentView(R.layout.capture_main);

        layoutPopup = findViewById(R.id.layoutPopup);
        layoutConfig = findViewById(R.id.layoutConfig);
        layoutPercent = findViewById(R.id.layoutPercent);
        listRoutine = findViewById(R.id.listRoutine);
        textFlight = findViewById(R.id.textFlight);
        textTips = findViewById(R.id.textTips);
        textTelemetry = findViewById(R.id.textTelemetry);
        textBattery = findViewById(R.id.textBattery);
        textLink = findViewById(R.id.textLink);
        textPhoto = findViewById(R.id.textPhoto);
        textCamera = findViewById(R.id.textCamera);
        textWarning = findViewById(R.id.textWarning);
        textFinder = findViewById(R.id.textFinder);
        btnPause = findViewById(R.id.btnPause);
        // Any tap on the tips text hides it.
        textTips.setOnClickListener(v -> onCloseTips());

        captureFragment = new CaptureFragment();
        // commitNow attaches the video fragment at once rather than on a later pass, so the
        // checkbox and receiver code below can call it right away.
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutVideo, captureFragment).commitNow();
        // The engine choice saved by showMapSettings under "map_engine"; 0, the default, is the 2D
        // map.
        setMap(getSharedPreferences("settings", MODE_PRIVATE).getInt("map_engine", 0));

        onClick(R.id.btnProject, v -> showPopup(new ProjectManagerView(this).view));
        onClick(R.id.btnMap, v -> showMapSettings());
        // The lambda reads the map field at tap time, so after an engine switch it acts on the new
        // map.
        onClick(R.id.btnLocatePhone, v -> map.locateToPhone());
        onClick(R.id.btnLocateDrone, v -> map.locateToDrone());
        onClick(R.id.btnAddMarker, v -> new AddMarkerDialog().show(getSupportFragmentManager(), "AddMarker"));
        onClick(R.id.btnHeightStat, v -> new HeightStatDialog().show(getSupportFragmentManager(), "HeightStat"));
        onClick(R.id.btnUser, v -> new UserCenterDialog().show(getSupportFragmentManager(), "UserCenter"));
        onClick(R.id.btnFinder, v -> {
            finderDialog = new FinderDialog();
            finderDialog.show(getSupportFragmentManager(), "Finder");
            // show only schedules the dialog; running the pending transaction adds it now, so
            // updateData runs after the dialog exists. The field is kept so the finder broadcasts
            // can refresh the same dialog.
            getSupportFragmentManager().executePendingTransactions();
            finderDialog.updateData();
        });
        // Each settings dialog is filled from the flight manager before its first layout, so its
        // spinners' first selection is the aircraft's value and sends nothing back.
        onClick(R.id.btnDroneConfig, v -> {
            DroneConfigDialog dialog = new DroneConfigDialog();
            // showNow commits synchronously, unlike show, so updateUI runs on a dialog that is
            // already added.
            dialog.showNow(getSupportFragmentManager(), "DroneConfig");
            dialog.updateUI();
        });
        onClick(R.id.btnCameraConfig, v -> {
            CameraConfigDialog dialog = new CameraConfigDialog();
            dialog.showNow(getSupportFragmentManager(), "CameraConfig");
            dialog.updateUI();
        });
        onClick(R.id.btnRtkConfig, v -> {
            RtkConfigDialog dialog = new RtkConfigDialog();
            dialog.showNow(getSupportFragmentManager(), "RtkConfig");
            dialog.updateUI();
        });
        onClick(R.id.btnLidarConfig, v -> {
            LidarConfigDialog dialog = new LidarConfigDialog();
            dialog.showNow(getSupportFragmentManager(), "LidarConfig");
            dialog.updateUI();
        });
        onClick(R.id.btnVideoSource, v -> {
            VideoSourceDialog dialog = new VideoSourceDialog();
            dialog.show(getSupportFragmentManager(), "VideoSource");
            getSupportFragmentManager().executePendingTransactions();
            dialog.updateData();
        });
        flightButtons.add(onClick(R.id.btnTakeOff, v -> {
            // Without the flight licence the purchase flow opens instead; when the flight manager
            // reports that no mission can run, the tap does nothing.
            if (!mUser.canFly()) {
                buyFeature(PhotoMetricUser.PRIV_TYPE_FLIGHT);
            } else if (mFlightManager.canExecuteMission()) {
                new TakeOffDialog().show(getSupportFragmentManager(), "TakeOff");
            }
        }));
        // Pause, stop, go home and land act during a mission, so they stay enabled while it runs.
        onClick(R.id.btnPause, v -> {
            // Toggles on the manager's pause flag; the button label is changed only when
            // FLAG_UPDATE_PAUSE_STATUS arrives, not here.
            if (mFlightManager.mExecutingPause) mFlightManager.resumeCurrentMission();
            else mFlightManager.pauseCurrentMission();
        });
        onClick(R.id.btnStop, v -> mFlightManager.stopCurrentMission());
        onClick(R.id.btnGoHome, v -> {
            // Going home is checked first with canGohome; stop and land are sent without any
            // check.
            if (mFlightManager.canGohome()) mFlightManager.stopAndGohome();
        });
        onClick(R.id.btnLand, v -> mFlightManager.stopAndLandHere());

        // The live view's controls: what a tap on it does, the feed it shows, EV and the focus ring.
        ((CheckBox) findViewById(R.id.checkFocus)).setOnCheckedChangeListener((v, checked) -> captureFragment.setTouchMode(checked ? 1 : 0));
        CheckBox checkSecondary = findViewById(R.id.checkSecondary);
        // The saved video source is restored before the listener is set, because setChecked on a
        // box that already had the listener would call setCameraIndex during startup.
        checkSecondary.setChecked(getSharedPreferences(CaptureFragment.PREFS_FILE, MODE_PRIVATE).getInt(CaptureFragment.PREFS_VIDEO_SOURCE, 0) != 0);
        checkSecondary.setOnCheckedChangeListener((v, checked) -> captureFragment.setCameraIndex(checked ? 1 : 0));
        seekEV = findViewById(R.id.seekEV);
        // Progress is the ExposureCompensation ordinal, from 0 up to P_5_0's, so the bar's
        // progress and the manager's mExposureCompensation are the same index.
        seekEV.setMax(SettingsDefinitions.ExposureCompensation.P_5_0.ordinal());
        seekEV.setOnSeekBarChangeListener(cameraSeekListener);
        seekFocusRing = findViewById(R.id.seekFocusRing);
        seekFocusRing.setOnSeekBarChangeListener(cameraSeekListener);
        // Filled now from the manager's current values; FLAG_CONNECTION_CHANGE and the camera
        // broadcasts refill it later.
        updateCameraControls();

        // The receiver starts only after the views, the video fragment and the map exist, since
        // its handlers use them directly.
        registerReceivers();
        startSensors();
        handler.post(clockRunnable);
        updateRoutineList();
        updateConfigView();
        drawTextFlight();
        checkUpdate();
        // Registration comes last, after the receiver, so a status broadcast that follows from it
        // finds the receiver in place.
        DJISDKManager.getInstance().registerApp(getApplicationContext(), sdkCallback);
    }

    /**
     * Returns the view so the take-off button can be added to flightButtons.
     */
    private View onClick(int id, View.OnClickListener listener) {
        View v = findViewById(id);
        v.setOnClickListener(listener);
        return v;
    }

    /** EV (an index of SettingsDefinitions.ExposureCompensation) and the focus ring go to the camera when the finger lifts. */
    private final SeekBar.OnSeekBarChangeListener cameraSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // Only two bars share this listener: any bar other than seekEV is taken as the focus
            // ring, whose progress goes to the camera unchanged.
            if (bar != seekEV) mFlightManager.setFocusRing(bar.getProgress());
            // Refused (manual exposure, no camera): the bar shows the camera's EV again.
            else if (mFlightManager.setExposureCompensation(bar.getProgress()) == 0) seekEV.setProgress(mFlightManager.mExposureCompensation);
        }
    };

    /** The EV and focus ring as the camera has them; the focus ring only where the camera can set it. */
    private void updateCameraControls() {
        // setProgress from code fires no onStopTrackingTouch, so refreshing the bars sends nothing
        // back to the camera.
        seekEV.setProgress(mFlightManager.mExposureCompensation);
        findViewById(R.id.layoutFocusRing).setVisibility(mFlightManager.isFocalPointAdjustable() ? View.VISIBLE : View.GONE);
        // The maximum is set before the progress because setProgress clamps to the current
        // maximum: a focus value of 800 set while the old maximum was 500 would show as 500.
        seekFocusRing.setMax(mFlightManager.mMaxFocusRing);
        seekFocusRing.setProgress(mFlightManager.mFocusRing);
    }

    /** The SDK answers the registration, then reports the product; the status broadcast does the rest. */
    private final DJISDKManager.SDKManagerCallback sdkCallback = new DJISDKManager.SDKManagerCallback() {
        @Override
        public void onRegister(DJIError error) {
            // A null error means registration worked; only failures are shown.
            if (error != null) showToast(error.getDescription());
        }

        @Override
        public void onProductConnect(BaseProduct product) {
            CaptureApplication.getInstance().notifyStatusChange();
        }
    };

    /** 0 the 2D map (CaptureMapOSM), 1 the 3D globe (CaptureMapGlobe). */
    private void setMap(int engine) {
        // Engine 1 is the globe; every other value gives the 2D map. Both fragments must implement
        // CaptureMapInterface for the cast on the next line.
        Fragment fragment = engine == 1 ? new CaptureMapGlobe() : new CaptureMapOSM();
        map = (CaptureMapInterface) fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutMap, fragment).commitNow();
        // A new map starts empty, so the flight trace kept by the trace manager is drawn on it
        // again.
        map.drawTrace(CaptureApplication.getTraceManger().get());
    }

    private void showMapSettings() {
        View view = LayoutInflater.from(this).inflate(R.layout.map_settings, null);
        final Spinner spinnerEngine = view.findViewById(R.id.spinnerEngine);
        final Spinner spinnerSource = view.findViewById(R.id.spinnerSource);
        final Spinner spinnerType = view.findViewById(R.id.spinnerType);
        final CheckBox checkCorrect = view.findViewById(R.id.checkCorrect);
        final EditText editOffline = view.findViewById(R.id.editOffline);
        // Spinner positions double as enum ordinals: they are read back through MapSource.values()
        // and MapType.values(), so the spinner entries must stay in enum order.
        spinnerEngine.setSelection(map instanceof CaptureMapGlobe ? 1 : 0);
        spinnerSource.setSelection(map.getMapSource().ordinal());
        spinnerType.setSelection(map.getMapType().ordinal());
        checkCorrect.setChecked(map.getMapCorrect());
        editOffline.setText(map.getMapOfflineSource());
        new AlertDialog.Builder(this, R.style.dark_dialog).setTitle(R.string.map_settings).setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    int engine = spinnerEngine.getSelectedItemPosition();
                    // The map fragment is rebuilt and the preference saved only when the engine
                    // really changes; source and type then go to whichever map is current, new or
                    // old.
                    if (engine != (map instanceof CaptureMapGlobe ? 1 : 0)) {
                        getSharedPreferences("settings", MODE_PRIVATE).edit().putInt("map_engine", engine).apply();
                        setMap(engine);
                    }
                    map.setMapSource(CaptureMapInterface.MapSource.values()[spinnerSource.getSelectedItemPosition()],
                            checkCorrect.isChecked(), editOffline.getText().toString());
                    map.setMapType(CaptureMapInterface.MapType.values()[spinnerType.getSelectedItemPosition()]);
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        // All flags share one filter and one receiver; each has a case in mReceiver's switch, so a
        // new flag needs both an entry here and a case there.
        for (String flag : new String[]{CaptureApplication.FLAG_CONNECTION_CHANGE, CaptureApplication.FLAG_UPDATE_DRONE_LOCATION,
                CaptureApplication.FLAG_UPDATE_TRACE, CaptureApplication.FLAG_UPDATE_PHONE_LOCATION,
                CaptureApplication.FLAG_DRAW_ROUTINE, CaptureApplication.FLAG_REDRAW_ROUTINE, CaptureApplication.FLAG_TAKE_ONE_PHOTO,
                CaptureApplication.FLAG_ENABLE_UI, CaptureApplication.FLAG_DISABLE_UI, CaptureApplication.FLAG_UPDATE_BATTERY,
                CaptureApplication.FLAG_LOGIN_DJI_USER, CaptureApplication.FLAG_LOGOUT_DJI_USER, CaptureApplication.FLAG_MAP_CLEAR_TRACE,
                CaptureApplication.FLAG_DRAW_FLIGHT, CaptureApplication.FLAG_UPDATE_LINK, CaptureApplication.FLAG_UPDATE_HOME_LOCATION,
                CaptureApplication.FLAG_UPDATE_PAUSE_STATUS, CaptureApplication.FLAG_UPDATE_EXPOSURE_PARAM, CaptureApplication.FLAG_UPDATE_CAMERA_PARAM,
                CaptureApplication.FLAG_SHOW_WARNING, CaptureApplication.FLAG_SHOW_MISSION_UPLOAD, CaptureApplication.FLAG_UPDATE_GIMBAL,
                CaptureApplication.FLAG_UPDATE_CAMERA_STATUS, CaptureApplication.FLAG_PLAY_SHOOT_SOUND,
                CaptureApplication.FLAG_FINDER_UPDATE, CaptureApplication.FLAG_FINDER_CONNECTED,
                CaptureApplication.FLAG_FINDER_DISCONNECTED}) {
            filter.addAction(flag);
        }
        // From API level TIRAMISU the receiver is registered as not exported, so broadcasts from
        // other applications do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(mReceiver, filter);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null) return;
            switch (action) {
                case CaptureApplication.FLAG_CONNECTION_CHANGE:
                    // Connected only when a product exists and reports a connection; the flight
                    // manager and the video fragment are told either way, and the take-off button
                    // is enabled again in both cases.
                    boolean connected = CaptureApplication.getProductInstance() != null
                            && CaptureApplication.getProductInstance().isConnected();
                    mFlightManager.initProduct(connected);
                    captureFragment.registerListener(connected);
                    enableFlightButtons(true);
                    updateCameraControls();
                    break;
                case CaptureApplication.FLAG_UPDATE_DRONE_LOCATION:
                    // Ignored in replay, where the recorder's samples drive the telemetry and the
                    // drone marker.
                    if (workingMode == 0) showDroneStatus(mFlightManager.getFlightStatus());
                    break;
                case CaptureApplication.FLAG_UPDATE_TRACE:
                    // Missing extras read as 0.
                    map.drawTrace(intent.getDoubleExtra(CaptureApplication.LATITUDE, 0),
                            intent.getDoubleExtra(CaptureApplication.LONGITUDE, 0),
                            intent.getDoubleExtra(CaptureApplication.ALTITUDE, 0));
                    break;
                case CaptureApplication.FLAG_UPDATE_PHONE_LOCATION:
                    // Redraws the last stored fix, which is still null until the first one
                    // arrives.
                    map.onLocationChanged(mCurrentLocation);
                    break;
                case CaptureApplication.FLAG_DRAW_ROUTINE:
                    drawRoutine(false);
                    break;
                case CaptureApplication.FLAG_REDRAW_ROUTINE:
                    drawRoutine(true);
                    break;
                case CaptureApplication.FLAG_DRAW_FLIGHT:
                    drawRoutine(false);
                    // Falls through: the flight's progress shows with its photo count.
                case CaptureApplication.FLAG_TAKE_ONE_PHOTO:
                    // The flight percent is multiplied by 100 for display, so 0.25 shows as 25.
                    textPhoto.setText(getString(R.string.photo_count, mFlightManager.mCaptureIndex,
                            100 * mMission.getCurrentFlightPercent()));
                    break;
                case CaptureApplication.FLAG_ENABLE_UI:
                    enableFlightButtons(true);
                    break;
                case CaptureApplication.FLAG_DISABLE_UI:
                    enableFlightButtons(false);
                    break;
                case CaptureApplication.FLAG_UPDATE_BATTERY:
                    // Remaining charge as sent; the voltage is divided by 1000.0, so 15400 shows
                    // as 15.4.
                    textBattery.setText(getString(R.string.battery_text,
                            intent.getIntExtra(CaptureApplication.BATTERY_REMAIN, 0),
                            intent.getIntExtra(CaptureApplication.BATTERY_VOLTAGE, 0) / 1000.0));
                    break;
                case CaptureApplication.FLAG_UPDATE_LINK:
                    textLink.setText(getString(R.string.link_text,
                            intent.getIntExtra(CaptureApplication.UPLINK_SIGNAL, 0),
                            intent.getIntExtra(CaptureApplication.DOWNLINK_SIGNAL, 0)));
                    break;
                case CaptureApplication.FLAG_UPDATE_HOME_LOCATION:
                    map.updateHomeLocation(intent.getDoubleExtra(CaptureApplication.LATITUDE, 0),
                            intent.getDoubleExtra(CaptureApplication.LONGITUDE, 0));
                    break;
                case CaptureApplication.FLAG_UPDATE_PAUSE_STATUS:
                    // The label offers the opposite action: Resume while paused, Pause otherwise.
                    btnPause.setText(mFlightManager.mExecutingPause ? R.string.resume : R.string.pause);
                    break;
                case CaptureApplication.FLAG_UPDATE_EXPOSURE_PARAM:
                    // Each extra is the setting's index among the SDK's values, as CameraConfigDialog's spinners.
                    textCamera.setText(getString(R.string.exposure_text,
                            SettingsDefinitions.Aperture.values()[intent.getIntExtra(CaptureApplication.EXPOSURE_APERTURE, 0)],
                            SettingsDefinitions.ShutterSpeed.values()[intent.getIntExtra(CaptureApplication.EXPOSURE_SHUTTER_SPEED, 0)],
                            SettingsDefinitions.ISO.values()[intent.getIntExtra(CaptureApplication.EXPOSURE_ISO, 0)],
                            SettingsDefinitions.ExposureCompensation.values()[intent.getIntExtra(CaptureApplication.EXPOSURE_COMPEANSATION, 0)]));
                    // Falls through: the live view's controls follow the camera.
                case CaptureApplication.FLAG_UPDATE_CAMERA_PARAM:
                    updateCameraControls();
                    break;
                case CaptureApplication.FLAG_UPDATE_CAMERA_STATUS:
                    int status = intent.getIntExtra(CaptureApplication.CAMERA_STATUS, 0);
                    // The status is clamped to 0 to 2 before indexing the array: -1 shows entry 0
                    // and 5 shows entry 2.
                    textCamera.setText(getResources().getStringArray(R.array.camera_status)[Math.max(0, Math.min(2, status))]);
                    break;
                case CaptureApplication.FLAG_SHOW_WARNING:
                    textWarning.setText(intent.getStringExtra(CaptureApplication.WARNING_MSG));
                    break;
                case CaptureApplication.FLAG_SHOW_MISSION_UPLOAD:
                    // Each broadcast opens a new upload dialog.
                    new MissionUploadDialog().show(getSupportFragmentManager(), "MissionUpload");
                    break;
                case CaptureApplication.FLAG_UPDATE_GIMBAL:
                    captureFragment.updatePitchValue(intent.getDoubleExtra(CaptureApplication.GIMBAL_PITCH, 0));
                    break;
                case CaptureApplication.FLAG_PLAY_SHOOT_SOUND:
                    // The tone generator is made on the first shutter sound and reused for later
                    // ones; onDestroy releases it. Each beep lasts 100 ms at volume 80 on the
                    // notification stream.
                    if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
                    break;
                case CaptureApplication.FLAG_LOGIN_DJI_USER:
                    // Login runs through the SDK's account flow on this activity; the resulting
                    // account state's name, or the error, is shown as a toast.
                    UserAccountManager.getInstance().logIntoDJIUserAccount(CaptureActivity.this,
                            new CommonCallbacks.CompletionCallbackWith<UserAccountState>() {
                                @Override
                                public void onSuccess(UserAccountState state) {
                                    showToast(state.name());
                                }

                                @Override
                                public void onFailure(DJIError error) {
                                    showToast(error.getDescription());
                                }
                            });
                    break;
                case CaptureApplication.FLAG_LOGOUT_DJI_USER:
                    UserAccountManager.getInstance().logoutOfDJIUserAccount(error -> {
                        if (error != null) showToast(error.getDescription());
                    });
                    break;
                case CaptureApplication.FLAG_MAP_CLEAR_TRACE:
                    // The stored trace is cleared as well as the drawn one, otherwise setMap would
                    // draw it again on the next engine switch.
                    CaptureApplication.getTraceManger().clear();
                    map.clearTrace();
                    break;
                case CaptureApplication.FLAG_FINDER_UPDATE:
                case CaptureApplication.FLAG_FINDER_CONNECTED:
                case CaptureApplication.FLAG_FINDER_DISCONNECTED:
                    // All three finder flags redraw the finder on the map and rewrite its status
                    // line with the latest epoch's time and position.
                    map.drawFinder();
                    RockyFinder finder = CaptureApplication.getFinderInstance();
                    RockyFinder.Epoch epoch = finder.getLatest();
                    textFinder.setText(getString(R.string.finder_text, finder.getIMEI(), finder.getStatus() ? "OK" : "N/A",
                            epoch.t, epoch.latitude, epoch.longitude, epoch.altitude));
                    // The finder dialog is refreshed only while it still has a live Dialog.
                    if (finderDialog != null && finderDialog.getDialog() != null) finderDialog.updateData();
                    break;
            }
        }
    };

    private void showDroneStatus(FlightRecorder.FlightStatus status) {
        if (status == null) return;
        map.updateDroneLocation(status);
        float[] d = new float[1];
        // d[0] receives the ground distance in metres from the home point to the drone.
        Location.distanceBetween(status.homeLatitude, status.homeLongitude, status.latitude, status.longitude, d);
        // The flight controller's vertical speed is positive downwards; a climb shows positive (0 - keeps a hover at 0.0, not -0.0).
        textTelemetry.setText(getString(R.string.telemetry_text, status.altitude, d[0], status.speedH, 0 - status.speedV,
                status.gpsNum, status.gpsStatus));
    }

    private void enableFlightButtons(boolean enabled) {
        for (View v : flightButtons) v.setEnabled(enabled);
    }

    private void startSensors() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS fixes at most once a second with no minimum distance; missing location
            // permission or a missing GPS provider is only logged, and mCurrentLocation then stays
            // null.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Devices without a rotation-vector sensor get no heading updates.
        if (sensor != null) sensorManager.registerListener(orientationListener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    /** Asks the update server on a worker and tells the user when it has a newer version. */
    private void checkUpdate() {
        new Thread(() -> {
            try {
                // The check runs off the UI thread; null info, a null version or a version not
                // above the installed one ends it with no dialog. Any exception, including a
                // non-numeric version part in isNewer, is only logged.
                final UpdateInfo info = new UpdateInfoService(this).getUpDateInfo();
                if (info == null || info.getVersion() == null
                        || !isNewer(info.getVersion(), CaptureApplication.getInstance().getVersion())) return;
                // Dialogs must be shown on the UI thread, hence runOnUiThread; the download button
                // hands the URL to whichever app views it.
                runOnUiThread(() -> new AlertDialog.Builder(this, R.style.dark_dialog)
                        .setTitle(getString(R.string.update_found, info.getVersion()))
                        .setMessage(info.getDescription())
                        .setPositiveButton(R.string.update_download, (dialog, which) ->
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()))))
                        .setNegativeButton(android.R.string.cancel, null).show());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /** True when version a is above b, comparing their dot-separated numbers (1.10 is above 1.9). */
    static boolean isNewer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0 and the first differing part decides: 1.10 against 1.9
            // gives 10 - 9 > 0, true; 2.0 against 2 never differs, so false.
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d > 0;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Stops the clock, the receiver and both sensor listeners, and frees the tone generator if
        // one was made.
        handler.removeCallbacks(clockRunnable);
        unregisterReceiver(mReceiver);
        locationManager.removeUpdates(locationListener);
        sensorManager.unregisterListener(orientationListener);
        if (toneGenerator != null) toneGenerator.release();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map fragment adds its own state to the bundle.
        map.saveInstanceState(outState);
    }

    /**
     * Redraws the plan on the map. True follows a new, opened or reset mission: the area is drawn
     * again and the map moves to it, the KML is drawn and the config panel is rebuilt for the
     * mission's type. The panel is a new one: its updateUI passes each field through the field's
     * watcher, which a new panel's flags let through once without replanning and saving (an old
     * panel would save the plan as a project of its own, before the dialogs save it under its
     * name). False follows an edit made in the panel itself, so the panel is left as it is; the
     * routine list is made again either way, since an edit may change the number of routes.
     */
    public void drawRoutine(boolean redrawAreaAndMove) {
        // Ignored during replay, so plan broadcasts do not draw over the recorded flight.
        if (workingMode != 0) return;
        map.drawMissionArea(redrawAreaAndMove);
        map.drawRoutine();
        map.drawStartEnd();
        updateRoutineList();
        if (redrawAreaAndMove) map.drawKML();
        // A new panel fills itself without saving; an edited one is left alone, or its refresh would edit again.
        if (redrawAreaAndMove || mMission.getMissionType() != configType || mMission.getMissionMode() != configMode) {
            // Clearing the panel forces updateConfigView to build a fresh one even when type and
            // mode are unchanged.
            configView = null;
            updateConfigView();
        }
        drawTextFlight();
    }

    private void updateRoutineList() {
        routineAdapter = new RoutineListAdapter(this, mMission.getNumberRoutine());
        // The list is rebuilt with one row per route; the selected row is the current mode minus
        // one, so mode 1 highlights the first row.
        routineAdapter.selectItem(mFlightManager.getCurrentMode() - 1);
        listRoutine.setAdapter(routineAdapter);
    }

    /** Places the config panel that matches the mission's type and mode, and fills it. */
    private void updateConfigView() {
        int type = mMission.getMissionType();
        int mode = mMission.getMissionMode();
        if (type != configType || mode != configMode || configView == null) {
            configType = type;
            configMode = mode;
            View view;
            // Checked in order, so the mode-specific cases come before their type's fallback: type
            // 7 with mode 1 gets StripLidarCaptureConfigView, type 7 with any other mode
            // LidarCaptureConfigView. Mode matters only for types 0, 3, 7 and 9; type 0 with
            // another mode and any unlisted type get CaptureConfigView.
            if (type == 0 && mode == 1) { LineCaptureConfigView v = new LineCaptureConfigView(this); configView = v; view = v.view; }
            else if (type == 1) { FacadeCaptureConfigView v = new FacadeCaptureConfigView(this); configView = v; view = v.view; }
            else if (type == 2) { SingleOrbitConfigView v = new SingleOrbitConfigView(this); configView = v; view = v.view; }
            else if (type == 3 && mode == 1) { FreeOrbitConfigView v = new FreeOrbitConfigView(this); configView = v; view = v.view; }
            else if (type == 3) { HorizonOrbitConfigView v = new HorizonOrbitConfigView(this); configView = v; view = v.view; }
            else if (type == 4) { VerticalOrbitConfigView v = new VerticalOrbitConfigView(this); configView = v; view = v.view; }
            else if (type == 5) { StripCaptureConfigView v = new StripCaptureConfigView(this); configView = v; view = v.view; }
            else if (type == 6) { StripOrbitConfigView v = new StripOrbitConfigView(this); configView = v; view = v.view; }
            else if (type == 7 && mode == 1) { StripLidarCaptureConfigView v = new StripLidarCaptureConfigView(this); configView = v; view = v.view; }
            else if (type == 7) { LidarCaptureConfigView v = new LidarCaptureConfigView(this); configView = v; view = v.view; }
            else if (type == 9 && mode == 1) { WaypointCaptureConfigView v = new WaypointCaptureConfigView(this); configView = v; view = v.view; }
            else if (type == 9) { PanoConfigView v = new PanoConfigView(this); configView = v; view = v.view; }
            else { CaptureConfigView v = new CaptureConfigView(this); configView = v; view = v.view; }
            // Views are swapped only when a panel is built; a kept panel stays attached.
            layoutConfig.removeAllViews();
            layoutConfig.addView(view);
        }
        // updateUI runs whether the panel was just built or kept.
        if (configView instanceof CaptureConfigView) ((CaptureConfigView) configView).updateUI();
        else if (configView instanceof LineCaptureConfigView) ((LineCaptureConfigView) configView).updateUI();
        else if (configView instanceof FacadeCaptureConfigView) ((FacadeCaptureConfigView) configView).updateUI();
        else if (configView instanceof SingleOrbitConfigView) ((SingleOrbitConfigView) configView).updateUI();
        else if (configView instanceof FreeOrbitConfigView) ((FreeOrbitConfigView) configView).updateUI();
        else if (configView instanceof HorizonOrbitConfigView) ((HorizonOrbitConfigView) configView).updateUI();
        else if (configView instanceof VerticalOrbitConfigView) ((VerticalOrbitConfigView) configView).updateUI();
        else if (configView instanceof StripCaptureConfigView) ((StripCaptureConfigView) configView).updateUI();
        else if (configView instanceof StripOrbitConfigView) ((StripOrbitConfigView) configView).updateUI();
        else if (configView instanceof StripLidarCaptureConfigView) ((StripLidarCaptureConfigView) configView).updateUI();
        else if (configView instanceof LidarCaptureConfigView) ((LidarCaptureConfigView) configView).updateUI();
        else if (configView instanceof WaypointCaptureConfigView) ((WaypointCaptureConfigView) configView).updateUI();
        else if (configView instanceof PanoConfigView) ((PanoConfigView) configView).updateUI();
    }

    /** The current route's statistics: height and ground resolution (none without a camera), length, time and photo count. */
    public void drawTextFlight() {
        int mode = mFlightManager.getCurrentMode();
        double length = mMission.getFlightLength(mode);
        // Time is length over flight speed, split below into minutes and seconds by truncation:
        // 754 at speed 5 gives 150.8, shown as 2 and 30.
        double time = length / mMission.getFlightSpeed();
        // getGroundResolution takes mode - 1 where getFlightLength takes mode; the result is
        // scaled by 100 for display, so 0.021 shows as 2.1.
        double res = mMission.getGroundResolution(mode - 1) * 100.0;
        int height = (int) mMission.getFlightHeight();
        // A NaN resolution selects the height-only line; otherwise height and resolution are
        // formatted together, then length, time and photo count on a second line.
        textFlight.setText((Double.isNaN(res) ? getString(R.string.flight_height_only, height)
                : String.format(getString(R.string.flight_height_text), height, res))
                + "\n" + String.format(getString(R.string.flight_confirm_text), (int) length, (int) (time / 60),
                (int) (time % 60), photoCount(mMission.getCurrentMission(mode))));
    }

    /**
     * The photos the route's actions take, counted as the flight manager counts them for the flight
     * confirmation: in point mode one per photo waypoint; else the legs that start at a photo waypoint,
     * over the spacing the first one gives (a distance, or an interval at the flight speed).
     */
    private int photoCount(List<RockyWayPoint> route) {
        // points counts action-8 waypoints; distance is the spacing set by the first waypoint with
        // action 8, 16 or 32 and stays -1 until then; captured sums the legs leaving each such
        // waypoint.
        int points = 0;
        double distance = -1, captured = 0;
        for (int i = 0; i < route.size(); i++) {
            RockyWayPoint p = route.get(i);
            if (p.action == 8) points++;
            if (p.action != 8 && p.action != 16 && p.action != 32) continue;
            // Action 32's param is used as a distance; for 8 and 16 the param is scaled by the
            // flight speed, so param 2 at speed 5 gives spacing 10.
            if (distance < 0) distance = p.action == 32 ? p.param : p.param * mMission.getFlightSpeed();
            // The last waypoint has no next point, so it adds no leg.
            if (i + 1 < route.size()) captured += RockyWayPoint.dist(p, route.get(i + 1));
        }
        // Legs of 100 and 50 leaving such waypoints at spacing 10 give ceil(150 / 10) = 15. With
        // no such waypoint, 0 divided by -1 is -0.0 and the count is 0.
        return mMission.getPointMode() == 1 ? points : (int) Math.ceil(captured / distance);
    }

    public void drawDEM() {
        map.drawDEM();
    }

    public void drawMarker() {
        map.drawMarker();
    }

    public void drawStartEnd() {
        map.drawStartEnd();
    }

    public RockyLatLng getMapCenter() {
        return map.getCenter();
    }

    /** Enters the replay of the record FlightRecorder has read, with the play controls in the tips panel. */
    public void drawFlightRecord() {
        // Mode 1 makes the receiver and drawRoutine ignore live drone and plan updates during the
        // replay.
        workingMode = 1;
        map.drawRoutine();
        map.drawStartEnd();
        // Replay starts from the first recorded sample, which is shown and centred on before
        // playback begins.
        mFlightRecorder.setCurrent(0);
        showDroneStatus(mFlightRecorder.getFlightStatus());
        map.locateToDrone();
        // Each playback step is posted to the UI thread; the mode check drops steps that arrive
        // after onCloseRecord has returned to live mode.
        mFlightRecorder.play(index -> runOnUiThread(() -> {
            if (workingMode == 1) showDroneStatus(mFlightRecorder.getFlightStatus());
        }));
    }

    public void onShowRecord() {
        // The record list is built anew on each call and placed in the shared popup.
        showPopup(new RecordManagerView(this).view);
    }

    public void onCloseRecord() {
        closePopupWindow();
        // Back to live: the plan is redrawn without moving the map, and the live drone status
        // replaces the replayed one.
        workingMode = 0;
        drawRoutine(false);
        showDroneStatus(mFlightManager.getFlightStatus());
    }

    /** Opens the numeric keypad; OK writes the text into the field, so its TextWatcher applies it. */
    public void initKeyboard(final EditText edit) {
        View view = LayoutInflater.from(this).inflate(R.layout.capture_keyboard, null);
        final EditText textInput = view.findViewById(R.id.textInput);
        // Not focusable, so the system keyboard never opens and only the keypad buttons change the
        // text.
        textInput.setFocusable(false);
        textInput.setText("");
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.dark_dialog).setView(view).create();
        int[] digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (int i = 0; i < digits.length; i++) {
            // Button i appends the digit i, so the ids must stay in 0 to 9 order.
            final char c = (char) ('0' + i);
            view.findViewById(digits[i]).setOnClickListener(v -> textInput.getText().append(c));
        }
        view.findViewById(R.id.buttonDot).setOnClickListener(v -> {
            Editable e = textInput.getText();
            // A dot needs a digit before it and may appear once; pressing 1, 2, dot, 5, then the
            // sign key gives -12.5.
            if (e.length() > 0 && e.toString().indexOf('.') < 0) e.append('.');
        });
        view.findViewById(R.id.buttonSign).setOnClickListener(v -> {
            Editable e = textInput.getText();
            if (e.length() > 0) {
                // The sign key toggles a leading minus and does nothing on empty input.
                if (e.charAt(0) == '-') e.delete(0, 1);
                else e.insert(0, "-");
            }
        });
        view.findViewById(R.id.buttonBack).setOnClickListener(v -> {
            Editable e = textInput.getText();
            if (e.length() > 0) e.delete(e.length() - 1, e.length());
        });
        view.findViewById(R.id.buttonClear).setOnClickListener(v -> textInput.getText().clear());
        view.findViewById(R.id.buttonOk).setOnClickListener(v -> {
            // An empty entry leaves the target field unchanged; OK still closes the keypad.
            if (textInput.getText().length() > 0) edit.setText(textInput.getText().toString());
            dialog.dismiss();
        });
        dialog.show();
    }

    public void showToast(String s) {
        CaptureApplication.getInstance().showToast(s);
    }

    /** May be called from a worker thread: the alert is posted to the UI thread. */
    public void showAlert(final String s) {
        runOnUiThread(() -> new AlertDialog.Builder(this, R.style.dark_dialog).setMessage(s)
                .setPositiveButton(android.R.string.ok, null).show());
    }

    /**
     * The purchase flow for a feature (PhotoMetricUser.PRIV_TYPE_*): its prices, then the order for
     * the chosen one and the shop page.
     */
    public void buyFeature(final int code) {
        // Pairs of (months, price); 0 months is a permanent licence.
        final float[] prices = mUser.getFeaturePrice(code);
        // Fewer than one full pair means nothing can be bought.
        if (prices == null || prices.length < 2) {
            showToast(getString(R.string.buy_unavailable));
            return;
        }
        // One item per pair; a trailing unpaired value is dropped by the integer division. {0,
        // 199, 12, 99} gives a permanent item at 199 and a 12-month item at 99.
        String[] items = new String[prices.length / 2];
        for (int i = 0; i < items.length; i++) {
            int months = (int) prices[2 * i];
            items[i] = months == 0 ? getString(R.string.buy_item_permanent, prices[2 * i + 1])
                    : getString(R.string.buy_item, months, prices[2 * i + 1]);
        }
        String[] features = getResources().getStringArray(R.array.feature_names);
        int[] codes = getResources().getIntArray(R.array.feature_codes);
        String title = "";
        // feature_names and feature_codes are paired by index; a code without a match leaves the
        // title empty, and a repeated code takes its last name.
        for (int i = 0; i < codes.length; i++) if (codes[i] == code) title = features[i];
        new AlertDialog.Builder(this, R.style.dark_dialog).setTitle(getString(R.string.buy_title, title))
                .setItems(items, (dialog, which) -> {
                    // which is the chosen item's index, so its pair supplies the months and price;
                    // the order is built for quantity 1 before the shop page opens.
                    mUser.buildOrderInfo(code, 1, (int) prices[2 * which], prices[2 * which + 1]);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUser.getTaobaoUrl(code))));
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void showPopup(View view) {
        // One popup at a time: new content replaces whatever the popup held.
        layoutPopup.removeAllViews();
        layoutPopup.addView(view);
        layoutPopup.setVisibility(View.VISIBLE);
    }

    public void closePopupWindow() {
        layoutPopup.removeAllViews();
        layoutPopup.setVisibility(View.GONE);
        // Forgets the waypoint panel so the next onShowPoint builds a new one.
        waypointConfigView = null;
    }

    public void selectMarker(int i) {
        // Only the 2D map takes marker selection; on the globe the call does nothing.
        if (map instanceof CaptureMapOSM) ((CaptureMapOSM) map).selectMarker(i);
    }

    public void onShowPoint(RockyWayPoint p) {
        // An open waypoint panel is reused and only switched to the new point.
        if (waypointConfigView != null) {
            waypointConfigView.setPoint(p);
        } else {
            waypointConfigView = new WaypointConfigView(this, p);
            waypointConfigView.updateUI();
            showPopup(waypointConfigView.view);
        }
    }

    public void updateWaypointConfig() {
        // Sent as a broadcast; this activity's own filter does not include this flag.
        sendBroadcast(new Intent(CaptureApplication.FLAG_UPDATE_WAYPOINT_CONFIG));
    }

    /** The position and height of vertex i of the mission area. */
    public void onShowTips(int i) {
        ArrayList<Point3D> points = mMission.getTargetPoints();
        // Indexes outside the area's vertices are ignored.
        if (i < 0 || i >= points.size()) return;
        Point3D p = points.get(i);
        textTips.setText(getString(R.string.tips_vertex, i + 1, p.latitude, p.longitude, p.altitude));
        textTips.setVisibility(View.VISIBLE);
    }

    /** The position, flight height and ground height of point i of the current route. */
    public void onShowAltitudeTips(int i) {
        ArrayList<RockyWayPoint> routine = mMission.getCurrentMission(mFlightManager.getCurrentMode());
        if (routine == null || i < 0 || i >= routine.size()) return;
        RockyWayPoint wp = routine.get(i);
        // The ground height comes from the mission's DEM tile at the waypoint's position, shown
        // next to the waypoint's own altitude.
        textTips.setText(getString(R.string.tips_point, i + 1, wp.latitude, wp.longitude, wp.altitude,
                mMission.getDemTile().getHeight(wp.latitude, wp.longitude)));
        textTips.setVisibility(View.VISIBLE);
    }

    public void onCloseTips() {
        textTips.setVisibility(View.GONE);
    }

    public void onMarker(Marker3d m) {
        new AddMarkerDialog(m).show(getSupportFragmentManager(), "Marker");
    }

    public void onShowPercent(boolean start) {
        // Only one percent window exists at a time; an open one is closed before the new one is
        // added.
        if (percentWindow != null) onClosePercent();
        percentWindow = new RoutinePercentWindow(this, start);
        layoutPercent.addView(percentWindow.getView());
        layoutPercent.setVisibility(View.VISIBLE);
    }

    public void onClosePercent() {
        layoutPercent.removeAllViews();
        layoutPercent.setVisibility(View.GONE);
        percentWindow = null;
    }

    public void onBtnEditFinder(String imei, String psw) {
        EditFinderDialog dialog = new EditFinderDialog();
        dialog.show(getSupportFragmentManager(), "EditFinder");
        // Runs the pending show so updateData reaches a dialog that has already been added.
        getSupportFragmentManager().executePendingTransactions();
        dialog.updateData(imei, psw);
    }
}
