// Stand-in for the DJI Mobile SDK: kinds of V2 waypoint actions.
package dji.common.mission.waypointv2.Action;

public class ActionTypes {
    /** REACH_POINT acts on reaching startIndex; SIMPLE_INTERVAL repeats on the leg that starts at startIndex. */
    public enum ActionTriggerType { REACH_POINT, SIMPLE_INTERVAL }

    public enum ActionActuatorType { GIMBAL, CAMERA }

    /** DISTANCE in metres, TIME in seconds. */
    public enum ActionIntervalType { DISTANCE, TIME }

    public enum GimbalOperationType { ROTATE_GIMBAL }

    public enum CameraOperationType { SHOOT_SINGLE_PHOTO, START_RECORD_VIDEO, STOP_RECORD_VIDEO }
}
