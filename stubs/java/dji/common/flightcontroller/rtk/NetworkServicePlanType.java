// Stand-in for the DJI Mobile SDK: network RTK plan.
package dji.common.flightcontroller.rtk;

public enum NetworkServicePlanType {
    A;
}
