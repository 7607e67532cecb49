// Stand-in for the DJI Mobile SDK: the live video feeds; the simulated cameras send no frames.
package dji.sdk.camera;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoFeeder {
    private static final VideoFeeder instance = new VideoFeeder();

    private final VideoFeed primary = new VideoFeed();
    private final VideoFeed secondary = new VideoFeed();

    public static VideoFeeder getInstance() {
        return instance;
    }

    public VideoFeed getPrimaryVideoFeed() {
        return primary;
    }

    public VideoFeed getSecondaryVideoFeed() {
        return secondary;
    }

    public static class VideoFeed {
        private final Set<VideoDataListener> listeners = new CopyOnWriteArraySet<>();

        public Set<VideoDataListener> getListeners() {
            return listeners;
        }

        /**
         * Listeners are only stored, and nothing here ever calls onReceive, while the SDK delivers
         * the live video stream to each listener.
         */
        public void addVideoDataListener(VideoDataListener listener) {
            listeners.add(listener);
        }

        public void removeVideoDataListener(VideoDataListener listener) {
            listeners.remove(listener);
        }
    }

    public interface VideoDataListener {
        void onReceive(byte[] videoBuffer, int size);
    }
}
