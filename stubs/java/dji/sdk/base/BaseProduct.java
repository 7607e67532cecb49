// Stand-in for the DJI Mobile SDK: a connected product and its parts.
package dji.sdk.base;

import dji.common.product.Model;
import dji.sdk.airlink.AirLink;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.gimbal.Gimbal;

/**
 * Returns the model, the connection flag and the parts, which subclasses fill in.
 */
public abstract class BaseProduct {
    protected Model model;
    protected Camera camera;
    protected Gimbal gimbal;
    protected Battery battery;
    protected AirLink airLink;
    protected volatile boolean connected;

    public Model getModel() {
        return model;
    }

    public boolean isConnected() {
        return connected;
    }

    public Camera getCamera() {
        return camera;
    }

    public Gimbal getGimbal() {
        return gimbal;
    }

    public Battery getBattery() {
        return battery;
    }

    public AirLink getAirLink() {
        return airLink;
    }
}
