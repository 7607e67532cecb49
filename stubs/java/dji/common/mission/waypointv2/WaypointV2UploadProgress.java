// Stand-in for the DJI Mobile SDK: waypoint upload progress of the V2 operator.
package dji.common.mission.waypointv2;

public class WaypointV2UploadProgress {
    private final int lastUploadedWaypointIndex;

    public WaypointV2UploadProgress(int lastUploadedWaypointIndex) {
        this.lastUploadedWaypointIndex = lastUploadedWaypointIndex;
    }

    public int getLastUploadedWaypointIndex() {
        return lastUploadedWaypointIndex;
    }
}
