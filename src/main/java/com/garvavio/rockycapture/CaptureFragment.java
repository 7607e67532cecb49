/*
 * Shows the drone's live video in a TextureView with an OverCameraView overlay on top, and passes
 * pitch, touch-mode and pitch-visibility settings to that overlay. Frames arrive through a
 * VideoFeeder listener that hands each buffer to a DJICodecManager, which exists only while the
 * TextureView's surface is available. registerListener attaches or detaches that listener on the
 * primary or secondary feed chosen by cameraIndex, which is read from and saved to shared
 * preferences. The listener is attached in onCreateView when the flight manager reports a
 * connection, and detached in onDestroy.
 */
package com.garvavio.rockycapture;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dji.sdk.camera.VideoFeeder;
import dji.sdk.codec.DJICodecManager;

public class CaptureFragment extends Fragment implements TextureView.SurfaceTextureListener {

    public static final String PREFS_FILE = "settings";
    public static final String PREFS_VIDEO_SOURCE = "video_source";

    private CaptureActivity context = null;
    protected DJICodecManager mCodecManager = null;
    private OverCameraView coverView;
    /**
     * Holds a setShowPitch value given before the overlay exists; onCreateView applies it once the
     * overlay is created.
     */
    private boolean showPitch = true;

    protected TextureView mTextureView = null;

    /**
     * Static, so all instances share the selected feed; 0 picks the primary feed and any other
     * value picks the secondary one.
     */
    private static int cameraIndex = 0;

    private int videoWidth;
    private int videoHeight;

    /**
     * Forwards each received buffer to the decoder; buffers that arrive while no codec exists
     * (surface not yet available or destroyed, or codec creation failed) are dropped.
     */
    private VideoFeeder.VideoDataListener mVideoDataListener = new VideoFeeder.VideoDataListener() {
        @Override
        public void onReceive(byte[] videoBuffer, int size) {
            if (mCodecManager != null) {
                mCodecManager.sendDataToDecoder(videoBuffer, size);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (CaptureActivity) getActivity();
        View view = (View) inflater.inflate(R.layout.drone_capture, container, false);
        mTextureView = (TextureView) view.findViewById(R.id.viewVideo);
        coverView = (OverCameraView) view.findViewById(R.id.viewCover);

        mTextureView.setSurfaceTextureListener(this);
        coverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                coverView.onTouch(x, y);
                // Returning false leaves the event unconsumed by this listener, so the overlay's
                // own touch handling still runs after the coordinates are passed on.
                return false;
            }
        });
        coverView.setShowPitch(showPitch);

        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, context.MODE_PRIVATE);
        cameraIndex = settings.getInt(PREFS_VIDEO_SOURCE, 0);
        registerListener(CaptureApplication.getFlightManagerInstance().droneConnected);

        return view;
    }

    /**
     * Attaches the frame listener when status is true and detaches it otherwise, checking the
     * current listeners so it is never added twice or removed when absent. The overlay turns
     * transparent to reveal video when attached and black when detached. Exceptions are printed
     * and swallowed, so a failure leaves the overlay colour unchanged.
     */
    public void registerListener(boolean status) {
        try {
            VideoFeeder.VideoFeed videoFeed;
            if (cameraIndex == 0) videoFeed = VideoFeeder.getInstance().getPrimaryVideoFeed();
            else videoFeed = VideoFeeder.getInstance().getSecondaryVideoFeed();
            if (videoFeed == null) return;
            if (status) {
                if (!videoFeed.getListeners().contains(mVideoDataListener)) {
                    videoFeed.addVideoDataListener(mVideoDataListener);
                }
                coverView.setColor(Color.TRANSPARENT);
            } else {
                if (videoFeed.getListeners().contains(mVideoDataListener))
                    videoFeed.removeVideoDataListener(mVideoDataListener);
                coverView.setColor(Color.BLACK);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        registerListener(false);
        super.onDestroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The codec is created once per surface; if construction throws, mCodecManager stays null
        // and frames are dropped until the next surface becomes available.
        if (mCodecManager == null) {
            try {
                mCodecManager = new DJICodecManager(context.getApplicationContext(), surface, width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mCodecManager != null) {
            mCodecManager.cleanSurface();
            mCodecManager.destroyCodec();
            // Clearing the field lets the next onSurfaceTextureAvailable build a new codec for the
            // new surface.
            mCodecManager = null;
        }
        // Returning true means the TextureView, not the fragment, releases the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Scales the TextureView content to the video's aspect ratio and centres it. Example: a
     * 1000x1000 view with 1920x1080 video gives ratio 0.5625 and newHeight 562; since 1000 > 562
     * the width stays 1000, yoff is 219, and the matrix scales height by 0.562 and shifts the
     * content down 219 pixels.
     */
    private void adjustAspectRatio(int mVideoWidth, int mVideoHeight) {
        int width = mTextureView.getWidth();
        int height = mTextureView.getHeight();

        double aspectRatio = (double) mVideoHeight / mVideoWidth;

        int newWidth, newHeight;
        newHeight = (int) (width * aspectRatio);
        if (height > newHeight) {
            newWidth = width;
        } else {
            newWidth = (int) (height / aspectRatio);
            newHeight = height;
        }
        int xoff = (width - newWidth) / 2;
        int yoff = (height - newHeight) / 2;

        Matrix txform = new Matrix();
        mTextureView.getTransform(txform);
        txform.setScale((float) newWidth / width, (float) newHeight / height);
        txform.postTranslate(xoff, yoff);
        mTextureView.setTransform(txform);
    }

    public void updatePitchValue(double pitchValue) {
        if (coverView != null) coverView.updatePitchValue(pitchValue);
    }

    public void setShowPitch(boolean isShow) {
        if (coverView != null) {
            coverView.setShowPitch(isShow);
        } else {
            showPitch = isShow;
        }
    }

    public void setTouchMode(int mode) {
        if (coverView != null) coverView.setTouchMode(mode);
    }

    public int getTouchMode() {
        if (coverView != null) return coverView.getTouchMode();
        return 0;
    }

    public int getCameraIndex() {
        return cameraIndex;
    }

    public void setCameraIndex(int index) {
        // Order matters: the listener must come off the old feed before cameraIndex changes,
        // because registerListener picks the feed from the index. It is then attached to the new
        // feed, and the choice is saved.
        if (cameraIndex == index) return;
        registerListener(false);
        cameraIndex = index;
        registerListener(CaptureApplication.getFlightManagerInstance().droneConnected);
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, context.MODE_PRIVATE);
        settings.edit().putInt(PREFS_VIDEO_SOURCE, cameraIndex).apply();
    }
}
