// Stand-in for the DJI Mobile SDK: wind warning levels; the simulated air is calm (LEVEL_0).
package dji.common.flightcontroller;

public enum FlightWindWarning {
    LEVEL_0, LEVEL_1, LEVEL_2;
}
