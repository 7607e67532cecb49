/*
 * Flies a drone through a list of waypoints with DJI virtual-stick commands, running one state
 * step per call to update(). startMission stores the plan and a start point and requests
 * virtual-stick mode; update() does nothing until the SDK confirms that mode. After that, update()
 * moves a step field through take-off, waypoint flight, an optional return to the first waypoint,
 * and finish. Each SDK command shares one feedback slot: startFeedback bumps a sequence number,
 * the callback writes only if the number still matches, and waitFeedback polls for it, so update()
 * blocks while it works. Pause and stop only set flags that update() acts on.
 */
package com.garvavio.rockycapture;

import com.garvavio.rockygs.EcefUtil;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyWayPoint;

import dji.common.error.DJIError;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.gimbal.Gimbal;

import java.util.List;

public class VSMissionController {

    private CaptureFlightManager flightManager = CaptureApplication.getFlightManagerInstance();
    /**
     * Set by pauseMission and cleared by resumeMisison and startMission; while it is set, update()
     * releases virtual-stick mode.
     */
    private boolean missionPaused = false;
    /**
     * Starts true, so a controller with no mission counts as stopped; startMission clears it and
     * stopMission sets it.
     */
    private boolean missionStoped = true;
    /**
     * Result slot for the latest SDK command: 0 pending, 1 success, -1 error. Volatile because SDK
     * completion callbacks write it and the polling loop in waitFeedback reads it.
     */
    private volatile int feedback = 0;
    /**
     * Each startFeedback increments this. Callbacks capture its value and drop their result if a
     * newer command has started since, so a late reply from a timed-out command is not taken as
     * the answer to the next one.
     */
    private volatile int feedbackSeq = 0;
    // save the start point of mission
    private RockyWayPoint startPoint = null;
    /**
     * Set only in the SDK callbacks of startVirtualStick and stopVirtualStick, so it lags behind
     * the request; update() returns at once while it is false.
     */
    private boolean virtualStickMode = false;

    /**
     * Used only to show SDK error descriptions as toasts.
     */
    CaptureApplication context = CaptureApplication.getInstance();

    public interface Callback{
        void onResult(boolean result);
    };
    /**
     * update() invokes the pause, finish and stop callbacks at most once each and then clears
     * them.
     */
    private Callback missionPauseCallback = null;
    private Callback missionFinishedCallback;
    private Callback missionStopCallback = null;

    private List<RockyWayPoint> currentMission;

    /**
     * Current state of the mission; each update() call runs the branch for this value.
     */
    private int step = 0;
    private  static int MISSION_STEP_TAKE_OFF = 1;
    private  static int MISSION_STEP_WAY_POINT = 2;
    /**
     * FINISHING must stay equal to WAY_POINT + 1, because the waypoint branch reaches it with
     * step++.
     */
    private  static int MISSION_STEP_FINISHING = 3;
    private  static int MISSION_STEP_FINISHED = 4;

    private  static float NEAREST_DIST = 1f;  // points closer than this count as the same position
    private  static float YAW_PRECISION = 2f; // allowed yaw error in degrees
    private  static float PITCH_PRECISION = 1f; // allowed gimbal pitch error in degrees
    private  static float SPEED_PRECISION = 0.2f; // speed below which the drone counts as hovering

    /**
     * Index into currentMission of the waypoint being flown to; set back to 0 for the return to
     * the first point.
     */
    private int currentWaypoint = 0;
    /**
     * Phase of the return flight: 0 reach the return altitude, 1 fly horizontally, 2 climb or
     * descend to the first waypoint's altitude.
     */
    private int back_to_first_step = 0;
    /**
     * Phase of the approach to the first waypoint: 0 match its altitude, 1 fly horizontally.
     */
    private int go_to_first_step = 0;

    /**
     * Not consecutive with the other steps, so step++ from the waypoint step never lands here;
     * only the finishing branch sets it.
     */
    private static int MISSION_STEP_BACKTO_FIRST_POINT = 5;


