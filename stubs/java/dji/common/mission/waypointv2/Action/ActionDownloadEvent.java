// Stand-in for the DJI Mobile SDK: an action download report (the simulated aircraft never sends one).
package dji.common.mission.waypointv2.Action;

public class ActionDownloadEvent {
}
