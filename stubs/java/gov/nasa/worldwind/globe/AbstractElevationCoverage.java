// Stand-in for NASA WorldWind Android (3D globe renderer): keeps the layers, camera and paths, draws nothing.
package gov.nasa.worldwind.globe;

import gov.nasa.worldwind.geom.Sector;

/** Heights come from the subclass; the renderer (absent here) would ask for them. */
public abstract class AbstractElevationCoverage implements ElevationCoverage {

    protected abstract void doGetHeightGrid(Sector gridSector, int gridWidth, int gridHeight, float[] result);

    protected abstract void doGetHeightLimits(Sector sector, float[] result);
}
