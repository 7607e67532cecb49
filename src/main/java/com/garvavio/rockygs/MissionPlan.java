/*
 * Holds one flight capture mission and stores it in per-project tables of mission.db: the camera
 * model, flight parameters, target area points, planned routes, placemarks, markers and a DEM
 * tile. reset, setPolygon, importMission and read rebuild this state and center EcefUtil through
 * updateEcefParam. They then call planRoutine, which calls the native planMission when there is an
 * area and sizes the per-route start, end, reverse and break-point slots. Setters and target-point
 * edits keep linked values in step: orbit radius, pitch and height under _autoPlan 1, and route 1
 * of a waypoint mission index for index with the target points. getCurrentMission cuts each route
 * to its start and end fractions, and startCapture, updateCapture and endCapture move those
 * fractions as photos are logged and write them back.
 */
package com.garvavio.rockygs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import com.garvavio.androidkml.KmlReader;
import com.garvavio.androidkml.Placemark;
import com.garvavio.androidkml.Point;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The public route arguments named mode, routineID or routeID count from 1. Route n lives at
 * _planRoutines index n-1 and at index n-1 of _flightStart, _flightEnd, _flightReverse and
 * _flightBreak. Every boolean setter except setBeePoint returns false when the value is unchanged.
 */
public class MissionPlan {
  // degrees of latitude per meter
  private static final double ONE_METER_OFFSET = 8.99322e-06;
  static private String Tag="RockyCapture";
  /**
   * Length of the route being captured, set by startCapture from getFlightLength.
   * getCurrentFlightPercent divides _currentLength by it, so before any capture has started both
   * are 0 and the ratio is NaN.
   */
  private double _flightLength;

  /**
   * Built-in camera list, with entry 0 as the default model. setCameraModel(int) and
   * getCameraIdByIndex take an array index, while getCameraIndexById searches the id field. Ids
   * are not in array order (the entry at index 6 has id 31), so indexes and ids must not be mixed.
   * The plan never edits these entries: _cameraModel is always a new CameraModel built from one.
   */
  public static CameraModel[] cameraModels ={
    new CameraModel("Phantom 3S",1,4000, 3000, 3.56, 0.00154,2,1, 0),
    new CameraModel("Phantom 3A",2,4000, 3000, 3.56, 0.00154,2,1, 0),
    new CameraModel("Phantom 3P",3,4000, 3000, 3.56, 0.00154,2,1, 0),
    new CameraModel("Phantom 4",4,4000, 3000, 3.56, 0.00154,2,1, 0),
    new CameraModel("Phantom 4A",5,5472, 3648, 8.8, 0.002345,2,1, 0),
    new CameraModel("Phantom 4P",6,5472, 3648, 8.8, 0.002345,2,1, 0),
    new CameraModel("Phantom 4R",31,5472, 3648, 8.8, 0.002345,2,1, 0),
    new CameraModel("Mavic Pro",7,4000, 3000, 4.98, 0.00154,2,1, 0),
    new CameraModel("Mavic Air",29,4056, 3040, 4.22, 0.00152,2,1, 0),
    new CameraModel("Mavic Air 2",34,4000, 3000, 4.22, 0.00154,2,1, 0),
    new CameraModel("Mavic2 Pro",8,5472, 3648, 10.27, 0.002345,2,1, 0),
    new CameraModel("Mavic2 Dual",30,4056, 3040, 4.22, 0.00152,2,1, 0),
    new CameraModel("Mavic2 Zoom",32,4000, 3000, 8.44, 0.00154,2,1, 0),
    new CameraModel("Mavic2 EA",35,8000, 6000, 4.5, 0.0008,2,1, 0),
    new CameraModel("Mavic Mini",33,4000, 3000, 4.22, 0.00154,2,1, 0),
    new CameraModel("Zenmuse X3",10,4100, 3024,  3.43, 0.00151,2,1, 0),
    new CameraModel("Zenmuse X4S",11,4864, 3648, 8.8, 0.00263,2,1, 0),
    new CameraModel("Zenmuse Z3",12,4000, 3000, 3.91, 0.00154,2,1, 0),
    new CameraModel("Zenmuse X5 12mm",13,4608, 3456,12, 0.00375,2,1, 0),
    new CameraModel("Zenmuse X5 15mm",14,4608, 3456,15, 0.00375,2,1, 0),
    new CameraModel("Zenmuse X5R 12mm",15,4608, 3456,12, 0.00375,2,1, 0),
    new CameraModel("Zenmuse X5R 15mm",16,4608, 3456,15, 0.00375,2,1, 0),
    new CameraModel("Zenmuse X5R 17mm",17,4608, 3456,17, 0.00375,2,1, 0),
    new CameraModel("Zenmuse X5R 25mm",18,4608, 3456,25, 0.00375,2,1, 0),
    new CameraModel("Zenmuse X5R 45mm",19,4608, 3456,45, 0.00375,2,1, 0),
    new CameraModel("Zenmuse X5S 12mm",20,5280,3956,12, 0.00328,2,1, 0),
    new CameraModel("Zenmuse X5S 15mm",21,5280,3956,15, 0.00328,2,1, 0),
    new CameraModel("Zenmuse X5S 17mm",22,5280,3956,17, 0.00328,2,1, 0),
    new CameraModel("Zenmuse X5S 25mm",23,5280,3956,25, 0.00328,2,1, 0),
    new CameraModel("Zenmuse X5S 45mm",24,5280,3956,45, 0.00328,2,1, 0),
    new CameraModel("Zenmuse X7 16mm",25,6016, 4008, 16, 0.00391,2,1, 0),
    new CameraModel("Zenmuse X7 24mm",26,6016, 4008, 24, 0.00391,2,1, 0),
    new CameraModel("Zenmuse X7 35mm",27,6016, 4008, 35, 0.00391,2,1, 0),
    new CameraModel("Zenmuse X7 50mm",28,6016, 4008, 50, 0.00391,2,1, 0),
    new CameraModel("Zenmuse P1 24mm",36,8192, 5460, 24, 0.00438,0.7,1, 0),
    new CameraModel("Zenmuse P1 35mm",37,8192, 5460, 35, 0.00438,0.7,1, 0),
    new CameraModel("Zenmuse P1 50mm",38,8192, 5460, 50, 0.00438,0.7,1, 0),
  };

  /**
   * Field initializers, including those declared lower in the class, run before this body, so
   * _targetArea, _planRoutines and the defaults already exist. _missionType and _autoPlan are 0
   * here, so the setters below only store values and touch no routes.
   */
  public MissionPlan(RockyLatLng center,float height,float flightspeed,float hoverlap,float voverlap,float pitch )
  {
    double centerLatitude =  center.latitude;
    double  centerLongitude = center.longitude;
    setCameraModel(0);
    setFlightHeight(height);
    setFlightSpeed(flightspeed);
    setHorizonOverlap(hoverlap);
    setVerticalOverlap(voverlap);
    setCameraPitch( (float)pitch);
    setCameraDirection(0);
    setCaptureMode(0);
    setMissionMode(0);
    setFlightDirection((float)0.0);
    setPointMode(0);

    _targetArea.clear();
    // 0.001 degrees each way gives a square 0.002 degrees on a side. That is about 222 m in
    // latitude by ONE_METER_OFFSET (0.002 / 8.99322e-06); the longitude side is equal in degrees,
    // not in meters.
    double offset=0.001;
    _targetArea.add(new Point3D(centerLatitude-offset,centerLongitude-offset,0.0));
    _targetArea.add(new Point3D(centerLatitude+offset,centerLongitude-offset,0.0));
    _targetArea.add(new Point3D(centerLatitude+offset,centerLongitude+offset,0.0));
    _targetArea.add(new Point3D(centerLatitude-offset,centerLongitude+offset,0.0));
    // EcefUtil's center is set to the square's mean, which equals the given center, before
    // planRoutine calls the native planner.
    updateEcefParam();


    planRoutine();

  }
  /**
   * Native methods, bound to the rockygs library that the static block loads when the class is
   * first initialized.
   */
  public native void  doImportMission(byte[] data,byte[] file);
  public native void  planMission();
  public static native ArrayList divideMission(ArrayList<Point3D> area, double precise);
  public static native double [] calculateDroneMove(float speed, RockyWayPoint start, RockyWayPoint end,RockyWayPoint lastWp);
  public static native float calculateDroneYaw(double dx,double dy);
  public native RockyWayPoint []  addBeeDance(double beeX,double beeY,double height,double direction);
  public native int  getBeedanceNumPoint();
  public native Point3D [] getTargetZone();

  /**
   * Taken only by getStartPoint, getEndPoint, setStartPoint and setEndPoint around single array
   * reads and writes; other code reads those arrays without it.
   */
  private ReentrantLock lockFLight= new ReentrantLock();

  static {
    // Runs once, at class initialization. If the library can't be found, UnsatisfiedLinkError is
    // thrown there and no MissionPlan can be created.
    System.loadLibrary("rockygs");
  }

  /**
   * Type 9 with mode 1 is the waypoint mission. Route 1 then holds one waypoint per target point,
   * in the same order, and insertTargetPoint, removeTargetPoint, moveTargetPoint(s) and several
   * setters edit both lists by the same index.
   */
  public boolean isWaypointMission() { return (_missionType==9) && (_missionMode==1);}
  public boolean isPanoMission() { return (_missionType==9) && (_missionMode==0);}

  /**
   * initStartEnd runs even without a target area, so imported or route-only missions still get
   * start, end, reverse and break slots sized to their routes.
   */
  public void planRoutine()
  {
    if(!_targetArea.isEmpty())
      planMission();
    initStartEnd();
  }

  /**
   * Linear search on the id field; returns -1 when no entry has that id.
   */
  public static int getCameraIndexById(int id)
  {
    for (int i=0;i<cameraModels.length;i++)
    {
      if(id==cameraModels[i].id) return i;
    }
    return -1;
  }
  /**
   * No bounds check: an index outside the table throws ArrayIndexOutOfBoundsException.
   */
  public static int getCameraIdByIndex(int idx)
  {
    return cameraModels[idx].id;
  }

  public int getM300()
  {
    return _m300;
  }
  /**
   * Read by getCurrentMission. When the value is 1, routes of types 2, 3, 4 and 6 whose
   * second-to-last point has pathmode 2 get one extra waypoint appended.
   */
  public boolean setM300(int earlyStop)
  {
    if(_m300==earlyStop) return false;
    _m300=earlyStop;
    return true;
  }


  public int getAutoPlan()
  {
    return _autoPlan;
  }
  /**
   * Returns false only when mode is unchanged. For a waypoint mission it then re-derives the
   * heading of every route 1 waypoint whose getUsingRoutineDirection is set. With mode 1, each
   * takes the heading toward the next waypoint and the last one takes the heading from its
   * predecessor; with any other mode, all take _flightDirection. Waypoints without that flag keep
   * their heading.
   */
  public boolean setAutoPlan(int mode)
  {
    if(_autoPlan==mode) return false;
    _autoPlan=mode;

    if(isWaypointMission())
    {
      ArrayList<RockyWayPoint> route=_planRoutines.get(0);
      for (int i=0;i<route.size();i++)
      {
        RockyWayPoint wp=route.get(i);
        if(wp.getUsingRoutineDirection())
        {
          if(_autoPlan==1)
          {
            if(i<route.size()-1)
            {
              RockyWayPoint wnext=route.get(i+1);
              double dy=wnext.longitude-wp.longitude;
              double dx=wnext.latitude-wp.latitude;
              // atan2(dLongitude, dLatitude) in degrees, so 0 means increasing latitude and 90
              // increasing longitude. A next point 0.001 higher in both gives 45; one 0.001 lower
              // in latitude only gives 180.
              double direction=Math.toDegrees(Math.atan2(dy,dx));
              wp.direction=direction;
            }
            else
            {
              RockyWayPoint wprev=route.get(i-1);
              double dy=wp.longitude-wprev.longitude;
              double dx=wp.latitude-wprev.latitude;
              double direction=Math.toDegrees(Math.atan2(dy,dx));
              wp.direction=direction;
            }
          }
          else
          {
            wp.direction=_flightDirection;
          }
        }
      }
    }

    return true;
  }

  /**
   * Replaced, never cleared in place, by deleteDemTile, readDemFile, readGlobalDem, reset,
   * setPolygon, importMission and read. getDemTile hands out the current object, so a caller
   * holding it keeps the old tile after a replacement.
   */
  private DEMTile _demTile=new DEMTile();
  public DEMTile getDemTile()
  {
    return _demTile;
  }
  public void deleteDemTile()
  {
    _demTile=new DEMTile();
  }

  public void readDemFile(String demfile)
  {
    // A new tile object is made before reading, so nothing held by the previous tile object mixes
    // into this file's data.
    _demTile=new DEMTile();
    _demTile.readTiff(demfile);
  }

  private  float _demPrecise = 10.0f;
  public float getDemPrecise() { return _demPrecise;}
  /**
   * Values below 1.0 and unchanged values return false. 10 is the default that reset and
   * setPolygon restore.
   */
  public boolean setDemPrecise(float precise) { if(precise<1.0) return false; if(precise==_demPrecise)return false;_demPrecise =precise; return true;}

  public void readGlobalDem(double latMin,double lonMin,double latMax,double lonMax, DEMTile.DownloadCallback downloadCallback )
  {
    _demTile=new DEMTile();
    _demTile.readGDEM(latMin,lonMin,latMax,lonMax,downloadCallback);
  }

  private float _minBuildingHeight=10.0f;
  private float _maxBuildingHeight=30.0f;

  public float getMinBuildingHeight() { return _minBuildingHeight;}
  /**
   * For mission types below 5 the minimum must stay more than 2 below the maximum: with the
   * maximum at 30, 27.9 is stored and 28 returns false. Types 5 and above skip this gap test,
   * which is what lets reset set both heights to 50 for types 5 and 6.
   */
  public boolean setMinBuildingHeight(float bh)
  {
    if(bh==_minBuildingHeight)
      return false;
    if(_missionType<5) {
      if (bh >= (_maxBuildingHeight - 2.0f))
        return false;
      }
    _minBuildingHeight=bh;

    return true;
  }

  public float getMaxBuildingHeight() { return _maxBuildingHeight;}
  /**
   * Mirror of setMinBuildingHeight: below type 5 the maximum must stay more than 2 above the
   * minimum. With the minimum at 10, 12 returns false and 12.1 is stored.
   */
  public boolean setMaxBuildingHeight(float bh)
  {
    if(bh==_maxBuildingHeight)
      return false;
    if(_missionType<5) {
      if (bh <= (_minBuildingHeight + 2.0f))
        return false;
      }
    _maxBuildingHeight=bh;

    return true;
  }

  private float _facadeSlope=0;
  public float getFacadeSlope()
  {
    return _facadeSlope;
  }
  /**
   * No range check; the value is saved to and restored from the config table's facadeslope column.
   */
  public boolean setFacadeSlope(float slope)
  {
    if(_facadeSlope==slope)
      return false;
    _facadeSlope=slope;

    return true;
  }

  public double getCameraExtent()
  {
    return _cameraModel.extent;
  }
  /**
   * Writes into _cameraModel, a separate object from the cameraModels entries, so the built-in
   * table keeps its extent. save stores the value in the camera table's extent column.
   */
  public boolean setCameraExtent(double extent)
  {
    if(extent==_cameraModel.extent)
      return false;
    _cameraModel.extent=extent;

    return true;
  }


  private float _turnRadius=2.0f;
  public float getTurnRadius()
  {
    return _turnRadius;
  }
  /**
   * No range check; the value is saved and restored with the config table's turnradius column.
   */
  public boolean setTurnRadius(float turnR)
  {
    if(_turnRadius==turnR)
      return false;
    _turnRadius=turnR;

    return true;
  }


  private  float _halfBeeLength = 1000.0f;
  /**
   * A bee point with latitude 0 and longitude 0 counts as unset; getCurrentMission then places the
   * bee point behind the first waypoint of the flown route.
   */
  private Point3D _beePoint = new Point3D();
  public Point3D getBeePoint()
  {
    return _beePoint;
  }
  /**
   * Accepts the point only within 0.1 degree of getTargetCenter in both latitude and longitude;
   * otherwise it returns false and keeps the old point. Unlike the other setters, it returns true
   * even when the values are unchanged.
   */
  public boolean setBeePoint( double lat,double lng,double h)
  {
    RockyLatLng center=getTargetCenter();
    if(Math.abs(lat-center.latitude)<0.1 && Math.abs(lng-center.longitude)<0.1)
    {
      _beePoint.latitude = lat;
      _beePoint.longitude = lng;
      _beePoint.altitude = h;
    }
    else
      return false;
    return true;
  }
  public float getHalfBeeLength() { return _halfBeeLength;}
  /**
   * Zero, negative and unchanged lengths return false. getCurrentMission doubles this value, times
   * ONE_METER_OFFSET, for the default bee point distance and for the terrain search box.
   */
  public boolean setHalfBeeLength(float beeLength)
  {
    if(beeLength<=0)
      return false;
    if(_halfBeeLength==beeLength)
      return false;
    _halfBeeLength =beeLength;
    return true;
  }

  /**
   * These initial values match what setPolygon restores for type 0: height 120, overlaps 0.8 and
   * 0.7, pitch 45, speed 5.
   */
  private float _flightHeight = 120.0f;
  /**
   * For types 0, 1 and 5 this holds a fraction, since getCaptureDistance uses 1 minus it. For
   * types 3 and 6 it holds a length: getCaptureDistance takes 2π times it as a circumference, and
   * with _autoPlan 1, setFlightHeight and setCameraPitch set it to height times tan(pitch).
   */
  private float _horizonOverlap = 0.8f;
  private float _verticalOverlap = 0.7f;
  private float _flightDirection = 0.0f;
  private float _maxFlightSpeed=15.0f;
  private float _flightSpeed = 5.0f;
  private float _cameraPitch = 45.0f;
  /**
   * For types 2, 3, 4 and 6 this is a count: getCaptureDistance divides the orbit circumference by
   * it, and reset and setPolygon set it to 36. For type 7 it multiplies the flight speed. For grid
   * types 0, 1 and 5, the value 1 selects the width-based spacing.
   */
  private int _cameraDirection = 0;
  private int _captureMode = 0;
  private int _missionMode = 0;
  private int _missionType=0;
  private int _intervalMode=1;
  private int _pointMode=0;
  /**
   * The value 1 turns on the linked recalculations in setFlightHeight, setHorizonOverlap,
   * setCameraPitch, setOrbitCenter and the waypoint heading updates. reset assigns 4 for type 7
   * with a non-zero mode, and no setter tests for 4.
   */
  private int _autoPlan=0;
  private int _m300=0;
  /**
   * Always a fresh copy; setCameraModel and read replace it with a new object rather than pointing
   * at a table entry.
   */
  private CameraModel _cameraModel = new CameraModel(cameraModels[0]);
  /**
   * The user's target area. It holds polygon corners for area types, orbit handles for types 2 and
   * 4 (at least four, read by getOrbitCenter), or waypoint positions for type 9.
   */
  private ArrayList<Point3D> _targetArea=new ArrayList<Point3D>();


