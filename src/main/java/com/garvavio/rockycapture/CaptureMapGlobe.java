/*
 * Fragment that draws the capture mission on a WorldWind globe: plan area, planned and uploaded
 * routes, start/end/break arrows, drone, home, phone and finder markers, the live or replayed
 * flight trace, KML outlines and an optional local DEM. Mission, flight manager and recorder are
 * shared instances taken from CaptureApplication; context.workingMode picks live data from the
 * flight manager (0) or a recorded flight (1). onCreateView builds the globe and calls startMap,
 * which must run initMap before any draw method because every draw writes into layers created
 * there. Positions pass through AMapUtil.transformFromWGSToGCJ when mCorrectMap is set, and the
 * getters convert back. When the mission has a DEM tile, shapes use ABSOLUTE altitudes (home
 * altitude added where needed); otherwise they use RELATIVE_TO_GROUND.
 */
package com.garvavio.rockycapture;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.garvavio.androidkml.Point;
import com.garvavio.rockygs.AMapUtil;
import com.garvavio.rockygs.CameraModel;
import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.EcefUtil;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.LocalElevationCoverage;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.Point3D;
import com.garvavio.rockygs.RockyLatLng;
import com.garvavio.rockygs.RockyWayPoint;

import dji.common.mission.waypoint.Waypoint;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypointv2.WaypointV2;
import dji.common.mission.waypointv2.WaypointV2Mission;

import gov.nasa.worldwind.WorldWind;
import gov.nasa.worldwind.WorldWindow;
import gov.nasa.worldwind.geom.LookAt;
import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.layer.BackgroundLayer;
import gov.nasa.worldwind.layer.RenderableLayer;
import gov.nasa.worldwind.render.Color;
import gov.nasa.worldwind.render.ImageSource;
import gov.nasa.worldwind.shape.Ellipse;
import gov.nasa.worldwind.shape.Path;
import gov.nasa.worldwind.shape.Placemark;
import gov.nasa.worldwind.shape.Polygon;
import gov.nasa.worldwind.shape.ShapeAttributes;

import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.internal.CancelAdapt;

public class CaptureMapGlobe extends Fragment implements CaptureMapInterface, CancelAdapt {

    private static String Tag = "RockyCapture";
    /**
     * Set in onCreateView from getActivity(); later read for workingMode, mCurrentLocation and
     * drawRoutine, so it must be a CaptureActivity.
     */
    private CaptureActivity context;
    /**
     * Null after destroyMap; most draw and update methods test it and return early, so calls
     * arriving after destruction are ignored.
     */
    private WorldWindow wwd;

    /**
     * These three are taken once at construction from CaptureApplication, so this fragment reads
     * the same plan, live status and recorded track as the rest of the app.
     */
    private CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();
    private FlightRecorder mFlightRecorder =CaptureApplication.getFlightRecorder();

    /**
     * Each layer is created and added in initMap, in the order that sets their stacking: Kml,
     * Target, Home, Phone, Drone, Routine, Trace, Arrow.
     */
    private RenderableLayer layerTarget=null;
    private RenderableLayer layerHome=null;
    private RenderableLayer layerDrone=null;
    private RenderableLayer layerPhone=null;
    private RenderableLayer layerTrace=null;
    private RenderableLayer layerRoutine=null;
    private RenderableLayer layerArrow=null;
    private RenderableLayer layerKml=null;

    /**
     * Markers are created lazily on first update and then only repositioned, so each one is added
     * to its layer only once.
     */
    private Placemark mMarkerDrone=null;
    private Placemark mMarkerHome=null;
    private Placemark mMarkerFinder=null;

    /**
     * Start and end arrows live in layerArrow and are shared by both working modes; drawStartEnd
     * removes them when a recorded track has fewer than two points.
     */
    private Placemark mMarkerArrowFrom=null;
    private Placemark mMarkerArrowTo=null;

    /**
     * Break-point marker, shown only for live missions; drawStartEnd removes it in playback mode.
     */
    private Placemark mMarkerBreak=null;

    /**
     * When true, every position drawn is shifted through AMapUtil.transformFromWGSToGCJ, and
     * positions read back from the map are shifted the other way.
     */
    private boolean mCorrectMap=false;
    private String mOfflineSource="";

    /**
     * Cleared by the first non-null location in onLocationChanged that arrives while the mission
     * has no project, so that camera jump and mission reset happen once.
     */
    private boolean isFirstLoc=true;

    /**
     * 181 lies outside any valid latitude or longitude and marks "no previous trace point";
     * drawTrace tests for values below 180 before joining a segment.
     */
    private double oldLat=181.0;
    private double oldLong=181.0;
    private double oldAlt=0;
    // roughly one meter expressed in degrees
    private double ONE_METER_OFFSET = 8.99322e-06;
    /**
     * Set when two consecutive trace points are more than 20 m apart on either axis (20 ×
     * 8.99322e-06 ≈ 1.8e-4 degrees); the next close point then opens a new Path instead of
     * extending the last one.
     */
    private boolean needNewTrace=false;

    private MapType mMapType=MapType.MAP_TYPE_SATELLITE;
    private MapSource mMapSource=MapSource.MAP_TIANDITU;

    /**
     * Stored already shifted when mCorrectMap is set; 181 means no fix yet, which locateToPhone
     * checks before moving the camera.
     */
    private double mPhoneLat=181.0;
    private double mPhoneLong=181.0;
    private Placemark mMarkerPhone=null;

    /**
     * Used in every LookAt this class builds: mode as the altitude mode, 45 as the tilt and 2000
     * in the LookAt range slot.
     */
    private int defaultLookAtMode=WorldWind.RELATIVE_TO_GROUND;
    private double defaultLookAtTilt=45.0;
    private double defaultLookAtAltitude=2000.0;
    /**
     * Altitude of the LookAt target: 0 without a DEM, the DEM tile's maximum height after drawDEM
     * loads one.
     */
    private double groundAltitude=0;

    public WorldWindow getWorldWindow(){
        return wwd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Context is set before startMap runs below, since startMap and initMap read
        // context.workingMode and context.mCurrentLocation.
        context=(CaptureActivity) getActivity();
        View view = inflater.inflate(R.layout.ww_map, container, false);
        FrameLayout globeLayout = (FrameLayout) view.findViewById(R.id.globe);
        wwd = new WorldWindow(getContext());
        // The background sits at layer index 0 and the tile layer at index 1; initMapTileSource
        // replaces index 1 when the map type changes.
        wwd.getLayers().addLayer(new BackgroundLayer());
        wwd.getLayers().addLayer(new GoogleChinaLayer());
        globeLayout.addView(wwd);
        // Runs inside onCreateView, so all overlay layers and markers exist before onResume
        // resumes the WorldWindow.
        startMap();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeMap();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseMap();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyMap();
    }

    @Override
    public void saveInstanceState(Bundle outState) {
    }

    /**
     * Layers added later in the list are drawn later, so arrows and trace end up over the route,
     * which is over the drone, phone, home, target and KML layers.
     */
    public void initMap(){
        layerKml = new RenderableLayer("Kml");
        wwd.getLayers().addLayer(layerKml);
        layerTarget = new RenderableLayer("Target");
        wwd.getLayers().addLayer(layerTarget);
        layerHome = new RenderableLayer("Home");
        wwd.getLayers().addLayer(layerHome);
        layerPhone = new RenderableLayer("Phone");
        wwd.getLayers().addLayer(layerPhone);
        layerDrone = new RenderableLayer("Drone");
        wwd.getLayers().addLayer(layerDrone);
        layerRoutine = new RenderableLayer("Routine");
        wwd.getLayers().addLayer(layerRoutine);
        layerTrace = new RenderableLayer("Trace");
        wwd.getLayers().addLayer(layerTrace);
        layerArrow = new RenderableLayer("Arrow");
        wwd.getLayers().addLayer(layerArrow);
        // Draws the phone marker from the activity's last known location right away; a null
        // location is ignored by onLocationChanged.
        onLocationChanged(context.mCurrentLocation);
    }

