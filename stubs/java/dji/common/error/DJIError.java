// Stand-in for the DJI Mobile SDK: an error answered to a request; the simulated aircraft never times out.
package dji.common.error;

public class DJIError {
    public static final DJIError COMMON_TIMEOUT = new DJIError("Execution of this process has timed out");

    private final String description;

    public DJIError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