  /**
   * Returns false only when h is unchanged. With _autoPlan 1, type 2 keeps the orbit radius equal
   * to height times tan(pitch) and rebuilds the orbit square through setOrbitCenter: height 60 at
   * pitch 45 gives radius 60. Types 3 and 6 store the same product in _horizonOverlap. Waypoint
   * missions then copy h into every route 1 waypoint flagged getUsingRoutineHeight.
   */
  public boolean setFlightHeight(float h)
  {
    if (_flightHeight != h) {
      _flightHeight = h;
      if((_autoPlan==1))
      {
        if(_missionType==2)
        {
          // getOrbitCenter's altitude field carries the radius, not a height, and setOrbitCenter
          // reads it the same way.
          Point3D center=getOrbitCenter();
          center.altitude=_flightHeight * Math.tan(Math.toRadians(_cameraPitch));
          setOrbitCenter(center);
        }
        else if(_missionType==3 || _missionType==6)
        {
          _horizonOverlap = (float)( h * Math.tan(Math.toRadians(_cameraPitch)));
        }
      }
      if(isWaypointMission())
      {
        for (int i=0;i<_planRoutines.get(0).size();i++)
        {
          RockyWayPoint rp=_planRoutines.get(0).get(i);
          if(rp.getUsingRoutineHeight())
          {
            rp.altitude=h;
          }
        }
      }
      return true;
    } else
      return false;
  }
  public float getFlightHeight() { return _flightHeight; }

  /**
   * Inverse of the rule in setFlightHeight: with _autoPlan 1 and type 2, 3 or 6, pitch becomes
   * atan(oh / height), so oh 60 at height 60 gives 45 degrees. The orbit square itself is not
   * moved here.
   */
  public boolean setHorizonOverlap(float oh)
  {
      if (_horizonOverlap != oh)
      {
        _horizonOverlap = oh;
        if((_autoPlan==1))
        {
          if((_missionType==2) || (_missionType==3)|| (_missionType==6))
            _cameraPitch = (float)Math.toDegrees(Math.atan(oh/_flightHeight));
        }
        return true;
      }
      else
        return false;

  }
  public float getHorizonOverlap() { return _horizonOverlap; }

  /**
   * No range check, only change detection.
   */
  public boolean setVerticalOverlap(float v) { if (v!=_verticalOverlap) {_verticalOverlap=v; return true;} else return false; }
  public float getVerticalOverlap() { return _verticalOverlap; }
  /**
   * Returns false when unchanged. For waypoint missions, every route 1 waypoint flagged
   * getUsingRoutineDirection takes f directly, whatever _autoPlan is.
   */
  public boolean setFlightDirection(float f)
  {
    if (_flightDirection != f) {
      _flightDirection = f;

      if(isWaypointMission())
      {
        ArrayList<RockyWayPoint> route=_planRoutines.get(0);
        for (int i=0;i<route.size();i++)
        {
          RockyWayPoint rp=route.get(i);
          if(rp.getUsingRoutineDirection())
          {
            rp.direction=f;
          }
        }
      }
      return true;
    }
    else
      return false;

  }
  public float getFlightDirection() { return _flightDirection; }
  public boolean setFlightSpeed(float s) { if (_flightSpeed != s) {_flightSpeed = s; return true;} else return false; }
  public float getFlightSpeed() { return _flightSpeed; }
  public float getMaxFlightSpeed() {return _maxFlightSpeed; }

  /**
   * Returns false when unchanged. With _autoPlan 1, type 2 resizes the orbit, and types 3 and 6
   * set _horizonOverlap to height times tan(pitch): pitch 30 at height 60 gives about 34.64.
   * Waypoint missions are type 9, so none of the early returns apply to them, and they then copy
   * pitch into route 1 waypoints flagged getUsingRoutinePitch.
   */
  public boolean setCameraPitch(float pitch)
  {
    if (_cameraPitch != pitch) {
      _cameraPitch = pitch;
      if((_autoPlan==1))
      {
        if(_missionType==2)
        {
          if(pitch<1.0) return false;
          Point3D center =getOrbitCenter();
          // Here too the radius is height * tan(pitch). Pitch under 1° is refused, though the
          // pitch itself is already stored.
          center.altitude =_flightHeight * Math.tan(Math.toRadians(_cameraPitch));
          // With _autoPlan 1 and type 2, setOrbitCenter recomputes pitch as atan(radius / height),
          // which gives back this same pitch.
          setOrbitCenter(center);
        }
        else if((_missionType==3)|| (_missionType==6))
        {
          if(pitch<1.0) return false;
          _horizonOverlap = (float)(_flightHeight *Math.tan(Math.toRadians(pitch)));
        }
      }
      if(isWaypointMission())
      {
        for (int i=0;i<_planRoutines.get(0).size();i++)
        {
          RockyWayPoint rp=_planRoutines.get(0).get(i);
          if(rp.getUsingRoutinePitch())
          {
            rp.pitch=pitch;
          }
        }
      }

      return true;
    }
    else
      return false;
  }
  public float getCameraPitch() { return _cameraPitch; }
  public boolean setCameraDirection(int m) { if (_cameraDirection != m) {_cameraDirection = m; return true;} else return false; }
  public int getCameraDirection() { return _cameraDirection; }
  public boolean setCaptureMode(int m) { if (_captureMode != m) {_captureMode = m; return true;} else return false; }
  public int getCaptureMode() { return _captureMode; }
  public boolean setIntervalMode(int m) { if (_intervalMode != m) {_intervalMode = m; return true;} else return false; }
  public int getIntervalMode() { return _intervalMode; }

  /**
   * Stores the type with no change check and no replanning. Callers that need a new plan call
   * planRoutine afterwards, as reset and setPolygon do.
   */
  public void setMissionType(int m) { _missionType = m; }
  public int getMissionType() { return _missionType; }

  /**
   * Stores the mode only; together with type 9 it decides isWaypointMission and isPanoMission.
   */
  public void setMissionMode(int m) { _missionMode = m; }
  public int getMissionMode() { return _missionMode; }





  public int getPointMode() { return _pointMode; }
  public boolean setPointMode(int m) { if (_pointMode != m) {_pointMode = m; return true;} else return false; }

  /**
   * m is an array index into cameraModels, not a camera id (use getCameraIndexById to convert). An
   * index out of range throws.
   */
  public void setCameraModel(int m)
  {
    _cameraModel = new CameraModel(cameraModels[m]);
  }
  public void setCameraModel(CameraModel m)
  {
    _cameraModel = new CameraModel(m);
  }
  public CameraModel getCameraModel()
  {
    return _cameraModel;
  }
  /**
   * Returns the live list. Changes made through it skip the route 1 updates that
   * insertTargetPoint, removeTargetPoint and moveTargetPoint(s) make for waypoint missions.
   */
  public  ArrayList<Point3D> getTargetPoints()
  {
    return _targetArea;
  }
  /**
   * mode counts from 1. A mode above the route count returns null, while 0 or a negative mode
   * reaches get with a negative index and throws IndexOutOfBoundsException.
   */
  public ArrayList<RockyWayPoint> getRoutine(int mode)
  {
    if(mode>_planRoutines.size()) return null;
    else return _planRoutines.get(mode-1);
  }
  public int getNumberRoutine()
  {
    return _planRoutines.size();
  }
  /**
   * For waypoint missions, the new waypoint goes into route 1 at the same index, so both lists
   * keep one entry per position. Its altitude is always _flightHeight, its pitch is the current
   * camera pitch and its action is 8, whatever the point carried. Under _autoPlan 1 it heads
   * toward the waypoint now at idx, and the waypoint before it is turned toward it. Otherwise it
   * takes _flightDirection.
   */
  public  void insertTargetPoint(int idx,Point3D point)
  {
    _targetArea.add(idx,point);
    if(isWaypointMission())
    {
      RockyWayPoint rp=new RockyWayPoint(point.latitude ,point.longitude ,point.altitude);
      rp.pitch =_cameraPitch;
      if(_autoPlan==1)
      {
        ArrayList<RockyWayPoint> route=_planRoutines.get(0);

        // route.get(idx) is read before the insertion below, so it is the waypoint that will
        // follow the new one.
        if(idx<route.size()) {
          RockyWayPoint next = route.get(idx);
          double dy=next.longitude-rp.longitude;
          double dx=next.latitude-rp.latitude;
          double direction=Math.toDegrees(Math.atan2(dy,dx));
          rp.direction=direction;
        }
        if(idx>0)
        {
          RockyWayPoint prev = route.get(idx-1);
          double dy1=rp.longitude-prev.longitude;
          double dx1=rp.latitude-prev.latitude;
          double direction1=Math.toDegrees(Math.atan2(dy1,dx1));

          prev.direction=direction1;
          // idx equal to the route size means the new point is appended and has no successor, so
          // it keeps the heading of the leg into it.
          if(idx==route.size()) rp.direction=prev.direction;
        }
      }
      else
      {
        rp.direction=_flightDirection;
      }
      rp.altitude=_flightHeight;
      rp.action=8;
      // The new waypoint is projected through EcefUtil before it is stored, as the other route
      // edits do after changing latitude or longitude.
      EcefUtil.projPoint(rp);
      _planRoutines.get(0).add(idx,rp);
    }
  }
  /**
   * Mode 0 keeps at least three points and any other mode at least two; below that it returns
   * false and nothing changes. For waypoint missions the route 1 waypoint at idx is removed too.
   * First, a predecessor flagged getUsingRoutineDirection is turned toward the waypoint after the
   * removed one. When the removed waypoint was second-to-last, the last waypoint, if flagged,
   * copies that heading.
   */
  public boolean removeTargetPoint(int idx)
  {
      if(_missionMode==0) {
        if(_targetArea.size()>3) {
          _targetArea.remove(idx);
          return true;
        }
      }
      else
      {
        if(_targetArea.size()>2) {
          _targetArea.remove(idx);
          if(isWaypointMission())
          {
            // Headings are set while the removed waypoint is still in the list, so idx - 1 and idx
            // + 1 still name its neighbours; route.remove(idx) comes last.
            ArrayList<RockyWayPoint> route=_planRoutines.get(0);
            if(idx>0) {
              RockyWayPoint prev = route.get(idx-1);
              if(prev.getUsingRoutineDirection())
              {
                if(idx<route.size()-1)
                {
                  RockyWayPoint next = route.get(idx+1);
                  double dy1=next.longitude-prev.longitude;
                  double dx1=next.latitude-prev.latitude;
                  double direction1=Math.toDegrees(Math.atan2(dy1,dx1));
                  prev.direction=direction1;
                  if(next.getUsingRoutineDirection() && idx==route.size()-2) next.direction=prev.direction;
                }
              }
            }
            route.remove(idx);
          }
          return true;
        }
      }
      return false;
  }

  /**
   * Types 2 and 4 move only the orbit center and keep the radius. Other types shift every target
   * point by the degree offset that takes their mean to the given point: a mean of (10.0, 20.0)
   * dropped at (10.001, 20.0) adds 0.001 latitude to each point. Waypoint missions shift route 1
   * waypoints the same way, index by index, and reproject them.
   */
  public void moveTargetPoints(RockyLatLng point)
  {
    if((_missionType==2) ||(_missionType==4) )
    {
      Point3D center =getOrbitCenter();
      center.latitude  = point.latitude ;
      center.longitude  = point.longitude ;
      setOrbitCenter(center);
    }
    else
    {
      int numPoint=_targetArea.size();
      Point3D center=new Point3D(0,0,0);
      for (int i=0;i<numPoint;i++)
      {
        center=Point3D.add(center,_targetArea.get(i));
      }
      center.scale(1.0/numPoint);
      Point3D point3d=new Point3D(point.latitude,point.longitude,0.0);
      Point3D offset=Point3D.sub(point3d,center);
      for (int i=0;i<numPoint;i++)
      {
        Point3D target=_targetArea.get(i);

        target= Point3D.add(target,offset);

        _targetArea.set(i,target);
        if(isWaypointMission())
        {
          RockyWayPoint wp=_planRoutines.get(0).get(i);
          wp.latitude=target.latitude;
          wp.longitude=target.longitude;
          EcefUtil.projPoint(wp);
        }
      }
    }
    // EcefUtil's center moves to the dropped point itself, not to a recomputed mean as
    // updateEcefParam would give.
    EcefUtil.setCenter(point.latitude ,point.longitude ,0.0);
  }

  /**
   * Returns null for types other than 2 and 4. The center is the plain mean of the first four
   * target points, which must exist. The radius, returned in the altitude field, is the planar
   * distance from that center to point 0 in EcefUtil.posToEnu coordinates; four points at ±r along
   * each axis around a center give r.
   */
  public Point3D getOrbitCenter()
  {
    if((_missionType!=2) &&(_missionType!=4) ) return null;
    double pos[]=new double[3];
    double xyz[]=new double[3];
    double centerLat=0,centerLng=0;
    for (int i=0;i<4;i++)
    {
      centerLat+=_targetArea.get(i).latitude ;
      centerLng+=_targetArea.get(i).longitude ;
    }
    centerLat/=4.0;
    centerLng/=4.0;
    pos[0]=centerLat;
    pos[1]=centerLng;
    pos[2]=0.0;
    EcefUtil.posToEnu(pos,xyz);
    double centerX=xyz[0];
    double centerY=xyz[1];

    pos[0]=_targetArea.get(0).latitude ;
    pos[1]=_targetArea.get(0).longitude ;
    pos[2]=0.0;
    EcefUtil.posToEnu(pos,xyz);
    double rx=xyz[0];
    double ry=xyz[1];

    double dx=rx-centerX;
    double dy=ry-centerY;

    double radius=Math.sqrt(dx*dx+dy*dy);

    Point3D center=new Point3D(centerLat,centerLng,radius);
    return center;
  }

  /**
   * The first four target points are rewritten in place around the center at radius
   * center.altitude, in EcefUtil.posToEnu coordinates: point 0 at y minus r, point 1 at x plus r,
   * point 2 at y plus r and point 3 at x minus r. Only latitude and longitude change. With
   * _autoPlan 1 and type 2, pitch then follows atan(radius / height): radius 60 at height 60 gives
   * 45 degrees.
   */
  public void setOrbitCenter(Point3D center)
  {
    double pos[]=new double[3];
    double xyz[]=new double[3];
    double radius=center.altitude;
    pos[0]=center.latitude ;
    pos[1]=center.longitude ;
    pos[2]=0.0;
    EcefUtil.posToEnu(pos,xyz);
    double centerX=xyz[0];
    double centerY=xyz[1];

    for (int i=0;i<4;i++)
    {
      if(i==0)
      {
        xyz[0]=centerX;xyz[1]=centerY-radius;
      }
      else if(i==1)
      {
        xyz[0]=centerX+radius;xyz[1]=centerY;
      }
      else if(i==2)
      {
        xyz[0]=centerX;xyz[1]=centerY+radius;
      }
      else
      {
        xyz[0]=centerX-radius;xyz[1]=centerY;
      }
      EcefUtil.enuToPos(xyz,pos);
      _targetArea.get(i).latitude =pos[0];
      _targetArea.get(i).longitude =pos[1];
    }
    if(_autoPlan==1)
    {
      if(_missionType==2)
      {
        _cameraPitch = (float)Math.toDegrees(Math.atan(radius/_flightHeight));
      }
    }
  }

  /**
   * For types 2 and 4, dragging any handle keeps the orbit center and sets the radius to the
   * distance from the center to the dragged position; idx is not used. Otherwise only point idx
   * moves. For waypoint missions its route 1 waypoint moves and is reprojected. If that waypoint
   * is flagged getUsingRoutineDirection under _autoPlan 1, it turns toward its successor and its
   * predecessor turns toward it.
   */
  public void moveTargetPoint(int idx,RockyLatLng point)
  {
    if((_missionType==2) ||(_missionType==4)  )
    {
      RockyWayPoint centerRW=new RockyWayPoint(point.latitude ,point.longitude ,0.0);
      EcefUtil.projPoint(centerRW);
      Point3D center =getOrbitCenter();
      RockyWayPoint orgRW=new RockyWayPoint(center.latitude ,center.longitude ,0.0);
      EcefUtil.projPoint(orgRW);
      center.altitude =RockyWayPoint.dist(orgRW,centerRW);
      setOrbitCenter(center);
    }
    else {
      _targetArea.get(idx).latitude = point.latitude ;
      _targetArea.get(idx).longitude = point.longitude ;

      if (isWaypointMission()) {
        RockyWayPoint wp = _planRoutines.get(0).get(idx);
        wp.latitude = point.latitude;
        wp.longitude = point.longitude;
        EcefUtil.projPoint(wp);
        if(wp.getUsingRoutineDirection())
        {
          if(_autoPlan==1) {
            if (idx < (_targetArea.size() - 1)) {
              RockyWayPoint wnext = _planRoutines.get(0).get(idx + 1);
              double dy = wnext.longitude - wp.longitude;
              double dx = wnext.latitude - wp.latitude;
              double direction = Math.toDegrees(Math.atan2(dy, dx));
              wp.direction = direction;
            }
            if (idx > 0) {
              RockyWayPoint wprev = _planRoutines.get(0).get(idx - 1);
              double dy = wp.longitude - wprev.longitude;
              double dx = wp.latitude - wprev.latitude;
              double direction = Math.toDegrees(Math.atan2(dy, dx));
              wprev.direction = direction;
              if (idx == (_targetArea.size() - 1))
                wp.direction = wprev.direction;
            }
          }
        }
      }
    }
  }