    public void pauseMap(){
        wwd.onPause();
    }

    public void resumeMap(){
        wwd.onResume();
    }

    /**
     * Dropping the WorldWindow makes the guarded methods return early from now on; nothing
     * recreates it except a new onCreateView.
     */
    public void destroyMap(){
        wwd=null;
    }

    @Override
    public void startMap() {
        // Live mode (workingMode 0) reads the flight manager's status, any other mode reads the
        // recorder; the status may be null, which updateDroneLocation ignores and the home update
        // below skips.
        FlightRecorder.FlightStatus mStatus= null;
        if(context.workingMode==0)
            mStatus=mFlightManager.getFlightStatus();
        else
            mStatus=mFlightRecorder.getFlightStatus();
        initMap();
        // Passing true moves the camera to the mission area, overriding any camera move initMap
        // made through onLocationChanged, except in playback mode when the recorder has no status.
        drawMissionArea(true);
        drawRoutine();
        drawStartEnd();
        updateDroneLocation(mStatus);
        drawFinder();
        if(mStatus!=null){
            updateHomeLocation(mStatus.homeLatitude,mStatus.homeLongitude);
        }
        drawKML();
        // Runs last: it loads the DEM coverage and resets the camera, keeping the centre chosen
        // above but using groundAltitude, which depends on the DEM.
        drawDEM();
    }

    public void stopMap(){
        wwd.onPause();
    }

    @Override
    public void onLocationChanged(Location location){
        if (location != null) {
            // Converted once here; the converted values go to the camera and the phone fields,
            // while the mission reset below uses the raw location.
            RockyLatLng mRockyLatLng=new RockyLatLng(location.getLatitude(), location.getLongitude());
            if(mCorrectMap)
                mRockyLatLng= AMapUtil.transformFromWGSToGCJ(mRockyLatLng);
            //第一次定位且航线未定制时直接飞到当前位置
            if(isFirstLoc&&mMission.getProject()<= 0){
                isFirstLoc=false;
                LookAt mLookAt=new LookAt(mRockyLatLng.getLatitude(), mRockyLatLng.getLongitude(), groundAltitude,defaultLookAtMode,defaultLookAtAltitude,0,defaultLookAtTilt,0);
                wwd.getNavigator().setAsLookAt(wwd.getGlobe(), mLookAt);
                // Resets the plan around the uncorrected WGS location with fixed parameters, since
                // planned points are stored unshifted and shifted only when drawn; the activity
                // then redraws the route for the new plan.
                mMission.reset(new RockyLatLng(location.getLatitude(), location.getLongitude()),0,0,120,5,(float)0.8,(float)0.7,(float)45.0);
                context.drawRoutine(true);
            }
            // The fields must be updated before updatePhoneLocation, which places the marker from
            // mPhoneLat and mPhoneLong and ignores its Location argument.
            mPhoneLat =mRockyLatLng.getLatitude();
            mPhoneLong =mRockyLatLng.getLongitude();
            updatePhoneLocation(location);
        }
    }

    @Override
    public void onOrientationChanged(double bearing) {
        if(wwd==null)
            return;
        if(mMarkerPhone!=null) {
            // The bearing is turned into 360 minus bearing before it becomes the image rotation; a
            // bearing of 90 gives 270 and 0 gives 360.
            mMarkerPhone.setImageRotation(360.0 - bearing);
            wwd.requestRedraw();
        }
    }

    @Override
    public void setRotation(double degree) {
        // Reads the current LookAt so that only the tilt changes; position, range and heading are
        // written back unchanged.
        LookAt mLookAt=new LookAt();
        wwd.getNavigator().getAsLookAt(wwd.getGlobe(),mLookAt);
        mLookAt.tilt=degree;
        wwd.getNavigator().setAsLookAt(wwd.getGlobe(),mLookAt);
        wwd.requestRedraw();
    }

    @Override
    public double getRotation() {
        // Returns the camera tilt, the value setRotation writes.
        LookAt mLookAt=new LookAt();
        wwd.getNavigator().getAsLookAt(wwd.getGlobe(),mLookAt);
        return mLookAt.tilt;
    }

    @Override
    public void invalidate() {
        if(wwd!=null)
            wwd.requestRedraw();
    }

    @Override
    public void drawMarker() {
        return;
    }

    @Override
    public void drawFinder() {
        if(wwd==null)
            return;
        // Reads the finder's latest epoch each call; nothing is drawn until
        // AMapUtil.checkGpsCoordinate accepts its coordinates, and an existing marker then stays
        // where it was.
        RockyFinder mFinder= CaptureApplication.getFinderInstance();
        RockyFinder.Epoch mEpoch=mFinder.getLatest();
        if(AMapUtil.checkGpsCoordinate(mEpoch.latitude, mEpoch.longitude)) {
            if(mMarkerFinder==null) {
                mMarkerFinder = Placemark.createWithImage(new Position(mEpoch.latitude, mEpoch.longitude, mEpoch.altitude), ImageSource.fromResource(R.mipmap.finder_point));
                // The finder marker shares layerDrone with the drone marker; this method requests
                // no redraw, so it appears on the next frame the globe draws for another reason.
                layerDrone.addRenderable(mMarkerFinder);
            }
            else{
                mMarkerFinder.setPosition(new Position(mEpoch.latitude, mEpoch.longitude, mEpoch.altitude));
            }
        }
    }

    @Override
    public void updateHomeLocation(double latitude, double longitude) {
        if(wwd==null)
            return;
        double dLatitude=latitude,dLongitude=longitude;
        RockyLatLng mLocation=new RockyLatLng(dLatitude,dLongitude);
        if(mCorrectMap)
            mLocation=AMapUtil.transformFromWGSToGCJ(mLocation);
        dLatitude=mLocation.getLatitude();
        dLongitude=mLocation.getLongitude();
        if(mMarkerHome==null){
            // The home marker is created at altitude 0 and clamped to the terrain, so with a DEM
            // loaded it sits on the DEM surface.
            mMarkerHome= Placemark.createWithImage(new Position(dLatitude,dLongitude,0.0), ImageSource.fromResource(R.mipmap.home));
            mMarkerHome.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
            layerHome.addRenderable(mMarkerHome);
        }else{
            mMarkerHome.setPosition(new Position(dLatitude,dLongitude,0.0));
        }
        wwd.requestRedraw();
    }

    @Override
    public void updateDroneLocation(FlightRecorder.FlightStatus mStatus){
        if(wwd==null)
            return;
        if(mStatus!=null) {
            RockyLatLng mLocation=new RockyLatLng(mStatus.latitude, mStatus.longitude);
            if(mCorrectMap)
                mLocation=AMapUtil.transformFromWGSToGCJ(mLocation);
            double dLatitude=mLocation.getLatitude(),dLongitude=mLocation.getLongitude(),dAltitude=mStatus.altitude;
            // With a DEM the status altitude is taken as relative to home and shifted to an
            // absolute height: altitude 50 with home altitude 320 gives 370, drawn below in
            // ABSOLUTE mode.
            if(!mMission.getDemTile().isEmpty())
                dAltitude+=mStatus.homeAltitude;
            if (mMarkerDrone == null) {
                mMarkerDrone = Placemark.createWithImage(new Position(dLatitude, dLongitude, dAltitude), ImageSource.fromResource(R.mipmap.drone_dir));
                layerDrone.addRenderable(mMarkerDrone);
            }
            else{
                mMarkerDrone.setPosition(new Position(dLatitude, dLongitude, dAltitude));
            }
            // The altitude mode is set on every update, not just at creation, because a DEM can be
            // loaded or cleared between updates.
            if(mMission.getDemTile().isEmpty())
                mMarkerDrone.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
            else
                mMarkerDrone.setAltitudeMode(WorldWind.ABSOLUTE);
            // The drone icon rotates with the reported yaw each update.
            mMarkerDrone.setImageRotation(mStatus.yaw);
            wwd.requestRedraw();
        }
    }

