// Stand-in for the DJI Mobile SDK: the simulated camera. Each setting answers what was last set (defaults below,
// restored by restoreFactorySettings; profile 1 keeps a saved copy). A photo (single shot, each interval shot, or
// one a mission action or interval asks for) uses 8 MB of the chosen storage and comes out as a new MediaFile
// through the media callback; the system state is pushed when the camera is attached and on each change.
// Exposure and focus live in the lens, which cameras without lenses use too. Members marked "simulation" are not
// SDK members.
package dji.sdk.camera;

import android.graphics.Point;
import android.graphics.PointF;

import dji.common.camera.ExposureSettings;
import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.StorageState;
import dji.common.camera.SystemState;
import dji.common.error.DJIError;
import dji.common.util.CommonCallbacks;
import dji.sdk.media.MediaFile;
import dji.sdk.products.Aircraft;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every setting lives in one key-value map, read by the package-private get and written by set,
 * which also pushes exposure; answers go through Aircraft.answer and state pushes through
 * Aircraft.post.
 */
public class Camera {
    public static final String DisplayNameMavic2EnterpriseAdvancedCamera = "Mavic 2 Enterprise Advanced";
    public static final String DisplayNameZenmuseH20 = "Zenmuse H20";
    public static final String DisplayNameZenmuseH20T = "Zenmuse H20T";
    /**
     * Each video takes 100 MB whatever its length, resolution or format, while real recordings
     * vary in size.
     */
    private static final int PHOTO_MB = 8, VIDEO_MB = 100;

    private final String displayName;
    private final boolean flatMode;
    private final Lens lens = new Lens(this);
    private final Map<String, Object> settings = new ConcurrentHashMap<>();
    private Map<String, Object> profile;
    /**
     * Capacities are fixed here, while the SDK reports those of the actual card or internal
     * storage; both arrays are indexed by StorageLocation ordinal.
     */
    private final int[] totalMB = {65536, 8192};
    private final int[] remainingMB = totalMB.clone();

    private volatile SystemState.Callback systemCallback;
    private volatile StorageState.Callback storageCallback;
    private volatile MediaFile.Callback mediaCallback;
    volatile ExposureSettings.Callback exposureCallback;
    private volatile boolean recording, shootingInterval, shootingSingle;
    private int intervalShots, fileNumber;
    private double sinceIntervalShot;

    public Camera(String displayName, boolean flatMode) {
        this.displayName = displayName;
        this.flatMode = flatMode;
        restore();
    }

    private void restore() {
        settings.put("storage", SettingsDefinitions.StorageLocation.SDCARD);
        settings.put("photoFormat", SettingsDefinitions.PhotoFileFormat.JPEG);
        settings.put("aspect", SettingsDefinitions.PhotoAspectRatio.RATIO_3_2);
        settings.put("videoFormat", SettingsDefinitions.VideoFileFormat.MP4);
        settings.put("resolution", new ResolutionAndFrameRate(SettingsDefinitions.VideoResolution.RESOLUTION_3840x2160,
                SettingsDefinitions.VideoFrameRate.FRAME_RATE_24_FPS));
        settings.put("caption", false);
        settings.put("dewarp", false);
        settings.put("shootMode", SettingsDefinitions.ShootPhotoMode.SINGLE);
        settings.put("interval", new SettingsDefinitions.PhotoTimeIntervalSettings(255, 2));
        settings.put("exposureMode", SettingsDefinitions.ExposureMode.PROGRAM);
        settings.put("aeLock", false);
        settings.put("shutter", SettingsDefinitions.ShutterSpeed.SHUTTER_SPEED_1_500);
        settings.put("aperture", SettingsDefinitions.Aperture.F_2_DOT_8);
        settings.put("iso", SettingsDefinitions.ISO.ISO_100);
        settings.put("ev", SettingsDefinitions.ExposureCompensation.ZERO);
        settings.put("focusMode", SettingsDefinitions.FocusMode.AUTO);
        settings.put("focusRing", 0);
        settings.put("spot", new Point(6, 4));
        settings.put("focusTarget", new PointF(0.5f, 0.5f));
    }