  /**
   * Only waypoint missions store a per-point height, and only in _targetArea; the route 1 waypoint
   * at idx keeps its altitude.
   */
  public void setTargetHeight(int idx, double height)
  {
    if(isWaypointMission())
    {
      _targetArea.get(idx).altitude = height;
    }
  }
  /**
   * Clears every list and the DEM, and sets _tableID to 0 so a later save creates a new project.
   * The native import then runs with the route bytes and the path encoded in the platform's
   * default charset. updateEcefParam afterwards centers EcefUtil on whatever target points or
   * routes are then present.
   */
  public void importMission(byte[] route,String filePath)
  {
    _tableID = 0;
    _demTile=new DEMTile();
    _targetArea.clear();
    _planRoutines.clear();
    _kmlData.clear();
    _markers.clear();
    doImportMission(route,filePath.getBytes());
    updateEcefParam();
  }
  /**
   * Rebuilds the only route from the target points, one waypoint each: altitude _flightHeight,
   * pitch -90, heading toward the next point (the last point from its predecessor), action 8,
   * param 0. It also sets _autoPlan and point mode to 1 and _flightDirection to -1. It needs at
   * least two target points, since the last point's heading uses the one before. initStartEnd then
   * resizes the progress arrays to the single route.
   */
  public void planWaypoint()
  {
    _planRoutines.clear();
    _pointMode = 1;
    _flightDirection = -1;
    _autoPlan=1;

    ArrayList<RockyWayPoint> route=new ArrayList<RockyWayPoint>();
    for (int i=0;i<_targetArea.size();i++)
    {
      Point3D point=_targetArea.get(i);
      RockyWayPoint rp=new RockyWayPoint();
      rp.latitude =point.latitude ;
      rp.longitude =point.longitude ;
      rp.altitude =_flightHeight;
      rp.pitch =-90.0;
      if(i<_targetArea.size()-1)
      {
        Point3D pnext=_targetArea.get(i+1);
        double dy=pnext.longitude -point.longitude ;
        double dx=pnext.latitude -point.latitude;
        double direction=Math.toDegrees(Math.atan2(dy,dx));
        rp.direction=direction;
      }
      else
      {
        Point3D pprev=_targetArea.get(i-1);
        double dy=point.longitude -pprev.longitude ;
        double dx=point.latitude -pprev.latitude;
        double direction=Math.toDegrees(Math.atan2(dy,dx));
        rp.direction=direction;
      }


      rp.action =8;
      rp.param = 0;
      EcefUtil.projPoint(rp);
      route.add(rp);

    }
    _planRoutines.add(route);
    initStartEnd();
  }
  /**
   * Restores the defaults for a new mission of the given type and mode around center. _autoPlan is
   * already 0 when the height, speed, overlap and pitch setters run, so their linked
   * recalculations stay off. setMissionType runs before the building heights are set, so the gap
   * test uses the new type. KML data, markers and progress arrays are cleared before planning.
   */
  public void reset(RockyLatLng center,int type,int mode,float height,float flightspeed,float hoverlap,float voverlap,float pitch)
  {
    _m300=0;
    _demPrecise = 10.0f;
    _turnRadius=2.0f;
    _facadeSlope=0.0f;
    _halfBeeLength = 1000.0f;
    _demTile=new DEMTile();
    _tableID = 0;
    _canEdit = true;
    _autoPlan=0;
    _pointMode=0;
    _maxFlightSpeed=15.0f;

    setFlightHeight(height);
    setFlightSpeed(flightspeed);
    setHorizonOverlap(hoverlap);
    setVerticalOverlap(voverlap);
    setCameraPitch(pitch);

    setMissionType(type);
    setCaptureMode(0);
    setMissionMode(mode);

    if(type==0)
    {
      setCameraDirection(0);
      setFlightDirection(0.0f);
    }
    else if(type==1)
    {
      // From the initial 10 to 30 range, setMinBuildingHeight(10) changes nothing, and
      // setMaxBuildingHeight(100) passes its test because 100 is more than 12.
      setMinBuildingHeight(10.0f);
      setMaxBuildingHeight(100.0f);
      setCameraDirection(0);
      setFlightDirection(0.0f);
    }
    else if((type==2) ||(type==3)||(type==4))
    {
      setCameraDirection(36);
      setFlightDirection(0.0f);
    }
    else if(type==5)
    {
      // Type 5 is not below 5, so neither setter applies the 2-unit gap and both heights can be
      // 50.
      setMinBuildingHeight(50.0f);
      setMaxBuildingHeight(50.0f);
      setCameraDirection(0);
      setFlightDirection(500.0f);
    }
    else if(type==6)
    {
      setCameraDirection(36);
      setMinBuildingHeight(50.0f);
      setMaxBuildingHeight(50.0f);
      setFlightDirection(500.0f);
    }
    else if(type==7)
    {
      _beePoint=new Point3D();
      _cameraDirection = 2;
      if(_missionMode==0) {
        _flightDirection = 0.0f;
      }
      else
      {
        _flightDirection = 500.0f;
        // Assigned directly. The setters only test for _autoPlan 1, so with 4 their linked
        // branches stay off.
        _autoPlan = 4;
      }
    }
    else if(type==9)
    {
      if((_missionMode==0)||(_missionMode==2))
      {
        _minBuildingHeight = -90.0f;
        _maxBuildingHeight = 0.0f;
        _cameraDirection = 6;
        _intervalMode = 3;
        _pointMode = 2;
        _halfBeeLength = 100.0f;
      }
      else
      {
        _pointMode = 1;
      }
      _horizonOverlap=0.5f;
      _verticalOverlap=2.0f;
    }

    if(type==7)
    {
      // Type 7 gets a placeholder model with id 255 instead of a table entry; every other type
      // gets a copy of cameraModels[0].
      setCameraModel(new CameraModel("unknown",255,0,0,0,0,1.0,0,0));
    }
    else{
      setCameraModel(0);
    }

    // The center is set before posToEnu, so the offsets below are measured around this mission's
    // center, not the previous one.
    EcefUtil.setCenter(center.latitude ,center.longitude ,0.0);
    double pos[]=new double[3];
    double xyz[]=new double[3];
    // Offsets in EcefUtil.posToEnu units: 200 each way for areas and lines, 30 for the orbit types
    // 2 and 4.
    double dx=200.0,dy=200.0;
    double centerLatitude =  center.latitude ;
    double centerLongitude=center.longitude;
    if((type==2) ||(type==4)) {
      dy=dx=30.0;
    }
    pos[0]=centerLatitude;
    pos[1]=centerLongitude;
    pos[2]=0.0;
    EcefUtil.posToEnu(pos,xyz);
    xyz[0]+=dx;
    xyz[1]+=dy;
    EcefUtil.enuToPos(xyz,pos);
    // dlng holds the latitude change and dlat the longitude change; the points below use them that
    // way round.
    double dlng=pos[0]-centerLatitude;
    double dlat=pos[1]-centerLongitude;
    _targetArea.clear();
    if((type==2) ||(type==4))
    {
      // One point per direction, in the order minus latitude, plus longitude, plus latitude, minus
      // longitude; getOrbitCenter reads them as a square around their mean.
      _targetArea.add(new Point3D(centerLatitude - dlng, centerLongitude, 0.0));
      _targetArea.add(new Point3D(centerLatitude,centerLongitude+dlat,0.0));
      _targetArea.add(new Point3D(centerLatitude + dlng, centerLongitude, 0.0));
      _targetArea.add(new Point3D(centerLatitude,centerLongitude-dlat,0.0));


    }
    else if((type==9) || (mode!=0))
    {
      // Two points on the center's latitude, twice the longitude offset on each side of it.
      _targetArea.add(new Point3D(centerLatitude,centerLongitude-2*dlat,0.0));
      _targetArea.add(new Point3D(centerLatitude,centerLongitude+2*dlat,0.0));
    }
    else {
      // Four corners, taken in the order minus/minus, minus/plus, plus/plus, plus/minus in
      // latitude/longitude.
      _targetArea.add(new Point3D(centerLatitude - dlng, centerLongitude - dlat, 0.0));
      _targetArea.add(new Point3D(centerLatitude - dlng, centerLongitude + dlat, 0.0));
      _targetArea.add(new Point3D(centerLatitude + dlng, centerLongitude + dlat, 0.0));
      _targetArea.add(new Point3D(centerLatitude + dlng, centerLongitude - dlat, 0.0));
    }

    _kmlData.clear();
    _markers.clear();
    // Nulling the arrays makes initStartEnd build fresh ones (start 0, end 1, not reversed) even
    // when the route count is unchanged.
    _flightStart=null;
    _flightEnd=null;
    _flightReverse=null;

    // Waypoint missions get route 1 from the target points first; planRoutine then still calls
    // planMission, because the area is not empty.
    if(isWaypointMission()) {
      planWaypoint();
    }
    planRoutine();
  }

  /**
   * Placemarks loaded from KML, KMZ or CSV. saveKML writes them to a kml table, and read rebuilds
   * them from it.
   */
  private  ArrayList< Placemark > _kmlData=new ArrayList< Placemark >();
  public int getNumKML()
  {
    return _kmlData.size();
  }
  public Placemark getKML(int idx)
  {
    return _kmlData.get(idx);
  }
  /**
   * Copies the references into the plan's own list, so later changes to the caller's list don't
   * reach it.
   */
  public void setKML(List< Placemark > kmlData)
  {
    _kmlData.clear();
    _kmlData.addAll(kmlData);
  }
  public void setKML(Placemark kml)
  {
    _kmlData.clear();
    _kmlData.add(kml);
  }

