// Stand-in for the DJI Mobile SDK: the V2 waypoint operator of the simulated aircraft. load -> READY_TO_UPLOAD;
// upload sends one waypoint per simulation step (UPLOADING, progress by index) -> READY_TO_EXECUTE; actions are
// then uploaded one per step (progress by action index). Start takes off if needed and flies to each waypoint in
// turn at its speed (or the mission's), facing its heading (or the way it flies); on reaching waypoint i it runs
// the actions triggered there: reach-point actions once, interval actions once and then every interval on the leg
// from i to i + 1. Progress is reported each step, then the finish and the mission's finished action. Interrupt and
// recover hold and continue, stop ends the flight where it is.
package dji.sdk.mission.waypoint;

import dji.common.error.DJIWaypointV2Error;
import dji.common.mission.waypointv2.Action.ActionTypes;
import dji.common.mission.waypointv2.Action.ActionUploadEvent;
import dji.common.mission.waypointv2.Action.ActionUploadProgress;
import dji.common.mission.waypointv2.Action.WaypointIntervalTriggerParam;
import dji.common.mission.waypointv2.Action.WaypointV2Action;
import dji.common.mission.waypointv2.WaypointV2;
import dji.common.mission.waypointv2.WaypointV2ExecutionProgress;
import dji.common.mission.waypointv2.WaypointV2Mission;
import dji.common.mission.waypointv2.WaypointV2MissionExecutionEvent;
import dji.common.mission.waypointv2.WaypointV2MissionState;
import dji.common.mission.waypointv2.WaypointV2MissionTypes;
import dji.common.mission.waypointv2.WaypointV2MissionUploadEvent;
import dji.common.mission.waypointv2.WaypointV2UploadProgress;
import dji.common.util.CommonCallbacks;
import dji.sdk.camera.Camera;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.products.Aircraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaypointV2MissionOperator {
    private final Aircraft aircraft;
    private final List<WaypointV2MissionOperatorListener> listeners = new CopyOnWriteArrayList<>();
    private final List<WaypointV2ActionListener> actionListeners = new CopyOnWriteArrayList<>();
    private volatile WaypointV2MissionState state = WaypointV2MissionState.READY_TO_UPLOAD;
    private volatile WaypointV2Mission mission;
    private List<WaypointV2Action> actions = new ArrayList<>();
    private List<WaypointV2Action> uploadingActions;
    private CommonCallbacks.CompletionCallback<DJIWaypointV2Error> uploadCallback, actionsCallback;
    private int index, actionIndex;

    public WaypointV2MissionOperator(Aircraft aircraft) {
        this.aircraft = aircraft;
    }

    public void addWaypointEventListener(WaypointV2MissionOperatorListener listener) {
        listeners.add(listener);
    }

    public void addActionListener(WaypointV2ActionListener listener) {
        actionListeners.add(listener);
    }

    public WaypointV2MissionState getCurrentState() {
        return state;
    }

    public WaypointV2Mission getLoadedMission() {
        return mission;
    }

    public synchronized void loadMission(WaypointV2Mission mission, CommonCallbacks.CompletionCallback<DJIWaypointV2Error> callback) {
        if (busy()) {
            Aircraft.answer(callback, new DJIWaypointV2Error("The operator is busy: " + state));
        } else if (mission == null || mission.getWaypointCount() == 0) {
            Aircraft.answer(callback, new DJIWaypointV2Error("The mission has no waypoints"));
        } else {
            this.mission = mission;
            actions = new ArrayList<>();
            state = WaypointV2MissionState.READY_TO_UPLOAD;
            Aircraft.answer(callback, null);
        }
    }

    public synchronized void uploadMission(CommonCallbacks.CompletionCallback<DJIWaypointV2Error> callback) {
        if (aircraft == null || mission == null || state != WaypointV2MissionState.READY_TO_UPLOAD) {
            Aircraft.answer(callback, new DJIWaypointV2Error("Cannot upload in state " + state));
            return;
        }
        index = 0;
        uploadCallback = callback;
        state = WaypointV2MissionState.UPLOADING;
    }

    public synchronized void uploadWaypointActions(List<WaypointV2Action> actions, CommonCallbacks.CompletionCallback<DJIWaypointV2Error> callback) {
        if (state != WaypointV2MissionState.READY_TO_EXECUTE || uploadingActions != null) {
            Aircraft.answer(callback, new DJIWaypointV2Error("Cannot upload actions in state " + state));
        } else if (actions.isEmpty()) {
            this.actions = new ArrayList<>();
            Aircraft.answer(callback, null);
        } else {
            actionIndex = 0;
            uploadingActions = new ArrayList<>(actions);
            actionsCallback = callback;
        }
    }

    public synchronized void cancelUploadingMission(CommonCallbacks.CompletionCallback<DJIWaypointV2Error> callback) {
        if (state != WaypointV2MissionState.UPLOADING) {
            Aircraft.answer(callback, new DJIWaypointV2Error("Not uploading"));
            return;
        }
        state = WaypointV2MissionState.READY_TO_UPLOAD;
        Aircraft.answer(uploadCallback, new DJIWaypointV2Error("Upload cancelled"));
        Aircraft.answer(callback, null);
    }

    public synchronized void startMission(CommonCallbacks.CompletionCallback<DJIWaypointV2Error> callback) {
        if (state != WaypointV2MissionState.READY_TO_EXECUTE || uploadingActions != null) {
            Aircraft.answer(callback, new DJIWaypointV2Error("Cannot start in state " + state));
            return;
        }
        index = 0;
        state = WaypointV2MissionState.EXECUTING;
        Aircraft.answer(callback, null);
        Aircraft.post(() -> {
            for (WaypointV2MissionOperatorListener listener : listeners) {
                listener.onExecutionStart();
            }
        });
    }

    public synchronized void interruptMission(CommonCallbacks.CompletionCallback<DJIWaypointV2Error> callback) {
        changeState(WaypointV2MissionState.EXECUTING, WaypointV2MissionState.INTERRUPTED, callback);
    }

    public synchronized void recoverMission(CommonCallbacks.CompletionCallback<DJIWaypointV2Error> callback) {
        changeState(WaypointV2MissionState.INTERRUPTED, WaypointV2MissionState.EXECUTING, callback);
    }

    public synchronized void stopMission(CommonCallbacks.CompletionCallback<DJIWaypointV2Error> callback) {
        if (state != WaypointV2MissionState.EXECUTING && state != WaypointV2MissionState.INTERRUPTED) {
            Aircraft.answer(callback, new DJIWaypointV2Error("No mission is executing"));
            return;
        }
        aircraft.getFlightController().shootEvery(0, 0);
        state = WaypointV2MissionState.READY_TO_EXECUTE;
        Aircraft.answer(callback, null);
        Aircraft.post(() -> {
            for (WaypointV2MissionOperatorListener listener : listeners) {
                listener.onExecutionStopped();
            }
        });
    }

    private boolean busy() {
        return state == WaypointV2MissionState.UPLOADING || state == WaypointV2MissionState.EXECUTING
                || state == WaypointV2MissionState.INTERRUPTED || uploadingActions != null;
    }

    private void changeState(WaypointV2MissionState from, WaypointV2MissionState to, CommonCallbacks.CompletionCallback<DJIWaypointV2Error> callback) {
        if (state != from) {
            Aircraft.answer(callback, new DJIWaypointV2Error("Cannot do this in state " + state));
            return;
        }
        state = to;
        Aircraft.answer(callback, null);
    }

    /** Simulation: one step of dt seconds. */
    public synchronized void step(double dt) {
        if (state == WaypointV2MissionState.UPLOADING) {
            for (WaypointV2MissionOperatorListener listener : listeners) {
                listener.onUploadUpdate(new WaypointV2MissionUploadEvent(null, new WaypointV2UploadProgress(index)));
            }
            if (++index == mission.getWaypointCount()) {
                state = WaypointV2MissionState.READY_TO_EXECUTE;
                Aircraft.answer(uploadCallback, null);
            }
            return;
        }
        if (uploadingActions != null) {
            for (WaypointV2ActionListener listener : actionListeners) {
                listener.onUploadUpdate(new ActionUploadEvent(null, new ActionUploadProgress(actionIndex)));
            }
            if (++actionIndex == uploadingActions.size()) {
                actions = uploadingActions;
                uploadingActions = null;
                Aircraft.answer(actionsCallback, null);
            }
            return;
        }
        if (state != WaypointV2MissionState.EXECUTING) {
            return;
        }
        FlightController flightController = aircraft.getFlightController();
        WaypointV2 waypoint = mission.waypoints.get(index);
        // Only a custom heading is held; every other heading mode, such as a fixed heading or
        // facing a point of interest, just faces the way the aircraft flies in this stub.
        boolean custom = waypoint.headingMode == WaypointV2MissionTypes.WaypointV2HeadingMode.WAYPOINT_CUSTOM;
        if (flightController.flyTo(waypoint.coordinate.getLatitude(), waypoint.coordinate.getLongitude(), waypoint.altitude,
                waypoint.autoFlightSpeed > 0 ? waypoint.autoFlightSpeed : mission.autoFlightSpeed,
                custom ? waypoint.heading : Double.NaN, dt)) {
            reached(flightController);
            if (++index == mission.getWaypointCount()) {
                index--;
                state = WaypointV2MissionState.READY_TO_EXECUTE;
                for (WaypointV2MissionOperatorListener listener : listeners) {
                    listener.onExecutionFinish(null);
                }
                WaypointV2 first = mission.waypoints.get(0);
                flightController.finishMission(mission.finishedAction.name(), first.coordinate.getLatitude(),
                        first.coordinate.getLongitude(), first.altitude, mission.autoFlightSpeed);
                return;
            }
        }
        for (WaypointV2MissionOperatorListener listener : listeners) {
            listener.onExecutionUpdate(new WaypointV2MissionExecutionEvent(new WaypointV2ExecutionProgress(index)));
        }
    }

    private void reached(FlightController flightController) {
        flightController.shootEvery(0, 0);
        Camera camera = aircraft.getCamera();
        for (WaypointV2Action action : actions) {
            WaypointIntervalTriggerParam interval = action.trigger.intervalParam;
            // Only reach-point and simple-interval triggers fire here; actions with other trigger
            // types the SDK supports, such as associated or trajectory triggers, never run in this
            // stub.
            boolean reach = action.trigger.triggerType == ActionTypes.ActionTriggerType.REACH_POINT
                    && action.trigger.reachPointParam.startIndex == index;
            boolean leg = action.trigger.triggerType == ActionTypes.ActionTriggerType.SIMPLE_INTERVAL && interval.startIndex == index;
            if (!reach && !leg) {
                continue;
            }
            for (WaypointV2ActionListener listener : actionListeners) {
                listener.onExecutionStart(action.actionId);
            }
            // Any actuator other than the gimbal is handled as the camera, so the SDK's
            // aircraft-control actions are never performed here.
            if (action.actuator.actuatorType == ActionTypes.ActionActuatorType.GIMBAL) {
                aircraft.getGimbal().rotate(action.actuator.gimbalParam.rotation, null);
            } else if (action.actuator.cameraParam.operationType == ActionTypes.CameraOperationType.START_RECORD_VIDEO) {
                camera.startRecordVideo(null);
            } else if (action.actuator.cameraParam.operationType == ActionTypes.CameraOperationType.STOP_RECORD_VIDEO) {
                camera.stopRecordVideo(null);
            } else {
                camera.takePhoto();
                if (leg) {
                    boolean time = interval.type == ActionTypes.ActionIntervalType.TIME;
                    flightController.shootEvery(time ? interval.interval : 0, time ? 0 : interval.interval);
                }
            }
            for (WaypointV2ActionListener listener : actionListeners) {
                listener.onExecutionFinish(action.actionId, null);
            }
        }
    }
}
