// Stand-in for the DJI Mobile SDK: the video link; it takes any assignment of cameras to its two channels.
package dji.sdk.airlink;

import dji.common.airlink.PhysicalSource;
import dji.common.util.CommonCallbacks;
import dji.sdk.products.Aircraft;

public class OcuSyncLink {
    public void assignSourceToPrimaryChannel(PhysicalSource primary, PhysicalSource secondary, CommonCallbacks.CompletionCallback callback) {
        Aircraft.answer(callback, null);
    }
}
