// Stand-in for the DJI Mobile SDK: a camera action's operation.
package dji.common.mission.waypointv2.Action;

/**
 * Keeps the camera operation type set through Builder.
 */
public class WaypointCameraActuatorParam {
    public ActionTypes.CameraOperationType operationType;

    public static class Builder {
        private final WaypointCameraActuatorParam p = new WaypointCameraActuatorParam();

        public Builder setCameraOperationType(ActionTypes.CameraOperationType type) {
            p.operationType = type;
            return this;
        }

        public WaypointCameraActuatorParam build() {
            return p;
        }
    }
}