    @SuppressWarnings("unchecked")
    <T> void get(String key, CommonCallbacks.CompletionCallbackWith<T> callback) {
        Aircraft.answer(callback, (T) settings.get(key));
    }

    /**
     * Every value is stored and answered with success, with no check of range, camera support or
     * exposure mode, while the SDK can refuse a value with an error.
     */
    void set(String key, Object value, CommonCallbacks.CompletionCallback callback) {
        settings.put(key, value);
        pushExposure();
        Aircraft.answer(callback, null);
    }

    void pushExposure() {
        ExposureSettings.Callback callback = exposureCallback;
        if (callback != null) {
            SettingsDefinitions.ISO iso = (SettingsDefinitions.ISO) settings.get("iso");
            int number = iso.value() <= 13 && iso.value() > 0 ? 50 << (iso.value() - 2) : iso.value();
            ExposureSettings state = new ExposureSettings((SettingsDefinitions.Aperture) settings.get("aperture"),
                    (SettingsDefinitions.ShutterSpeed) settings.get("shutter"), number,
                    (SettingsDefinitions.ExposureCompensation) settings.get("ev"));
            Aircraft.post(() -> callback.onUpdate(state));
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public Lens getLens(int index) {
        return index == 0 ? lens : null;
    }

    public boolean isFlatCameraModeSupported() {
        return flatMode;
    }

    /**
     * Always true here, whereas the SDK answers per camera model.
     */
    public boolean isAdjustableFocalPointSupported() {
        return true;
    }

    public void setSystemStateCallback(SystemState.Callback callback) {
        systemCallback = callback;
        pushSystemState();
    }

    public void setStorageStateCallBack(StorageState.Callback callback) {
        storageCallback = callback;
        pushStorage();
    }

    public void setMediaFileCallback(MediaFile.Callback callback) {
        mediaCallback = callback;
    }

    public void setExposureSettingsCallback(ExposureSettings.Callback callback) {
        lens.setExposureSettingsCallback(callback);
    }

    public void getAELock(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        lens.getAELock(callback);
    }

    public void setAELock(boolean lock, CommonCallbacks.CompletionCallback callback) {
        lens.setAELock(lock, callback);
    }

    public void getExposureMode(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.ExposureMode> callback) {
        lens.getExposureMode(callback);
    }

    public void setExposureMode(SettingsDefinitions.ExposureMode mode, CommonCallbacks.CompletionCallback callback) {
        lens.setExposureMode(mode, callback);
    }

    public void setISO(SettingsDefinitions.ISO iso, CommonCallbacks.CompletionCallback callback) {
        lens.setISO(iso, callback);
    }

    public void setExposureCompensation(SettingsDefinitions.ExposureCompensation ev, CommonCallbacks.CompletionCallback callback) {
        lens.setExposureCompensation(ev, callback);
    }

    public void setAperture(SettingsDefinitions.Aperture aperture, CommonCallbacks.CompletionCallback callback) {
        lens.setAperture(aperture, callback);
    }

    public void setShutterSpeed(SettingsDefinitions.ShutterSpeed speed, CommonCallbacks.CompletionCallback callback) {
        lens.setShutterSpeed(speed, callback);
    }

    public void getFocusMode(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.FocusMode> callback) {
        lens.getFocusMode(callback);
    }

    public void setFocusMode(SettingsDefinitions.FocusMode mode, CommonCallbacks.CompletionCallback callback) {
        lens.setFocusMode(mode, callback);
    }

    public void getFocusRingValue(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        lens.getFocusRingValue(callback);
    }

    public void setFocusRingValue(int value, CommonCallbacks.CompletionCallback callback) {
        lens.setFocusRingValue(value, callback);
    }

    /**
     * A fixed bound from Lens here; the SDK reports the bound of the attached lens.
     */
    public void getFocusRingValueUpperBound(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        Aircraft.answer(callback, Lens.FOCUS_RING_MAX);
    }

    public void getSpotMeteringTarget(CommonCallbacks.CompletionCallbackWith<Point> callback) {
        lens.getSpotMeteringTarget(callback);
    }

    public void setSpotMeteringTarget(Point target, CommonCallbacks.CompletionCallback callback) {
        lens.setSpotMeteringTarget(target, callback);
    }

    public void getFocusTarget(CommonCallbacks.CompletionCallbackWith<PointF> callback) {
        lens.getFocusTarget(callback);
    }

    public void setFocusTarget(PointF target, CommonCallbacks.CompletionCallback callback) {
        lens.setFocusTarget(target, callback);
    }

    public void getDewarpingEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        get("dewarp", callback);
    }

    public void setDewarpingEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        set("dewarp", enabled, callback);
    }

