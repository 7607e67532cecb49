// Stand-in for the DJI Mobile SDK: a download report (the simulated aircraft never sends one).
package dji.common.mission.waypointv2;

public class WaypointV2MissionDownloadEvent {
}