  /**
   * Picks the reader from the file extension, ignoring case. A .kml file is parsed directly, a
   * .kmz file has its first .kml entry copied to a cache file and parsed, and .csv rows become one
   * polygon placemark. Results reach only the callback. Errors are printed and the callback may
   * then never be called, and any other extension does nothing.
   */
  public static void loadKML(Context context,String filePath,KmlReader.Callback callback)
  {
    if(filePath.toUpperCase().endsWith(".KML")) {

      KmlReader kmlReader = new KmlReader(callback);
      try (FileInputStream stream = new FileInputStream(filePath)) {
        kmlReader.read(stream);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    else if(filePath.toUpperCase().endsWith(".KMZ"))
    {
      // Directories and non-KML entries are skipped. The loop breaks after the first KML entry,
      // whether parsing succeeded or threw, so later KML entries are never read.
      try (FileInputStream stream = new FileInputStream(filePath);
           ZipInputStream zin = new ZipInputStream(new BufferedInputStream(stream))) {
        ZipEntry ze = null;
        while ((ze = zin.getNextEntry()) != null) {

          if(ze.isDirectory())
          {
            continue;
          }
          if(ze.getName().toUpperCase().endsWith(".KML")==false)
          {
            zin.closeEntry();
            continue;

          }

          // Each entry is written to one fixed file in the app's cache directory, overwritten on
          // every load.
          FileOutputStream fout = new FileOutputStream(context.getCacheDir().getAbsolutePath() +"/rockycapture.temp.kml");

          byte[] buffer = new byte[1024];
          int length;

          // ZipInputStream.read returns -1 at the end of the current entry, which stops this
          // 1024-byte copy loop.
          while ((length = zin.read(buffer)) > 0)
          {
            fout.write(buffer, 0, length);
          }

          fout.close();

          zin.closeEntry();
          FileInputStream  fin = new FileInputStream(context.getCacheDir().getAbsolutePath() +"/rockycapture.temp.kml");

          KmlReader kmlReader =new KmlReader(callback);
          try {
            kmlReader.read(fin);
            break;
          } catch (Exception e) {
            e.printStackTrace();
            break;
          } finally {
            fin.close();
          }

        }



        zin.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    else if(filePath.toUpperCase().endsWith(".CSV"))
    {
      try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)))) {
        String inLine=null;
        List< Placemark > kmlData= new ArrayList< Placemark >();
        Placemark placemark=new Placemark();
        while ((inLine = bufferedReader.readLine()) != null) {
          // Lines not starting with a digit or minus sign, such as headers, are skipped. All rows
          // form one polygon.
          if(inLine.isEmpty() || (Character.isDigit(inLine.charAt(0))==false && inLine.charAt(0)!='-'))
          {
            continue;
          }
          // Fields split on a comma, semicolon or tab with any spaces around it, or on a run of
          // whitespace; 12.5, 45.1, 100 gives 12.5, 45.1 and 100, read as longitude, latitude and
          // height. Rows with fewer than three fields are skipped. A field that isn't a number
          // throws, and since the outer catch takes it, that file produces no callback.
          String[] data = inLine.split("\\s*[,;\t]\\s*|\\s+");
          if(data.length<3)
          {
            continue;
          }
          Point poi=new Point();

          poi.setLongitude(Double.valueOf(data[0]));
          poi.setLatitude(Double.valueOf(data[1]));
          poi.setHeight(Double.valueOf(data[2]));
          placemark.addPolygonPoint(poi);
        }
        // The one placemark is added and passed on even when no row qualified.
        kmlData.add(placemark);
        callback.onDocumentParsed(kmlData);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Does nothing until the plan has a project id. Rows are (placemark index, point index,
   * latitude, longitude, height), with point index -1 marking a single-point placemark, and each
   * polygon is written in its own transaction. read rebuilds the list from these indices in row
   * order. The table written is kml_ plus _tableID, while read loads kml_ plus _kmlTableID.
   */
  public void saveKML(Context context)
  {
    if(_tableID==0) return;
    SQLiteDatabase db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);
    String tableName=String.format("kml_%d",_tableID);
    String sql=String.format("create table if not exists %s(ii integer,jj integer,x real,y real,z real);", tableName);
    db.execSQL(sql);
    sql =String.format("delete from %s",tableName);
    db.execSQL(sql);
    for (int i=0;i<_kmlData.size();i++)
    {
      Placemark pm = _kmlData.get(i);
      List<Point> poly = pm.getPolygon();
      if(poly!=null) {
        db.beginTransaction();
        try
        {
          for(int j=0;j<poly.size();j++) {
            Point point = poly.get(j);
            // Locale.US keeps a decimal point in the SQL text. %f keeps six decimals, so
            // coordinates are rounded to 1e-6 degree, about 0.11 m of latitude by
            // ONE_METER_OFFSET.
            String sh=String.format(Locale.US,"insert into %s values(%d,%d,%f,%f,%f)",
                    tableName,i,j,point.getLatitude(),point.getLongitude(),point.getHeight());
              db.execSQL(sh);
          }
          db.setTransactionSuccessful();
        }
        finally {
          db.endTransaction();
        }
      }
      else
      {
        Point point =pm.getPoint();
        String sh=String.format(Locale.US,"insert into %s values(%d,%d,%f,%f,%f)",
                tableName,i,-1,point.getLatitude(),point.getLongitude(),point.getHeight());
        db.execSQL(sh);
      }
    }
    db.close();
  }

  /**
   * Like reset, but the area comes from an imported polygon and the parameters are assigned
   * straight to the fields, so no setter side effects run. captureMode only picks how the area is
   * built: 0 copies the polygon, and any other value uses its bounding box clamped to 0.004
   * degrees. _captureMode itself is set to 0.
   */
  public void setPolygon(List<Point> polygon,int captureMode,int type,int mode)
  {
    _m300=0;
    _demPrecise =10.0f;
    _demTile=new DEMTile();
    _tableID = 0;
    _autoPlan=0;
    setMissionMode(mode);
    _captureMode = 0;
    _targetArea.clear();

    setMissionType(type);
    _flightHeight = 120.0f;
    _flightSpeed = 5.0f;

    _pointMode=0;
    _maxFlightSpeed=15.0f;
    if(type==0)
    {
      _horizonOverlap = 0.8f;
      _verticalOverlap = 0.7f;
      _cameraDirection = 0;
      _flightDirection = 0.0f;
      _cameraPitch = 45.0f;
    }
    else if(type==1)
    {
      _minBuildingHeight = 10.0f;
      _maxBuildingHeight = 100.0f;
      _cameraDirection = 0;
      _horizonOverlap = 0.8f;
      _verticalOverlap = 0.7f;
      _flightDirection = 0.0f;
      _cameraPitch=0.0f;
    }
    else  if((type==2) ||(type==3) ||(type==4))
    {
      // Height 60 and _horizonOverlap 60 at pitch 45 satisfy the radius = height × tan(pitch) rule
      // used by the linked setters, since tan 45° is 1.
      _horizonOverlap = 60.0f;
      _verticalOverlap = 0.5f;
      _cameraDirection = 36;
      _flightHeight = 60.0f;
      _flightDirection = 0.0f;
      _cameraPitch = 45.0f;
    }
    else if(type==5)
    {
      _horizonOverlap = 0.8f;
      _verticalOverlap = 0.7f;
      _cameraDirection = 0;
      _minBuildingHeight = 50.0f;
      _maxBuildingHeight = 50.0f;
      _flightDirection = 500.0f;
      _cameraPitch=0.0f;
    }
    else if(type==6)
    {
      _horizonOverlap = 60.0f;
      _verticalOverlap = 0.5f;
      _cameraDirection = 36;
      _minBuildingHeight = 50.0f;
      _maxBuildingHeight = 50.0f;
      _flightDirection = 500.0f;
      _flightHeight=60.0f;
      _cameraPitch=45.0f;
    }
    else if(type==7)
    {
      _cameraPitch = 20;
      _beePoint=new Point3D();
      _cameraDirection = 2;
      if(_missionMode==0) {
        _flightDirection = 0.0f;
        _verticalOverlap = 0.5f;
        _horizonOverlap = 70.0f;
      }
      else
      {
        _flightDirection = 500.0f;
        _horizonOverlap = 4;
        _verticalOverlap = 40.0f;
      }
    }
    else if(type==9)
    {
      if((_missionMode==0)||  (_missionMode==2))
      {
        _minBuildingHeight = -90.0f;
        _maxBuildingHeight = 0.0f;
        _cameraDirection = 6;
        _intervalMode = 3;
        _pointMode = 2;

        _halfBeeLength = 100.0f;
      }
      else
      {
        _pointMode = 1;
      }
      _horizonOverlap=0.5f;
      _verticalOverlap=2.0f;
    }

    if(type==7)
    {
      setCameraModel(new CameraModel("unknown",255,0,0,0,0,1.0,0,0));
    }
    else{
      setCameraModel(0);
    }

    if(captureMode==0) {
      int n_poi=polygon.size();
      // Type 9 and non-zero modes keep every polygon point as it is, including a closing point
      // that repeats the first.
      if((type==9) || (mode!=0))
      {
        for (int i = 0; i < n_poi; i++) {
          Point poi = polygon.get(i);
          _targetArea.add(new Point3D(poi.getLatitude(), poi.getLongitude(), 0));
        }
      }
      else
      {
        Point point0 = polygon.get(0);
        Point pointn = polygon.get(n_poi - 1);
        // A closing point within about 1e-5 degrees of the first (squared difference under 1e-10)
        // is dropped, roughly 1.1 m of latitude by ONE_METER_OFFSET. An empty polygon throws at
        // the get(0) above.
        double dlat = point0.getLatitude() - pointn.getLatitude();
        double dlng = point0.getLongitude() - pointn.getLongitude();

        // drop the closing point when it repeats the first one
        if (dlat * dlat + dlng * dlng < 100 * 1e-12) {
          n_poi = n_poi - 1;
        }

        for (int i = 0; i < n_poi; i++) {
          Point poi = polygon.get(i);
          _targetArea.add(new Point3D(poi.getLatitude(), poi.getLongitude(), 0));
        }
      }
    }
    else
    {
      // The starting values lie outside the valid coordinate ranges, so the first point sets all
      // four bounds.
      double lng_min=181,lng_max=-181,lat_min=91,lat_max=-91;
      for (int i=0;i<polygon.size();i++)
      {
        double lat=polygon.get(i).getLatitude();
        double lng=polygon.get(i).getLongitude();
        if(lng<lng_min)
          lng_min=lng;
        if(lng>lng_max)
          lng_max=lng;
        if(lat<lat_min)
          lat_min=lat;
        if(lat>lat_max)
          lat_max=lat;
      }

      double dlng=lng_max-lng_min;
      // Spans above 0.004 degrees, about 445 m of latitude, are cut to 0.004 around their middle:
      // 10.000 to 10.010 becomes 10.003 to 10.007.
      if(dlng>0.004)
      {
        double lngc=(lng_max+lng_min)/2.0;
        lng_max=lngc+0.002;
        lng_min=lngc-0.002;
      }
      // latc is taken from the full span before any clamp, and the clamp keeps the same middle.
      double latc=(lat_max+lat_min)/2.0;
      double dlat=lat_max-lat_min;
      if(dlat>0.004)
      {
        lat_max=latc+0.002;
        lat_min=latc-0.002;
      }


      if((type==9) || (mode!=0))
      {
        // lng_min + 3d equals lng_max, so this makes a two-point line across the clamped box at
        // its middle latitude.
        double d=(lng_max-lng_min)/3.0;
        _targetArea.add(new Point3D(latc, lng_min, 0));

        _targetArea.add(new Point3D(latc, lng_min+d*3.0, 0));
      }
      else {

        _targetArea.add(new Point3D(lat_max, lng_min, 0));
        _targetArea.add(new Point3D(lat_max, lng_max, 0));
        _targetArea.add(new Point3D(lat_min, lng_max, 0));
        _targetArea.add(new Point3D(lat_min, lng_min, 0));
      }
    }
    _flightStart=null;
    _flightEnd=null;
    _flightReverse=null;
    _markers.clear();
    // Centers EcefUtil on the new area before planWaypoint projects waypoints and planRoutine
    // plans.
    updateEcefParam();

    if(isWaypointMission()) {
      planWaypoint();
    }
    planRoutine();
  }

  /**
   * Saved to marker_ tables by saveMarkers and restored by read.
   */
  private ArrayList<Marker3d> _markers=new ArrayList<Marker3d>();

  public int getNumMarkers()
  {
    return  _markers.size();
  }
  public Marker3d getMarker(int idx)
  {
    return _markers.get(idx);
  }
  public void addMarker(Marker3d m)
  {
    _markers.add(m);
  }
  public void  removeMarker(int idx)
  {
    _markers.remove(idx);
  }
  /**
   * Uses indexOf, so the marker is found by equals; a marker not in the list changes nothing.
   */
  public void removeMarker(Marker3d m)
  {
    int idx=_markers.indexOf(m);
    if(idx>=0)
      _markers.remove(idx);
  }

  public void clearMarkers()
  {
    _markers.clear();
  }
  /**
   * Drops and recreates the table, so older marker tables without pitch and yaw gain those
   * columns. Names are bound as parameters, so quotes in a name can't break the statement.
   * Latitude and longitude keep nine decimals, the other values three.
   */
  public void saveMarkers(Context context)
  {
    if(_tableID==0) return ;
    SQLiteDatabase db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);
    String tableName=String.format("marker_%d",_tableID);
    db.execSQL(String.format("drop table if exists %s",tableName));
    String sql=String.format("create table if not exists %s(id integer primary key autoincrement,name text,latitude real,longitude real,altitude real,pitch real,yaw real);", tableName);
    db.execSQL(sql);
    sql =String.format("delete from %s",tableName);
    db.execSQL(sql);
    for (int i=0;i<_markers.size();i++)
    {
      Marker3d m=_markers.get(i);
      sql=String.format(Locale.US,"insert into %s(name,latitude,longitude,altitude,pitch,yaw) values(?,%.9f,%.9f,%.3f,%.3f,%.3f)",tableName,m.latitude,m.longitude,m.altitude,m.pitch,m.yaw);
      db.execSQL(sql,new Object[]{m.name});
    }
    db.close();
  }

  /**
   * Builds the part of route mode to fly, from its start fraction to its end fraction, as new
   * waypoint objects, reversed when the route's reverse flag is set. It returns an empty list when
   * there are no progress arrays, mode is above their length, start is not below end, or the route
   * is empty. The ends are cut inside a segment or snapped to waypoints and moved away from a
   * neighbour that is too close. Type 7 then gains a bee dance in front, and _m300 routes may gain
   * an extension point. Finally neighbouring turn radii are shrunk so they can't overlap.
   */
  public ArrayList<RockyWayPoint> getCurrentMission(int mode)
  {

    if ((_flightStart==null) || (mode>_flightStart.length)) return  (new ArrayList<RockyWayPoint>());
    if(_flightStart[mode-1]>=_flightEnd[mode-1])return  (new ArrayList<RockyWayPoint>());

    ArrayList<RockyWayPoint> waypoints=getRoutine(mode);
    int numWaypoint=waypoints.size();
    if(numWaypoint==0) return  (new ArrayList<RockyWayPoint>());
    boolean reverse=_flightReverse[mode-1];
    int promoteEnd=numWaypoint-1;
    double totalLength=0;
    for (int i=0;i<promoteEnd;i++)
    {
      RockyWayPoint wp1=waypoints.get(i);
      RockyWayPoint wp2=waypoints.get(i+1);
      totalLength+=RockyWayPoint.dist(wp1,wp2);
    }
    // The fractions become lengths: segments of 100 and 100 with start 0.25 and end 1.0 give 50
    // and 200.
    double startLength=totalLength*_flightStart[mode-1];
    double endLength=totalLength*_flightEnd[mode-1];
    double accumLen=0;
    int startPoint=0;


    // These are new objects, so moving them leaves the route's own first and last waypoints
    // unchanged.
    RockyWayPoint newstart=new RockyWayPoint(waypoints.get(0));
    RockyWayPoint newend=new RockyWayPoint(waypoints.get(promoteEnd));
    for (int i=0;i<promoteEnd;i++) {
      RockyWayPoint wp1=waypoints.get(i);
      RockyWayPoint wp2=waypoints.get(i+1);
      double dx=wp2.east-wp1.east;
      double dy=wp2.north-wp1.north;
      double dz=wp2.altitude-wp1.altitude;
      double d =Math.sqrt(dx*dx+dy*dy+dz*dz);
      double an=accumLen+d;
      // The first segment whose far end reaches startLength holds the start. In the example above,
      // segment 0 reaches 100 ≥ 50, so the start lies 50 along it.
      if(an>=startLength)
      {
        startPoint=i;

        // Kept for startCapture: the segment holding the start and the route length before it.
        _firstWaypoint=i;
        _firstWaypointLength=accumLen;
        // Segments under 0.2, and every segment of types 2, 3, 4 and 6, start at the segment's
        // first waypoint instead of an interpolated point.
        if((d<0.2) || (_missionType==2) ||  (_missionType==3)||  (_missionType==4)||  (_missionType==6)){
          newstart.east=wp1.east;
          newstart.north=wp1.north;
          newstart.altitude=wp1.altitude;
        }
        else {
          double r = (startLength - accumLen);
          newstart.east = wp1.east + dx / d * r;
          newstart.north = wp1.north + dy / d * r;
          newstart.altitude = wp1.altitude + dz / d * r;
        }
        // Type 9 starts only on whole waypoints: a start inside the segment jumps to its far
        // waypoint, and accumLen and startPoint advance with it.
        if((_missionType==9) &&(startLength>accumLen))
        {
          newstart.east=wp2.east ;
          newstart.north=wp2.north ;
          newstart.altitude=wp2.altitude ;
          accumLen=an;
          startPoint=i+1;
        }
        break;
      }
      accumLen=an;
    }

    // accumLen carries over from the loop above, so it already holds the length before startPoint.
    // In the example the end loop reaches i = 1, the last segment, and r = 200 - 100 puts the end
    // on the last waypoint.
    int endPoint=promoteEnd;
    for (int i=startPoint;i<promoteEnd;i++) {
      RockyWayPoint wp1=waypoints.get(i);
      RockyWayPoint wp2=waypoints.get(i+1);
      double dx=wp2.east-wp1.east;
      double dy=wp2.north-wp1.north;
      double dz=wp2.altitude-wp1.altitude;
      double d =Math.sqrt(dx*dx+dy*dy+dz*dz);
      // The last segment always ends the search, so endPoint never passes the last index.
      if((i==(numWaypoint-2))||((accumLen+d)>endLength)) {
        endPoint=i+1;

        _lastWaypointLength=accumLen;
        _lastWaypoint=i;
        if((d<0.2) || (_missionType==2) ||  (_missionType==3)||  (_missionType==4)||  (_missionType==6)) {
          newend.east=wp2.east;
          newend.north=wp2.north;
          newend.altitude=wp2.altitude;
        }
        else {
          double r = (endLength - accumLen);
          newend.east = wp1.east + dx / d * r;
          newend.north = wp1.north + dy / d * r;
          newend.altitude = wp1.altitude + dz / d * r;
        }
        // Type 9 ends on whole waypoints: an end inside the segment falls back to its first
        // waypoint, and endPoint drops by one.
        if((_missionType==9) && ((accumLen+d)>endLength))
        {
          newend.east=wp1.east ;
          newend.north=wp1.north ;
          newend.altitude=wp1.altitude ;
          endPoint--;
        }
        break;
      }
      accumLen+=d;
    }
    // east, north and altitude were edited above; revProjPoint brings latitude and longitude in
    // line with them.
    EcefUtil.revProjPoint(newstart);
    EcefUtil.revProjPoint(newend);

    int pointMode;
    // Type 9 always keeps each waypoint's own action; other types follow _pointMode.
    if(_missionType==9) pointMode=1;
    else   pointMode=_pointMode;

    ArrayList<RockyWayPoint> currentRoute=new ArrayList<RockyWayPoint>();

    // Walks from endPoint down to startPoint. Unless pointMode is 1, each point takes the action
    // of the waypoint before it in route order, and the last point flown gets 0. Each segment thus
    // keeps its forward-flight action at whichever end is reached first.
    if(reverse) {
      for (int i=endPoint;i>=startPoint;i--)
      {
        RockyWayPoint indexPoint=waypoints.get(i);
        double pos[]= new double[3];
        // Type 9 keeps its waypoints exactly, with no moved ends and no thinning.
        if((_missionType==9))
        {
          pos[0]=indexPoint.latitude;
          pos[1]=indexPoint.longitude;
          pos[2]=indexPoint.altitude;
        }
        else {
          // A cut end that lands too near its neighbouring waypoint is pushed out along the same
          // line to max(1.5 × its radius, 3). With radius 1 and a distance of 1, it ends up 3 from
          // the neighbour.
          if (i == startPoint) {
            RockyWayPoint nextPoint = waypoints.get(i + 1);
            double d = RockyWayPoint.dist(nextPoint, newstart);
            double r = newstart.radius * 1.5;
            if (r < 3) r = 3;
            if (d < r) {
              double px = (newstart.east - nextPoint.east) / d;
              double py = (newstart.north - nextPoint.north) / d;
              newstart.east = nextPoint.east + px * r;
              newstart.north = nextPoint.north + py * r;
              EcefUtil.revProjPoint(newstart);
            }
            pos[0] = newstart.latitude;
            pos[1] = newstart.longitude;
            pos[2] = newstart.altitude;
          } else if (i == endPoint) {
            RockyWayPoint nextPoint = waypoints.get(i - 1);
            double d = RockyWayPoint.dist(nextPoint, newend);
            double r = newend.radius * 1.5;
            if (r < 3) r = 3;
            if (d < r) {
              double px = (newend.east - nextPoint.east) / d;
              double py = (newend.north - nextPoint.north) / d;
              newend.east = nextPoint.east + px * r;
              newend.north = nextPoint.north + py * r;
              EcefUtil.revProjPoint(newend);
            }
            pos[0] = newend.latitude;
            pos[1] = newend.longitude;
            pos[2] = newend.altitude;
          }
          else
          {
            // Inner waypoints within 2 of the last point added are dropped. The first pass always
            // takes an end branch, so currentRoute is not empty here.
            RockyWayPoint lastPoint = currentRoute.get(currentRoute.size() - 1);
            if (RockyWayPoint.dist(lastPoint,indexPoint)<2.0)
            	continue;
            pos[0]=indexPoint.latitude;
            pos[1]=indexPoint.longitude;
            pos[2]=indexPoint.altitude;
          }
        }

        RockyWayPoint rockyWayPoint =new RockyWayPoint(pos[0],pos[1],pos[2]);
        rockyWayPoint.pitch=indexPoint.pitch;
        rockyWayPoint.direction=indexPoint.direction;
        rockyWayPoint.radius=indexPoint.radius;
        rockyWayPoint.pathmode=indexPoint.pathmode;
        if(pointMode==1)
        {
          rockyWayPoint.action =indexPoint.action;
          rockyWayPoint.param=indexPoint.param;
        }
        else if(i>startPoint)
        {
          rockyWayPoint.action =waypoints.get(i-1).action;
          rockyWayPoint.param=waypoints.get(i-1).param;
        }
        else {
          rockyWayPoint.action = 0;
          rockyWayPoint.param=0;
        }
        EcefUtil.projPoint(rockyWayPoint);
        currentRoute.add(rockyWayPoint);
      }
    }
    else{
      for (int i=startPoint;i<=endPoint;i++)
      {
        RockyWayPoint indexPoint=waypoints.get(i);
        double pos[]= new double[3];
        if((_missionType==9))
        {
          pos[0]=indexPoint.latitude;
          pos[1]=indexPoint.longitude;
          pos[2]=indexPoint.altitude;
        }
        else {
          if (i == startPoint) {
            RockyWayPoint nextPoint = waypoints.get(i + 1);
            double d = RockyWayPoint.dist(nextPoint, newstart);
            double r = newstart.radius * 1.5;
            if (r < 3) r = 3;
            if (d < r) {
              double px = (newstart.east - nextPoint.east) / d;
              double py = (newstart.north - nextPoint.north) / d;
              newstart.east = nextPoint.east + px * r;
              newstart.north = nextPoint.north + py * r;
              EcefUtil.revProjPoint(newstart);
            }
            pos[0] = newstart.latitude;
            pos[1] = newstart.longitude;
            pos[2] = newstart.altitude;
          } else if (i == endPoint) {
            RockyWayPoint nextPoint = waypoints.get(i - 1);
            double d = RockyWayPoint.dist(nextPoint, newend);
            double r = newend.radius * 1.5;
            if (r < 3) r = 3;
            if (d < r) {
              double px = (newend.east - nextPoint.east) / d;
              double py = (newend.north - nextPoint.north) / d;
              newend.east = nextPoint.east + px * r;
              newend.north = nextPoint.north + py * r;
              EcefUtil.revProjPoint(newend);
            }
            pos[0] = newend.latitude;
            pos[1] = newend.longitude;
            pos[2] = newend.altitude;
          }
          else
          {
            RockyWayPoint lastPoint = currentRoute.get(currentRoute.size() - 1);
            if (RockyWayPoint.dist(lastPoint,indexPoint)<2.0)
              continue;
            pos[0]=indexPoint.latitude;
            pos[1]=indexPoint.longitude;
            pos[2]=indexPoint.altitude;
          }

        }

        RockyWayPoint rockyWayPoint =new RockyWayPoint(pos[0],pos[1],pos[2]);
        rockyWayPoint.pitch=indexPoint.pitch;
        rockyWayPoint.direction=indexPoint.direction;
        rockyWayPoint.radius=indexPoint.radius;
        rockyWayPoint.pathmode=indexPoint.pathmode;
        // Forward order: each point keeps its own action, except that the last one gets 0 unless
        // pointMode is 1.
        if((i<endPoint) || (pointMode==1))
        {
          rockyWayPoint.action =indexPoint.action;
          rockyWayPoint.param=indexPoint.param;
        }
        else {
          rockyWayPoint.action = 0;
          rockyWayPoint.param=0;
        }
        EcefUtil.projPoint(rockyWayPoint);
        currentRoute.add(rockyWayPoint);
      }
    }
    // With capture mode 1 and at least two points, the first and last actions are replaced by 64
    // and 128, after all the copying above.
    if((_captureMode==1) && (currentRoute.size()>1))
    {
      currentRoute.get(0).action = 64;
      currentRoute.get(currentRoute.size()-1).action = 128;
    }

    if(currentRoute.size()>0) {
      if (_missionType == 7) {
        RockyWayPoint wp0 = currentRoute.get(0);
        double beeMax[] = new double[4];
        double beeX = _beePoint.latitude;
        double beeY = _beePoint.longitude;
        // With no bee point set, it goes behind the first waypoint at twice the larger of the bee
        // dance's half-length and turn radius, in meters.
        if((beeX==0) && (beeY==0)) {

          // The heading opposite the first waypoint's, in the same latitude-first convention, so
          // cos moves latitude and sin moves longitude below.
          double mdir = Math.toRadians(wp0.direction + 180.0);
          double offset = _halfBeeLength * 2.0 * ONE_METER_OFFSET;
          if(wp0.radius>_halfBeeLength)
            offset= wp0.radius * 2.0 * ONE_METER_OFFSET;
          double ddx = Math.cos(mdir) * offset;
          double ddy = Math.sin(mdir) * offset;
          beeX = wp0.latitude + ddx;
          beeY = wp0.longitude + ddy;
        }
        // The heading from the bee point to the first waypoint, atan2(dLongitude, dLatitude) in
        // degrees, handed to addBeeDance.
        double beeDir = Math.toDegrees(Math.atan2(wp0.longitude - beeY, wp0.latitude - beeX));

        // Box of half-width twice the bee dance's half-length in meters around the bee point, in
        // longitude/latitude order, for the terrain lookup.
        beeMax[0] = beeY - _halfBeeLength * 2.0f * ONE_METER_OFFSET;
        beeMax[1] = beeX - _halfBeeLength * 2.0f * ONE_METER_OFFSET;
        beeMax[2] = beeY + _halfBeeLength * 2.0f * ONE_METER_OFFSET;
        beeMax[3] = beeX + _halfBeeLength * 2.0f * ONE_METER_OFFSET;
        // Clearance height: the highest DEM value in the box or along the line from the bee point
        // to the first waypoint, plus _flightHeight. With terrain up to 300 and height 120 it is
        // 420. beeHeight below ends up as the larger of this and the first waypoint's altitude.
        double intersectHeight = Math.max(_demTile.getMaxHeightBox(beeMax), _demTile.getMaxHeightLine(beeX, beeY, wp0.latitude, wp0.longitude)) + _flightHeight;
        double beeHeight = wp0.altitude;
        if (beeHeight >= intersectHeight)
          beeHeight = wp0.altitude;
        else
          beeHeight = intersectHeight;
        // The bee dance points go in front of the route, in the order addBeeDance returns them.
        RockyWayPoint bees[] = addBeeDance(beeX, beeY, beeHeight, beeDir);
        for (int i = 0; i < bees.length; i++) {
          currentRoute.add(i, bees[i]);
        }
        // If the dance ends more than 2 above the first waypoint, one more point is added right
        // after the dance. It sits at bee height, offset 2 × ONE_METER_OFFSET degrees in both
        // latitude and longitude from the first waypoint, with no action.
        if(beeHeight>(wp0.altitude+2.0)) {
          RockyWayPoint lastCarrot = new RockyWayPoint(wp0);
          lastCarrot.latitude += 2 * ONE_METER_OFFSET;
          lastCarrot.longitude += 2 * ONE_METER_OFFSET;
          lastCarrot.altitude = beeHeight;
          lastCarrot.action=0;
          lastCarrot.param=0;
          currentRoute.add(bees.length,lastCarrot);
        }
      }
      else if((_m300==1)  &&(currentRoute.size()>2))
      {
        // For types 2, 3, 4 and 6, when the second-to-last point has pathmode 2, a point is
        // appended at right angles to the last heading. It lies one runway from the last point:
        // _horizonOverlap, or the orbit radius for types 2 and 4.
        if((_missionType==2) ||(_missionType==3)||(_missionType==4) ||(_missionType==6))
        {
          RockyWayPoint last = currentRoute.get(currentRoute.size() - 1);
          RockyWayPoint prev = currentRoute.get(currentRoute.size() - 2);
          if ((prev.pathmode == 2)) {
            RockyWayPoint extendWp = new RockyWayPoint();
            double runway = _horizonOverlap;
            if((_missionType==2) ||(_missionType==4) )
            {
              Point3D center=getOrbitCenter();
              runway=center.altitude;
            }
            // The turn between the last two headings is wrapped into -180..180. A last heading of
            // 10 after 350 gives -340, then 20, a positive turn, so the new heading is 10 - 90 =
            // -80, wrapped to 280.
            double pathDirection=last.direction-prev.direction;
            if (pathDirection< -180.0)	pathDirection+= 360.0;
            if(pathDirection>180.0)	pathDirection-=360.0f;
            double direction = 0;
            if(pathDirection> 0)
            {
              direction=last.direction-90.0f;
            }
            else
            {
              direction=last.direction+90.0f;
            }
            if (direction< 0.0)	direction+= 360.0;
            if(direction>360.0)	direction-=360.0f;
            // sin drives east and cos drives north, so heading 0 moves only north and 90 only
            // east.
            extendWp.east = last.east + runway * Math.sin(Math.toRadians(direction));
            extendWp.north = last.north + runway * Math.cos(Math.toRadians(direction));
            extendWp.altitude=last.altitude;
            extendWp.pitch = -90.0f;
            extendWp.direction = direction;
            extendWp.radius = 0.2f;
            extendWp.pathmode = 3;
            extendWp.action=0;
            extendWp.param=0;
            EcefUtil.revProjPoint(extendWp);
            currentRoute.add(extendWp);
          }
        }
      }
    }

    // Neighbouring turn radii that together reach the dist2 distance between their points are cut
    // to half that distance minus 0.2, but not below 0.2. Points 10 apart with radii 6 and 6 both
    // get 4.8; points 0.6 apart get 0.2.
    for (int i=0; i < (currentRoute.size() - 1); i++) {
      RockyWayPoint  p1=currentRoute.get(i);
      RockyWayPoint  p2=currentRoute.get(i+1);
      double d=RockyWayPoint.dist2(p1,p2);
      if((p1.radius+p2.radius)>=d)
      {
        double dr=d*0.5-0.2;
        if(dr<0.2) dr=0.2;
        if(p1.radius>dr) p1.radius=dr;
        if(p2.radius>dr) p2.radius=dr;
      }
    }
    return  currentRoute;
  }

  /**
   * _flightBreak holds the last known aircraft position for each route. The three arrays hold each
   * route's start fraction, end fraction (0 to 1 of its length) and reverse flag. initStartEnd
   * keeps all four the same length as _planRoutines.
   */
  private List<RockyWayPoint> _flightBreak=new ArrayList<RockyWayPoint>();
  private  double _flightStart[];
  private double _flightEnd[];
  private boolean _flightReverse[];
  private ArrayList< ArrayList<RockyWayPoint> > _planRoutines = new ArrayList< ArrayList<RockyWayPoint> >();
  /**
   * 0 means the plan has no project yet, and save then creates one. _kmlTableID and _demTableID
   * may name another project's kml and dem tables.
   */
  private int _tableID=0;
  private int _kmlTableID=0;
  private int _demTableID=0;
  private boolean _canEdit=true;

  /**
   * Capture tracker, set by startCapture and advanced by updateCapture. It holds the current
   * segment index, the route length before that segment, the length along the route, the length
   * within the segment, and the time of the last update in milliseconds.
   */
  private int _currentWayPoint=-1;
  private double _currentWaypointLength=0;
  private double _currentLength;
  private double _currentLengthInWaypoint=0;
  private long _currentTakenTime=0;
  /**
   * Recorded by getCurrentMission: the segments holding the cut start and end, with the route
   * length before each.
   */
  private int _firstWaypoint=-1,_lastWaypoint=-1;
  private double _firstWaypointLength=0,_lastWaypointLength=0;

  /**
   * Only a null array or a change in route count rebuilds them, with start 0, end 1, no reverse
   * and a blank break point. Otherwise replanning keeps the stored progress.
   */
  private void initStartEnd()
  {
    int numberRoutine=_planRoutines.size();
    if(_flightStart==null)
    {
      _flightStart = new double[numberRoutine];
      _flightEnd = new double[numberRoutine];
      _flightReverse = new boolean[numberRoutine];
      _flightBreak.clear();
      for (int i = 0; i < numberRoutine; i++) {
        _flightStart[i] = 0;
        _flightEnd[i] = 1.0;
        _flightReverse[i] = false;
        _flightBreak.add(new RockyWayPoint());
      }
    }
    else if(_flightStart.length!=numberRoutine)
    {
      _flightStart = new double[numberRoutine];
      _flightEnd = new double[numberRoutine];
      _flightReverse = new boolean[numberRoutine];
      _flightBreak.clear();
      for (int i = 0; i < numberRoutine; i++) {
        _flightStart[i] = 0;
        _flightEnd[i] = 1.0;
        _flightReverse[i] = false;
        _flightBreak.add(new RockyWayPoint());
      }
    }
  }
  /**
   * Returns 0 without locking when there are no arrays or mode exceeds their length.
   */
  public double getStartPoint(int mode)
  {
    if ((_flightStart==null) || (mode>_flightStart.length)) return 0;
    lockFLight.lock();
    double val=_flightStart[mode-1];
    lockFLight.unlock();
    return val;
  }
  /**
   * Returns the stored break point when checkGpsCoordinate accepts it. Otherwise it returns the
   * route's end for reverse flight or its start for forward flight.
   */
  public RockyWayPoint getBreakPoint(int mode)
  {
    if(mode>_flightBreak.size()) return null;
    RockyWayPoint p=_flightBreak.get(mode-1);
    if((p!=null) && AMapUtil.checkGpsCoordinate(p.latitude ,p.longitude )){
      return p;
    }
    else{
      if(_flightReverse[mode-1])
      {
        return getRoutinePointByPercent(mode,1.0);
      }
      else{
        return getRoutinePointByPercent(mode,0.0);
      }
    }
  }
  /**
   * Percent 0 gives the first waypoint's position and heading and percent 1 the last's; both read
   * two waypoints, so the route needs at least two. Other values walk the 3D segment lengths to
   * the point at that fraction and interpolate the heading along the shorter turn. From 10 toward
   * 350, the difference 340 wraps to -20; three quarters along the segment gives 10 - 15 = -5,
   * returned as 355.
   */
  public RockyWayPoint getRoutinePointByPercent(int mode,double percent)
  {
    RockyWayPoint interpolatePoint=new RockyWayPoint();
    ArrayList<RockyWayPoint> waypoints=getRoutine(mode);
    if(waypoints==null) return null;
    int n_wp=waypoints.size();
    if(n_wp==0) return null;
    if(percent==0)
    {
      RockyWayPoint wp=waypoints.get(0);
      RockyWayPoint nextp=waypoints.get(1);
      interpolatePoint.latitude =wp.latitude ;
      interpolatePoint.longitude =wp.longitude ;
      interpolatePoint.altitude =wp.altitude;
      interpolatePoint.direction =wp.direction;
    }
    else if(percent==1)
    {
      RockyWayPoint wp=waypoints.get(n_wp-2);
      RockyWayPoint nextp=waypoints.get(n_wp-1);
      interpolatePoint.latitude =nextp.latitude ;
      interpolatePoint.longitude =nextp.longitude ;
      interpolatePoint.altitude =nextp.altitude;
      interpolatePoint.direction =nextp.direction;
    }
    else {
      double totalLength = 0;
      for (int i = 0; i < (waypoints.size() - 1); i++) {
        RockyWayPoint wp1 = waypoints.get(i);
        RockyWayPoint wp2 = waypoints.get(i + 1);
        totalLength += RockyWayPoint.dist(wp1, wp2);
      }

      double v=totalLength * percent;
      double accumLen=0;

      for (int i = 0; i < (waypoints.size() - 1); i++) {
        RockyWayPoint wp1 = waypoints.get(i);
        RockyWayPoint wp2 = waypoints.get(i + 1);
        double dx=wp2.east - wp1.east;
        double dy=wp2.north - wp1.north;
        double dz=wp2.altitude - wp1.altitude;
        double d =Math.sqrt(dx*dx+dy*dy+dz*dz);
        double naccum=accumLen+d;
        if(naccum>=v) {
          interpolatePoint.east =wp1.east+(dx/d)*(v-accumLen);
          interpolatePoint.north =wp1.north+(dy/d)*(v-accumLen);
          interpolatePoint.altitude =wp1.altitude+(dz/d)*(v-accumLen);
          double dirdiff=wp2.direction-wp1.direction;
          if(dirdiff<-180) dirdiff=dirdiff+360;
          if(dirdiff>180) dirdiff=dirdiff-360;
          interpolatePoint.direction =wp1.direction+(dirdiff/d)*(v-accumLen);
          EcefUtil.revProjPoint(interpolatePoint);
          break;
        }
        accumLen=naccum;
      }
    }
    if(interpolatePoint.direction <0.0)
      interpolatePoint.direction +=360.0;
    return interpolatePoint;
  }

  public double getEndPoint(int mode)
  {
    if ((_flightEnd==null) || (mode>_flightEnd.length)) return 0;
    lockFLight.lock();
    double val=_flightEnd[mode-1];
    lockFLight.unlock();
    return val;
  }
  /**
   * No null or range check here or in setEndPoint: call them only after initStartEnd has sized the
   * arrays, with mode counting from 1.
   */
  public void setStartPoint(int mode, double pos)
  {
    lockFLight.lock();
    _flightStart[mode-1]=pos;
    lockFLight.unlock();
  }
  public void setEndPoint(int mode, double pos)
  {
    lockFLight.lock();
    _flightEnd[mode-1]=pos;
    lockFLight.unlock();
  }

  /**
   * Sum of dist over consecutive waypoints; a missing route or a single waypoint gives 0.
   */
  public double getFlightLength(int routineID)
  {
    ArrayList<RockyWayPoint> waypoints=getRoutine(routineID);
    if(waypoints==null) return 0;
    double flightLength=0;
    for (int i = 0; i <  (waypoints.size() - 1); i++) {
      RockyWayPoint wp1 = waypoints.get(i);
      RockyWayPoint wp2 = waypoints.get(i + 1);
      flightLength += RockyWayPoint.dist(wp1, wp2);
    }
    return flightLength;
  }

  /**
   * Length of route mode between its start and end fractions. For types 2, 3, 4 and 6, only
   * segments with pathmode 2 at either end count. Segments of 100, 100 and 100 with start 0.1 and
   * end 0.9 cover 30 to 270: 70 of the first, all of the second and 70 of the third, 240 in all.
   */
  public double getCaptureLength(int mode)
  {
    ArrayList<RockyWayPoint> waypoints=getRoutine(mode);
    if(waypoints==null) return 0;
    double flightLength=0;
    for (int i = 0; i <  (waypoints.size() - 1); i++) {
      RockyWayPoint wp1 = waypoints.get(i);
      RockyWayPoint wp2 = waypoints.get(i + 1);
      flightLength += RockyWayPoint.dist(wp1, wp2);
    }
    double startLength=flightLength*_flightStart[mode-1];
    double endLength=flightLength*_flightEnd[mode-1];
    double accumLen=0;
    double captureLength=0;
    for (int i = 0; i <  (waypoints.size() - 1); i++) {
      RockyWayPoint wp1 = waypoints.get(i);
      RockyWayPoint wp2 = waypoints.get(i + 1);
      double d = RockyWayPoint.dist(wp1, wp2);
      if(accumLen>startLength) {
        if((accumLen+d)<endLength) {
          if((_missionType==2) ||(_missionType==3)||(_missionType==4) ||(_missionType==6))
          {
            if((wp1.pathmode==2) ||(wp2.pathmode==2))
              captureLength+=d;
          }
          else
            captureLength+=d;
        }
        else
        {
          double r=endLength-accumLen;
          if((_missionType==2) ||(_missionType==3)|| (_missionType==4)||(_missionType==6))
          {
            if((wp1.pathmode==2) ||(wp2.pathmode==2))
              captureLength+=r;
          }
          else
            captureLength+=r;
        }
      }
      else if( (accumLen+d)>startLength )
      {
        double r=accumLen+d-startLength;
        if((_missionType==2) || (_missionType==3)||(_missionType==4) ||(_missionType==6))
        {
          if((wp1.pathmode==2) ||(wp2.pathmode==2))
            captureLength+=r;
        }
        else
          captureLength+=r;
      }
      accumLen+=d;
      if(accumLen>endLength)
        break;
    }
    return captureLength;
  }

  /**
   * k is focal length over pixel size, so height / k is the ground size of one pixel looking
   * straight down, and dividing by cos(pitch) gives the oblique size. Focal 8.8 and pixel 0.002345
   * give k of about 3752.7. At height 120 that is about 0.032 per pixel straight down and 0.045 at
   * pitch 45.
   */
  public double getGroundResolution(int mode)
  {
    double k=_cameraModel.focal_length/_cameraModel.pixel_size;
    double verticalResolution=_flightHeight/k;
    double obliqueResolution=_flightHeight/Math.cos(Math.toRadians(_cameraPitch))/k;
    // Type 0 with mission mode 0 returns the vertical value for camera direction 0 or 1 with mode
    // 0, and for directions other than 0, 1 and 2. Direction 2, directions 0 and 1 with another
    // mode, and other mission modes return the oblique value. Type 7 returns vertical, and all
    // other types return oblique.
    if(_missionType==0)
    {
      if(_missionMode==0)
      {
        if((_cameraDirection==0)||(_cameraDirection==1))
        {
          if(mode==0) return verticalResolution;
        }
        else if(_cameraDirection==2)
          return obliqueResolution;
        else
          return verticalResolution;
      }
      return obliqueResolution;
    }
    if(_missionType==7)
      return verticalResolution;
    return obliqueResolution;
  }

  /**
   * Mean latitude and longitude of the target points, or of every route waypoint when there are
   * none; with neither it returns (0, 0).
   */
  public RockyLatLng getTargetCenter()
  {
    int numArea=_targetArea.size();
    double centerX=0;
    double centerY=0;
    if(numArea>0) {
      for (int i = 0; i < numArea; i++) {
        Point3D gpsCoord= _targetArea.get(i);
        centerX += gpsCoord.latitude ;
        centerY += gpsCoord.longitude ;
      }
    }
    else
    {
      numArea=0;
      for (int i=0;i<_planRoutines.size();i++)
      {
        ArrayList<RockyWayPoint> rw=_planRoutines.get(i);
        for (int j=0;j<rw.size();j++)
        {
          RockyWayPoint p=rw.get(j);
          centerX += p.latitude ;
          centerY += p.longitude ;
          numArea++;
        }
      }
    }
    if(numArea>0) {
      centerX /= numArea;
      centerY /= numArea;
    }

    return new RockyLatLng(centerX,centerY);
  }

  /**
   * Bounding box of route 1 as minimum latitude, minimum longitude, latitude span and longitude
   * span; an empty route gives all zeros.
   */
  public double[] getTargetExtent()
  {
    ArrayList<RockyWayPoint> wpoints=getRoutine(1);
    double minx=0;
    double miny=0;
    double maxx=0;
    double maxy=0;
    int numArea=wpoints.size();
    for (int i=0;i<numArea;i++)
    {
      double centerY =wpoints.get(i).longitude ;
      double centerX =wpoints.get(i).latitude ;
      if(i==0)
      {
        miny=maxy=centerY;
        minx=maxx=centerX;
      }
      else
      {
        if(centerX<minx) minx=centerX;
        if(centerX>maxx) maxx=centerX;
        if(centerY<miny) miny=centerY;
        if(centerY>maxy) maxy=centerY;
      }
    }
    double extent[]=new double[4];
    extent[0]=minx;
    extent[1]=miny;
    extent[2]=maxx-minx;
    extent[3]=maxy-miny;
    return extent;
  }

  /**
   * Same layout, taken from the first placemark's polygon. A point placemark gives all zeros, and
   * an empty placemark list throws.
   */
  public double[] getKmlExtent()
  {
    double minx=0;
    double miny=0;
    double maxx=0;
    double maxy=0;
    List<Point> polygon = _kmlData.get(0).getPolygon();
    if(polygon!=null) {
      int numArea = polygon.size();
      for (int i = 0; i < numArea; i++) {
        Point wp = polygon.get(i);
        double centerY = wp.getLongitude();
        double centerX = wp.getLatitude();
        if(i==0)
        {
          miny=maxy=centerY;
          minx=maxx=centerX;
        }
        else
        {
          if(centerX<minx) minx=centerX;
          if(centerX>maxx) maxx=centerX;
          if(centerY<miny) miny=centerY;
          if(centerY>maxy) maxy=centerY;
        }
      }
    }
    double extent[]=new double[4];
    extent[0]=minx;
    extent[1]=miny;
    extent[2]=maxx-minx;
    extent[3]=maxy-miny;
    return extent;
  }

  /**
   * Span of the route's projected east coordinates; a missing or one-point route gives 0.
   * getTargetHeight below does the same with north.
   */
  public double getTargetWidth(int mode)
  {
    ArrayList<RockyWayPoint> wpoints=getRoutine(mode);
    if(wpoints==null) return 0;
    double minx=0;
    double maxx=0;
    int numArea=wpoints.size();
    for (int i=0;i<numArea;i++)
    {
      double centerX =wpoints.get(i).east ;
      if(i==0)
      {
        minx=maxx=centerX;
      }
      else
      {
        if(centerX<minx) minx=centerX;
        if(centerX>maxx) maxx=centerX;
      }
    }
    return maxx-minx;
  }
  public double getTargetHeight(int mode)
  {
    ArrayList<RockyWayPoint> wpoints=getRoutine(mode);
    if(wpoints==null) return 0;
    double miny=0;
    double maxy=0;
    int numArea=wpoints.size();
    for (int i=0;i<numArea;i++)
    {
      double centerY =wpoints.get(i).north ;
      if(i==0)
      {
        miny=maxy=centerY;
      }
      else
      {
        if(centerY<miny) miny=centerY;
        if(centerY>maxy) maxy=centerY;
      }
    }
    return maxy-miny;
  }

  /**
   * Spacing between shots. Without a target area it comes from the first route 1 waypoint with
   * action 16 (param × speed) or 32 (param), else it is the speed. Grid types 0, 1 and 5 use the
   * image footprint. Types 3 and 6 divide the circumference of radius _horizonOverlap by
   * _cameraDirection, and types 2 and 4 divide that of the orbit radius: radius 60 with 36 shots
   * gives about 10.47. Type 7 multiplies speed by _cameraDirection.
   */
  public double getCaptureDistance(int mode)
  {

    if(_targetArea.isEmpty())
    {
      if(_planRoutines.size()>0)
      {
        List<RockyWayPoint> routine = _planRoutines.get(0);
        for (int i=0;i<routine.size();i++)
        {
          RockyWayPoint rp=routine.get(i);
          if(rp.action==16)
          {
            return rp.param * _flightSpeed;
          }
          else if(rp.action == 32)
          {
            return rp.param;
          }
        }
      }
      return _flightSpeed;

    }

    if((_missionType==0)||(_missionType==1) ||(_missionType==5))
    {
      // Sensor size × (1 - overlap) × height / focal length is the ground step. A 4000 × 3000
      // sensor with pixel 0.00154, focal 3.56, height 120 and overlap 0.8 gives about 41.5 across
      // the width and 31.1 along the height. Steps under 2 are raised to 2, and modes other than 1
      // stretch the step by 1 / cos(pitch).
      double fw=_cameraModel.width *_cameraModel.pixel_size ;
      double fh=_cameraModel.height *_cameraModel.pixel_size ;

      double captureWidth=(1.0-_horizonOverlap)*_flightHeight/_cameraModel.focal_length *fw;
      double captureHeight=(1.0-_horizonOverlap)*_flightHeight/_cameraModel.focal_length *fh;
      if(captureWidth<2.0) captureWidth=2.0;
      if(captureHeight<2.0) captureHeight=2.0;
      double k2=1.0/Math.cos(Math.toRadians(_cameraPitch));
      if(_cameraDirection==1)
      {
        if(mode==1)
          return captureWidth;
        else
          return captureWidth*k2;
      }
      else
      {
        if(mode==1)
          return captureHeight;
        else
          return captureHeight*k2;
      }
    }
    else  if((_missionType==3) ||(_missionType==6))
    {
      return (2.0*Math.PI* _horizonOverlap)/_cameraDirection;
    }
    else  if((_missionType==2) ||(_missionType==4))
    {
      Point3D center=getOrbitCenter();
      return (2.0*Math.PI* center.altitude)/_cameraDirection;
    }
    else if(_missionType==7)
    {
      return _flightSpeed * (float)_cameraDirection;
    }

    return _flightSpeed;
  }
  /**
   * Sets EcefUtil's center to the mean latitude, longitude and altitude of the target points, or
   * of every route waypoint when there is no area, or to (0, 0, 0) when there is neither. Route
   * waypoints are projected here only when there is no area.
   */
  private void updateEcefParam()
  {
    double pos[]={0,0,0};

    int num_target=_targetArea.size();
    if(num_target>0) {
      for (int i = 0; i < num_target; i++) {
        Point3D p0 = _targetArea.get(i);
        pos[0] += p0.latitude;
        pos[1] += p0.longitude;
        pos[2] += p0.altitude;
      }
    }
    else
    {
      num_target=0;
      for (int i = 0; i < _planRoutines.size(); i++) {
        ArrayList<RockyWayPoint> rwp = _planRoutines.get(i);
        Log.d(Tag,String.format("rout size=%d",rwp.size()));
        for (int j = 0; j < rwp.size(); j++) {
          RockyWayPoint wp = rwp.get(j);
          pos[0] += wp.latitude;
          pos[1] += wp.longitude;
          pos[2] += wp.altitude;
          num_target++;
        }
      }
    }
    if(num_target>0) {
      for (int i = 0; i < 3; i++) {
        pos[i] /= num_target;
      }
    }
    EcefUtil.setCenter(pos[0], pos[1], pos[2]);
    if(_targetArea.isEmpty()) {
      for (int i = 0; i < _planRoutines.size(); i++) {
        ArrayList<RockyWayPoint> rwp = _planRoutines.get(i);
        for (int j = 0; j < rwp.size(); j++) {
          RockyWayPoint wp = rwp.get(j);
            EcefUtil.projPoint(wp);
        }
      }
    }
  }
  /**
   * Takes the id after the highest in proj, or 1 for an empty table. The name defaults to the
   * current time formatted as yyyy-MM-dd HH:mm:ss, which is also stored as the creation time. An
   * id freed by deleting the newest project is handed out again, so the per-project tables named
   * below are dropped before the id is returned.
   */
  static public int createProject(Context context,String name)
  {
    int id=0;
    SQLiteDatabase db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);
    db.execSQL("create table if not exists proj(id integer primary key,name text not null,t text not null);");
    Cursor cursor = db.query("proj",null,null,null,null,null,"id desc");
    if (cursor.moveToNext())
    {
      id = cursor.getInt(cursor.getColumnIndex("id"));
    }

    cursor.close();
    id++;
    {
      SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date date = new Date(System.currentTimeMillis());
      String dateStr= simpleDateFormat.format(date);
      if(name==null) name=dateStr;
      db.execSQL(String.format("insert into proj values(%d,?,?);",id),new Object[]{name,dateStr});
    }

    db.execSQL(String.format("drop table if exists area_%d;",id));
    db.execSQL(String.format("drop table if exists config_%d;",id));
    db.execSQL(String.format("drop table if exists gps_%d;",id));
    db.execSQL(String.format("drop table if exists reverse_%d;",id));
    db.execSQL(String.format("drop table if exists progress_%d;",id));
    db.execSQL(String.format("drop table if exists capture_%d;",id));
    db.execSQL(String.format("drop table if exists marker_%d;",id));
    db.execSQL(String.format("drop table if exists kml_%d;",id));
    db.execSQL(String.format("drop table if exists dem_%d;",id));
    db.execSQL(String.format("drop table if exists routine_%d;",id));

    db.close();
    return id;
  }

