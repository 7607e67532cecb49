// Stand-in for the DJI Mobile SDK: the simulated flight controller. It holds the aircraft's position (altitude above
// the take-off point), velocity and heading and moves them each simulation step: taking off, landing, going home,
// following virtual-stick commands, flying where a mission operator steers it (flyTo), or performing a finished
// mission's finished action. Settings answer what was last set. Members marked "simulation" are not SDK members.
package dji.sdk.flightcontroller;

import dji.common.error.DJIError;
import dji.common.flightcontroller.Attitude;
import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.LocationCoordinate3D;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.model.LocationCoordinate2D;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Aircraft;

public class FlightController {
    private static final double METRES_PER_DEGREE = Math.PI / 180 * 6378137;
    private static final double VERTICAL_SPEED = 5, GO_HOME_SPEED = 10, TAKE_OFF_HEIGHT = 1.2, STICK_HOLD = 0.5;

    private final Aircraft aircraft;
    private final String firmware;
    private final Compass compass = new Compass(this);
    private final FlightAssistant flightAssistant = new FlightAssistant();
    private final RTK rtk;
    private volatile FlightControllerState.Callback stateCallback;

    private volatile double latitude, longitude, altitude, heading, homeLatitude, homeLongitude;
    private double velocityN, velocityE, velocityD;
    private volatile boolean motorsOn, takingOff, landing, goingHome, steered;

    private volatile int maxFlightHeight = 500, maxFlightRadius = 500, goHomeHeight = 30;
    private volatile int lowBatteryThreshold = 20, seriousLowBatteryThreshold = 10;
    private volatile boolean maxFlightRadiusLimitation, smartReturnToHome = true;
    private volatile ConnectionFailSafeBehavior failSafeBehavior = ConnectionFailSafeBehavior.GO_HOME;

    private volatile boolean stickEnabled;
    private volatile FlightControlData stick;
    private volatile double stickAge;
    private volatile VerticalControlMode verticalMode = VerticalControlMode.VELOCITY;
    private volatile YawControlMode yawMode = YawControlMode.ANGULAR_VELOCITY;

    private volatile float photoSeconds, photoMetres;
    private double sincePhotoSeconds, sincePhotoMetres;
    private volatile double[] returnTo;

    public FlightController(Aircraft aircraft, boolean rtkSupported, String firmware, double latitude, double longitude) {
        this.aircraft = aircraft;
        this.firmware = firmware;
        this.latitude = homeLatitude = latitude;
        this.longitude = homeLongitude = longitude;
        rtk = rtkSupported ? new RTK() : null;
    }

    public RTK getRTK() {
        return rtk;
    }

    public boolean isRTKSupported() {
        return rtk != null;
    }

    public FlightAssistant getFlightAssistant() {
        return flightAssistant;
    }

    public Compass getCompass() {
        return compass;
    }

    public void setStateCallback(FlightControllerState.Callback callback) {
        stateCallback = callback;
    }

    public void getFirmwareVersion(CommonCallbacks.CompletionCallbackWith<String> callback) {
        // The version is the fixed string given to the constructor, not read from an aircraft as
        // the SDK does.
        Aircraft.answer(callback, firmware);
    }

    public void getHomeLocation(CommonCallbacks.CompletionCallbackWith<LocationCoordinate2D> callback) {
        Aircraft.answer(callback, new LocationCoordinate2D(homeLatitude, homeLongitude));
    }

    public void getMaxFlightHeight(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        Aircraft.answer(callback, maxFlightHeight);
    }

    public void setMaxFlightHeight(int height, CommonCallbacks.CompletionCallback callback) {
        // Stored without a range check here, and step never limits altitude by it, while the SDK
        // rejects heights outside the aircraft's allowed range with an error and the real aircraft
        // will not climb above the limit.
        maxFlightHeight = height;
        Aircraft.answer(callback, null);
    }

    public void getMaxFlightRadius(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        Aircraft.answer(callback, maxFlightRadius);
    }

    public void setMaxFlightRadius(int radius, CommonCallbacks.CompletionCallback callback) {
        // Stored only: step does not keep the aircraft within this radius even with the limitation
        // enabled, as the real aircraft does.
        maxFlightRadius = radius;
        Aircraft.answer(callback, null);
    }

    public void getMaxFlightRadiusLimitationEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        Aircraft.answer(callback, maxFlightRadiusLimitation);
    }

    public void setMaxFlightRadiusLimitationEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        maxFlightRadiusLimitation = enabled;
        Aircraft.answer(callback, null);
    }

    public void getGoHomeHeightInMeters(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        Aircraft.answer(callback, goHomeHeight);
    }

    public void setGoHomeHeightInMeters(int height, CommonCallbacks.CompletionCallback callback) {
        goHomeHeight = height;
        Aircraft.answer(callback, null);
    }

    public void getLowBatteryWarningThreshold(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        Aircraft.answer(callback, lowBatteryThreshold);
    }

    public void setLowBatteryWarningThreshold(int percent, CommonCallbacks.CompletionCallback callback) {
        lowBatteryThreshold = percent;
        Aircraft.answer(callback, null);
    }

    public void getSeriousLowBatteryWarningThreshold(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        Aircraft.answer(callback, seriousLowBatteryThreshold);
    }

    public void setSeriousLowBatteryWarningThreshold(int percent, CommonCallbacks.CompletionCallback callback) {
        seriousLowBatteryThreshold = percent;
        Aircraft.answer(callback, null);
    }

    public void getSmartReturnToHomeEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        Aircraft.answer(callback, smartReturnToHome);
    }

    public void setSmartReturnToHomeEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        smartReturnToHome = enabled;
        Aircraft.answer(callback, null);
    }

    public void getConnectionFailSafeBehavior(CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior> callback) {
        Aircraft.answer(callback, failSafeBehavior);
    }

    public void setConnectionFailSafeBehavior(ConnectionFailSafeBehavior behavior, CommonCallbacks.CompletionCallback callback) {
        failSafeBehavior = behavior;
        Aircraft.answer(callback, null);
    }

    public void setHomeLocation(LocationCoordinate2D home, CommonCallbacks.CompletionCallback callback) {
        if (!home.isValid()) {
            Aircraft.answer(callback, new DJIError("Invalid home location"));
            return;
        }
        homeLatitude = home.getLatitude();
        homeLongitude = home.getLongitude();
        Aircraft.answer(callback, null);
    }

    public void setHomeLocationUsingAircraftCurrentLocation(CommonCallbacks.CompletionCallback callback) {
        homeLatitude = latitude;
        homeLongitude = longitude;
        Aircraft.answer(callback, null);
    }

    public void startTakeoff(CommonCallbacks.CompletionCallback callback) {
        if (motorsOn) {
            Aircraft.answer(callback, new DJIError("The aircraft is already flying"));
            return;
        }
        startMotors();
        takingOff = true;
        Aircraft.answer(callback, null);
    }

    public void startLanding(CommonCallbacks.CompletionCallback callback) {
        goingHome = false;
        landing = motorsOn;
        Aircraft.answer(callback, null);
    }

    public void cancelLanding(CommonCallbacks.CompletionCallback callback) {
        landing = false;
        Aircraft.answer(callback, null);
    }

    public void startGoHome(CommonCallbacks.CompletionCallback callback) {
        landing = false;
        goingHome = motorsOn;
        Aircraft.answer(callback, null);
    }

    public void cancelGoHome(CommonCallbacks.CompletionCallback callback) {
        goingHome = false;
        Aircraft.answer(callback, null);
    }

    public void setVirtualStickModeEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        stickEnabled = enabled;
        stick = null;
        Aircraft.answer(callback, null);
    }

    /** Only BODY (roll = forward, pitch = right) is simulated. */
    public void setRollPitchCoordinateSystem(FlightCoordinateSystem system) {
    }

    /** Only VELOCITY (m/s) is simulated. */
    public void setRollPitchControlMode(RollPitchControlMode mode) {
    }

    public void setVerticalControlMode(VerticalControlMode mode) {
        verticalMode = mode;
    }

    public void setYawControlMode(YawControlMode mode) {
        yawMode = mode;
    }

    public void sendVirtualStickFlightControlData(FlightControlData data, CommonCallbacks.CompletionCallback callback) {
        if (!stickEnabled) {
            Aircraft.answer(callback, new DJIError("Virtual stick mode is not enabled"));
            return;
        }
        stick = data;
        stickAge = 0;
        Aircraft.answer(callback, null);
    }

    /** Simulation: motors running. */
    public boolean areMotorsOn() {
        return motorsOn;
    }

    /** Simulation: heading in degrees, -180..180, clockwise from north. */
    double getHeading() {
        return heading;
    }

    /**
     * Simulation, for mission operators: one step of flight towards a point at the given horizontal speed (vertical
     * at 5 m/s), facing yaw (NaN: the direction of travel). Starts the motors if they are off. True on arrival.
     */
    public boolean flyTo(double lat, double lon, double alt, double speed, double yaw, double dt) {
        returnTo = null;
        return steer(lat, lon, alt, speed, yaw, dt);
    }

    /**
     * Simulation, for mission operators: after a mission's last waypoint, its finished action (V1 and V2 name them
     * alike): GO_HOME, AUTO_LAND, or GO_FIRST_WAYPOINT, flying back to that waypoint at speed until it gets there or
     * a mission flies again; NO_ACTION hovers.
     */
    public void finishMission(String action, double lat, double lon, double alt, double speed) {
        switch (action) {
            case "GO_HOME":
                startGoHome(null);
                break;
            case "AUTO_LAND":
                startLanding(null);
                break;
            case "GO_FIRST_WAYPOINT":
                returnTo = new double[]{lat, lon, alt, speed};
        }
    }

    /** Simulation: shoot a photo every seconds / metres flown while steered (0 = off). */
    public void shootEvery(float seconds, float metres) {
        photoSeconds = seconds;
        photoMetres = metres;
        sincePhotoSeconds = sincePhotoMetres = 0;
    }

    /** Simulation: one step of dt seconds, then the state is pushed. */
    public void step(double dt, boolean second) {
        double[] r = returnTo;
        if (r != null && !steered && steer(r[0], r[1], r[2], r[3], Double.NaN, dt)) {
            returnTo = null;
        }
        if (steered) {
            shootPhotos(dt);
        } else if (!motorsOn) {
            move(0, 0, 0, dt);
        } else if (takingOff) {
            takingOff = !moveTowards(latitude, longitude, TAKE_OFF_HEIGHT, 0, heading, dt);
        } else if (goingHome && distanceTo(homeLatitude, homeLongitude) > 0.01) {
            if (altitude < goHomeHeight) {
                moveTowards(latitude, longitude, goHomeHeight, 0, heading, dt);
            } else {
                moveTowards(homeLatitude, homeLongitude, altitude, GO_HOME_SPEED, Double.NaN, dt);
            }
        } else if (goingHome || landing) {
            descend(dt);
        } else if (stickEnabled && stick != null && stickAge < STICK_HOLD) {
            followStick(stick, dt);
        } else {
            move(0, 0, 0, dt);
        }
        steered = false;
        compass.step(dt);
        FlightControllerState.Callback callback = stateCallback;
        if (callback != null) {
            // Pitch and roll are always reported as zero here, even while moving, while the real
            // aircraft reports its actual tilt.
            callback.onUpdate(new FlightControllerState(new LocationCoordinate3D(latitude, longitude, (float) altitude),
                    new LocationCoordinate2D(homeLatitude, homeLongitude), (float) velocityN, (float) velocityE,
                    (float) velocityD, new Attitude(0, 0, heading), motorsOn, goingHome));
        }
        if (second) {
            flightAssistant.step();
            if (rtk != null) {
                rtk.step(latitude, longitude, (float) altitude, homeLatitude, homeLongitude);
            }
        }
    }

    private boolean steer(double lat, double lon, double alt, double speed, double yaw, double dt) {
        if (!motorsOn) {
            startMotors();
        }
        steered = true;
        return moveTowards(lat, lon, alt, speed, yaw, dt);
    }

    private void startMotors() {
        motorsOn = true;
        homeLatitude = latitude;
        homeLongitude = longitude;
    }

    private void descend(double dt) {
        move(0, 0, -Math.max(0, Math.min(altitude, VERTICAL_SPEED * dt)), dt);
        if (altitude <= 1e-6) {
            altitude = 0;
            motorsOn = landing = goingHome = false;
        }
    }

    private void followStick(FlightControlData c, double dt) {
        stickAge += dt;
        if (yawMode == YawControlMode.ANGLE) {
            heading = wrap(c.yaw);
        } else {
            heading = wrap(heading + c.yaw * dt);
        }
        double h = Math.toRadians(heading);
        double up = verticalMode == VerticalControlMode.POSITION
                ? clamp(c.verticalThrottle - altitude, VERTICAL_SPEED * dt) : c.verticalThrottle * dt;
        move((c.roll * Math.cos(h) - c.pitch * Math.sin(h)) * dt, (c.roll * Math.sin(h) + c.pitch * Math.cos(h)) * dt, up, dt);
    }

    private boolean moveTowards(double lat, double lon, double alt, double speed, double yaw, double dt) {
        double north = (lat - latitude) * METRES_PER_DEGREE;
        double east = (lon - longitude) * METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude));
        double distance = Math.hypot(north, east);
        double share = distance <= speed * dt ? 1 : speed * dt / distance;
        if (!Double.isNaN(yaw)) {
            heading = wrap(yaw);
        } else if (distance > 0.01) {
            heading = Math.toDegrees(Math.atan2(east, north));
        }
        move(north * share, east * share, clamp(alt - altitude, VERTICAL_SPEED * dt), dt);
        if (share < 1 || Math.abs(alt - altitude) > 1e-6) {
            return false;
        }
        latitude = lat;
        longitude = lon;
        altitude = alt;
        return true;
    }

    private void move(double north, double east, double up, double dt) {
        double before = altitude;
        latitude += north / METRES_PER_DEGREE;
        longitude += east / (METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
        altitude += up;
        velocityN = north / dt;
        velocityE = east / dt;
        velocityD = (before - altitude) / dt;
        sincePhotoMetres += Math.hypot(north, east);
    }

    private void shootPhotos(double dt) {
        sincePhotoSeconds += dt;
        if (photoSeconds > 0 && sincePhotoSeconds >= photoSeconds || photoMetres > 0 && sincePhotoMetres >= photoMetres) {
            sincePhotoSeconds = sincePhotoMetres = 0;
            aircraft.getCamera().takePhoto();
        }
    }

    private double distanceTo(double lat, double lon) {
        return Math.hypot((lat - latitude) * METRES_PER_DEGREE,
                (lon - longitude) * METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    private static double wrap(double degrees) {
        double d = degrees % 360;
        return d > 180 ? d - 360 : d < -180 ? d + 360 : d;
    }
}
