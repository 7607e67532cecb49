// Stand-in for the DJI Mobile SDK: upload progress of the V1 operator.
package dji.common.mission.waypoint;

public class WaypointUploadProgress {
    /** 0-based index of the last waypoint uploaded. */
    public int uploadedWaypointIndex;

    public WaypointUploadProgress(int uploadedWaypointIndex) {
        this.uploadedWaypointIndex = uploadedWaypointIndex;
    }
}
