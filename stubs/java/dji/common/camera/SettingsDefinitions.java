// Stand-in for the DJI Mobile SDK: camera setting types. The app stores and sends the ordinals of ShutterSpeed,
// Aperture, ExposureCompensation and ISO, and starts from ordinal 71, 32, 32 and 0: here those defaults are
// UNKNOWN, UNKNOWN, UNKNOWN and AUTO, the state before the camera first reports its exposure.
package dji.common.camera;

public class SettingsDefinitions {
    /** value() in seconds. */
    public enum ShutterSpeed {
        SHUTTER_SPEED_1_20000(1 / 20000f), SHUTTER_SPEED_1_16000(1 / 16000f),
        SHUTTER_SPEED_1_12800(1 / 12800f), SHUTTER_SPEED_1_10000(1 / 10000f), SHUTTER_SPEED_1_8000(1 / 8000f),
        SHUTTER_SPEED_1_6400(1 / 6400f), SHUTTER_SPEED_1_6000(1 / 6000f), SHUTTER_SPEED_1_5000(1 / 5000f),
        SHUTTER_SPEED_1_4000(1 / 4000f), SHUTTER_SPEED_1_3200(1 / 3200f), SHUTTER_SPEED_1_3000(1 / 3000f),
        SHUTTER_SPEED_1_2500(1 / 2500f), SHUTTER_SPEED_1_2000(1 / 2000f), SHUTTER_SPEED_1_1600(1 / 1600f),
        SHUTTER_SPEED_1_1500(1 / 1500f), SHUTTER_SPEED_1_1250(1 / 1250f), SHUTTER_SPEED_1_1000(1 / 1000f),
        SHUTTER_SPEED_1_800(1 / 800f), SHUTTER_SPEED_1_725(1 / 725f), SHUTTER_SPEED_1_640(1 / 640f),
        SHUTTER_SPEED_1_500(1 / 500f), SHUTTER_SPEED_1_400(1 / 400f), SHUTTER_SPEED_1_350(1 / 350f),
        SHUTTER_SPEED_1_320(1 / 320f), SHUTTER_SPEED_1_250(1 / 250f), SHUTTER_SPEED_1_240(1 / 240f),
        SHUTTER_SPEED_1_200(1 / 200f), SHUTTER_SPEED_1_180(1 / 180f), SHUTTER_SPEED_1_160(1 / 160f),
        SHUTTER_SPEED_1_125(1 / 125f), SHUTTER_SPEED_1_120(1 / 120f), SHUTTER_SPEED_1_100(1 / 100f),
        SHUTTER_SPEED_1_90(1 / 90f), SHUTTER_SPEED_1_80(1 / 80f), SHUTTER_SPEED_1_60(1 / 60f),
        SHUTTER_SPEED_1_50(1 / 50f), SHUTTER_SPEED_1_40(1 / 40f), SHUTTER_SPEED_1_30(1 / 30f),
        SHUTTER_SPEED_1_25(1 / 25f), SHUTTER_SPEED_1_20(1 / 20f), SHUTTER_SPEED_1_15(1 / 15f),
        SHUTTER_SPEED_1_12_DOT_5(1 / 12.5f), SHUTTER_SPEED_1_10(1 / 10f), SHUTTER_SPEED_1_8(1 / 8f),
        SHUTTER_SPEED_1_6_DOT_25(1 / 6.25f), SHUTTER_SPEED_1_5(1 / 5f), SHUTTER_SPEED_1_4(1 / 4f),
        SHUTTER_SPEED_1_3(1 / 3f), SHUTTER_SPEED_1_2_DOT_5(1 / 2.5f), SHUTTER_SPEED_1_2(1 / 2f),
        SHUTTER_SPEED_1_1_DOT_67(1 / 1.67f), SHUTTER_SPEED_1_1_DOT_25(1 / 1.25f), SHUTTER_SPEED_1(1f),
        SHUTTER_SPEED_1_DOT_3(1.3f), SHUTTER_SPEED_1_DOT_6(1.6f), SHUTTER_SPEED_2(2f),
        SHUTTER_SPEED_2_DOT_5(2.5f), SHUTTER_SPEED_3(3f), SHUTTER_SPEED_3_DOT_2(3.2f), SHUTTER_SPEED_4(4f),
        SHUTTER_SPEED_5(5f), SHUTTER_SPEED_6(6f), SHUTTER_SPEED_7(7f), SHUTTER_SPEED_8(8f),
        SHUTTER_SPEED_9(9f), SHUTTER_SPEED_10(10f), SHUTTER_SPEED_13(13f), SHUTTER_SPEED_15(15f),
        SHUTTER_SPEED_20(20f), SHUTTER_SPEED_25(25f), SHUTTER_SPEED_30(30f), UNKNOWN(255f);

