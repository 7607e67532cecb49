// Stand-in for the DJI Mobile SDK: action upload progress; the index counts actions uploaded (0-based).
package dji.common.mission.waypointv2.Action;

public class ActionUploadProgress {
    private final int lastUploadedIndex;

    public ActionUploadProgress(int lastUploadedIndex) {
        this.lastUploadedIndex = lastUploadedIndex;
    }

    public int getLastUploadedWaypointIndex() {
        return lastUploadedIndex;
    }
}
