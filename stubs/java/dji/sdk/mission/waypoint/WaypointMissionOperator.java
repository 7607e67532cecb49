// Stand-in for the DJI Mobile SDK: the V1 waypoint operator of the simulated aircraft. load -> READY_TO_UPLOAD;
// upload sends one waypoint per simulation step (UPLOADING, progress by index) -> READY_TO_EXECUTE; start takes off
// if needed and flies to each waypoint in turn at its speed (or the mission's), facing its heading, turning the
// gimbal to its pitch if the mission says so, and on reaching it performs its actions and shoots at its intervals
// on the leg that follows; progress is reported each step, then the finish and the mission's finished action.
// Pause/resume hold and continue, stop ends the flight where it is.
package dji.sdk.mission.waypoint;

import dji.common.error.DJIError;
import dji.common.gimbal.Rotation;
import dji.common.gimbal.RotationMode;
import dji.common.mission.waypoint.Waypoint;
import dji.common.mission.waypoint.WaypointAction;
import dji.common.mission.waypoint.WaypointExecutionProgress;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypoint.WaypointMissionExecutionEvent;
import dji.common.mission.waypoint.WaypointMissionState;
import dji.common.mission.waypoint.WaypointMissionUploadEvent;
import dji.common.mission.waypoint.WaypointUploadProgress;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.products.Aircraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaypointMissionOperator {
    private final Aircraft aircraft;
    private final List<WaypointMissionOperatorListener> listeners = new CopyOnWriteArrayList<>();
    private volatile WaypointMissionState state = WaypointMissionState.READY_TO_UPLOAD;
    private volatile WaypointMission mission;
    private CommonCallbacks.CompletionCallback uploadCallback;
    private int index;
    private boolean legStarted;

    public WaypointMissionOperator(Aircraft aircraft) {
        this.aircraft = aircraft;
    }

    public void addListener(WaypointMissionOperatorListener listener) {
        listeners.add(listener);
    }

    public WaypointMissionState getCurrentState() {
        return state;
    }

    public WaypointMission getLoadedMission() {
        return mission;
    }

    public synchronized DJIError loadMission(WaypointMission mission) {
        if (busy()) {
            return new DJIError("The operator is busy: " + state);
        }
        // Only a null or empty mission is refused here, whereas the SDK also rejects a mission
        // with fewer than two waypoints and checks its other parameters.
        if (mission == null || mission.getWaypointCount() == 0) {
            return new DJIError("The mission has no waypoints");
        }
        this.mission = mission;
        state = WaypointMissionState.READY_TO_UPLOAD;
        return null;
    }

    public synchronized void uploadMission(CommonCallbacks.CompletionCallback callback) {
        if (aircraft == null || mission == null || state != WaypointMissionState.READY_TO_UPLOAD
                && state != WaypointMissionState.READY_TO_RETRY_UPLOAD) {
            Aircraft.answer(callback, new DJIError("Cannot upload in state " + state));
            return;
        }
        // Nothing is sent here: the upload just counts through the waypoints, one per simulation
        // step, and cannot fail partway, unlike an upload to the SDK's aircraft.
        index = 0;
        uploadCallback = callback;
        state = WaypointMissionState.UPLOADING;
    }

    public synchronized void cancelUploadingMission(CommonCallbacks.CompletionCallback callback) {
        if (state != WaypointMissionState.UPLOADING) {
            Aircraft.answer(callback, new DJIError("Not uploading"));
            return;
        }
        state = WaypointMissionState.READY_TO_UPLOAD;
        Aircraft.answer(uploadCallback, new DJIError("Upload cancelled"));
        Aircraft.answer(callback, null);
    }

    public synchronized void startMission(CommonCallbacks.CompletionCallback callback) {
        if (state != WaypointMissionState.READY_TO_EXECUTE) {
            Aircraft.answer(callback, new DJIError("Cannot start in state " + state));
            return;
        }
        index = 0;
        legStarted = false;
        state = WaypointMissionState.EXECUTING;
        Aircraft.answer(callback, null);
        Aircraft.post(() -> {
            for (WaypointMissionOperatorListener listener : listeners) {
                listener.onExecutionStart();
            }
        });
    }

    public synchronized void pauseMission(CommonCallbacks.CompletionCallback callback) {
        changeState(WaypointMissionState.EXECUTING, WaypointMissionState.EXECUTION_PAUSED, callback);
    }

    public synchronized void resumeMission(CommonCallbacks.CompletionCallback callback) {
        changeState(WaypointMissionState.EXECUTION_PAUSED, WaypointMissionState.EXECUTING, callback);
    }

    public synchronized void stopMission(CommonCallbacks.CompletionCallback callback) {
        if (state != WaypointMissionState.EXECUTING && state != WaypointMissionState.EXECUTION_PAUSED) {
            Aircraft.answer(callback, new DJIError("No mission is executing"));
            return;
        }
        aircraft.getFlightController().shootEvery(0, 0);
        state = WaypointMissionState.READY_TO_EXECUTE;
        Aircraft.answer(callback, null);
        Aircraft.post(() -> finished(null));
    }

    public synchronized void clearMission() {
        if (!busy()) {
            mission = null;
            state = WaypointMissionState.READY_TO_UPLOAD;
        }
    }

    private boolean busy() {
        return state == WaypointMissionState.UPLOADING || state == WaypointMissionState.EXECUTING
                || state == WaypointMissionState.EXECUTION_PAUSED;
    }

    private void changeState(WaypointMissionState from, WaypointMissionState to, CommonCallbacks.CompletionCallback callback) {
        if (state != from) {
            Aircraft.answer(callback, new DJIError("Cannot do this in state " + state));
            return;
        }
        state = to;
        Aircraft.answer(callback, null);
    }

    private void finished(DJIError error) {
        for (WaypointMissionOperatorListener listener : listeners) {
            listener.onExecutionFinish(error);
        }
    }

    /** Simulation: one step of dt seconds. */
    public synchronized void step(double dt) {
        if (state == WaypointMissionState.UPLOADING) {
            for (WaypointMissionOperatorListener listener : listeners) {
                listener.onUploadUpdate(new WaypointMissionUploadEvent(null, new WaypointUploadProgress(index)));
            }
            if (++index == mission.getWaypointCount()) {
                state = WaypointMissionState.READY_TO_EXECUTE;
                Aircraft.answer(uploadCallback, null);
            }
            return;
        }
        if (state != WaypointMissionState.EXECUTING) {
            return;
        }
        FlightController flightController = aircraft.getFlightController();
        Waypoint waypoint = mission.waypoints.get(index);
        if (!legStarted && mission.gimbalPitchRotationEnabled) {
            aircraft.getGimbal().rotate(new Rotation.Builder().mode(RotationMode.ABSOLUTE_ANGLE).pitch(waypoint.gimbalPitch).time(1).build(), null);
        }
        legStarted = true;
        if (flightController.flyTo(waypoint.coordinate.getLatitude(), waypoint.coordinate.getLongitude(), waypoint.altitude,
                waypoint.speed > 0 ? waypoint.speed : mission.autoFlightSpeed, waypoint.heading, dt)) {
            Camera camera = aircraft.getCamera();
            // Only photo and recording actions do anything in this stub; other action types, such
            // as staying or rotating the aircraft or the gimbal, are passed over, whereas the SDK
            // performs them.
            for (WaypointAction action : waypoint.waypointActions) {
                switch (action.actionType) {
                    case START_TAKE_PHOTO:
                        camera.takePhoto();
                        break;
                    case START_RECORD:
                        camera.startRecordVideo(null);
                        break;
                    case STOP_RECORD:
                        camera.stopRecordVideo(null);
                }
            }
            flightController.shootEvery(waypoint.shootPhotoTimeInterval, waypoint.shootPhotoDistanceInterval);
            legStarted = false;
            if (++index == mission.getWaypointCount()) {
                index--;
                state = WaypointMissionState.READY_TO_EXECUTE;
                finished(null);
                Waypoint first = mission.waypoints.get(0);
                flightController.finishMission(mission.finishedAction.name(), first.coordinate.getLatitude(),
                        first.coordinate.getLongitude(), first.altitude, mission.autoFlightSpeed);
                return;
            }
        }
        for (WaypointMissionOperatorListener listener : listeners) {
            listener.onExecutionUpdate(new WaypointMissionExecutionEvent(new WaypointExecutionProgress(index)));
        }
    }
}
