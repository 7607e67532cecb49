// Stand-in for the DJI Mobile SDK: obstacle warning; the simulated sky is empty (SAFE).
package dji.common.flightcontroller;

public enum VisionSystemWarning {
    SAFE, DANGEROUS;
}
