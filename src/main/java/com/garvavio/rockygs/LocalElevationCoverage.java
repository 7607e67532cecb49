/*
 * Serves heights from one DEMTile to a WorldWind elevation model. The constructor scans the tile
 * once for its lowest and highest valid heights, doGetHeightGrid samples tile.getHeight on a
 * regular grid across a sector, and doGetHeightLimits merges the cached range into the caller's
 * limits.
 */
package com.garvavio.rockygs;

import gov.nasa.worldwind.geom.Sector;
import gov.nasa.worldwind.globe.AbstractElevationCoverage;

public class LocalElevationCoverage extends AbstractElevationCoverage {

	private DEMTile tile;
	private float minh,maxh;

	public LocalElevationCoverage(DEMTile t)
	{
		this.tile=t;
		this.minh=this.maxh=t.nodata;
		// Nodata cells are skipped, and the first valid cell seeds both bounds, so values 5,
		// nodata, 2 give a range of 2 to 5, while an all-nodata tile leaves both bounds at nodata.
		for(int i=0; i<t.nx * t.ny; i++){
			float v=t.data[i];
			if(v == t.nodata){
				continue;
			}
			if(v<minh || this.minh==t.nodata){
				this.minh=v;
			}
			if(v>maxh || this.maxh==t.nodata){
				this.maxh=v;
			}
		}
	}

	@Override
	protected void doGetHeightGrid(Sector sector, int numlat, int numlon,
			float[] result) {

		double mlon=sector.minLongitude();
		double mlat=sector.minLatitude();
		double xlon=sector.maxLongitude();
		double xlat=sector.maxLatitude();
		
		double dlon=(xlon-mlon)/Math.max(numlat-1,1);
		double dlat=(xlat-mlat)/Math.max(numlon-1,1);
		
		int idx=0;
		for(int i=0;i<numlon;i++)
			for(int j=0; j<numlat; j++)
			{
				double lon=(double)j*dlon+mlon;
				double lat=(double)i*dlat+mlat;
				
				result[idx]=tile.getHeight(lat, lon);
				idx++;
			}
	}

	@Override
	protected void doGetHeightLimits(Sector sector, float[] limits) {
		// only report limits when the sector overlaps the tile
		if(!(sector.maxLongitude() < tile.x0 || sector.minLongitude() > tile.x0+tile.nx*tile.deltaX || sector.minLatitude() > tile.y0 || sector.maxLatitude() < tile.y0+tile.ny*tile.deltaY)){
				// Limits are widened rather than replaced, so ranges already in the array are
				// kept.
				limits[0]=Math.min(limits[0],minh);
				limits[1]=Math.max(limits[1],maxh);
		}
		
	}

}
