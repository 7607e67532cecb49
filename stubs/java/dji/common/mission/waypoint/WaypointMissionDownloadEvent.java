// Stand-in for the DJI Mobile SDK: a download report (the simulated aircraft never sends one).
package dji.common.mission.waypoint;

public class WaypointMissionDownloadEvent {
}
