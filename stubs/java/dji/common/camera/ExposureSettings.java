// Stand-in for the DJI Mobile SDK: the exposure the camera (or lens) is set to.
package dji.common.camera;

public class ExposureSettings {
    private final SettingsDefinitions.Aperture aperture;
    private final SettingsDefinitions.ShutterSpeed shutterSpeed;
    private final int iso;
    private final SettingsDefinitions.ExposureCompensation exposureCompensation;

    public ExposureSettings(SettingsDefinitions.Aperture aperture, SettingsDefinitions.ShutterSpeed shutterSpeed, int iso,
                            SettingsDefinitions.ExposureCompensation exposureCompensation) {
        this.aperture = aperture;
        this.shutterSpeed = shutterSpeed;
        this.iso = iso;
        this.exposureCompensation = exposureCompensation;
    }

    public SettingsDefinitions.Aperture getAperture() {
        return aperture;
    }

    public SettingsDefinitions.ShutterSpeed getShutterSpeed() {
        return shutterSpeed;
    }

    /** The ISO number (100, 200 ...), 0 for auto, 255 fixed, 65535 unknown. */
    public int getISO() {
        return iso;
    }

    public SettingsDefinitions.ExposureCompensation getExposureCompensation() {
        return exposureCompensation;
    }

    public interface Callback {
        void onUpdate(ExposureSettings settings);
    }
}
