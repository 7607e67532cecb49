// Stand-in for the DJI Mobile SDK: a gimbal action's rotation (its one operation is rotating the gimbal).
package dji.common.mission.waypointv2.Action;

import dji.common.gimbal.Rotation;

public class WaypointGimbalActuatorParam {
    public Rotation rotation;

    public static class Builder {
        private final WaypointGimbalActuatorParam p = new WaypointGimbalActuatorParam();

        public Builder operationType(ActionTypes.GimbalOperationType type) {
            return this;
        }

        public Builder rotation(Rotation rotation) {
            p.rotation = rotation;
            return this;
        }

        public WaypointGimbalActuatorParam build() {
            return p;
        }
    }
}
