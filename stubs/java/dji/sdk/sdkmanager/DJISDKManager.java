// Stand-in for the DJI Mobile SDK: registration (always granted) and the connected product. registerApp answers
// on the main looper, then connects one new simulated Aircraft (see Aircraft for its settings).
package dji.sdk.sdkmanager;

import android.content.Context;

import dji.common.error.DJIError;
import dji.sdk.base.BaseProduct;
import dji.sdk.products.Aircraft;

public class DJISDKManager {
    private static final DJISDKManager instance = new DJISDKManager();

    private final BluetoothProductConnector bluetoothConnector = new BluetoothProductConnector();
    private volatile BaseProduct product;

    public static DJISDKManager getInstance() {
        return instance;
    }

    /** Simulation: Helper.install runs this as the app starts, so each app process starts with no product. */
    public static void install() {
        instance.product = null;
    }

    public BaseProduct getProduct() {
        return product;
    }

    public BluetoothProductConnector getBluetoothProductConnector() {
        return bluetoothConnector;
    }

    public void registerApp(Context context, SDKManagerCallback callback) {
        Aircraft.post(() -> {
            callback.onRegister(null);
            product = new Aircraft();
            callback.onProductConnect(product);
        });
    }

    public interface SDKManagerCallback {
        void onRegister(DJIError error);

        void onProductConnect(BaseProduct product);
    }
}
