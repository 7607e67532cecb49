// Stand-in for the DJI Mobile SDK: video resolution and frame rate.
package dji.common.camera;

public class ResolutionAndFrameRate {
    private SettingsDefinitions.VideoResolution resolution;
    /**
     * Stored but, unlike the DJI SDK class, given no getter here.
     */
    private final SettingsDefinitions.VideoFrameRate frameRate;

    public ResolutionAndFrameRate(SettingsDefinitions.VideoResolution resolution, SettingsDefinitions.VideoFrameRate frameRate) {
        this.resolution = resolution;
        this.frameRate = frameRate;
    }

    public void setResolution(SettingsDefinitions.VideoResolution resolution) {
        this.resolution = resolution;
    }

    public SettingsDefinitions.VideoResolution getResolution() {
        return resolution;
    }
}