    public static class Options{
        // 3 - back to start point, others finish the mission at once
        public int finishAction = 0;
        /**
         * Cruise speed; update() also uses it as the horizontal distance below which the drone
         * slows down.
         */
        public float flightSpeed = 5.0f;
        /**
         * Milliseconds to wait before and after a single photo (action 8); the constructor always
         * overwrites these defaults.
         */
        public int waitBefore = 500;
        public int waitAfter = 2000;

        public Options(float flightSpeed, int finishAction, int waitBefore, int waitAfter){
            this.finishAction = finishAction;
            this.flightSpeed = flightSpeed;
            this.waitBefore = waitBefore;
            this.waitAfter = waitAfter;
        }
    }

    private Options options;

    /**
     * Where the last interval photo (action 32) was taken; the distance for the next interval
     * photo is measured from here.
     */
    private RockyWayPoint lastPhotoPosition = new RockyWayPoint();

    public VSMissionController(){

    }


    /**
     * The mission must not be empty, because the start point takes the first waypoint's altitude.
     * The virtual-stick request is asynchronous, so flight begins only once the SDK confirms it
     * and update() stops returning early. If the motors already run, take-off is skipped. The
     * callback runs when the mission reaches the finished step.
     */
    public void startMission(List<RockyWayPoint> mission, Options missionOptions, Callback callback){
        options = missionOptions;

        currentMission = mission;
        missionStoped = false;
        missionPaused = false;
        startVirtualStick();

        currentWaypoint = 0;
        go_to_first_step = 0;

        step = MISSION_STEP_TAKE_OFF;
        // already take off
        if(flightManager.mMotorOn)
            step = MISSION_STEP_WAY_POINT;

        // save the start point
        FlightRecorder.FlightStatus status = flightManager.getFlightStatus();
        // The start point is the current horizontal position at the first waypoint's altitude; the
        // first leg uses it as its previous point.
        startPoint = new RockyWayPoint(status.latitude, status.longitude, mission.get(0).altitude);
        EcefUtil.projPoint(startPoint);

        missionFinishedCallback = callback;
    }

    /**
     * Only flags the pause; on its next run, update() releases virtual-stick mode and calls the
     * callback.
     */
    public void pauseMission(Callback callback){
        missionPauseCallback = callback;
        missionPaused = true;
    }

    /**
     * Clears the pause and requests virtual-stick mode again. update() resumes from the same step
     * and waypoint once the SDK confirms the mode.
     */
    public void resumeMisison(){
        startVirtualStick();
        missionPaused = false;
    }

    /**
     * Like pause, this takes effect on the next update(). After a stop, only startMission sets the
     * mission going again.
     */
    public void stopMission(Callback callback){
        missionStopCallback = callback;
        missionStoped = true;
    }


    /**
     * Polls every 100 ms until a callback fills the slot or about 5 s have passed. Returns true
     * only on success; an error returns false, and so does a timeout, which leaves the slot at 0.
     */
    private boolean waitFeedback(){
        long startTime = System.currentTimeMillis();
        while(feedback == 0){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(System.currentTimeMillis() - startTime > 5000)
                break;
        }

        return feedback==1;
    }

    /**
     * Must run before each command is sent: it clears the slot and makes callbacks of earlier
     * commands stale.
     */
    private void startFeedback(){
        feedbackSeq++;
        feedback = 0;
    }


    /**
     * Records the outcome and, on error, shows the SDK's error text to the user.
     */
    private void updateFeedback(DJIError djiError) {
        if(djiError==null){
            feedback = 1;
        }
        else{
            feedback =-1;
            context.showToast(djiError.getDescription());
        }
    }

    /**
     * Same as updateFeedback but silent; used for photo attempts that will be retried.
     */
    private void updateFeedbackWithoutNotation(DJIError djiError) {
        if(djiError==null){
            feedback = 1;
        }
        else{
            feedback =-1;
        }
    }