    public void getStorageLocation(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.StorageLocation> callback) {
        get("storage", callback);
    }

    public void setStorageLocation(SettingsDefinitions.StorageLocation location, CommonCallbacks.CompletionCallback callback) {
        set("storage", location, callback);
        pushStorage();
    }

    public void getPhotoFileFormat(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoFileFormat> callback) {
        get("photoFormat", callback);
    }

    public void setPhotoFileFormat(SettingsDefinitions.PhotoFileFormat format, CommonCallbacks.CompletionCallback callback) {
        set("photoFormat", format, callback);
    }

    public void getPhotoAspectRatio(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoAspectRatio> callback) {
        get("aspect", callback);
    }

    public void setPhotoAspectRatio(SettingsDefinitions.PhotoAspectRatio ratio, CommonCallbacks.CompletionCallback callback) {
        set("aspect", ratio, callback);
    }

    public void getVideoFileFormat(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.VideoFileFormat> callback) {
        get("videoFormat", callback);
    }

    public void setVideoFileFormat(SettingsDefinitions.VideoFileFormat format, CommonCallbacks.CompletionCallback callback) {
        set("videoFormat", format, callback);
    }

    public void getVideoResolutionAndFrameRate(CommonCallbacks.CompletionCallbackWith<ResolutionAndFrameRate> callback) {
        get("resolution", callback);
    }

    public void setVideoResolutionAndFrameRate(ResolutionAndFrameRate value, CommonCallbacks.CompletionCallback callback) {
        set("resolution", value, callback);
    }

