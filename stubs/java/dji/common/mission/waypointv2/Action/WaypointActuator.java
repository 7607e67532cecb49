// Stand-in for the DJI Mobile SDK: what a V2 action does.
package dji.common.mission.waypointv2.Action;

/**
 * Holds the actuator type and the gimbal or camera parameter set through Builder, whose build
 * returns one instance.
 */
public class WaypointActuator {
    public ActionTypes.ActionActuatorType actuatorType;
    public WaypointGimbalActuatorParam gimbalParam;
    public WaypointCameraActuatorParam cameraParam;

    public static class Builder {
        private final WaypointActuator a = new WaypointActuator();

        public Builder setActuatorType(ActionTypes.ActionActuatorType type) {
            a.actuatorType = type;
            return this;
        }

        public Builder setGimbalActuatorParam(WaypointGimbalActuatorParam param) {
            a.gimbalParam = param;
            return this;
        }

        public Builder setCameraActuatorParam(WaypointCameraActuatorParam param) {
            a.cameraParam = param;
            return this;
        }

        public WaypointActuator build() {
            return a;
        }
    }
}