    /**
     * Returns whether take-off was accepted within the wait, not whether the drone has reached any
     * height.
     */
    private boolean takeOff(){
        FlightController flightController = CaptureApplication.getFlightControllerInstance();
        if (flightController ==null)
            return false;

        startFeedback();
        final int seq = feedbackSeq;
        flightController.startTakeoff(new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (seq == feedbackSeq)
                    updateFeedback(djiError);
            }
        });

        return waitFeedback();
    }

    /**
     * If the gimbal pitch is already within PITCH_PRECISION of the waypoint's, no command is sent
     * and the method reports success. Only pitch is set, as an absolute angle.
     */
    private boolean rotateGimbal(FlightRecorder.FlightStatus status,RockyWayPoint point){
        Gimbal gimbal = CaptureApplication.getGimbalInstance();
        if(gimbal == null)
            return false;

        if(Math.abs((float)(point.pitch - status.gimbalPitch)) < PITCH_PRECISION)
            return true;

        double yaw = point.direction;
        float pitch = (float)point.pitch;
        Rotation.Builder builder = new Rotation.Builder();
        builder.mode(RotationMode.ABSOLUTE_ANGLE)
                .pitch(pitch);
        startFeedback();
        final int seq = feedbackSeq;
        gimbal.rotate(builder.build(), new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (seq == feedbackSeq)
                    updateFeedback(djiError);
            }
        });

        return waitFeedback();
    }


    /**
     * Sends an all-zero stick command with yaw as angular velocity, so every axis gets a zero
     * rate.
     */
    private boolean holdYaw(){
        // send control command
        FlightControlData cmd = new FlightControlData(0,0,0,0);
        FlightController flightController = CaptureApplication.getFlightControllerInstance();
        if (flightController ==null)
            return false;

        startFeedback();
        final int seq = feedbackSeq;
        flightController.setRollPitchCoordinateSystem(FlightCoordinateSystem.BODY);
        flightController.setRollPitchControlMode(RollPitchControlMode.VELOCITY);
        flightController.setVerticalControlMode(VerticalControlMode.VELOCITY);
        flightController.setYawControlMode(YawControlMode.ANGULAR_VELOCITY);

        flightController.sendVirtualStickFlightControlData(cmd, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (seq == feedbackSeq)
                    updateFeedback(djiError);
            }
        });

        return waitFeedback();
    }

    /**
     * Sends one yaw-rate command that MissionPlan.calculateDroneYaw computes from the current and
     * target headings. A zero rate returns false without sending anything. update() repeats the
     * call until the heading is close enough.
     */
    private boolean rotateYaw(FlightRecorder.FlightStatus status,RockyWayPoint point){
        float turnYaw = MissionPlan.calculateDroneYaw(status.yaw, point.direction);
        if(turnYaw == 0)
            return false;

        // send control command
        FlightControlData cmd = new FlightControlData(0,0,turnYaw,0);
        FlightController flightController = CaptureApplication.getFlightControllerInstance();
        if (flightController ==null)
            return false;

        startFeedback();
        final int seq = feedbackSeq;
        flightController.setRollPitchCoordinateSystem(FlightCoordinateSystem.BODY);
        flightController.setRollPitchControlMode(RollPitchControlMode.VELOCITY);
        flightController.setVerticalControlMode(VerticalControlMode.VELOCITY);
        flightController.setYawControlMode(YawControlMode.ANGULAR_VELOCITY);

        flightController.sendVirtualStickFlightControlData(cmd, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (seq == feedbackSeq)
                    updateFeedback(djiError);
            }
        });

        return waitFeedback();
    }

    /**
     * Zero velocities on all axes; update() repeats this until the measured speeds drop below
     * SPEED_PRECISION.
     */
    private boolean hover(){
        // send control command
        FlightControlData cmd = new FlightControlData(0,0,0,0);
        FlightController flightController = CaptureApplication.getFlightControllerInstance();
        if (flightController ==null)
            return false;
        startFeedback();
        final int seq = feedbackSeq;
        flightController.setRollPitchCoordinateSystem(FlightCoordinateSystem.BODY);
        flightController.setRollPitchControlMode(RollPitchControlMode.VELOCITY);
        flightController.setVerticalControlMode(VerticalControlMode.VELOCITY);
        flightController.setYawControlMode(YawControlMode.ANGULAR_VELOCITY);

        flightController.sendVirtualStickFlightControlData(cmd, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (seq == feedbackSeq)
                    updateFeedback(djiError);
            }
        });

        return waitFeedback();
    }


    /**
     * Horizontal velocity is in the body frame, vertical is a position target and yaw is an
     * absolute angle. The three values from MissionPlan.calculateDroneMove go into the last three
     * stick slots, and the first slot is zero. Callers pass a null last point, with speed 0 or a
     * reduced speed, for short or altitude-only moves.
     */
    private boolean move(RockyWayPoint current, RockyWayPoint last, RockyWayPoint next, float speed){
        double[] command = MissionPlan.calculateDroneMove(speed, last, current, next);
        FlightController flightController = CaptureApplication.getFlightControllerInstance();
        if (flightController ==null) {
            return false;
        }

        // send control command
        FlightControlData cmd = new FlightControlData((float) 0, (float) command[0], (float) command[1], (float) command[2]);
        startFeedback();
        final int seq = feedbackSeq;

        flightController.setRollPitchCoordinateSystem(FlightCoordinateSystem.BODY);
        flightController.setRollPitchControlMode(RollPitchControlMode.VELOCITY);
        flightController.setVerticalControlMode(VerticalControlMode.POSITION);
        flightController.setYawControlMode(YawControlMode.ANGLE);
        flightController.sendVirtualStickFlightControlData(cmd, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if (seq == feedbackSeq)
                    updateFeedback(djiError);
            }
        });

        return waitFeedback();
    }

    /**
     * Returns true once the request is sent; virtualStickMode becomes true only when the SDK
     * reports success.
     */
    private boolean startVirtualStick() {
        FlightController flightController = CaptureApplication.getFlightControllerInstance();
        if (flightController == null){
            return false;
        }
        flightController.setVirtualStickModeEnabled(true,new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if(djiError==null) {
                    virtualStickMode = true;
                }
            }
        });

        return true;
    }

    /**
     * Returns true once the request is sent; virtualStickMode is cleared only on SDK success, and
     * after that update() stops acting.
     */
    private boolean stopVirtualStick() {
        FlightController flightController = CaptureApplication.getFlightControllerInstance();
        if (flightController == null){
            return false;
        }
        flightController.setVirtualStickModeEnabled(false, new CommonCallbacks.CompletionCallback() {
            @Override
            public void onResult(DJIError djiError) {
                if(djiError==null) {
                    virtualStickMode = false;
                }
            }
        });

        return true;
    }


    /**
     * Tries up to 10 shots, 500 ms apart, and stops at the first confirmed one or when no camera
     * is available. Errors stay silent until the tenth attempt. In the worst case this blocks for
     * about 10 × (5 s + 0.5 s) = 55 s.
     */
    private boolean takeOnePhoto() {
        boolean result = false;

        for (int i = 1; i <= 10; i++){
            Camera camera = CaptureApplication.getCameraInstance();
            if (camera == null)
                break;

            startFeedback();
            final int seq = feedbackSeq;
            // Copies the loop counter so the callback can tell whether this is the last attempt.
            int finalI = i;
            camera.startShootPhoto(new CommonCallbacks.CompletionCallback(){
                @Override
                public void onResult(DJIError djiError) {
                    if (seq != feedbackSeq)
                        return;
                    //not show notation during retry
                    if(finalI < 10)
                        updateFeedbackWithoutNotation(djiError);
                    else
                        updateFeedback(djiError);
                }
            });

            result = waitFeedback();
            if(result)
                break;

            sleep(500);
        }

        return result;
    }

    /**
     * Fires one shot and neither waits for nor checks the result, so waypoint flight goes on at
     * once.
     */
    private void easyTakeOnePhoto() {
        Camera camera = CaptureApplication.getCameraInstance();
        if (camera == null)
            return;

        camera.startShootPhoto(new CommonCallbacks.CompletionCallback(){
            @Override
            public void onResult(DJIError djiError) {
            }
        });
    }

    /**
     * Negative durations become 5 ms, because Thread.sleep rejects negative values.
     */
    private void sleep(int millis){
        try {
            Thread.sleep(millis < 0 ? 5 : millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the absolute heading difference in degrees after one wrap into [-180, 180]. Example:
     * 170 and -170 give 340, which wraps to -20, so the result is 20.
     */
    private double diffAngle(double a, double b) {
        double a1 = a - b;

        if (a1 < -180)
            a1 += 360;

        if (a1 > 180)
            a1 -= 360;

        return Math.abs(a1);
    }


    /**
     * Runs one state step and can block for seconds or longer while it hovers, turns and shoots.
     */
    public void update() {
        if (!virtualStickMode) {
            return;
        }

        // A finished mission that still has virtual-stick mode does nothing here; its finish
        // callback has already run.
        if (missionStoped || missionPaused || step == MISSION_STEP_FINISHED){
            if (missionPaused){
                stopVirtualStick();
                if (missionPauseCallback != null) {
                    missionPauseCallback.onResult(true);
                    missionPauseCallback = null;
                }
            }

            if (missionStoped) {
                stopVirtualStick();

                if (missionStopCallback != null) {
                    missionStopCallback.onResult(true);
                    missionStopCallback = null;
                }
            }
        }
        else{
            FlightRecorder.FlightStatus status = flightManager.getFlightStatus();

            // A failed or timed-out take-off ends the mission.
            if (step == MISSION_STEP_TAKE_OFF){
                if(takeOff())
                    step = MISSION_STEP_WAY_POINT;
                else
                    step = MISSION_STEP_FINISHED;
            }
            else if(step == MISSION_STEP_WAY_POINT) {
                RockyWayPoint nextPoint;
                RockyWayPoint lastPoint;
                // The drone position is projected with EcefUtil, as the start point is, before
                // distances are taken.
                RockyWayPoint dronePoint = new RockyWayPoint(status.latitude, status.longitude, status.altitude);
                EcefUtil.projPoint(dronePoint);

                nextPoint = currentMission.get(currentWaypoint);

                boolean pointArrived = false;
                boolean yawAligned = false;
                boolean pitchAligned = false;

                lastPoint = null;
                if (currentWaypoint > 0) {
                    lastPoint = currentMission.get(currentWaypoint - 1);

                    // take a photo each time the drone has moved param meters since the last one
                    if (lastPoint.action == 32 && RockyWayPoint.dist(lastPhotoPosition, dronePoint) >= lastPoint.param) {
                        easyTakeOnePhoto();
                        lastPhotoPosition = new RockyWayPoint(dronePoint);
                    }

                    // next point at the same position as the previous one counts as arrived
                    if(RockyWayPoint.dist(lastPoint, nextPoint) < NEAREST_DIST){
                        pointArrived = true;
                        // For a duplicate position the hover is skipped, and so are yaw and gimbal
                        // turns whose waypoint values already match. Example: directions 90 and 91
                        // differ by 1, under YAW_PRECISION, so no yaw turn follows.
                        yawAligned = (diffAngle(lastPoint.direction, nextPoint.direction) < YAW_PRECISION);
                        pitchAligned = (Math.abs(nextPoint.pitch-lastPoint.pitch) < PITCH_PRECISION);
                    }
                }

                // check point arrived
                double horDist = RockyWayPoint.dist2(nextPoint, dronePoint);
                double vertDist = Math.abs(nextPoint.altitude - dronePoint.altitude);

                if (pointArrived || (horDist < NEAREST_DIST && vertDist < NEAREST_DIST)) {

                    if (lastPoint != null){
                        // Action 16 on the previous waypoint started shooting on arrival there, so
                        // shooting stops on arrival here.
                        if(lastPoint.action == 16){
                            flightManager.stopShootPhoto();
                        }
                    }

                    // hover
                    if (!pointArrived){
                        // Sends up to 20 hover commands 100 ms apart until both speeds are below
                        // SPEED_PRECISION. status is refreshed so the yaw step uses the current
                        // heading.
                        for (int i = 0; i < 20; i++) {
                            hover();
                            sleep(100);

                            status = flightManager.getFlightStatus();
                            if (status.speedH < SPEED_PRECISION && status.speedV < SPEED_PRECISION)
                                break;
                        }
                    }

                    // rotate direction if not aligned
                    if (!yawAligned) {
                        // Sends up to 20 yaw commands 100 ms apart, rereading the heading each
                        // time, until it is within YAW_PRECISION of the waypoint direction.
                        for (int i = 0; i < 20; i++) {
                            rotateYaw(status, nextPoint);
                            sleep(100);
                            status = flightManager.getFlightStatus();
                            if (diffAngle(status.yaw, nextPoint.direction) < YAW_PRECISION)
                                break;
                        }
                    }

                    // rotate gimbal if not aligned
                    if(!pitchAligned){
                        rotateGimbal(status, nextPoint);
                    }

                    // take pic if needed
                    if (nextPoint.action == 8){
                        // Single photo with retries, with options.waitBefore ms of waiting before
                        // it and options.waitAfter ms after it.
                        sleep(options.waitBefore);
                        takeOnePhoto();
                        sleep(options.waitAfter);

                    }
                    else if (nextPoint.action == 16) {
                        // Actions 16 and 64 both start continuous shooting. Only 16 is stopped on
                        // arrival at the next waypoint; action 128 stops shooting.
                        flightManager.startShootPhoto();
                    }
                    else if (nextPoint.action == 32) {
                        easyTakeOnePhoto();
                        // The interval-photo distance now counts from where this shot was taken.
                        lastPhotoPosition = new RockyWayPoint(status.latitude, status.longitude, status.altitude);
                        EcefUtil.projPoint(lastPhotoPosition);
                    }
                    else if (nextPoint.action == 64){
                        flightManager.startShootPhoto();
                    }
                    else if (nextPoint.action == 128){
                        flightManager.stopShootPhoto();
                    }

                    // The index moves on before the size check, so the step becomes FINISHING
                    // right after the last waypoint's actions.
                    currentWaypoint++;

                    step = MISSION_STEP_WAY_POINT;
                    if (currentWaypoint == currentMission.size()) {
                        step++;
                    }
                } else {
                    // For the first waypoint, go_to_first_step makes the drone match the altitude
                    // first and then fly horizontally. Reaching the altitude enters phase 1 in the
                    // same call.
                    if (currentWaypoint == 0) {
                        // reach the first waypoint's altitude before flying to it
                        if (go_to_first_step == 0) {
                            if (vertDist < NEAREST_DIST) {
                                go_to_first_step ++;
                            }
                            else {
                                move(dronePoint, null, nextPoint, 0);
                            }
                        }

                        if (go_to_first_step == 1) {
                            if (horDist < NEAREST_DIST) {
                                move(dronePoint, null, nextPoint, 0);
                            } else if (horDist < options.flightSpeed) {
                                // Slows down within options.flightSpeed of the target. Example: 3
                                // away gives speed 1. Since horDist is at least NEAREST_DIST here,
                                // the speed is at least about 0.33.
                                float speed = Math.max((float) horDist / 3f, 0.2f);
                                move(dronePoint, null, nextPoint, speed);
                            } else {
                                // Far from the first waypoint, the recorded start point serves as
                                // the previous point of the leg.
                                move(dronePoint, startPoint, nextPoint, options.flightSpeed);
                            }
                        }
                    } else if (horDist < NEAREST_DIST) {
                        move(dronePoint, null, nextPoint, 0);
                    } else if (horDist < options.flightSpeed) {
                        float speed = Math.max((float) horDist / 3f, 0.2f);
                        move(dronePoint, null, nextPoint, speed);
                    } else {
                        // Later waypoints use the same speed rule, with the previous waypoint as
                        // the start of the leg.
                        move(dronePoint, lastPoint, nextPoint, options.flightSpeed);
                    }
                }
            }
            else if (step == MISSION_STEP_BACKTO_FIRST_POINT){
                RockyWayPoint nextPoint;
                RockyWayPoint dronePoint = new RockyWayPoint(status.latitude, status.longitude, status.altitude);
                EcefUtil.projPoint(dronePoint);

                // currentWaypoint was reset to 0, so the target is the first waypoint.
                nextPoint = currentMission.get(currentWaypoint);

                double horDist = RockyWayPoint.dist2(nextPoint, dronePoint);
                double vertDist = Math.abs(nextPoint.altitude - dronePoint.altitude);

                // Reaching the first waypoint within NEAREST_DIST on both checks ends the return
                // in any phase.
                if (horDist < NEAREST_DIST &&  vertDist < NEAREST_DIST) {
                    step = MISSION_STEP_FINISHED;
                }
                else {
                    if (back_to_first_step == 0) {
                        // Phase 0 reaches the return altitude. Its target keeps the first
                        // waypoint's horizontal position, but speed 0 is passed.
                        if (Math.abs(dronePoint.altitude - startPoint.altitude) < NEAREST_DIST) {
                            back_to_first_step ++;
                        }
                        else{
                            RockyWayPoint startPoint2 = new RockyWayPoint(nextPoint);
                            startPoint2.altitude = startPoint.altitude;

                            move(dronePoint, null, startPoint2, 0);
                        }
                    }

                    // Phase 1 flies horizontally at the return altitude; finishing phase 0 enters
                    // this phase in the same call.
                    if (back_to_first_step == 1){
                        if (horDist < NEAREST_DIST) {
                            back_to_first_step ++;
                        }
                        else {
                            RockyWayPoint startPoint2 = new RockyWayPoint(nextPoint);
                            startPoint2.altitude = startPoint.altitude;

                            if (horDist < options.flightSpeed) {
                                float speed = Math.max((float) horDist / 3f, 0.2f);
                                move(dronePoint, null, startPoint2, speed);
                            } else {
                                move(dronePoint, startPoint, startPoint2, options.flightSpeed);
                            }
                        }
                    }

                    // Phase 2 climbs or descends onto the first waypoint's altitude.
                    if (back_to_first_step == 2){
                        if (vertDist < NEAREST_DIST){
                            step = MISSION_STEP_FINISHED;
                        }
                        else{
                            move(dronePoint, null, nextPoint, 0);
                        }
                    }
                }
            }
            else if (step == MISSION_STEP_FINISHING) {
                // finishAction values other than 3 end the mission at the last waypoint. Only 3 flies
                // back to the first one.
                if (options.finishAction != 3) {
                    step = MISSION_STEP_FINISHED;
                } else if (options.finishAction == 3) {
                    RockyWayPoint dronePoint = new RockyWayPoint(status.latitude, status.longitude, status.altitude);
                    EcefUtil.projPoint(dronePoint);
                    currentWaypoint = 0;

                    // startPoint is replaced here and becomes both the return altitude reference
                    // and the previous point of the return leg.
                    startPoint = new RockyWayPoint(dronePoint);
                    // fly back at least at go-home height
                    startPoint.altitude = Math.max(dronePoint.altitude, flightManager.mGoHomeHeight);

                    back_to_first_step = 0;

                    step = MISSION_STEP_BACKTO_FIRST_POINT;
                }
            }

            // Checked after the step logic, so finishing is handled in the same call that reached
            // it.
            if (step == MISSION_STEP_FINISHED) {
                stopVirtualStick();

                if (missionFinishedCallback != null) {
                    missionFinishedCallback.onResult(true);
                    missionFinishedCallback = null;
                }
            }

            // Pause and stop are checked again here, so a request made while this call was blocked
            // takes effect without another call.
            if (missionPaused){
                stopVirtualStick();
                if (missionPauseCallback != null) {
                    missionPauseCallback.onResult(true);
                    missionPauseCallback = null;
                }
            }

            if (missionStoped) {
                stopVirtualStick();
                if (missionStopCallback != null) {
                    missionStopCallback.onResult(true);
                    missionStopCallback = null;
                }
            }
        }
    }
}