    public void getVideoCaptionEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        get("caption", callback);
    }

    public void setVideoCaptionEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        set("caption", enabled, callback);
    }

    public void setShootPhotoMode(SettingsDefinitions.ShootPhotoMode mode, CommonCallbacks.CompletionCallback callback) {
        set("shootMode", mode, callback);
    }

    public void setPhotoTimeIntervalSettings(SettingsDefinitions.PhotoTimeIntervalSettings value, CommonCallbacks.CompletionCallback callback) {
        set("interval", value, callback);
    }

    /**
     * Only stored here, and nothing in this class reads it, so photos and videos work in any mode,
     * unlike the SDK, which switches the camera between photo and video.
     */
    public void setMode(SettingsDefinitions.CameraMode mode, CommonCallbacks.CompletionCallback callback) {
        set("mode", mode, callback);
    }

    public void setFlatMode(SettingsDefinitions.FlatCameraMode mode, CommonCallbacks.CompletionCallback callback) {
        if (mode != SettingsDefinitions.FlatCameraMode.VIDEO_NORMAL) {
            settings.put("shootMode", mode == SettingsDefinitions.FlatCameraMode.PHOTO_INTERVAL
                    ? SettingsDefinitions.ShootPhotoMode.INTERVAL : SettingsDefinitions.ShootPhotoMode.SINGLE);
        }
        set("mode", mode, callback);
    }

    /**
     * The profile argument is ignored: every profile loads the one copy saved last, or factory
     * defaults if none was saved, while the SDK keeps each custom profile apart.
     */
    public void loadSettingsFromProfile(SettingsDefinitions.CustomSettingsProfile profile, CommonCallbacks.CompletionCallback callback) {
        if (this.profile != null) {
            settings.putAll(this.profile);
        } else {
            restore();
        }
        pushExposure();
        Aircraft.answer(callback, null);
    }

    public void saveSettingsToProfile(SettingsDefinitions.CustomSettingsProfile profile, CommonCallbacks.CompletionCallback callback) {
        this.profile = new ConcurrentHashMap<>(settings);
        Aircraft.answer(callback, null);
    }

    public void restoreFactorySettings(CommonCallbacks.CompletionCallback callback) {
        restore();
        pushExposure();
        Aircraft.answer(callback, null);
    }

    /**
     * Only resets the free space of that storage; the SDK erases its files too.
     */
    public void formatStorage(SettingsDefinitions.StorageLocation location, CommonCallbacks.CompletionCallback callback) {
        remainingMB[location.ordinal()] = totalMB[location.ordinal()];
        pushStorage();
        Aircraft.answer(callback, null);
    }

    public void formatSDCard(CommonCallbacks.CompletionCallback callback) {
        formatStorage(SettingsDefinitions.StorageLocation.SDCARD, callback);
    }

    /** Single mode: one photo. Interval mode: a photo every interval until stopShootPhoto or the count is taken. */
    public void startShootPhoto(CommonCallbacks.CompletionCallback callback) {
        if (settings.get("shootMode") == SettingsDefinitions.ShootPhotoMode.INTERVAL) {
            intervalShots = 0;
            sinceIntervalShot = 0;
            shootingInterval = true;
            pushSystemState();
            Aircraft.answer(callback, null);
        } else {
            Aircraft.answer(callback, takePhoto() ? null : new DJIError("Storage is full"));
        }
    }

    public void stopShootPhoto(CommonCallbacks.CompletionCallback callback) {
        shootingInterval = false;
        pushSystemState();
        Aircraft.answer(callback, null);
    }

    public void startRecordVideo(CommonCallbacks.CompletionCallback callback) {
        recording = true;
        pushSystemState();
        Aircraft.answer(callback, null);
    }

    /** The video comes out as a new file when recording stops. */
    public void stopRecordVideo(CommonCallbacks.CompletionCallback callback) {
        if (recording) {
            recording = false;
            newFile(settings.get("videoFormat") == SettingsDefinitions.VideoFileFormat.MOV ? "MOV" : "MP4", VIDEO_MB);
        }
        pushSystemState();
        Aircraft.answer(callback, null);
    }

    /** Simulation: take one photo now; false if the storage is full. */
    public boolean takePhoto() {
        if (!newFile(settings.get("photoFormat") == SettingsDefinitions.PhotoFileFormat.RAW ? "DNG" : "JPG", PHOTO_MB)) {
            return false;
        }
        shootingSingle = true;
        pushSystemState();
        return true;
    }

    /** Simulation: one step of dt seconds. */
    public void step(double dt) {
        if (shootingSingle) {
            shootingSingle = false;
            pushSystemState();
        }
        SettingsDefinitions.PhotoTimeIntervalSettings interval = (SettingsDefinitions.PhotoTimeIntervalSettings) settings.get("interval");
        if (shootingInterval && (sinceIntervalShot += dt) >= Math.max(1, interval.timeIntervalInSeconds)) {
            sinceIntervalShot = 0;
            shootingInterval = takePhoto() && (interval.captureCount == 255 || ++intervalShots < interval.captureCount);
            pushSystemState();
        }
    }

    private synchronized boolean newFile(String extension, int sizeMB) {
        int storage = ((SettingsDefinitions.StorageLocation) settings.get("storage")).ordinal();
        if (remainingMB[storage] < sizeMB) {
            return false;
        }
        remainingMB[storage] -= sizeMB;
        pushStorage();
        MediaFile file = new MediaFile(String.format(Locale.US, "IMG_%04d.%s", ++fileNumber, extension));
        MediaFile.Callback callback = mediaCallback;
        if (callback != null) {
            Aircraft.post(() -> callback.onNewFile(file));
        }
        return true;
    }

    private void pushSystemState() {
        SystemState.Callback callback = systemCallback;
        if (callback != null) {
            SystemState state = new SystemState(recording, shootingInterval, shootingSingle);
            Aircraft.post(() -> callback.onUpdate(state));
        }
    }

    private void pushStorage() {
        StorageState.Callback callback = storageCallback;
        if (callback != null) {
            SettingsDefinitions.StorageLocation location = (SettingsDefinitions.StorageLocation) settings.get("storage");
            StorageState state = new StorageState(location, remainingMB[location.ordinal()], totalMB[location.ordinal()]);
            Aircraft.post(() -> callback.onUpdate(state));
        }
    }
}
