// Stand-in for the DJI Mobile SDK: a file the simulated camera has just written.
package dji.sdk.media;

public class MediaFile {
    private static long lastTime;

    private final String fileName;
    private final long timeCreated;

    /** Creation times strictly increase, as the app expects of new files. */
    public MediaFile(String fileName) {
        this.fileName = fileName;
        synchronized (MediaFile.class) {
            lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
            timeCreated = lastTime;
        }
    }

    public String getFileName() {
        return fileName;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public interface Callback {
        void onNewFile(MediaFile file);
    }
}
