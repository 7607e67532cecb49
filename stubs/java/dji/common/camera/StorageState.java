// Stand-in for the DJI Mobile SDK: space on one of the camera's storages, in MB.
package dji.common.camera;

public class StorageState {
    private final SettingsDefinitions.StorageLocation location;
    private final int remaining;
    private final int total;

    public StorageState(SettingsDefinitions.StorageLocation location, int remaining, int total) {
        this.location = location;
        this.remaining = remaining;
        this.total = total;
    }

    public SettingsDefinitions.StorageLocation getStorageLocation() {
        return location;
    }

    public int getRemainingSpaceInMB() {
        return remaining;
    }

    public int getTotalSpaceInMB() {
        return total;
    }

    public interface Callback {
        void onUpdate(StorageState state);
    }
}