    @Override
    public void drawStartEnd() {
        if(wwd==null)
            return;

        int mMode=-1;
        double startPoint=0.0;
        double endPoint=1.0;
        boolean isReversed=false;

        // Playback mode puts the arrows on the first and last points of the recorded track; two or
        // more points are needed.
        if(context.workingMode==1){
            List<FlightRecorder.FlightStatus> mTrack=mFlightRecorder.getTrack();
            if(mTrack.size()>1) {
                RockyLatLng mFromLocation=new RockyLatLng(mTrack.get(0).latitude, mTrack.get(0).longitude);
                if(mCorrectMap)mFromLocation=AMapUtil.transformFromWGSToGCJ(mFromLocation);
                RockyLatLng mToLocation=new RockyLatLng(mTrack.get(mTrack.size()-1).latitude, mTrack.get(mTrack.size()-1).longitude);
                if(mCorrectMap)mToLocation=AMapUtil.transformFromWGSToGCJ(mToLocation);
                // The second track point gives the heading of the start arrow.
                RockyLatLng mPointLocation=new RockyLatLng(mTrack.get(1).latitude, mTrack.get(1).longitude);
                if(mCorrectMap)mPointLocation=AMapUtil.transformFromWGSToGCJ(mPointLocation);

                if(mMarkerArrowFrom==null)
                {
                    mMarkerArrowFrom= Placemark.createWithImage(new Position(mFromLocation.getLatitude(), mFromLocation.getLongitude(), mTrack.get(0).altitude), ImageSource.fromResource(R.mipmap.start_point));
                    layerArrow.addRenderable(mMarkerArrowFrom);
                }
                else{
                    mMarkerArrowFrom.setPosition(new Position(mFromLocation.getLatitude(), mFromLocation.getLongitude(), mTrack.get(0).altitude));
                }

                // atan2 of the latitude and longitude differences gives the angle measured from
                // east toward north: a second point due north gives 90, due east gives 0.
                double mRotate=Math.toDegrees(Math.atan2(mPointLocation.latitude-mFromLocation.latitude,mPointLocation.longitude-mFromLocation.longitude));
                mMarkerArrowFrom.setImageRotation((float)mRotate);
                if(mMarkerArrowTo==null)
                {
                    mMarkerArrowTo= Placemark.createWithImage(new Position(mToLocation.getLatitude(), mToLocation.getLongitude(), mTrack.get(mTrack.size()-1).altitude), ImageSource.fromResource(R.mipmap.end_point));
                    layerArrow.addRenderable(mMarkerArrowTo);
                }
                else{
                    mMarkerArrowTo.setPosition(new Position(mToLocation.getLatitude(), mToLocation.getLongitude(), mTrack.get(mTrack.size()-1).altitude));
                }

            }else{
                // With fewer than two recorded points both arrows are removed and their fields
                // cleared, so the next call with a longer track creates them again.
                if(mMarkerArrowFrom!=null){
                    layerArrow.removeRenderable(mMarkerArrowFrom);
                    mMarkerArrowFrom=null;
                }
                if(mMarkerArrowTo!=null){
                    layerArrow.removeRenderable(mMarkerArrowTo);
                    mMarkerArrowTo=null;
                }
            }
            // Playback has no break point, so any break marker left from live mode is removed.
            if(mMarkerBreak!=null){
                layerArrow.removeRenderable(mMarkerBreak);
                mMarkerBreak=null;
            }
        }else {
            // Start and end are fractions along the current routine (defaults before this branch
            // are 0 and 1), turned into waypoints by getRoutinePointByPercent.
            mMode = mFlightManager.getCurrentMode();
            startPoint = mMission.getStartPoint(mMode);
            endPoint = mMission.getEndPoint(mMode);
            isReversed = mMission.getFlightReverse(mMode);
            RockyWayPoint mFrom = mMission.getRoutinePointByPercent(mMode, startPoint), mTo = mMission.getRoutinePointByPercent(mMode, endPoint);
            RockyWayPoint mBreak = mMission.getBreakPoint(mMode);
            // If any of the three waypoints is missing the method returns with the markers
            // unchanged and no redraw.
            if(mFrom==null||mTo==null||mBreak==null)
                return;
            // When flight is reversed the start arrow goes at the end waypoint and the end arrow
            // at the start; wpTemp is a new RockyWayPoint built from the original start.
            if(isReversed){
                RockyWayPoint wpTemp=new RockyWayPoint(mFrom);
                mFrom=mTo;
                mTo=wpTemp;
            }
            RockyLatLng mFromLocation=new RockyLatLng(mFrom.latitude, mFrom.longitude), mToLocation=new RockyLatLng(mTo.latitude, mTo.longitude), mBreakLocation=new RockyLatLng(mBreak.latitude, mBreak.longitude);
            if (mCorrectMap) {
                mFromLocation = AMapUtil.transformFromWGSToGCJ(mFromLocation);
                mToLocation = AMapUtil.transformFromWGSToGCJ(mToLocation);
                mBreakLocation = AMapUtil.transformFromWGSToGCJ(mBreakLocation);
            }

            if(mMarkerArrowFrom==null)
            {
                mMarkerArrowFrom= Placemark.createWithImage(new Position(mFromLocation.getLatitude(), mFromLocation.getLongitude(), mFrom.altitude), ImageSource.fromResource(R.mipmap.start_point));
                layerArrow.addRenderable(mMarkerArrowFrom);
            }
            else{
                mMarkerArrowFrom.setPosition(new Position(mFromLocation.getLatitude(), mFromLocation.getLongitude(), mFrom.altitude));
            }
            // After the swap, mTo holds the waypoint built from the original start, so a reversed
            // flight rotates the start arrow with that waypoint's direction.
            if(isReversed)
                mMarkerArrowFrom.setImageRotation(mTo.direction);
            else
                mMarkerArrowFrom.setImageRotation(mFrom.direction);
            if(mMarkerArrowTo==null)
            {
                mMarkerArrowTo= Placemark.createWithImage(new Position(mToLocation.getLatitude(), mToLocation.getLongitude(), mTo.altitude), ImageSource.fromResource(R.mipmap.end_point));
                layerArrow.addRenderable(mMarkerArrowTo);
            }
            else{
                mMarkerArrowTo.setPosition(new Position(mToLocation.getLatitude(), mToLocation.getLongitude(), mTo.altitude));
            }

            if(mMarkerBreak==null)
            {
                mMarkerBreak= Placemark.createWithImage(new Position(mBreakLocation.getLatitude(), mBreakLocation.getLongitude(), mBreak.altitude), ImageSource.fromResource(R.mipmap.break_point));
                layerArrow.addRenderable(mMarkerBreak);
            }
            else{
                mMarkerBreak.setPosition(new Position(mBreakLocation.getLatitude(), mBreakLocation.getLongitude(), mBreak.altitude));
            }

            // Planned waypoint altitudes are used as absolute heights when a DEM is loaded and as
            // heights above ground otherwise.
            if(mMission.getDemTile().isEmpty()) {
                mMarkerArrowFrom.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
                mMarkerArrowTo.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
                mMarkerBreak.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
            }
            else {
                mMarkerArrowFrom.setAltitudeMode(WorldWind.ABSOLUTE);
                mMarkerArrowTo.setAltitudeMode(WorldWind.ABSOLUTE);
                mMarkerBreak.setAltitudeMode(WorldWind.ABSOLUTE);
            }
        }
        wwd.requestRedraw();
    }

