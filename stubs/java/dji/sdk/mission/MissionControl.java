// Stand-in for the DJI Mobile SDK: the mission operators of the connected aircraft (a new pair for each aircraft).
package dji.sdk.mission;

import dji.sdk.base.BaseProduct;
import dji.sdk.mission.waypoint.WaypointMissionOperator;
import dji.sdk.mission.waypoint.WaypointV2MissionOperator;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;

public class MissionControl {
    private static MissionControl instance;

    private final BaseProduct product;
    private final WaypointMissionOperator waypointMissionOperator;
    private final WaypointV2MissionOperator waypointV2MissionOperator;

    private MissionControl(BaseProduct product) {
        this.product = product;
        Aircraft aircraft = product instanceof Aircraft ? (Aircraft) product : null;
        waypointMissionOperator = new WaypointMissionOperator(aircraft);
        waypointV2MissionOperator = new WaypointV2MissionOperator(aircraft);
    }

    public static synchronized MissionControl getInstance() {
        BaseProduct product = DJISDKManager.getInstance().getProduct();
        if (instance == null || instance.product != product) {
            instance = new MissionControl(product);
        }
        return instance;
    }

    public WaypointMissionOperator getWaypointMissionOperator() {
        return waypointMissionOperator;
    }

    public WaypointV2MissionOperator getWaypointMissionV2Operator() {
        return waypointV2MissionOperator;
    }

    /** Simulation: one step of dt seconds. */
    public void step(double dt) {
        // The SDK has no such step method; the simulation calls it to advance both operators
        // together.
        waypointMissionOperator.step(dt);
        waypointV2MissionOperator.step(dt);
    }
}
