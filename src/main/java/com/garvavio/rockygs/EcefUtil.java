/*
 * Converts waypoints between WGS84 latitude, longitude and altitude and local east-north-up
 * coordinates through native routines in the rockygs library. setCenter passes the reference point
 * to native code, while projPoint and revProjPoint copy waypoint fields into three-element arrays
 * ordered east, north, up, call the native conversion and copy the results back.
 */
package com.garvavio.rockygs;

public class EcefUtil
{
	private static double[] E = new double[9];
	private static double[] r0 = new double[3];
	private static double[] center = new double[3];

	static {
		System.loadLibrary("rockygs");
	}
	
	/**
	 * Returns a new array, so callers cannot change the stored center through it.
	 */
	public static double[] getCenter()
	{
		double[] temp = new double[3];
		temp[0] = center[0];
		temp[1] = center[1];
		temp[2] = center[2];
		return temp;
	}

    public static native void setCenter(double lat, double lon, double alt); //set the center point

	public static void projPoint(RockyWayPoint wp) // project a waypoint
	{
		double[] wgs84 = new double[3];
		double[] enu = new double[3];
		wgs84[0] = wp.latitude;
		wgs84[1] = wp.longitude;
		wgs84[2] = wp.altitude;
		posToEnu(wgs84, enu);
		// Only north and east are written back; the waypoint's altitude is left as it was.
		wp.north = enu[1];
		wp.east = enu[0];
	}

	public static void revProjPoint(RockyWayPoint wp) // reverse project a waypoint
	{
		double[] wgs84 = new double[3];
		double[] enu = new double[3];
		enu[0] = wp.east;
		enu[1] = wp.north;
		enu[2] = wp.altitude;
		enuToPos(enu, wgs84);
		wp.latitude = wgs84[0];
		wp.longitude = wgs84[1];
	}

    public static native void posToEnu(double[] wgs84, double[] enu);
	public static native void enuToPos(double[] enu, double[] wgs84);
}