    @Override
    public void drawRoutine() {
        if(wwd==null)
            return;
        // The whole route layer is rebuilt on every call, so repeated calls do not stack paths.
        layerRoutine.clearRenderables();
        int missionMode,missionType;
        if(context.workingMode==1){
            List<FlightRecorder.FlightStatus> mTrack=mFlightRecorder.getTrack();
            // mCurrent is the replay index into the track; the flown part 0..mCurrent is drawn in
            // the trace colour and the rest in the light route colour.
            int mCurrent=mFlightRecorder.getCurrent();
            // Needs at least two points (indices 0 and 1) for the flown part; at index 0 only the
            // remaining part is drawn.
            if(mCurrent>0) {
                List<Position> mPositions=new ArrayList<>();
                for(int i=0;i<=mCurrent;i++) {
                    RockyLatLng mCheckerLocation = new RockyLatLng(mTrack.get(i).latitude, mTrack.get(i).longitude);
                    if (mCorrectMap)
                        mCheckerLocation = AMapUtil.transformFromWGSToGCJ(mCheckerLocation);
                    Position mPosition=new Position(mCheckerLocation.getLatitude(), mCheckerLocation.getLongitude(), mTrack.get(i).altitude);
                    mPositions.add(mPosition);
                }
                ShapeAttributes mShapeAttributes = new ShapeAttributes();
                mShapeAttributes.setDrawVerticals(true);
                mShapeAttributes.setInteriorColor(new Color(CaptureConstants.trace_color));
                mShapeAttributes.setOutlineColor(new Color(CaptureConstants.trace_color));
                mShapeAttributes.setOutlineWidth(CaptureConstants.trace_width);
                Path mPath = new Path(mPositions, mShapeAttributes);
                if(mMission.getDemTile().isEmpty())
                    mPath.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
                else
                    mPath.setAltitudeMode(WorldWind.ABSOLUTE);
                // Inserted at index 0, so the remaining part added below is placed ahead of it in
                // the layer's list.
                layerRoutine.addRenderable(0,mPath);
            }
            // Starts at mCurrent so both parts share that point and join: with 10 points and
            // mCurrent 4, the flown path has points 0–4 and the remaining path 4–9.
            if(mTrack.size()>mCurrent+1) {
                List<Position> mPositions=new ArrayList<>();
                for(int i=mCurrent;i<mTrack.size();i++) {
                    RockyLatLng mCheckerLocation = new RockyLatLng(mTrack.get(i).latitude, mTrack.get(i).longitude);
                    if (mCorrectMap)
                        mCheckerLocation = AMapUtil.transformFromWGSToGCJ(mCheckerLocation);
                    Position mPosition=new Position(mCheckerLocation.getLatitude(), mCheckerLocation.getLongitude(), mTrack.get(i).altitude);
                    mPositions.add(mPosition);
                }
                ShapeAttributes mShapeAttributes = new ShapeAttributes();
                mShapeAttributes.setDrawVerticals(true);
                mShapeAttributes.setInteriorColor(new Color(CaptureConstants.mission_routine_color_light));
                mShapeAttributes.setOutlineColor(new Color(CaptureConstants.mission_routine_color_light));
                mShapeAttributes.setOutlineWidth(CaptureConstants.mission_routine_width_light);
                Path mPath = new Path(mPositions, mShapeAttributes);
                if(mMission.getDemTile().isEmpty())
                    mPath.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
                else
                    mPath.setAltitudeMode(WorldWind.ABSOLUTE);
                layerRoutine.addRenderable(0,mPath);
            }

        }else {
            missionType = mMission.getMissionType();
            missionMode = mMission.getMissionMode();
            int mMode=mFlightManager.getCurrentMode();
            for (int i = 1; i <= mMission.getNumberRoutine(); i++) {
                // The && binds tighter than ||: mission types 5 and 6 draw every routine, type 7
                // draws every routine only when missionMode is 1, and any other case draws only
                // the routine whose number equals the current mode.
                if (i == mMode || missionType == 5 || missionType == 6 || missionType == 7 && missionMode == 1) {
                    List<Position> mPositions = new ArrayList<>();
                    ArrayList<RockyWayPoint> mWayPoints = mMission.getRoutine(i);
                    if (mWayPoints != null) {
                        int checkerCount = mWayPoints.size();
                        for (int j = 0; j < checkerCount; j++) {
                            RockyWayPoint mCheckerWP = mWayPoints.get(j);
                            RockyLatLng mCheckerLocation = new RockyLatLng(mCheckerWP.latitude, mCheckerWP.longitude);
                            if (mCorrectMap)
                                mCheckerLocation = AMapUtil.transformFromWGSToGCJ(mCheckerLocation);
                            Position mPosition=new Position(mCheckerLocation.getLatitude(), mCheckerLocation.getLongitude(), mCheckerWP.altitude);
                            mPositions.add(mPosition);
                        }
                        ShapeAttributes mShapeAttributes = new ShapeAttributes();
                        mShapeAttributes.setDrawVerticals(true);
                        mShapeAttributes.setInteriorColor(new Color(CaptureConstants.mission_routine_color_light));
                        mShapeAttributes.setOutlineColor(new Color(CaptureConstants.mission_routine_color_light));
                        mShapeAttributes.setOutlineWidth(CaptureConstants.mission_routine_width_light);
                        Path mPath = new Path(mPositions, mShapeAttributes);
                        if (mMission.getDemTile().isEmpty())
                            mPath.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
                        else
                            mPath.setAltitudeMode(WorldWind.ABSOLUTE);
                        layerRoutine.addRenderable(0, mPath);
                    }
                }
            }

            // While executing, the route comes from what the flight manager holds: the waypoint
            // mission if present, else the V2 mission, else its own waypoint list.
            if (mFlightManager.mExecuting) {
                WaypointMission mMission1 = mFlightManager.getCurrentMission();
                WaypointV2Mission mMission2 = mFlightManager.getCurrentMission2();
                // With a DEM, the mission altitudes get the home altitude added so they match the
                // ABSOLUTE mode set below; without one they stay relative.
                double homeAltitude=mMission.getDemTile().isEmpty()?0:mFlightManager.getFlightStatus().homeAltitude;
                List<Position> mPositions = new ArrayList<>();
                if (mMission1 != null) {
                    List<Waypoint> mWayPoints = mMission1.getWaypointList();
                    int checkerCount = mWayPoints.size();
                    for (int j = 0; j < checkerCount; j++) {
                        Waypoint mCheckerWP = mWayPoints.get(j);
                        RockyLatLng mCheckerLocation = new RockyLatLng(mCheckerWP.coordinate.getLatitude(), mCheckerWP.coordinate.getLongitude());
                        if (mCorrectMap)
                            mCheckerLocation = AMapUtil.transformFromWGSToGCJ(mCheckerLocation);
                        Position mPosition=new Position(mCheckerLocation.getLatitude(), mCheckerLocation.getLongitude(), mCheckerWP.altitude+homeAltitude);
                        mPositions.add(mPosition);
                    }
                } else if (mMission2 != null) {
                    List<WaypointV2> mWayPoints = mMission2.getWaypointList();
                    int checkerCount = mWayPoints.size();
                    for (int j = 0; j < checkerCount; j++) {
                        WaypointV2 mCheckerWP = mWayPoints.get(j);
                        RockyLatLng mCheckerLocation = new RockyLatLng(mCheckerWP.getCoordinate().getLatitude(), mCheckerWP.getCoordinate().getLongitude());
                        if (mCorrectMap)
                            mCheckerLocation = AMapUtil.transformFromWGSToGCJ(mCheckerLocation);
                        Position mPosition=new Position(mCheckerLocation.getLatitude(), mCheckerLocation.getLongitude(), mCheckerWP.getAltitude()+homeAltitude);
                        mPositions.add(mPosition);
                    }
                } else {
                    List<RockyWayPoint> mWayPoints = mFlightManager.getVsWayPoints();
                    int checkerCount = mWayPoints.size();
                    for (int j = 0; j < checkerCount; j++) {
                        RockyWayPoint mCheckerWP = mWayPoints.get(j);
                        RockyLatLng mCheckerLocation = new RockyLatLng(mCheckerWP.latitude, mCheckerWP.longitude);
                        if (mCorrectMap)
                            mCheckerLocation = AMapUtil.transformFromWGSToGCJ(mCheckerLocation);
                        Position mPosition=new Position(mCheckerLocation.getLatitude(), mCheckerLocation.getLongitude(), mCheckerWP.altitude+homeAltitude);
                        mPositions.add(mPosition);
                    }
                }
                ShapeAttributes mShapeAttributes = new ShapeAttributes();
                mShapeAttributes.setDrawVerticals(true);
                mShapeAttributes.setInteriorColor(new Color(CaptureConstants.mission_routine_color));
                mShapeAttributes.setOutlineColor(new Color(CaptureConstants.mission_routine_color));
                mShapeAttributes.setOutlineWidth(CaptureConstants.mission_routine_width);
                Path mPath = new Path(mPositions, mShapeAttributes);
                if (mMission.getDemTile().isEmpty())
                    mPath.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
                else
                    mPath.setAltitudeMode(WorldWind.ABSOLUTE);
                // Added at the end of the list, after the light routines that were inserted at
                // index 0.
                layerRoutine.addRenderable(mPath);
            } else {
                // When not executing, the current mode's route from the plan is drawn in the full
                // route colour, with altitudes taken as stored.
                ArrayList<RockyWayPoint> mRoutine = mMission.getCurrentMission(mMode);
                if (mRoutine != null) {
                    List<Position> mPositions = new ArrayList<>();
                    int count = mRoutine.size();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            RockyWayPoint mCheckerWP = mRoutine.get(i);
                            RockyLatLng mCheckerLocation = new RockyLatLng(mCheckerWP.latitude, mCheckerWP.longitude);
                            if (mCorrectMap)
                                mCheckerLocation = AMapUtil.transformFromWGSToGCJ(mCheckerLocation);
                            Position mPosition=new Position(mCheckerLocation.getLatitude(), mCheckerLocation.getLongitude(), mCheckerWP.altitude );
                            mPositions.add(mPosition);
                        }
                        ShapeAttributes mShapeAttributes = new ShapeAttributes();
                        mShapeAttributes.setDrawVerticals(true);
                        mShapeAttributes.setInteriorColor(new Color(CaptureConstants.mission_routine_color));
                        mShapeAttributes.setOutlineColor(new Color(CaptureConstants.mission_routine_color));
                        mShapeAttributes.setOutlineWidth(CaptureConstants.mission_routine_width);
                        Path mPath = new Path(mPositions, mShapeAttributes);
                        if (mMission.getDemTile().isEmpty())
                            mPath.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
                        else
                            mPath.setAltitudeMode(WorldWind.ABSOLUTE);
                        layerRoutine.addRenderable(mPath);
                    }
                }
            }
        }
        wwd.requestRedraw();
    }

    @Override
    public void drawKML(){
        if(wwd==null)
            return;
        layerKml.clearRenderables();
        RockyLatLng mRocky;
        List<Position> mPositions;
        Position mPosition;
        // Each KML in the plan is drawn as a terrain-following line; entries whose polygon is null
        // are skipped.
        int mKmls = mMission.getNumKML();
        for (int i = 0; i < mKmls; i++) {
            Point mPoint;
            List<Point> polygon = mMission.getKML(i).getPolygon();
            if (polygon != null) {
                mPositions = new ArrayList<>();
                for (int j = 0; j < polygon.size(); j++) {
                    mPoint = polygon.get(j);
                    mRocky = new RockyLatLng(mPoint.getLatitude(), mPoint.getLongitude());
                    if (mCorrectMap)
                        mRocky = AMapUtil.transformFromWGSToGCJ(mRocky);
                    mPosition=new Position(mRocky.latitude, mRocky.longitude,0);
                    mPositions.add(mPosition);
                    // In mission mode 0 the first point is appended after the last to close the
                    // outline: four KML points give five positions.
                    if(j==polygon.size()-1 && mMission.getMissionMode()==0){
                        mPoint=polygon.get(0);
                        mRocky = new RockyLatLng(mPoint.getLatitude(), mPoint.getLongitude());
                        if (mCorrectMap)
                            mRocky = AMapUtil.transformFromWGSToGCJ(mRocky);
                        mPosition=new Position(mRocky.latitude, mRocky.longitude,0);
                        mPositions.add(mPosition);
                    }
                }
                ShapeAttributes mShapeAttributes = new ShapeAttributes();
                mShapeAttributes.setDrawVerticals(true);
                mShapeAttributes.setInteriorColor(new Color(CaptureConstants.kml_stroke_corlor));
                mShapeAttributes.setOutlineColor(new Color(CaptureConstants.kml_stroke_corlor));
                mShapeAttributes.setOutlineWidth(CaptureConstants.kml_stroke_width);
                Path mPath = new Path(mPositions, mShapeAttributes);
                // Positions carry altitude 0 and are clamped to the ground, so the outline follows
                // the terrain, including a loaded DEM.
                mPath.setFollowTerrain(true);
                mPath.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
                layerKml.addRenderable(mPath);
            }
        }
        wwd.requestRedraw();
    }

    @Override
    public void drawTrace(double latitude,double longitude,double altitude){
        if(wwd==null)
            return;
        // Rejects points whose latitude or longitude exceed 180, including the 181 marker;
        // negative values pass.
        if(latitude>180||longitude>180)
            return;
        RockyLatLng mRocky=new RockyLatLng(latitude,longitude);
        if(mCorrectMap)
            mRocky=AMapUtil.transformFromWGSToGCJ(mRocky);
        latitude=mRocky.getLatitude();
        longitude=mRocky.getLongitude();

        // The first point after a reset only sets oldLat/oldLong/oldAlt below; a segment needs a
        // previous point.
        if (oldLat<180&&oldLong<180)
        {
            double dDiff=Math.abs(latitude-oldLat);
            double dDiff2=Math.abs(longitude-oldLong);
            // a jump of more than 20 m starts a new segment on the next point
            if(dDiff>ONE_METER_OFFSET*20||dDiff2>ONE_METER_OFFSET*20) {
                needNewTrace=true;
            }
            else if(layerTrace.count()==0||needNewTrace) {
                List<Position> mPositions = new ArrayList<>();
                Position mPostion = new Position(oldLat, oldLong, oldAlt);
                mPositions.add(mPostion);
                mPostion = new Position(latitude, longitude, altitude);
                mPositions.add(mPostion);
                ShapeAttributes mShapeAttributes = new ShapeAttributes();
                mShapeAttributes.setDrawVerticals(true);
                mShapeAttributes.setInteriorColor(new Color(CaptureConstants.trace_color));
                mShapeAttributes.setOutlineColor(new Color(CaptureConstants.trace_color));
                mShapeAttributes.setOutlineWidth(CaptureConstants.trace_width);
                Path mPath = new Path(mPositions, mShapeAttributes);
                if(mMission.getDemTile().isEmpty())
                    mPath.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
                else
                    mPath.setAltitudeMode(WorldWind.ABSOLUTE);
                layerTrace.addRenderable(mPath);
                needNewTrace=false;
            }else{
                // Otherwise the new point extends the last Path in the layer, and setPositions
                // hands the extended list back to it.
                Path mLine=(Path) layerTrace.getRenderable(layerTrace.count()-1);
                List<Position> mPositions = mLine.getPositions();
                Position mPostion = new Position(latitude, longitude, altitude);
                mPositions.add(mPostion);
                mLine.setPositions(mPositions);
            }
        }
        // Stored after the shift, so the jump test compares shifted coordinates on both sides.
        oldLat=latitude;
        oldLong=longitude;
        oldAlt=altitude;
        wwd.requestRedraw();
    }

    @Override
    public void drawTrace(Point3D[] mTrace){
        if(wwd==null)
            return;
        // Rebuilds the trace from scratch; resetting oldLat/oldLong to 181 makes the first point
        // register as a jump, so it only seeds the previous point and the second close point opens
        // the first Path.
        layerTrace.clearRenderables();
        oldLong=181;
        oldLat=181;
        for(int i=0;i<mTrace.length;i++){
            double latitude=mTrace[i].latitude;
            double longitude=mTrace[i].longitude;
            double altitude=mTrace[i].altitude;

            RockyLatLng mRocky=new RockyLatLng(latitude,longitude);
            if(mCorrectMap)
                mRocky=AMapUtil.transformFromWGSToGCJ(mRocky);
            latitude=mRocky.getLatitude();
            longitude=mRocky.getLongitude();

            // Same 20 m segmenting rule as the single-point drawTrace, applied point by point over
            // the array.
            double dDiff=Math.abs(latitude-oldLat);
            double dDiff2=Math.abs(longitude-oldLong);
            if(dDiff>ONE_METER_OFFSET*20||dDiff2>ONE_METER_OFFSET*20) {
                needNewTrace=true;
            }
            else if(layerTrace.count()==0||needNewTrace) {
                List<Position> mPositions = new ArrayList<>();
                Position mPostion = new Position(oldLat, oldLong, oldAlt);
                mPositions.add(mPostion);
                mPostion = new Position(latitude, longitude, altitude);
                mPositions.add(mPostion);
                ShapeAttributes mShapeAttributes = new ShapeAttributes();
                mShapeAttributes.setDrawVerticals(true);
                mShapeAttributes.setInteriorColor(new Color(CaptureConstants.trace_color));
                mShapeAttributes.setOutlineColor(new Color(CaptureConstants.trace_color));
                mShapeAttributes.setOutlineWidth(CaptureConstants.trace_width);
                Path mPath = new Path(mPositions, mShapeAttributes);
                if(mMission.getDemTile().isEmpty())
                    mPath.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
                else
                    mPath.setAltitudeMode(WorldWind.ABSOLUTE);
                layerTrace.addRenderable(mPath);
                needNewTrace=false;
            }else{
                Path mLine=(Path) layerTrace.getRenderable(layerTrace.count()-1);
                List<Position> mPositions = mLine.getPositions();
                Position mPostion = new Position(latitude, longitude, altitude);
                mPositions.add(mPostion);
                mLine.setPositions(mPositions);
            }

            oldLat=latitude;
            oldLong=longitude;
            oldAlt=altitude;
        }
        wwd.requestRedraw();
    }

    @Override
    public void clearTrace() {
        if(wwd==null)
            return;
        layerTrace.clearRenderables();
        wwd.requestRedraw();
    }

    private void drawOrbitZone(double orbitLat,double orbitLong,double dRadius)
    {
        mMission.getCameraDirection();
        // The pitch is converted to radians here for cos and tan; a pitch of 0 gives cos 1 and tan
        // 0.
        double gimbalPitchDegree=Math.toRadians(mMission.getCameraPitch());
        double flightHeight=mMission.getFlightHeight();
        CameraModel mCameraModel = mMission.getCameraModel();
        // Focal length divided by pixel size gives the focal length in pixels, so image size in
        // pixels divided by it gives the footprint per metre of slant distance.
        double focal_length_inPixel = mCameraModel.focal_length / mCameraModel.pixel_size;
        double groundCoveredWidthRadius = flightHeight / Math.cos(gimbalPitchDegree) * mCameraModel.width / focal_length_inPixel;
        double groundCoveredHeightRadius = flightHeight / Math.cos(gimbalPitchDegree) * mCameraModel.height / focal_length_inPixel;
        // dy is the footprint centre offset from the orbit centre: dRadius minus the horizontal
        // shift flightHeight·tan(pitch).
        double dy=dRadius-flightHeight*Math.tan(gimbalPitchDegree);
        // Radius is the largest reach of the footprint: H=100, pitch 0, width 4000 px, height 3000
        // px, focal 3000 px give w=133.3 and h=100; with dRadius 30, |30−50|=20, |30+50|=80,
        // w/2=66.7, so the radius is 80.
        double max=Math.max(Math.max(Math.abs(dy-groundCoveredHeightRadius/2),Math.abs(dy+groundCoveredHeightRadius/2)),groundCoveredWidthRadius/2);

        // The centre arrives as east/north values in the latitude/longitude slots and
        // EcefUtil.enuToPos turns them into latitude and longitude in mCenterPos.
        double[] mCenterPose={orbitLat,orbitLong,0};
        double[] mCenterPos={0,0,0};
        EcefUtil.enuToPos(mCenterPose,mCenterPos);
        RockyLatLng mCenterLoc=new RockyLatLng(mCenterPos[0],mCenterPos[1]);
        if(mCorrectMap)
            mCenterLoc=AMapUtil.transformFromWGSToGCJ(mCenterLoc);
        ShapeAttributes mShapeAttributes = new ShapeAttributes();
        mShapeAttributes.setDrawVerticals(true);
        mShapeAttributes.setInteriorColor(new Color(CaptureConstants.mission_area_fill_color));
        mShapeAttributes.setOutlineWidth(CaptureConstants.mission_routine_width);
        mShapeAttributes.setOutlineColor(new Color(CaptureConstants.mission_area_stroke_color));
        Ellipse ellipse = new Ellipse(new Position(mCenterLoc.getLatitude(), mCenterLoc.getLongitude(),0), max,max, mShapeAttributes);
        ellipse.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
        layerTarget.addRenderable(ellipse);
    }

    /**
     * Returns the index of the point farthest from points[0] by Point3D.dist; with one point, or
     * all points equal to the first, it returns 0.
     */
    private int getFarsestPoint(ArrayList<Point3D> points){
        int idx=0;
        double dist=0.0;
        for(int i=1;i<points.size();i++){
            double dx=Point3D.dist(points.get(0),points.get(i));
            if(dx>dist){
                idx=i;
                dist=dx;
            }
        }
        return idx;
    }

    @Override
    public void drawMissionArea(boolean setZoom){
        if(wwd==null)
            return;
        // The target layer is cleared first, so each call replaces the previous area drawing.
        layerTarget.clearRenderables();
        ArrayList<Point3D> targetPoints = mMission.getTargetPoints();
        ArrayList<RockyWayPoint> routine=null;
        int missionMode = mMission.getMissionMode();
        int missionType = mMission.getMissionType();
        // No target points, or mission type 0 in mode 2: only the camera may move to the target
        // centre and nothing is drawn.
        if(targetPoints.isEmpty()||(missionType==0&&missionMode==2)){
            if(setZoom){
                RockyLatLng mRocky = mMission.getTargetCenter();
                LookAt mLookAt = new LookAt(mRocky.latitude, mRocky.longitude, groundAltitude, defaultLookAtMode, defaultLookAtAltitude, 0, defaultLookAtTilt, 0);
                wwd.getNavigator().setAsLookAt(wwd.getGlobe(), mLookAt);
            }
            wwd.requestRedraw();
            return;
        }
        // Playback mode draws no area and centres the camera on the recorded status when one
        // exists.
        if(context.workingMode==1){
            if(setZoom){
                FlightRecorder.FlightStatus mStatus=mFlightRecorder.getFlightStatus();
                if(mStatus!=null) {
                    LookAt mLookAt = new LookAt(mStatus.latitude, mStatus.longitude, groundAltitude, defaultLookAtMode, defaultLookAtAltitude, 0, defaultLookAtTilt, 0);
                    wwd.getNavigator().setAsLookAt(wwd.getGlobe(), mLookAt);
                }
            }
            wwd.requestRedraw();
            return;
        }

        List<Position> mPositions;
        Position mPosition;
        Path mPath;
        Point3D mCenter = new Point3D(0,0,0);
        int numRow = targetPoints.size();
        routine = mMission.getRoutine(1);
        // The camera centre comes from routine 1; if it is null or shorter than two points mCenter
        // stays at 0,0.
        if(routine!=null&&routine.size()>=2)
        {
            // mID is the middle index rounded up: 10 waypoints give mID 5 and average indices 3 to
            // 6; 3 waypoints give mID 2, fail mID+1<3, and average all three.
            int mID=(routine.size()+1)/2;
            if (mID >= 2&&mID+1<routine.size()) {
                RockyWayPoint wp1 = routine.get(mID-2);
                RockyWayPoint wp2 = routine.get(mID-1);
                RockyWayPoint wp3 = routine.get(mID);
                RockyWayPoint wp4 = routine.get(mID+1);
                RockyLatLng loc=new RockyLatLng((wp1.latitude+wp2.latitude+wp3.latitude+wp4.latitude)/4.0,(wp1.longitude+wp2.longitude+wp3.longitude+wp4.longitude)/4.0);
                if(mCorrectMap)
                    loc=AMapUtil.transformFromWGSToGCJ(loc);
                mCenter=new Point3D(loc.getLatitude(), loc.getLongitude(),0.0);
            } else {
                double sumLatitude = 0;
                double sumLongitude = 0;
                for (int i = 0; i < routine.size(); i++) {
                    sumLatitude += routine.get(i).latitude;
                    sumLongitude += routine.get(i).longitude;
                }
                double dLatitude = sumLatitude / (double) routine.size();
                double dLongitude = sumLongitude / (double) routine.size();
                RockyLatLng loc=new RockyLatLng(dLatitude, dLongitude);
                if(mCorrectMap)
                    loc=AMapUtil.transformFromWGSToGCJ(loc);
                mCenter=new Point3D(loc.getLatitude(), loc.getLongitude(),0.0);
            }
        }
        if (missionType != 0 && missionType != 5 && missionType != 6 && missionType != 7)
        {
            // Type 1 draws the target outline as a path at the maximum building height, extruded
            // down to the ground.
            if (missionType == 1) {
                double maxHeight = mMission.getMaxBuildingHeight();
                mPositions = new ArrayList<>();
                for (int iRow = 0; iRow < numRow; iRow++) {
                    Point3D mTarget = targetPoints.get(iRow);
                    RockyLatLng targetLocation1 = new RockyLatLng(mTarget.latitude, mTarget.longitude);
                    if (mCorrectMap)
                        targetLocation1 = AMapUtil.transformFromWGSToGCJ(targetLocation1);
                    mPosition = new Position(targetLocation1.getLatitude(), targetLocation1.getLongitude(), maxHeight);
                    mPositions.add(mPosition);
                }
                // In mode 0 the first position is appended again to close the outline.
                if(missionMode==0)
                    mPositions.add(new Position(mPositions.get(0)));
                ShapeAttributes mShapeAttributes = new ShapeAttributes();
                mShapeAttributes.setInteriorColor(new Color(CaptureConstants.facade_area_fill_color));
                mShapeAttributes.setOutlineWidth(CaptureConstants.facade_area_stroke_width);
                mShapeAttributes.setOutlineColor(new Color(CaptureConstants.facade_area_stroke_color));
                mPath = new Path(mPositions, mShapeAttributes);
                mPath.setExtrude(true);
                mPath.setFollowTerrain(true);
                mPath.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
                layerTarget.addRenderable(mPath);
            } else if (missionType == 3) {
                ArrayList<RockyWayPoint> mPoints = mMission.getRoutine(1);
                if (mPoints != null) {
                    double overlap = mMission.getHorizonOverlap();
                    ArrayList<Point3D> mColumn = new ArrayList<>();
                    for (int i = 0; i < mPoints.size(); i++) {
                        RockyWayPoint wp = mPoints.get(i);
                        if (wp.pathmode == 2)
                            mColumn.add(new Point3D(wp.east, wp.north, 0.0));
                        else {
                            // A run is drawn only when a waypoint of another path mode follows it
                            // and only if it has more than three points; its centre is the
                            // midpoint between the first point and the point farthest from it.
                            if (mColumn.size() > 3) {
                                int iFar = getFarsestPoint(mColumn);
                                double centerLat = (mColumn.get(0).latitude + mColumn.get(iFar).latitude) / 2.0;
                                double centerLong = (mColumn.get(0).longitude + mColumn.get(iFar).longitude) / 2.0;
                                drawOrbitZone(centerLat, centerLong, overlap);
                            }
                            mColumn.clear();
                        }
                    }
                }
            } else if (missionType == 2 || missionType == 4) {
                Point3D mCircle = mMission.getOrbitCenter();
                CameraModel mCameraModel = mMission.getCameraModel();
                // For type 2 the circle radius is half the ground footprint width:
                // H/cos(pitch)·width·pixel_size/focal, halved; H=100, pitch 0 and
                // width·pixel_size/focal=1.2 give 60. The radius is stored in the altitude field
                // and used as both ellipse radii.
                if (missionType == 2)
                    mCircle.altitude = mMission.getFlightHeight() / Math.cos(Math.toRadians(mMission.getCameraPitch())) * mCameraModel.width * mCameraModel.pixel_size / mCameraModel.focal_length * 0.5;
                RockyLatLng targetLocation1 = new RockyLatLng(mCircle.latitude, mCircle.longitude);
                if (mCorrectMap)
                    targetLocation1 = AMapUtil.transformFromWGSToGCJ(targetLocation1);
                ShapeAttributes mShapeAttributes = new ShapeAttributes();
                mShapeAttributes.setDrawVerticals(true);
                mShapeAttributes.setInteriorColor(new Color(CaptureConstants.mission_area_fill_color));
                mShapeAttributes.setOutlineWidth(CaptureConstants.mission_routine_width);
                mShapeAttributes.setOutlineColor(new Color(CaptureConstants.mission_area_stroke_color));
                Ellipse ellipse = new Ellipse(new Position(targetLocation1.getLatitude(), targetLocation1.getLongitude(),0), mCircle.altitude, mCircle.altitude, mShapeAttributes);
                // Type 4 uses the orbit centre's altitude value as the radius unchanged.
                ellipse.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
                layerTarget.addRenderable(ellipse);
            }
        }
        else if (missionMode == 0)
        {
            // For types 0, 5, 6 and 7 in mode 0 the target points form a filled polygon clamped to
            // the terrain.
            mPositions = new ArrayList<>();
            for (int iRow = 0; iRow < numRow; iRow++) {
                Point3D mTarget = targetPoints.get(iRow);
                RockyLatLng targetLocation1 = new RockyLatLng(mTarget.latitude, mTarget.longitude);
                if (mCorrectMap)
                    targetLocation1 = AMapUtil.transformFromWGSToGCJ(targetLocation1);
                mPosition = new Position(targetLocation1.getLatitude(), targetLocation1.getLongitude(), 0.0);
                mPositions.add(mPosition);
            }
            ShapeAttributes mShapeAttributes = new ShapeAttributes();
            mShapeAttributes.setDrawVerticals(true);
            mShapeAttributes.setInteriorColor(new Color(CaptureConstants.mission_area_fill_color));
            mShapeAttributes.setOutlineWidth(CaptureConstants.mission_area_stroke_width);
            mShapeAttributes.setOutlineColor(new Color(CaptureConstants.mission_area_stroke_color));
            Polygon mPolygon = new Polygon(mPositions, mShapeAttributes);
            mPolygon.setFollowTerrain(true);
            mPolygon.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
            layerTarget.addRenderable(mPolygon);
        }
        else
        {
            mPositions = new ArrayList<>();
            // Other modes outline the mission's target zone as a path, closed by repeating the
            // first point when the zone is not empty.
            Point3D[] targetZone = mMission.getTargetZone();
            for (int iRow = 0; iRow < targetZone.length; iRow++) {
                Point3D mTarget = targetZone[iRow];
                RockyLatLng targetLocation1 = new RockyLatLng(mTarget.latitude, mTarget.longitude);
                if (mCorrectMap)
                    targetLocation1 = AMapUtil.transformFromWGSToGCJ(targetLocation1);
                mPosition = new Position(targetLocation1.latitude, targetLocation1.longitude, 0.0);
                mPositions.add(mPosition);
            }
            if (mPositions.size() > 0)
                mPositions.add(mPositions.get(0));
            ShapeAttributes mShapeAttributes = new ShapeAttributes();
            mShapeAttributes.setDrawVerticals(true);
            mShapeAttributes.setInteriorColor(new Color(CaptureConstants.mission_area_fill_color));
            mShapeAttributes.setOutlineWidth(CaptureConstants.mission_routine_width);
            mShapeAttributes.setOutlineColor(new Color(CaptureConstants.mission_area_stroke_color));
            mPath = new Path(mPositions, mShapeAttributes);
            mPath.setFollowTerrain(true);
            mPath.setAltitudeMode(WorldWind.CLAMP_TO_GROUND);
            layerTarget.addRenderable(mPath);
        }

        // The camera target altitude here is 0 rather than groundAltitude.
        if(setZoom){
            LookAt mLookAt = new LookAt(mCenter.latitude, mCenter.longitude, 0, defaultLookAtMode, defaultLookAtAltitude, 0, defaultLookAtTilt, 0);
            wwd.getNavigator().setAsLookAt(wwd.getGlobe(), mLookAt);
        }
        wwd.requestRedraw();
    }

    @Override
    public void drawDEM(){
        if(wwd==null)
            return;
        // Existing coverages are cleared first, so only the current mission's DEM, if any, stays
        // on the globe.
        wwd.getGlobe().getElevationModel().clearCoverages();
        DEMTile mit = mMission.getDemTile();
        if(mit.isEmpty()) {
            groundAltitude=0;
        }
        else {
            wwd.getGlobe().getElevationModel().addCoverage(new LocalElevationCoverage(mit));
            // The DEM's maximum height becomes the LookAt altitude used by later camera moves in
            // this class.
            groundAltitude=mit.getMaxHeight();
        }
        // Keeps the current centre but resets altitude, range, tilt and heading to the defaults
        // with the new groundAltitude.
        LookAt mLookAt=new LookAt();
        wwd.getNavigator().getAsLookAt(wwd.getGlobe(), mLookAt);
        mLookAt = new LookAt(mLookAt.latitude, mLookAt.longitude, groundAltitude, defaultLookAtMode, defaultLookAtAltitude, 0, defaultLookAtTilt, 0);
        wwd.getNavigator().setAsLookAt(wwd.getGlobe(), mLookAt);
        wwd.requestRedraw();
    }

    @Override
    public void setMapType(MapType mapType) {
        if(wwd==null)//地图尚未初始化
            return;
        // Only a real change replaces the tile layer, so repeated calls with the same type keep
        // the loaded layer.
        if(mapType==mMapType)//地图类型没有变化
            return;
        mMapType=mapType;
        initMapTileSource();
    }

    @Override
    public MapType getMapType() {
        return mMapType;
    }

    @Override
    public void setMapSource(MapSource source,boolean doCorrect,String source_Name) {

    }

    @Override
    public MapSource getMapSource() {
        return mMapSource;
    }

    @Override
    public boolean getMapCorrect() {
        return mCorrectMap;
    }

    @Override
    public String getMapOfflineSource() {
        return mOfflineSource;
    }

    private void initMapTileSource() {
        // Replaces layer index 1, the tile layer added in onCreateView, with a satellite source
        // for MAP_TYPE_SATELLITE and a vector map source for any other type.
        if(mMapType==MapType.MAP_TYPE_SATELLITE){
            wwd.getLayers().setLayer(1,new GoogleChinaLayer("TiandituSatellite", "http://t0.tianditu.gov.cn/DataServer?T=img_c&x={x}&y={y}&l={z}&tk=YOUR_TIANDITU_KEY"));
        }
        else{
            wwd.getLayers().setLayer(1,new GoogleChinaLayer("TiandituMap", "http://t0.tianditu.gov.cn/DataServer?T=vec_c&x={x}&y={y}&l={z}&tk=YOUR_TIANDITU_KEY"));
        }
    }
    /**
     * Places the phone marker at the stored, already shifted coordinates; the first call creates
     * it and requests no redraw.
     */
    private void updatePhoneLocation(Location location) {
        if(wwd==null)
            return;
        if(mMarkerPhone==null){
            mMarkerPhone = Placemark.createWithImage(new Position(mPhoneLat, mPhoneLong,0.0), ImageSource.fromResource(R.mipmap.location_marker));
            mMarkerPhone.setAltitudeMode(WorldWind.RELATIVE_TO_GROUND);
            layerPhone.addRenderable(mMarkerPhone);
        }
        else {
            mMarkerPhone.setPosition(new Position(mPhoneLat, mPhoneLong,0.0));
        }
    }

    @Override
    public RockyLatLng getPhoneLocation() {
        // The stored coordinates are shifted, so they are converted back with
        // transformFromGCJToWGS when mCorrectMap is set.
        RockyLatLng mLocation=new RockyLatLng(mPhoneLat, mPhoneLong);
        if(mCorrectMap)
            mLocation=AMapUtil.transformFromGCJToWGS(mLocation);
        return mLocation;
    }

    @Override
    public RockyLatLng getCenter() {
        LookAt mLookAt=new LookAt();
        // Reads the camera's LookAt centre, which is in the map's frame, and converts it back like
        // getPhoneLocation.
        wwd.getNavigator().getAsLookAt(wwd.getGlobe(), mLookAt);
        double latitude=mLookAt.latitude;
        double longitude=mLookAt.longitude;
        RockyLatLng mLocation=new RockyLatLng(latitude,longitude);
        if(mCorrectMap)
            mLocation=AMapUtil.transformFromGCJToWGS(mLocation);
        return mLocation;
    }

    @Override
    public void locateToPhone() {
        // Skips the move until a phone fix has replaced the 181 marker.
        if (mPhoneLat > 180 || mPhoneLong > 180)
            return;
        LookAt mLookAt=new LookAt(mPhoneLat, mPhoneLong, groundAltitude,defaultLookAtMode,defaultLookAtAltitude,0,defaultLookAtTilt,0);
        wwd.getNavigator().setAsLookAt(wwd.getGlobe(), mLookAt);
        wwd.requestRedraw();
    }

    @Override
    public void locateToDrone() {
        FlightRecorder.FlightStatus mStatus=null;
        if(context.workingMode==0) {
            mStatus = mFlightManager.getFlightStatus();
        }
        else {
            mStatus = mFlightRecorder.getFlightStatus();
        }
        if(mStatus==null)
            return;
        RockyLatLng mRocky=new RockyLatLng(mStatus.latitude, mStatus.longitude);
        if(mCorrectMap)
            mRocky=AMapUtil.transformFromWGSToGCJ(mRocky);
        // Returns without moving when the status coordinates are at or above 180, such as a 181
        // marker.
        if(!(mRocky.getLatitude()<180&&mRocky.getLongitude()<180))
            return ;
        LookAt mLookAt=new LookAt(mRocky.getLatitude(), mRocky.getLongitude(), groundAltitude,defaultLookAtMode,defaultLookAtAltitude,0,defaultLookAtTilt,0);
        wwd.getNavigator().setAsLookAt(wwd.getGlobe(), mLookAt);
        wwd.requestRedraw();
    }

}
