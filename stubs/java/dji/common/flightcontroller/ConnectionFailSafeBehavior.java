// Stand-in for the DJI Mobile SDK: what the aircraft does when the remote link is lost.
package dji.common.flightcontroller;

public enum ConnectionFailSafeBehavior {
    HOVER, LANDING, GO_HOME, UNKNOWN;
}
