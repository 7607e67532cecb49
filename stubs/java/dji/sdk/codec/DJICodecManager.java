// Stand-in for the DJI Mobile SDK: the video decoder; there are no frames to decode.
package dji.sdk.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;

public class DJICodecManager {
    public DJICodecManager(Context context, SurfaceTexture surface, int width, int height) {
    }

    public void sendDataToDecoder(byte[] videoBuffer, int size) {
    }

    public void cleanSurface() {
    }

    public void destroyCodec() {
    }
}