  /**
   * The proj table is created if missing, so a rename works on a fresh database; an unknown id
   * updates nothing. The name is bound as a parameter.
   */
  static public void renameProject(Context context,int id,String name)
  {
    SQLiteDatabase db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);
    db.execSQL("create table if not exists proj(id integer primary key,name text not null,t text not null);");

    db.execSQL(String.format("update proj set name=? where id=%d;",id),new Object[]{name});
    db.close();
  }


  /**
   * Newest first by id. Any exception is printed and the projects read so far are returned; the
   * cursor and database are closed in every case.
   */
  static public ArrayList<CaptureProject> listProject(Context context)
  {
    ArrayList<CaptureProject> list=new ArrayList<CaptureProject>();
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try
    {
      db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);
      db.execSQL("create table if not exists proj(id integer primary key,name text not null,t text not null);");
      cursor = db.query("proj",null,null,null,null,null,"id desc");
      while (cursor.moveToNext())
      {
        int id = cursor.getInt(0);
        String name=cursor.getString(1);
        String ts=cursor.getString(2);
        CaptureProject prj=new CaptureProject();
        prj.id=id;
        prj.name=name;
        prj.t=ts;
        list.add(prj);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if(cursor!=null) cursor.close();
      if(db!=null) db.close();
    }
    return list;
  }

  static public void deleteProject(Context context,int id)
  {
    SQLiteDatabase db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);
    db.execSQL(String.format("drop table if exists area_%d;",id));
    db.execSQL(String.format("drop table if exists config_%d;",id));
    db.execSQL(String.format("drop table if exists camera_%d;",id));
    db.execSQL(String.format("drop table if exists gps_%d;",id));
    db.execSQL(String.format("drop table if exists reverse_%d;",id));
    db.execSQL(String.format("drop table if exists progress_%d;",id));
    db.execSQL(String.format("drop table if exists capture_%d;",id));
    db.execSQL(String.format("drop table if exists marker_%d;",id));
    db.execSQL(String.format("drop table if exists kml_%d;",id));
    db.execSQL(String.format("drop table if exists dem_%d;",id));
    db.execSQL(String.format("delete from proj where id=%d;",id));
    db.execSQL(String.format("drop table if exists data_%d;",id));
    db.execSQL(String.format("drop table if exists routine_%d;",id));
    db.close();
  }

  /**
   * Loads project id from mission.db in this order: camera, config, area, the data table's kml and
   * dem ids, placemarks, DEM tiles, markers, stored routes, planning, then progress. Each table is
   * created if missing, so an unknown id yields defaults. Column-count checks let tables with
   * fewer columns load, using defaults for the missing values. Stored routes are loaded only when
   * there is no area or for waypoint missions; other missions are replanned by planRoutine.
   */
  public void read(Context context,int id)
  {
    SQLiteDatabase db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);
    _tableID =id;
    _canEdit=true;

    _demTableID=id;
    _kmlTableID=id;


    // Nulling the arrays makes initStartEnd rebuild them for the loaded routes before the progress
    // rows below fill them.
    _flightStart=null;
    _flightEnd=null;
    _flightReverse=null;

    _flightBreak.clear();

    _demTile=new DEMTile();

    // -1 marks the camera as not loaded, so the config row can restore a built-in model when the
    // camera table has no row.
    _cameraModel.id = -1;
    _beePoint=new Point3D();


    String tableName=String.format("camera_%d",_tableID);
    String sql=String.format("create table if not exists %s(id integer,name text,width integer,height integer,focal real,pixel real,payload integer,speed real,extent real);", tableName);
    db.execSQL(sql);
    Cursor cursor = db.query(tableName,null,null,null,null,null,null);
    if (cursor.moveToNext())
    {
      _cameraModel.id =cursor.getInt(0);
      _cameraModel.name=cursor.getString(1);
      _cameraModel.width =cursor.getInt(2);
      _cameraModel.height =cursor.getInt(3);
      _cameraModel.focal_length =cursor.getDouble(4);
      _cameraModel.pixel_size =cursor.getDouble(5);
      _cameraModel.payload =cursor.getInt(6);
      if(cursor.getColumnCount()>7)
      {
        _cameraModel.camera_speed =cursor.getDouble(7);
      } else {
        _cameraModel.camera_speed =2.0;
      }
      if(cursor.getColumnCount()>8)
      {
        _cameraModel.extent =cursor.getDouble(8);
      } else {
        _cameraModel.extent =0;
      }
    }
    cursor.close();
    tableName=String.format("config_%d",_tableID);
    sql=String.format("create table if not exists %s(height real,speed real,hoverlap real,voverlap real,flightdir real,camdir integer,campitch float,camid integer,capmode integer,missionmode integer,minh real,maxh real,missiontype integer,interval integer,demprecise float,autoplan integer,pointmode integer,halfbee real,turnradius real,facadeslope real,m300 integer);", tableName);
    db.execSQL(sql);
    cursor = db.query(tableName,null,null,null,null,null,null);
    if (cursor.moveToNext())
    {
      _flightHeight= cursor.getFloat(0);
      _flightSpeed = cursor.getFloat(1);
      _horizonOverlap= cursor.getFloat(2);
      if(cursor.getColumnCount()>3)
      {
        _verticalOverlap= cursor.getFloat(3);
        _flightDirection= cursor.getFloat(4);
      } else {
        _verticalOverlap = _horizonOverlap;
        _flightDirection = 0;
      }
      if(cursor.getColumnCount()>5)
      {
        _cameraDirection= cursor.getInt(5);
        _cameraPitch= cursor.getFloat(6);
      } else {
        _cameraDirection = 0;
        _cameraPitch = 45.0f;
      }
      if(cursor.getColumnCount()>7)
      {
        // only recover when failed load camera table
        if(_cameraModel.id<0) _cameraModel=new CameraModel(cameraModels[cursor.getInt(7) -1]);
      }
      if(cursor.getColumnCount()>8)
      {
        _captureMode= cursor.getInt(8);
        // Capture modes above 1 are read back as 0.
        if(_captureMode>1) _captureMode=0;
      } else {
        _captureMode = 0;
      }
      if(cursor.getColumnCount()>9)
      {
        _missionMode= cursor.getInt(9);
      } else {
        _missionMode = 0;
      }
      if(cursor.getColumnCount()>10)
      {
        _minBuildingHeight= cursor.getFloat(10);
        _maxBuildingHeight= cursor.getFloat(11);
      } else {
        _minBuildingHeight = 10.0f;
        _maxBuildingHeight = 30.0f;
      }
      if(cursor.getColumnCount()>12)
      {
        _missionType= cursor.getInt(12);
      } else {
        _missionType = 0;
      }
      if(cursor.getColumnCount()>13)
      {
        _intervalMode =cursor.getInt(13);
      } else {
        _intervalMode = 1;
      }
      if(cursor.getColumnCount()>14)
      {
        _demPrecise =cursor.getFloat(14);
      } else {
        _demPrecise = 10.0f;
      }

      if(cursor.getColumnCount()>15)
      {
        _autoPlan =cursor.getInt(15);
      } else {
        _autoPlan = 0;
      }
      if(cursor.getColumnCount()>16)
      {
        _pointMode =cursor.getInt(16);
      } else {
        _pointMode = 0;
      }
      if(cursor.getColumnCount()>17)
      {
        _halfBeeLength =cursor.getFloat(17);
      } else {
        _halfBeeLength = 1000.0f;
      }
      if(cursor.getColumnCount()>18)
      {
        _turnRadius =cursor.getFloat(18);
      } else {
        _turnRadius = 2.0f;
      }
      if(cursor.getColumnCount()>19)
      {
        _facadeSlope =cursor.getFloat(19);
      } else {
        _facadeSlope = 0;
      }
      if(cursor.getColumnCount()>20)
      {
        _m300 =cursor.getInt(20);
      } else {
        _m300 = 0;
      }
    }
    cursor.close();

    _targetArea.clear();
    tableName=String.format("area_%d",_tableID);
    sql=String.format("create table if not exists %s(id integer primary key,x real,y real,z real);", tableName);
    db.execSQL(sql);
    cursor = db.query(tableName,null,null,null,null,null,null);
    while (cursor.moveToNext())
    {
      Point3D p=new Point3D();
      p.latitude =cursor.getDouble(1);
      p.longitude =cursor.getDouble(2);
      p.altitude=cursor.getDouble(3);
      _targetArea.add(p);
      Log.v(Tag,String.format("PT:%f,%f",p.latitude ,p.longitude ));
    }
    cursor.close();
    // Area projects are centered now, so the routes projected below use this center; route-only
    // projects are centered after their routes load.
    if(_targetArea.size()>0) {
      updateEcefParam();
    }
    tableName=String.format("data_%d",_tableID);
    sql=String.format("create table if not exists %s(kml integer,dem integer);", tableName);
    db.execSQL(sql);
    cursor = db.query(tableName,null,null,null,null,null,null);
    // Without a data row, placemarks and the DEM come from this project's own tables, as set
    // above.
    if (cursor.moveToNext())
    {
      _kmlTableID=cursor.getInt(0);
      _demTableID=cursor.getInt(1);
    }
    cursor.close();

    _kmlData.clear();

    tableName=String.format("kml_%d",_kmlTableID);

    sql=String.format("create table if not exists %s(ii integer,jj integer,x real,y real,z real);", tableName);
    db.execSQL(sql);
    cursor = db.query(tableName,null,null,null,null,null,null);

    // Rows are read in stored order. Point index -1 makes a one-point placemark, placemark index n
    // starts a new polygon, and n - 1 appends to the current one; rows with any other placemark
    // index are skipped. n counts the placemarks built, so get(ii) below is always the last one.
    int n=0;
    while (cursor.moveToNext())
    {
      Point point=new Point();
      int ii =cursor.getInt(0);
      int jj =cursor.getInt(1);
      point.setLatitude(cursor.getDouble(2));
      point.setLongitude(cursor.getDouble(3));
      point.setHeight(cursor.getDouble(4));
      if(jj==-1)
      {
        Placemark pm=new Placemark();
        pm.setPoint(point);
        _kmlData.add(pm);
        n++;
      }
      else if(ii==n) {
        Placemark pm=new Placemark();
        pm.addPolygonPoint(point);
        _kmlData.add(pm);
        n++;
      }
      else if(ii==(n-1)) {
        Placemark pm = _kmlData.get(ii);
        pm.addPolygonPoint(point);

      }
    }
    cursor.close();




    tableName=String.format("dem_%d",_demTableID);
    sql=String.format("create table if not exists %s(x0 real,y0 real,dx real,dy real,nx integer,ny integer,nodata real,data blob);", tableName);
    db.execSQL(sql);
    cursor = db.query(tableName,null,null,null,null,null,null);
    n=0;
    // The first pass sizes the grid: tiles sharing the first tile's y0 add their widths, and tiles
    // sharing its x0 add their heights. A saved 600 × 300 grid has tiles 256, 256 and 88 wide
    // along a row and 256 and 44 high, so this sums to 600 and 300. Tiles in neither the first row
    // nor the first column add nothing.
    while (cursor.moveToNext())
    {
      if(n==0) {
        _demTile.deltaX=cursor.getDouble(2);
        _demTile.deltaY=cursor.getDouble(3);
        _demTile.nodata =cursor.getFloat(6);
      }
      double rx0=cursor.getDouble(0);
      double ry0=cursor.getDouble(1);
      int _nx=cursor.getInt(4);
      int _ny=cursor.getInt(5);
      if(n==0)
      {
          _demTile.x0=rx0;
          _demTile.y0=ry0;
          _demTile.nx=_nx;
          _demTile.ny=_ny;
      }
      else
      {
        if(ry0==_demTile.y0)
        {
          _demTile.nx+=_nx;
        }
        else if(rx0==_demTile.x0)
        {
            _demTile.ny+=_ny;
        }
      }
      n++;
    }

    cursor.close();
    if(_demTile.nx*_demTile.ny>0) {
        Log.d("MissionPlan",String.format("nx=%d,ny=%d,x0=%f,y0=%f",_demTile.nx,_demTile.ny,_demTile.x0,_demTile.y0));
        _demTile.data = new float[_demTile.nx *_demTile.ny];
        cursor = db.query(tableName,null,null,null,null,null,null);
        while (cursor.moveToNext())
        {
          double rx0=cursor.getDouble(0);
          double ry0=cursor.getDouble(1);
          int _nx=cursor.getInt(4);
          int _ny=cursor.getInt(5);
          byte blob[] =cursor.getBlob(7);
          // Tile offset in cells from the grid origin: a tile starting 256 steps along x gets ox
          // 256.
          int ox=(int)((rx0-_demTile.x0)/_demTile.deltaX);
          int oy=(int)((ry0-_demTile.y0)/_demTile.deltaY);
          Log.d("MissionPlan",String.format("tile iy=%d,ix=%d,nx=%d,ny=%d,x0=%f,y0=%f",oy,ox,_nx,_ny,rx0,ry0));
          for (int i=0;i<_ny;i++)
          {
              // Each tile row is nx floats of 4 bytes, read in ByteBuffer's default big-endian
              // order as saveDEM writes them. The row is copied into grid row oy + i, starting at
              // column ox.
              ByteBuffer bf= ByteBuffer.wrap(blob,i*4*_nx,_nx*4);
              FloatBuffer dbf=bf.asFloatBuffer();
              dbf.get(_demTile.data,(i+oy)* _demTile.nx +ox,_nx);
          }
        }
        cursor.close();
    }


    _markers.clear();

    tableName=String.format("marker_%d",_tableID);
    db.execSQL(String.format("create table if not exists %s(id integer primary key autoincrement,name text,latitude real,longitude real,altitude real,pitch real,yaw real);", tableName));
    cursor=db.query(tableName,null,null,null,null,null,null);
    while (cursor.moveToNext())
    {
      String name= cursor.getString(1);
      double latitude = cursor.getDouble(2);
      double linogitude = cursor.getDouble(3);
      double altitudu = cursor.getDouble(4);
      double pitch = 0;
      double yaw = 0;
      // Marker tables from before pitch and yaw have fewer columns; those markers load with pitch
      // and yaw 0.
      if(cursor.getColumnCount()>6) {
        pitch = cursor.getDouble(5);
        yaw = cursor.getDouble(6);
      }
      Marker3d marker3d=new Marker3d(name,latitude,linogitude,altitudu,pitch,yaw);
      _markers.add(marker3d);
    }
    cursor.close();

    _planRoutines.clear();
    if(_targetArea.isEmpty() || isWaypointMission()) {
      tableName = String.format("routine_%d", _tableID);
      db.execSQL(String.format("create table if not exists %s(mode integer,latitude real,longitude real,altitude real,pitch real,dir real,radius real,action integer,param real,pathmode integer)", tableName));
      cursor = db.query(tableName, null, null, null, null, null, null);

      // Rows must come grouped by mode, with modes 1, 2, ... in order, as save writes them. A new
      // list starts whenever mode changes, and each row goes into list mode - 1.
      int last_mode = -1;
      while (cursor.moveToNext()) {
        RockyWayPoint rwp = new RockyWayPoint();
        int mode = cursor.getInt(0);
        if (mode != last_mode) {
          ArrayList<RockyWayPoint> route = new ArrayList<RockyWayPoint>();
          _planRoutines.add(route);
          last_mode = mode;
        }
        rwp.latitude = cursor.getDouble(1);
        rwp.longitude = cursor.getDouble(2);
        rwp.altitude = cursor.getDouble(3);
        rwp.pitch = cursor.getDouble(4);
        rwp.direction = cursor.getDouble(5);
        rwp.radius = cursor.getDouble(6);
        rwp.action = cursor.getInt(7);
        rwp.param = cursor.getFloat(8);
        if (cursor.getColumnCount()>9)
         rwp.pathmode = cursor.getInt(9);
        // With an area, EcefUtil is already centered, so each point is projected now; without one,
        // updateEcefParam below centers and projects them all.
        if(_targetArea.isEmpty()==false)
        {
          EcefUtil.projPoint(rwp);
        }
        LogUtil.log(String.format("WPT:%f,%f,%f,%d,%f,%f",rwp.latitude, rwp.longitude, rwp.altitude,rwp.action,rwp.param,_flightSpeed));
        _planRoutines.get(last_mode - 1).add(rwp);
        _maxFlightSpeed=15.0f;
      }
      cursor.close();
      if(_targetArea.isEmpty() && (_planRoutines.size()>0)){
        updateEcefParam();
      }
      initStartEnd();
    }
    // Calls the native planner when there is an area and resizes the progress arrays to the final
    // route count.
    planRoutine();

    // If a reverse_ table exists, it is read as older progress data: reverse flag, start and end
    // fractions, and a break point computed from its progress fraction. The table is then dropped,
    // so this happens once. Rows in progress_ below override these values.
    String tableReverse=String.format("reverse_%d",_tableID);
    cursor = db.rawQuery(String.format("select name from sqlite_master where name='%s';",tableReverse), null);
    boolean hasReverse = cursor.moveToNext();
    cursor.close();
    if (hasReverse) {

      for (int i = 1; i <= _planRoutines.size(); i++) {
        cursor = db.query(tableReverse, null, String.format("mode=%d", i), null, null, null, null);
        if (cursor.moveToNext()) {
          int f = cursor.getInt(1);
          _flightReverse[i - 1] = (f == 1);
          if (cursor.getColumnCount() >= 4) {
            _flightStart[i - 1] = cursor.getDouble(2);
            _flightEnd[i - 1] = cursor.getDouble(3);
          }
          if (cursor.getColumnCount() >= 5) {
            double progress = cursor.getDouble(4);
            RockyWayPoint p = getRoutinePointByPercent(i, progress);
            _flightBreak.set(i - 1, p);
          }
        }
        cursor.close();
      }
      db.execSQL(String.format("drop table if exists %s;", tableReverse));
    }

    String progress=String.format("progress_%d",_tableID);
    // Progress rows per route hold the reverse flag, start and end fractions, and last known
    // position. save writes them, startCapture inserts them and updateCapture and endCapture
    // update them.
    db.execSQL(String.format("create table if not exists %s(mode integer primary key,reverse integer default 0,start real default 0,end real default 1,break_lat real default 0,break_lon real default 0,break_alt real default 0,break_pitch real default 0,break_dir real default 0);", progress));
    for (int i=1;i<=_planRoutines.size();i++)
    {
      cursor=db.query(progress,null,String.format("mode=%d",i),null,null,null,null);
      if(cursor.moveToNext())
      {
        int f=cursor.getInt(1);
        _flightReverse[i-1]=(f==1);
        if(cursor.getColumnCount()>=4) {
          _flightStart[i-1]=cursor.getDouble(2);
          _flightEnd[i-1]=cursor.getDouble(3);
        }
        if(cursor.getColumnCount()>=9){
          RockyWayPoint p=new RockyWayPoint();
          p.latitude =cursor.getDouble(4);
          p.longitude =cursor.getDouble(5);
          p.altitude =cursor.getDouble(6);
          p.pitch =cursor.getDouble(7);
          p.direction =cursor.getDouble(8);
          _flightBreak.set(i-1,p);

        }
      }
      cursor.close();
    }



    db.close();


  }
  /**
   * Saves as a new project whose kml and dem tables are its own.
   */
  public void save(Context context,String name)
  {
    int id=createProject(context,name);
    _tableID=id;
    _demTableID=id;
    _kmlTableID=id;
    save(context);
  }
  /**
   * Saves as a new project that reads placemarks and the DEM from the given project ids through
   * its data table.
   */
  public void save(Context context,String name,int kmltableID,int demtableID)
  {
    int id=createProject(context,name);
    _tableID=id;
    _kmlTableID=kmltableID;
    _demTableID=demtableID;
    save(context);
  }

  /**
   * Saves the plan first if it has no project. The grid is split into tiles of 256 cells, with the
   * last row and column taking the rest: 600 × 300 cells give columns of 256, 256 and 88 and rows
   * of 256 and 44. The table is dem_ plus _tableID, rewritten from scratch each time.
   */
  public void saveDEM(Context context)
  {
    if(_tableID==0) save(context);

    if(_tableID==0) return ;
    SQLiteDatabase db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);

    String tableName=String.format("dem_%d",_tableID);
    db.execSQL(String.format("drop table if exists %s;",tableName));
    db.execSQL(String.format("create table if not exists %s(x0 real,y0 real,dx real,dy real,nx integer,ny integer,nodata real,data blob);", tableName));

    Log.d("MissionPlan",String.format("save dem nx=%d,ny=%d,x0=%f,y0=%f", _demTile.nx, _demTile.ny, _demTile.x0, _demTile.y0));
    // stored as tiles of at most 256x256 cells
    int n_row= (int)Math.ceil(_demTile.ny/256.0);
    int n_col= (int)Math.ceil(_demTile.nx/256.0);
    for (int i=0;i<n_row;i++)
    {
      double y0=_demTile.y0 +i*256.0* _demTile.deltaY;
      int ny=256;
      if(i==(n_row-1))
        ny= _demTile.ny -i*256;
      for (int j=0;j<n_col;j++)
      {
        double x0=_demTile.x0 +j*256.0* _demTile.deltaX;
        int nx=256;
        if(j==(n_col-1))
          nx= _demTile.nx -j*256;
        // nodata is written with no decimals; origins and steps keep ten.
        String values=String.format(Locale.US,"insert into %s values(%.10f,%.10f,%.10f,%.10f,%d,%d,%.0f,?)",tableName,x0,y0,_demTile.deltaX,_demTile.deltaY,nx,ny,_demTile.nodata);
        ByteBuffer bf=ByteBuffer.allocate(4*nx*ny);
        FloatBuffer fbf=bf.asFloatBuffer();
        for (int ii=0;ii<ny;ii++)
        {
          int i_index=i*256+ii;
          // Tile row ii comes from grid row i × 256 + ii, starting at column j × 256. In a
          // 600-wide grid, row 0 of tile (1, 2) starts at 256 × 600 + 512. The FloatBuffer writes
          // big-endian into bf's array, which becomes the blob.
          fbf.put(_demTile.data,i_index* _demTile.nx +j*256,nx);
        }
        db.execSQL(values,new Object[]{bf.array()});
      }
    }
    db.close();
  }
  /**
   * Creates a project if the plan has none, then rewrites the camera, config, data and progress
   * tables from scratch. The area is rewritten only when it has points. Routes are rewritten only
   * when there is no area or for waypoint missions, matching what read loads. Progress rows need
   * _flightBreak and _flightReverse sized for every route, which initStartEnd provides after
   * planning.
   */
  public void save(Context context)
  {
    if(_tableID==0) _tableID=createProject(context,null);
    if(_tableID==0) return ;
    SQLiteDatabase db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);
    String tableName=String.format("camera_%d",_tableID);
    db.execSQL(String.format("drop table if exists %s;",tableName));
    db.execSQL(String.format("create table if not exists %s(id integer,name text,width integer,height integer,focal real,pixel real,payload integer,speed real,extent real);", tableName));
    String sh=String.format(Locale.US,"insert into %s values(%d,?,%d,%d,%f,%f,%d,%f,%f);",
          tableName,_cameraModel.id,_cameraModel.width,_cameraModel.height,
          _cameraModel.focal_length ,_cameraModel.pixel_size,_cameraModel.payload ,
          _cameraModel.camera_speed ,_cameraModel.extent );
    db.execSQL(sh,new Object[]{_cameraModel.name});
    tableName=String.format("config_%d",_tableID);
    db.execSQL(String.format("drop table if exists %s;",tableName));
    db.execSQL(String.format("create table if not exists %s(height real,speed real,hoverlap real,voverlap real,flightdir real,camdir integer,campitch real,camid integer,capmode integer,missionmode integer,minh real,maxh real,missiontype integer,interval integer,demprecise float,autoplan integer,pointmode integer,halfbee real,turnradius real,facadeslope real,m300 integer);", tableName));
    // camid keeps _cameraModel.id; read uses it only when the camera table has no row.
    sh=String.format(Locale.US,"insert into %s values(%f,%f,%f,%f,%f,%d,%f,%d,%d,%d,%f,%f,%d,%d,%f,%d,%d,%f,%f,%f,%d);",
            tableName,_flightHeight,_flightSpeed,_horizonOverlap,_verticalOverlap,
            _flightDirection,_cameraDirection,_cameraPitch,_cameraModel.id,_captureMode,
            _missionMode,_minBuildingHeight,_maxBuildingHeight,_missionType,_intervalMode,
            _demPrecise,_autoPlan,_pointMode,_halfBeeLength,_turnRadius,_facadeSlope,
            _m300);
    db.execSQL(sh);

    tableName=String.format("data_%d",_tableID);
    db.execSQL(String.format("drop table if exists %s;",tableName));
    db.execSQL(String.format("create table if not exists %s(kml integer,dem integer);", tableName));
    sh=String.format("insert into %s values(%d,%d);",tableName,_kmlTableID,_demTableID);
    db.execSQL(sh);

    String progress=String.format("progress_%d",_tableID);
    db.execSQL(String.format("drop table if exists %s;",progress));
    db.execSQL(String.format("create table if not exists %s(mode integer primary key,reverse integer default 0,start real default 0,end real default 1,break_lat real default 0,break_lon real default 0,break_alt real default 0,break_pitch real default 0,break_dir real default 0);", progress));
    for (int i=1;i<=_planRoutines.size();i++)
    {
      RockyWayPoint p= _flightBreak.get(i-1);
      sh=String.format(Locale.US,"insert into %s(mode,reverse,start,end,break_lat,break_lon,break_alt,break_pitch,break_dir) values(%d,%d,%.10f,%.10f,%.10f,%.10f,%f,%f,%f);",progress,i,(_flightReverse[i-1]?1:0),_flightStart[i-1],_flightEnd[i-1],p.latitude ,p.longitude ,p.altitude,p.pitch,p.direction);
      db.execSQL(sh);
    }


    Log.d(Tag,String.format("target.size=%d",_targetArea.size()));
    if((_targetArea.isEmpty()==false)) {
      tableName = String.format("area_%d", _tableID);
      db.execSQL(String.format("create table if not exists %s(id integer primary key,x real,y real,z real);", tableName));
      db.execSQL(String.format("delete from %s", tableName));
      db.beginTransaction();
      try
      {
        int i = 0;
        while (i < _targetArea.size()) {
          Point3D p = _targetArea.get(i);
          // ++i numbers the rows 1, 2, ... in list order.
          sh = String.format(Locale.US,"insert into %s values(%d,%.10f,%.10f,%f);", tableName, ++i, p.latitude, p.longitude, p.altitude);
          db.execSQL(sh);
        }
        db.setTransactionSuccessful();
      }
      finally {
        db.endTransaction();
      }
    }


    if(_targetArea.isEmpty() || isWaypointMission()) {
      tableName=String.format("routine_%d",_tableID);
      db.execSQL(String.format("drop table if exists %s", tableName));
      db.execSQL(String.format("create table if not exists %s(mode integer,latitude real,longitude real,altitude real,pitch real,dir real,radius real,action integer,param real,pathmode integer);", tableName));
      db.beginTransaction();
      try
      {
        for (int i = 1; i <= _planRoutines.size(); i++) {
          ArrayList<RockyWayPoint> route = getRoutine(i);
          for (int j = 0; j < route.size(); j++) {
            RockyWayPoint rwp = route.get(j);
            // Altitude, pitch, heading, radius and param keep six decimals; latitude and longitude
            // keep ten.
            sh=String.format(Locale.US,"insert into %s values(%d,%.10f,%.10f,%f,%f,%f,%f,%d,%f,%d)", tableName,i,
                    rwp.latitude, rwp.longitude, rwp.altitude, rwp.pitch, rwp.direction, rwp.radius,rwp.action, rwp.param,rwp.pathmode);
            Log.d(Tag,sh);
            db.execSQL(sh);
          }
        }
        db.setTransactionSuccessful();
      }
      finally {
        db.endTransaction();
      }
    }

    db.close();
  }








  /**
   * Drops every per-project table of every id in proj, then empties proj. The proj table must
   * exist, or the first query throws.
   */
  static public void clearProject(Context context)
  {
    SQLiteDatabase db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);
    Cursor cursor = db.query("proj",null,null,null,null,null,"id desc");
    ArrayList<Integer> idlist=new ArrayList<Integer>();
    while (cursor.moveToNext())
    {
      int id = cursor.getInt(cursor.getColumnIndex("id"));
      idlist.add(id);
    }
    cursor.close();
    for (int i=0;i<idlist.size();i++)
    {
      db.execSQL(String.format("drop table if exists camera_%d;",idlist.get(i)));
      db.execSQL(String.format("drop table if exists area_%d;",idlist.get(i)));
      db.execSQL(String.format("drop table if exists config_%d;",idlist.get(i)));
      db.execSQL(String.format("drop table if exists gps_%d;",idlist.get(i)));
      db.execSQL(String.format("drop table if exists marker_%d;",idlist.get(i)));

      db.execSQL(String.format("drop table if exists reverse_%d;",idlist.get(i)));
      db.execSQL(String.format("drop table if exists progress_%d;",idlist.get(i)));
      db.execSQL(String.format("drop table if exists capture_%d;",idlist.get(i)));
      db.execSQL(String.format("drop table if exists dem_%d;",idlist.get(i)));
      db.execSQL(String.format("drop table if exists kml_%d;",idlist.get(i)));
      db.execSQL(String.format("drop table if exists data_%d;",idlist.get(i)));
      db.execSQL(String.format("drop table if exists routine_%d;",idlist.get(i)));
    }
    db.execSQL("delete from proj;");
    db.close();
  }

  /**
   * Position along the active route as a fraction of its length, so 300 of 1000 gives 0.3. It is
   * measured from the route start, not from where the capture began.
   */
  public double getCurrentFlightPercent()
  {
    return _currentLength/_flightLength;
  }
  /**
   * Returns the total length of the route being captured, not the length flown.
   */
  public double geCurrentFlightLength()
  {
    return _flightLength;
  }

  /**
   * Stays open from startCapture to endCapture so each photo can be written at once; startCapture
   * closes any earlier one first.
   */
  private SQLiteDatabase dbPos=null;
  /**
   * Must follow getCurrentMission for the same route, which records _firstWaypoint, _lastWaypoint
   * and their lengths. It replaces the route's progress row with the current fractions and the
   * given position (roll r is not stored) and updates the break point. It then puts the tracker at
   * the start fraction for forward flight or at the end fraction for reverse: a 1000-long route
   * with start 0.3 starts tracking at 300.
   */
  public void startCapture(Context context,int routeID,double lat,double lng,double a,double p,double r,double y)
  {
    if(dbPos!=null) dbPos.close();
    dbPos = context.openOrCreateDatabase("mission.db", Context.MODE_PRIVATE, null);
    String tableCapture= String.format("capture_%d",_tableID);
    String createsh = String.format("create table if not exists %s(id integer primary key autoincrement,name text,t text,latitude real,longitude real,altitude real,pitch real,roll real,yaw real);", tableCapture);
    dbPos.execSQL(createsh);

    String progress=String.format("progress_%d",_tableID);
    createsh=String.format("create table if not exists %s(mode integer primary key,reverse integer default 0,start real default 0,end real default 1,break_lat real default 0,break_lon real default 0,break_alt real default 0,break_pitch real default 0,break_dir real default 0);",progress);
    dbPos.execSQL(createsh);
    String sh=String.format("delete from %s where mode=%d;",progress,routeID);
    dbPos.execSQL(sh);
    // Fractions and position are written with six decimals here, as in the later updates.
    sh=String.format(Locale.US,"insert into %s(mode,reverse,start,end,break_lat,break_lon,break_alt,break_pitch,break_dir) values(%d,%d,%f,%f,%f,%f,%f,%f,%f);",progress,routeID,(_flightReverse[routeID-1]?1:0),_flightStart[routeID-1],_flightEnd[routeID-1],lat,lng,a,p,y);
    dbPos.execSQL(sh);

    RockyWayPoint p_progress=_flightBreak.get(routeID-1);
    p_progress.latitude =lat;
    p_progress.longitude =lng;
    p_progress.altitude =a;
    p_progress.pitch =p;
    p_progress.direction =y;
    _flightLength=getFlightLength(routeID);
    _currentWaypointLength=_currentLengthInWaypoint=_currentLength=0;

    boolean reverse=_flightReverse[routeID-1];
    if(reverse)
    {
      _currentLength=_flightLength* _flightEnd[routeID-1];

      _currentWaypointLength =_lastWaypointLength;
      _currentLengthInWaypoint=_currentLength-_currentWaypointLength;
      _currentWayPoint =_lastWaypoint;
    }
    else
    {

      _currentLength=_flightLength* _flightStart[routeID-1];

      _currentWaypointLength =_firstWaypointLength;
      _currentLengthInWaypoint=_currentLength-_currentWaypointLength;
      _currentWayPoint =_firstWaypoint;
    }
    _currentTakenTime =System.currentTimeMillis();
  }


  /**
   * Called once per photo. Nothing happens without an open capture or when checkGpsCoordinate
   * rejects the position, and a failed photo insert returns before progress is touched. Otherwise
   * it finds the route segment nearest the position, within the stretch the aircraft can have
   * flown at _flightSpeed since the last update, and advances the tracker. It stores the new
   * fraction as the start for forward flight or the end for reverse, so getCurrentMission later
   * leaves out what was covered.
   */
  public void updateCapture(int routeID,String name,double lat,double lng,double a,double p,double r,double y)
  {
    if(dbPos==null) return ;
    if(AMapUtil.checkGpsCoordinate(lat,lng)==false) return ;
    String tableCapture= String.format("capture_%d",_tableID);
    long t=System.currentTimeMillis();
    {
      String sh=String.format(Locale.US,"insert into %s(name,t,latitude,longitude,altitude,pitch,roll,yaw) values(?,?,%f,%f,%f,%.2f,%.2f,%.2f);",
              tableCapture,lat,lng,a,p,r,y);
      try {
        dbPos.execSQL(sh,new Object[]{name,DateFormat.format("yyyy:MM:dd:HH:mm:ss", t).toString()});
      }catch (Exception e){
        return ;
      }
    }
    boolean reverse=_flightReverse[routeID-1];
    ArrayList<RockyWayPoint> route=getRoutine(routeID);
    RockyWayPoint currentPredictPoint=new RockyWayPoint(lat,lng,a);
    EcefUtil.projPoint(currentPredictPoint);

    int lastWpId =_currentWayPoint;
    double bestGjl=1e30;
    if(reverse)
    {

      long currentTime=t;
      // Reverse flight moves toward the route start: at speed 5, 4000 ms after the last update,
      // the estimate is 20 below the current length.
      double estimateLength=_currentLength-_flightSpeed*(currentTime-_currentTakenTime)/1000.0;

      // Walks back from the current waypoint, subtracting segment lengths until the length falls
      // below the estimate; segments from there up to the current one are searched.
      int startWaypoint=_firstWaypoint;
      double pointer=_currentWaypointLength;
      if(pointer<estimateLength)
      {
        startWaypoint=lastWpId;
      }
      else
      {
        int wp=lastWpId-1;
        while ((wp>=_firstWaypoint))
        {
          pointer=pointer-RockyWayPoint.dist(route.get(wp),route.get(wp+1));
          if(pointer<estimateLength)
          {
            startWaypoint=wp;
            break;
          }
          wp--;
        }
      }

      for(int wp=_currentWayPoint; wp>=startWaypoint; wp--){
        RockyWayPoint waypoint=route.get(wp);
        RockyWayPoint nextWaypoint=route.get(wp+1);

        double d0=RockyWayPoint.dist(currentPredictPoint,waypoint);
        double d1=RockyWayPoint.dist(currentPredictPoint,nextWaypoint);
        double d2=RockyWayPoint.dist(waypoint,nextWaypoint);
        // distance from the point to the segment, via Heron's formula
        double ds=(d0+d1+d2)/2;
        // With distances 5 and 5 to the ends of a segment 8 long, ds is 9, the area is sqrt(9 × 4
        // × 4 × 1) = 12, and the distance is 2 × 12 / 8 = 3.
        double gjl=Math.sqrt(ds*(ds-d0)*(ds-d1)*(ds-d2))*2.0f/d2;
        // A segment counts only if the point is not far beyond either end: each end distance must
        // stay under the segment length plus 1 plus 30% of the other end's radius. The closest
        // passing segment wins; if none passes, the current segment stays.
        if((d0<d2+1+nextWaypoint.radius*0.3)&&(d1<d2+1+waypoint.radius*0.3)) {
          if (gjl < bestGjl) {
            bestGjl = gjl;
            lastWpId = wp;
          }
        }
      }
      // Moving back to segment lastWpId subtracts the lengths of the segments passed from the
      // length before the current segment.
      for(int i=_currentWayPoint;i>lastWpId;i--)
      {
        _currentWaypointLength-=RockyWayPoint.dist(route.get(i),route.get(i-1));
      }
      // Within the segment, the length is the straight distance from its first waypoint to the
      // photo position.
      _currentLengthInWaypoint=RockyWayPoint.dist(route.get(lastWpId),currentPredictPoint);
      _currentLength =_currentWaypointLength+_currentLengthInWaypoint;
      _currentWayPoint=lastWpId;
    }
    else
    {
      long currentTime = t;
      // Forward flight: the estimate is the current length plus speed × elapsed seconds.
      double estimateLength =_currentLength+_flightSpeed*(currentTime-_currentTakenTime)/1000.0;

      double pointer  = _currentWaypointLength ;
      for(int wp=_currentWayPoint; wp<=_lastWaypoint; wp++){
        RockyWayPoint waypoint=route.get(wp);
        RockyWayPoint nextWaypoint=route.get(wp+1);

        double d0=RockyWayPoint.dist(currentPredictPoint,waypoint);
        double d1=RockyWayPoint.dist(currentPredictPoint,nextWaypoint);
        double d2=RockyWayPoint.dist(waypoint,nextWaypoint);
        // distance from the point to the segment, via Heron's formula
        double ds=(d0+d1+d2)/2;
        double gjl=Math.sqrt(ds*(ds-d0)*(ds-d1)*(ds-d2))*2.0f/d2;

        if((d0<d2+1+nextWaypoint.radius*0.3)&&(d1<d2+1+waypoint.radius*0.3)) {
          if (gjl < bestGjl) {
            bestGjl = gjl;
            lastWpId = wp;
          }
        }

        // The search stops after the first segment whose far end passes the estimate, so a later
        // segment that crosses close by can't be picked.
        pointer = pointer+RockyWayPoint.dist(waypoint,nextWaypoint);
        if(pointer>estimateLength)
        {
          break;
        }
      }
      for(int i=_currentWayPoint;i<lastWpId;i++)
      {
        _currentWaypointLength=_currentWaypointLength+RockyWayPoint.dist(route.get(i),route.get(i+1));
      }
      _currentLengthInWaypoint=RockyWayPoint.dist(route.get(lastWpId),currentPredictPoint);
      _currentLength =_currentWaypointLength+_currentLengthInWaypoint;
      _currentWayPoint=lastWpId;
    }
    // Clamped to the route length, so the fraction never exceeds 1.
    if(_currentLength>_flightLength)
      _currentLength=_flightLength;

    double updatePos=_currentLength/ _flightLength;
    if(reverse)
    {
      // Reverse flight narrows the remaining window from its end, forward flight from its start.
      setEndPoint(routeID, updatePos);
    }
    else {
      setStartPoint(routeID, updatePos);
    }
    RockyWayPoint p_progress=_flightBreak.get(routeID-1);
    p_progress.latitude =lat;
    p_progress.longitude =lng;
    p_progress.altitude =a;
    p_progress.pitch =p;
    p_progress.direction =y;

    String progress=String.format("progress_%d",_tableID);
    // Updates the row that startCapture inserted for this route.
    String sh=String.format(Locale.US,"update %s set start=%f,end=%f,break_lat=%f,break_lon=%f,break_alt=%f,break_pitch=%f,break_dir=%f where mode=%d;",progress,_flightStart[routeID-1],_flightEnd[routeID-1],lat,lng,a,p,y,routeID);
    dbPos.execSQL(sh);

    _currentTakenTime =t;
  }




  /**
   * Marks the flown part complete: reverse flight pushes the start to 0, forward flight pushes the
   * end to 1. It then stores this and closes the capture database. Route ids at or below 0 only
   * close the capture database.
   */
  public void endCapture(int routeID)
  {
    if(routeID>0)
    {
      if(_flightReverse[routeID-1])
      {
        if(_flightStart[routeID-1]>0)
          _flightStart[routeID-1]=0;
      }
      else {
        if (_flightEnd[routeID - 1] < 1)
          _flightEnd[routeID - 1] = 1;
      }
      if(dbPos!=null)
      {
        String progress=String.format("progress_%d",_tableID);
        String sh=String.format(Locale.US,"update %s set start=%f,end=%f where mode=%d;",progress,_flightStart[routeID-1],_flightEnd[routeID-1],routeID);
        dbPos.execSQL(sh);
        dbPos.close();
        dbPos=null;
      }
      // -1 marks that no capture is in progress for the tracker.
      _currentWayPoint=-1;
    }
    else if(dbPos!=null)
    {
      dbPos.close();
      dbPos=null;
    }
  }

  /**
   * Writes the marker table of project id as CSV with the header
   * #longitude,latitude,altitude,name, coordinates to nine decimals and altitude to two, in the
   * platform default charset. Returns false for a negative id or on any error. The table is
   * created if missing, so a project without markers exports only the header.
   */
  static public boolean exportMarkers(Context context,int id,File Export_File)
  {
    if(id<0) return false;
    FileOutputStream fileOutputStream = null;
    SQLiteDatabase db = null;
    Cursor cursor=null;
    try {

      fileOutputStream = new FileOutputStream(Export_File);
      db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);



      String tableName=String.format("marker_%d",id);
      db.execSQL(String.format("create table if not exists %s(id integer primary key autoincrement,name text,latitude real,longitude real,altitude real);", tableName));

      String head="#longitude,latitude,altitude,name\n";
      fileOutputStream.write(head.getBytes());
      cursor=null;
      cursor=db.query(tableName,null,null,null,null,null,null);

      while (cursor.moveToNext())
      {
        String name= cursor.getString(1);
        double latitude = cursor.getDouble(2);
        double linogitude = cursor.getDouble(3);
        double altitudu = cursor.getDouble(4);
        String pos=String.format(Locale.US,"%.9f,%.9f,%.2f,%s\n",linogitude,latitude,altitudu,name);
        fileOutputStream.write(pos.getBytes());
      }

      cursor.close();
      fileOutputStream.close();
      db.close();
      return  true;

    }catch (Exception e)
    {
      e.printStackTrace();
      Log.e(Tag,e.getMessage());
    }
    finally
    {
      if(cursor!=null) cursor.close();
      if(db!=null) db.close();
      if(fileOutputStream!=null) try { fileOutputStream.close(); } catch (IOException e) { e.printStackTrace(); }
    }
    return false;

  }

  /**
   * Writes the capture log of project id as CSV in the order name, latitude, longitude, altitude,
   * roll, pitch, yaw, time. Pitch is written as 90 plus the stored value, so a stored -90 appears
   * as 0. Returns false for a negative id or on any error.
   */
  static public boolean exportPos(Context context,int id,File Export_File)
  {
    if(id<0) return false;
    FileOutputStream fileOutputStream = null;
    SQLiteDatabase db = null;
    Cursor cursor=null;
    try {

        fileOutputStream = new FileOutputStream(Export_File);
        db = context.openOrCreateDatabase("mission.db",Context.MODE_PRIVATE, null);



        String tableCapture= String.format("capture_%d",id);
        String createsh = String.format("create table if not exists %s(id integer primary key autoincrement,name text,t text,latitude real,longitude real,altitude real,pitch real,roll real,yaw real);", tableCapture);
        db.execSQL(createsh);
        cursor=null;
        cursor=db.query(tableCapture,null,null,null,null,null,null);
        String head ="#name,latitude,longitude,altitude,roll,pitch,yaw,time\n";
        fileOutputStream.write(head.getBytes());
        while (cursor.moveToNext())
        {
          String name= cursor.getString(1);
          String t_gpstime = cursor.getString(2);
          double latitude = cursor.getDouble(3);
          double linogitude = cursor.getDouble(4);
          double altitude = cursor.getDouble(5);
          double pitch = cursor.getDouble(6);
          double roll = cursor.getDouble(7);
          double yaw = cursor.getDouble(8);
          String pos=String.format(Locale.US,"%s,%f,%f,%f,%f,%f,%f,%s\n",name, latitude, linogitude, altitude,roll,90.0+pitch,yaw,t_gpstime);
          fileOutputStream.write(pos.getBytes());
        }

        cursor.close();
        fileOutputStream.close();
        db.close();
        return  true;

    }catch (Exception e)
    {
      e.printStackTrace();
      Log.e(Tag,e.getMessage());
    }
    finally
    {
      if(cursor!=null) cursor.close();
      if(db!=null) db.close();
      if(fileOutputStream!=null) try { fileOutputStream.close(); } catch (IOException e) { e.printStackTrace(); }
    }
    return false;

  }

  /**
   * Only sets the id; nothing is loaded or saved.
   */
  public void setProject(int id)
  {
    _tableID =id;
  }
  public int getProject()
  {
    return  _tableID;
  }

  public boolean getEditable() { return _canEdit;}

  public void setEditable(boolean ok) { _canEdit=ok;}


  public int getTableID()
  {
    return _tableID;
  }

  /**
   * No null or range check; routineID counts from 1.
   */
  public void setFlightReverse(int routineID,boolean reverse)
  {
    _flightReverse[routineID-1]=reverse;
  }

  /**
   * Returns false when the arrays are missing or the route id exceeds their length.
   */
  public boolean getFlightReverse(int routineID)
  {
    if((_flightReverse==null)||(routineID>_flightReverse.length)) return false;
    return _flightReverse[routineID-1];
  }
  /**
   * A DEM counts as present when its grid has cells, meaning nx × ny is above 0.
   */
  public boolean hasDem()
  {
      return  (_demTile.nx *_demTile.ny)>0;
  }

}