        private final float value;

        ShutterSpeed(float value) {
            this.value = value;
        }

        public float value() {
            return value;
        }
    }

    /** value() is the f-number times 100. */
    public enum Aperture {
        F_1_DOT_6(160), F_1_DOT_7(170), F_1_DOT_8(180), F_1_DOT_9(190), F_2(200), F_2_DOT_2(220),
        F_2_DOT_4(240), F_2_DOT_5(250), F_2_DOT_6(260), F_2_DOT_8(280), F_3_DOT_2(320), F_3_DOT_4(340),
        F_3_DOT_5(350), F_4(400), F_4_DOT_5(450), F_4_DOT_8(480), F_5(500), F_5_DOT_6(560), F_6_DOT_3(630),
        F_6_DOT_8(680), F_7_DOT_1(710), F_8(800), F_9(900), F_9_DOT_6(960), F_10(1000), F_11(1100), F_13(1300),
        F_14(1400), F_16(1600), F_18(1800), F_20(2000), F_22(2200), UNKNOWN(255);

        private final int value;

        Aperture(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /** Thirds of a stop from -5 to +5. */
    public enum ExposureCompensation {
        N_5_0, N_4_7, N_4_3, N_4_0, N_3_7, N_3_3, N_3_0, N_2_7, N_2_3, N_2_0, N_1_7, N_1_3, N_1_0, N_0_7,
        N_0_3, ZERO, P_0_3, P_0_7, P_1_0, P_1_3, P_1_7, P_2_0, P_2_3, P_2_7, P_3_0, P_3_3, P_3_7, P_4_0, P_4_3,
        P_4_7, P_5_0, FIXED, UNKNOWN;
    }

    /** value() v means ISO 50 * 2^(v - 2); 0 auto, 255 fixed, 65535 unknown. */
    public enum ISO {
        AUTO(0), ISO_50(2), ISO_100(3), ISO_200(4), ISO_400(5), ISO_800(6), ISO_1600(7), ISO_3200(8),
        ISO_6400(9), ISO_12800(10), ISO_25600(11), ISO_51200(12), ISO_102400(13), FIXED(255), UNKNOWN(65535);

        private final int value;

        ISO(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum ExposureMode { PROGRAM, SHUTTER_PRIORITY, APERTURE_PRIORITY, MANUAL, UNKNOWN }

    public enum FocusMode { MANUAL, AUTO, AFC, UNKNOWN }

    public enum StorageLocation { SDCARD, INTERNAL_STORAGE }

    /**
     * The DJI SDK also offers RAW and JPEG together, which this stub leaves out.
     */
    public enum PhotoFileFormat { JPEG, RAW }

    public enum PhotoAspectRatio { RATIO_4_3, RATIO_16_9, RATIO_3_2 }

    public enum VideoFileFormat { MOV, MP4 }

    public enum VideoResolution {
        RESOLUTION_1280x720, RESOLUTION_1920x1080, RESOLUTION_2704x1520, RESOLUTION_3840x2160, RESOLUTION_4096x2160,
        RESOLUTION_6016X3200
    }

    /**
     * Only 24 fps exists here, while the DJI SDK lists many frame rates.
     */
    public enum VideoFrameRate { FRAME_RATE_24_FPS }

    /**
     * The DJI SDK has further photo modes, such as HDR and burst, which this stub leaves out.
     */
    public enum ShootPhotoMode { SINGLE, INTERVAL }

    public enum FlatCameraMode { PHOTO_SINGLE, PHOTO_INTERVAL, VIDEO_NORMAL }

    /**
     * The DJI SDK also has modes such as playback and media download, which this stub leaves out.
     */
    public enum CameraMode { SHOOT_PHOTO, RECORD_VIDEO }

    public enum CustomSettingsProfile { PROFILE_1 }

    /** captureCount 255 means "until stopped". */
    public static class PhotoTimeIntervalSettings {
        public final int captureCount;
        public final int timeIntervalInSeconds;

        public PhotoTimeIntervalSettings(int captureCount, int timeIntervalInSeconds) {
            this.captureCount = captureCount;
            this.timeIntervalInSeconds = timeIntervalInSeconds;
        }
    }
}
