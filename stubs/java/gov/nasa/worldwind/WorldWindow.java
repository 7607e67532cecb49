// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind;

import android.content.Context;
import android.view.View;

import gov.nasa.worldwind.globe.Globe;
import gov.nasa.worldwind.layer.LayerList;

public class WorldWindow extends View {
    private final LayerList layers = new LayerList();
    private final Navigator navigator = new Navigator();
    private final Globe globe = new Globe();

    public WorldWindow(Context context) {
        super(context);
    }

    public LayerList getLayers() {
        return layers;
    }

    public Navigator getNavigator() {
        return navigator;
    }

    public Globe getGlobe() {
        return globe;
    }

    public void requestRedraw() {
        invalidate();
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
