/*
 * Displays and edits a drone capture mission on an osmdroid MapView inside a fragment. It draws
 * tile layers from a chosen online source or an offline file, the target area with draggable
 * vertex, edge-midpoint and move markers, and the planned, executing or recorded routes. It also
 * draws a flight trace and markers for the phone, drone, home point, finder, DEM extent and user
 * markers. Mission geometry is read from and written to the shared MissionPlan. Draw methods pass
 * points through AMapUtil.transformFromWGSToGCJ when mCoordCorrect is set, and drag and query
 * paths convert map positions back with transformFromGCJToWGS. Each draw method keeps its overlays
 * in fields or lists so later calls can move, resize or remove them, and the order of the MapView
 * overlay list decides what is drawn above what.
 */
package com.garvavio.rockycapture;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.garvavio.androidkml.Point;
import com.garvavio.rockygs.AMapUtil;
import com.garvavio.rockygs.CameraModel;
import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.EcefUtil;
import com.garvavio.rockygs.FlightRecorder;
import com.garvavio.rockygs.Marker3d;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.Point3D;
import com.garvavio.rockygs.RockyLatLng;
import com.garvavio.rockygs.RockyWayPoint;

import dji.common.mission.waypoint.Waypoint;
import dji.common.mission.waypoint.WaypointMission;
import dji.common.mission.waypointv2.WaypointV2;
import dji.common.mission.waypointv2.WaypointV2Mission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jessyan.autosize.internal.CancelAdapt;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.OfflineTileProvider;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Serves the capture activity through CaptureMapInterface and listens to its own markers. Drag
 * callbacks insert or move mission target points and ask the activity to redraw. Click callbacks
 * route taps on arrows, vertices, user markers and altitude markers back to the activity. Many
 * methods return early when mMapView is null, which is the case before onCreateView and after
 * destroyMap.
 */
public class CaptureMapOSM  extends Fragment implements CaptureMapInterface,
        Marker.OnMarkerDragListener, Marker.OnMarkerClickListener, CancelAdapt {

    private static String Tag = "RockyCapture";

    /**
     * The hosting activity, cast in onCreateView. Draw methods read its workingMode and
     * mCurrentLocation and call back into it, so the fragment has to be attached to a
     * CaptureActivity.
     */
    private CaptureActivity context;
    private MapView mMapView = null;
    /**
     * Obtained from CaptureApplication when the fragment is constructed. Drag callbacks edit
     * mMission directly. Flight state is read from mFlightManager when context.workingMode is 0
     * and from mFlightRecorder otherwise.
     */
    private CaptureFlightManager mFlightManager = CaptureApplication.getFlightManagerInstance();
    private FlightRecorder mFlightRecorder = CaptureApplication.getFlightRecorder();
    private MissionPlan mMission = CaptureApplication.getMissionPlanInstance();

    private ScaleBarOverlay mScaleBarOverlay;
    /**
     * Optional second tile layer drawn over the base tiles; initMapTileSource removes it on each
     * source or type change and adds a new one only when the chosen source defines an annotation
     * layer.
     */
    private TilesOverlay layerAnnotation;

    /**
     * Loaded once in onCreateView and shared by every marker that uses them; selection and vertex
     * promotion change a marker's look only by swapping among these icons.
     */
    private Drawable bmp_pin_circle;
    private Drawable bmp_cross_circle;
    private Drawable bmp_finder_point;
    private Drawable bmp_marker;
    private Drawable bmp_start_point;
    private Drawable bmp_end_point;
    private Drawable bmp_break_point;
    private Drawable bmp_home;
    private Drawable bmp_drone;
    private Drawable bmp_pin_move;
    private Drawable bmp_location_marker;
    private Drawable bmp_pin_circle_sel;
    private Drawable bmp_dark_circle;
    private Drawable bmp_pin_circle_dir;
    /**
     * Single outline polygon and polyline of the target area; drawMissionArea creates, reshapes or
     * removes them depending on mission type and mode.
     */
    private Polygon mTargetArea = null;
    private Polyline mTargetLine = null;
    /**
     * Route polylines owned by drawRoutine, which removes and rebuilds all of them on each call.
     */
    private ArrayList<Polyline> mPlanRoutines = new ArrayList<>();
    /**
     * Camera footprint polygons added by drawOrbitZone; drawMissionArea removes all of them before
     * it draws new ones.
     */
    private ArrayList<Polygon> mTargetAreas = new ArrayList<>();
    private Polygon mDemArea = null;
    /**
     * Draggable vertex markers in target point order: entry i stands for mission target point i,
     * and onMarkerDrag and onMarkerClick use the list index directly as the point index.
     */
    private ArrayList<Marker> mMarkerArea = new ArrayList<>();
    /**
     * Edge midpoint markers: entry i sits halfway between target points i and i + 1, wrapping to
     * point 0 for a closed area. Dragging one promotes it into mMarkerArea as a new vertex.
     */
    private ArrayList<Marker> mMarkerAreaMid = new ArrayList<>();
    private ArrayList<Marker> mMarkers = new ArrayList<>();   // user markers
    /**
     * One marker per waypoint of the current mission, kept in waypoint order by drawRoutine so the
     * list index is the waypoint index passed to onShowAltitudeTips.
     */
    private ArrayList<Marker> mMarkerAltitude = new ArrayList<>();
    /**
     * One rotated marker per waypoint of routine 1 while the mission is a waypoint mission.
     */
    private ArrayList<Marker> mMarkerWaypoint = new ArrayList<>();
    /**
     * Drawn offset from the area centroid by cornerOffsetLatitude and cornerOffsetLonitude with
     * the id "center"; dragging it shifts every target point through moveTargetPoints.
     */
    private Marker mMarkerAreaCenter = null;    // used to handling dragging
    private Marker mMarkerDrone = null;
    private Marker mMarkerHome = null;
    private Marker mMarkerFinder = null;

    /**
     * Start and end arrows, break point marker and the draggable "bee" marker, each created on
     * first use and afterwards only moved or removed.
     */
    private Marker mMarkerArrowFrom = null;
    private Marker mMarkerArrowTo = null;
    private Marker mMarkerBreak = null;
    private Marker mMarkerBee = null;
    /**
     * Counter behind the "area<n>" marker ids; it only grows, so each id is given once per
     * fragment. getFirstAreaMarker and getLastAreaMarker find these markers in the overlay list by
     * the "area" substring.
     */
    private int mAreaId = 0;

    /**
     * Provider of the base tile layer. Its null state also tells initMap that the view has not
     * been set up yet.
     */
    private MapTileProviderArray mTileProvider = null;

    /**
     * Set by onMarkerDrag only after it changed the mission, so onMarkerDragEnd saves only when a
     * drag actually edited something.
     */
    private boolean markerDraged = false;
    /**
     * Stays true until a location fix arrives while the mission has no project, see
     * onLocationChanged.
     */
    private boolean isFirstLoc = true;
    private List<Polyline> kmls = new ArrayList<>();
    /**
     * Previous trace point in map coordinates. 181 is outside the range of both latitude and
     * longitude and means no previous point, which drawTrace tests with its < 180 checks.
     */
    private double oldLat = 181;
    private double oldLong = 181;
    /**
     * Polylines of the drawn flight trace; a new one is started after each gap that is too large
     * to join.
     */
    private List<Polyline> traceList = new ArrayList<Polyline>();
    /**
     * Degree step used as a distance unit by drawTrace. Twenty times it, about 0.00018 degrees, is
     * the largest change in latitude or longitude still joined into the same trace line.
     */
    private double ONE_METER_OFFSET = 0.00000899322;
    /**
     * Set when drawTrace sees a jump, so the next close point starts a new polyline instead of
     * extending the last one.
     */
    private boolean needNewTrace = false;
    /**
     * Set by drawMissionArea to 0.6 of the target area's latitude and longitude extent. The center
     * marker is drawn this far from the centroid, and onMarkerDrag subtracts the same amounts to
     * get the new centroid.
     */
    private double cornerOffsetLatitude = 0;
    private double cornerOffsetLonitude = 0;

    /**
     * Defaults before preferences are read; onCreateView replaces the source, while the type stays
     * satellite until setMapType changes it.
     */
    private MapType mMapType = MapType.MAP_TYPE_SATELLITE;
    private MapSource mMapSource = MapSource.MAP_TIANDITU;
    /**
     * When true, points from mission and flight data are passed through transformFromWGSToGCJ
     * before drawing, and map positions read back go through transformFromGCJToWGS. Saved under
     * PREFS_MAP_CORRECT.
     */
    private boolean mCoordCorrect = false;
    /**
     * Path of the tile file opened by OfflineTileProvider when the source is MAP_OFFLINE.
     */
    private String mOfflineSource = "";

    private Marker mMarkerPhone = null;
    /**
     * Index into mMarkerArea of the highlighted vertex, or -1 when none is highlighted.
     */
    private int selectedAreaMarker = -1;

    // preference saved settings
    public static final String PREFS_FILE = "settings";
    /**
     * Keys and stored values of the map settings. onCreateView reads them and setMapSource writes
     * them; a stored source string that matches none of these values falls back to MAP_TIANDITU.
     */
    public static final String PREFS_MAP_SOURCE = "map_source";
    public static final String MAP_SOURCE_GOOGLE = "GOOGLE";
    public static final String MAP_SOURCE_GAODE = "GAODE";
    public static final String MAP_SOURCE_MAPBOX = "MAPBOX";
    public static final String MAP_SOURCE_TIANDITU = "TIANDITU";
    public static final String MAP_SOURCE_OFFLINE = "OFFLINE";
    public static final String PREFS_MAP_CORRECT = "map_correct";
    public static final String PREFS_MAP_OFFLINE_FILE = "map_offline_file";

    /**
     * Loads the icons, inflates the layout and restores the saved source, coordinate correction
     * and offline file before calling startMap, which needs mMapView and these settings in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the fragment is hosted by another activity type.
        context = (CaptureActivity)this.getActivity();

        bmp_pin_circle = context.getResources().getDrawable(R.mipmap.pin_circle);
        bmp_cross_circle = context.getResources().getDrawable(R.mipmap.pin_cross_circle);
        bmp_finder_point = context.getResources().getDrawable(R.mipmap.finder_point);
        bmp_marker = context.getResources().getDrawable(R.mipmap.marker);
        bmp_start_point = context.getResources().getDrawable(R.mipmap.start_point);
        bmp_end_point = context.getResources().getDrawable(R.mipmap.end_point);
        bmp_break_point = context.getResources().getDrawable(R.mipmap.break_point);
        bmp_home = context.getResources().getDrawable(R.mipmap.home);
        bmp_drone = context.getResources().getDrawable(R.mipmap.drone_dir);
        bmp_pin_move = context.getResources().getDrawable(R.mipmap.pin_move);
        bmp_location_marker = context.getResources().getDrawable(R.mipmap.location_marker);
        bmp_pin_circle_sel = context.getResources().getDrawable(R.mipmap.pin_circle_sel);
        bmp_dark_circle = context.getResources().getDrawable(R.mipmap.dark_circle);
        bmp_pin_circle_dir = context.getResources().getDrawable(R.mipmap.pin_circl_dir);

        // load map
        View view = inflater.inflate(R.layout.google_map, container, false);

        // init map
        mMapView = (MapView)view.findViewById(R.id.gmap);

        // restore preference saved settings
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, 0);
        // Mode 0 is Context.MODE_PRIVATE. A missing key yields TIANDITU, no correction and an
        // empty offline path.
        String map_source = settings.getString(PREFS_MAP_SOURCE, MAP_SOURCE_TIANDITU);
        mCoordCorrect = settings.getBoolean(PREFS_MAP_CORRECT, false);
        mOfflineSource = settings.getString(PREFS_MAP_OFFLINE_FILE, "");
        if(map_source.equals(MAP_SOURCE_GOOGLE)) {
            mMapSource = MapSource.MAP_GOOGLE;
        } else if(map_source.equals(MAP_SOURCE_GAODE)) {
            mMapSource = MapSource.MAP_GAODE;
        } else if(map_source.equals(MAP_SOURCE_MAPBOX)) {
            mMapSource = MapSource.MAP_MAPBOX;
        } else if(map_source.equals(MAP_SOURCE_OFFLINE)) {
            mMapSource = MapSource.MAP_OFFLINE;
        } else {
            mMapSource = MapSource.MAP_TIANDITU;
        }

        // startMap runs before the view is returned, so tiles and overlays are set up as soon as
        // the view exists.
        startMap();

        return view;
    }

    /**
     * Forwards the fragment resume to the MapView through resumeMap.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeMap();
    }

    /**
     * Forwards the fragment pause to the MapView through pauseMap.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseMap();
    }

    /**
     * destroyMap detaches and nulls the view and tile provider, after which the mMapView null
     * checks make the draw methods return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyMap();
    }

    /**
     * Only an edge midpoint marker reacts to the start of a drag. It is promoted to a vertex here
     * so that onMarkerDrag then finds it in mMarkerArea. Vertex and center markers fail the
     * midpoint search and return, and the bee marker is excluded by id.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        // A locked mission ignores drags; onMarkerDragEnd then snaps the markers back and shows a
        // toast.
        if(!mMission.getEditable()) {
            return;
        }
        GeoPoint position = marker.getPosition();
        String id = marker.getId();

        if(id.isEmpty()) {
            return;
        }

        if(!id.equals("bee")) {
            int index = -1;
            for (int i = 0; i < mMarkerAreaMid.size(); ++i) {
                if (id.equals(mMarkerAreaMid.get(i).getId())) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return;
            }

            // modify underline target point, reset area marker
            RockyLatLng point = new RockyLatLng(position.getLatitude(), position.getLongitude());
            if(mCoordCorrect) {
                point = AMapUtil.transformFromGCJToWGS(point);
            }

            // Inserting at index + 1 places the new point between points index and index + 1, the
            // edge this midpoint marker sat on.
            mMission.insertTargetPoint(index + 1, new Point3D(point.getLatitude(), point.getLongitude(), 0));
            mMarkerAreaMid.get(index).setIcon(bmp_pin_circle);
            // The dragged marker itself becomes vertex index + 1 with the plain icon, keeping
            // mMarkerArea aligned with the target point list.
            mMarkerArea.add(index + 1, mMarkerAreaMid.get(index));

            // modify area marker, toggle markers
            ArrayList<Point3D> points = mMission.getTargetPoints();
            // After the insert, points[index] is the vertex before the new point and points[(index
            // + 2) % size] the one after it. The modulo wraps to point 0 when the edge closed the
            // area.
            Point3D fromPoint = points.get(index);
            Point3D toPoint = points.get((index + 2) % points.size());

            // New midpoint markers go right after the last area marker in the overlay list, so all
            // area markers stay together.
            int startIndex = getLastAreaMarker() + 1;

            RockyLatLng fromAreaPoint = new RockyLatLng(fromPoint.latitude, fromPoint.longitude);
            if(mCoordCorrect) {
                fromAreaPoint = AMapUtil.transformFromWGSToGCJ(fromAreaPoint);
            }
            RockyLatLng toAreaPoint = new RockyLatLng(toPoint.latitude, toPoint.longitude);
            if(mCoordCorrect) {
                toAreaPoint = AMapUtil.transformFromWGSToGCJ(toAreaPoint);
            }

            Marker areaMarker = new Marker(mMapView);
            // Midpoint between the dragged position and the previous vertex, both in map
            // coordinates, because fromAreaPoint was converted above.
            areaMarker.setPosition(new GeoPoint((position.getLatitude() + fromAreaPoint.getLatitude()) / 2, (position.getLongitude() + fromAreaPoint.getLongitude()) / 2));
            areaMarker.setIcon(bmp_cross_circle);
            areaMarker.setDraggable(true);
            areaMarker.setInfoWindow(null);
            areaMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            areaMarker.setOnMarkerDragListener(this);
            areaMarker.setOnMarkerClickListener(this);
            areaMarker.setId(String.format("area%d", mAreaId + 1));
            mAreaId++;
            mMapView.getOverlays().add(startIndex, areaMarker);
            // This marker replaces the dragged one in the midpoint list at the same index.
            mMarkerAreaMid.set(index, areaMarker);

            areaMarker = new Marker(mMapView);
            areaMarker.setPosition(new GeoPoint((position.getLatitude() + toAreaPoint.getLatitude()) / 2, (position.getLongitude() + toAreaPoint.getLongitude()) / 2));
            areaMarker.setIcon(bmp_cross_circle);
            areaMarker.setDraggable(true);
            areaMarker.setInfoWindow(null);
            areaMarker.setAlpha(CaptureConstants.mission_area_alpha);
            areaMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            areaMarker.setOnMarkerDragListener(this);
            areaMarker.setOnMarkerClickListener(this);
            areaMarker.setId(String.format("area%d", mAreaId + 1));
            mAreaId++;
            mMapView.getOverlays().add(startIndex, areaMarker);
            // Example with points A, B, C and midpoints [AB, BC, CA]: dragging AB (index 0)
            // inserts P to give A, P, B, C, with fromPoint A and toPoint points[2 % 4] = B. The
            // midpoint list becomes [AP, PB, BC, CA], one entry per edge again.
            mMarkerAreaMid.add(index + 1, areaMarker);

            // Redraws the routes through the activity; false is passed on as the activity's draw
            // flag.
            context.drawRoutine(false);
        }
    }

    /**
     * Converts the dragged position back to mission coordinates and applies it according to the
     * marker's role: the bee point, the whole area through the center marker, or a single vertex.
     * Each case replans or redraws and sets markerDraged.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        if(!mMission.getEditable()) {
            return;
        }
        String id = marker.getId();
        if(id.isEmpty()) {
            return;
        }
        GeoPoint position = marker.getPosition();
        RockyLatLng latLng = new RockyLatLng(position.getLatitude(), position.getLongitude());
        if(mCoordCorrect) {
            latLng = AMapUtil.transformFromGCJToWGS(latLng);
        }

        // The bee marker moves only the bee point; no routine is planned here.
        if(id.equals("bee")) {
            mMission.setBeePoint(latLng.getLatitude(), latLng.getLongitude(), 0.0);
            context.drawRoutine(false);
            markerDraged = true;
        } else if(mMarkerAreaCenter != null && id.equals(mMarkerAreaCenter.getId())) {
            mMission.moveTargetPoints(new RockyLatLng(latLng.latitude - cornerOffsetLatitude, latLng.longitude - cornerOffsetLonitude));
            mMission.planRoutine();
            context.drawRoutine(false);
            markerDraged = true;
        } else {
            int index = -1;
            for (int i = 0; i < mMarkerArea.size(); i++) {
                if (id.equals(mMarkerArea.get(i).getId())) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return;
            }

            // The list index is the target point index, kept in step by drawMissionArea and
            // onMarkerDragStart.
            mMission.moveTargetPoint(index, new RockyLatLng(latLng.getLatitude(), latLng.getLongitude()));
            mMission.planRoutine();
            context.drawRoutine(false);
            markerDraged = true;
        }
    }

    /**
     * Saves the mission only if onMarkerDrag changed it, redraws, clears the flag and refreshes
     * the waypoint table.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        if(markerDraged) {
            // save mission
            mMission.save(context.getApplicationContext());

            // draw routine only
            context.drawRoutine(false);

            markerDraged = false;

            // update waypoint config table
            context.updateWaypointConfig();
        } else if(!mMission.getEditable()) {
            context.showToast(context.getString(R.string.mission_cannot_edit));
            drawMissionArea(false);
        }
    }
    // Get the pixels appropriate for the current screens resolution and design width of 800.
    private int dp2px(int dp) {
        // Example: dp 210 on a 1080-pixel-wide screen gives 210 / 800 * 1080 = 283.5, truncated to
        // 283 pixels.
        double designWidth = 800;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        return (int)((dp / designWidth) * screenWidth);
    }

    /**
     * View setup and the first tile source run only while mTileProvider is null. Every call then
     * resets the center and zoom and centers on the phone's last fix if there is one.
     */
    public void initMap() {
        if(mTileProvider == null) {
            mMapView.setHasTransientState(true);
            mMapView.setTilesScaledToDpi(true);     // recalculate zoom level
            mMapView.setBuiltInZoomControls(false);
            mMapView.setMultiTouchControls(true);   // multi-point touch screen zooming

            mScaleBarOverlay = new ScaleBarOverlay(mMapView);
            mScaleBarOverlay.setAlignRight(false);
            mScaleBarOverlay.setAlignBottom(false);
            mScaleBarOverlay.setLineWidth(2);
            mScaleBarOverlay.setMaxLength(1.5f);    // centimeters
            // Offsets are scaled to the screen width through dp2px rather than by display density.
            mScaleBarOverlay.setScaleBarOffset(dp2px(210), dp2px(16));

            mMapView.getOverlays().add(mScaleBarOverlay);

            // Needs mScaleBarOverlay created above, because initMapTileSource sets its paints.
            initMapTileSource();
        }

        // The fixed center and zoom apply on every call; onLocationChanged below may move them on
        // the first fix.
        GeoPoint userPos = new GeoPoint(31.238888888, 121.494722222);   // default user position
        mMapView.getController().setCenter(userPos);
        mMapView.getController().setZoom(15.0);

        onLocationChanged(context.mCurrentLocation);    // center at user
    }

    @Override
    public void pauseMap() {
        mMapView.onPause();
    }

    @Override
    public void resumeMap() {
        mMapView.onResume();
    }

    /**
     * Detaches the view and the tile provider and nulls both; a second call finds both null and
     * does nothing.
     */
    @Override
    public void destroyMap() {
        if(mMapView != null) {
            mMapView.onDetach();
        }
        mMapView = null;
        if(mTileProvider != null) {
            mTileProvider.detach();
        }
        mTileProvider = null;
    }

    /**
     * Reads the current flight status, restarts the view, sets up the map and redraws every
     * overlay from the mission and flight state.
     */
    @Override
    public void startMap() {
        FlightRecorder.FlightStatus status;
        // workingMode 0 reads live state from mFlightManager; any other value reads from
        // mFlightRecorder.
        if(context.workingMode == 0) {
            status = mFlightManager.getFlightStatus();
        } else {
            status = mFlightRecorder.getFlightStatus();
        }

        mMapView.onPause();
        mMapView.onResume();
        initMap();
        // drawMissionArea runs before drawRoutine so area markers are already in the overlay list
        // when drawRoutine inserts altitude and waypoint markers at getFirstAreaMarker, below
        // them.
        drawMissionArea(true);
        drawRoutine();
        drawStartEnd();
        updateDroneLocation(status);
        drawFinder();
        // The home marker is skipped when there is no flight status.
        if(status != null) {
            updateHomeLocation(status.homeLatitude, status.homeLongitude);
        }
        drawKML();
        drawDEM();
        drawMarker();
    }

    @Override
    public void stopMap() {
        mMapView.onPause();
    }

    /*
     * The location has changed: on the first fix reset the mission and center the map, then update the phone marker
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null || mMapView == null) {
            return;
        }

        RockyLatLng userPos = new RockyLatLng(location.getLatitude(), location.getLongitude());
        // The mission is reset around the fix only when getProject() <= 0. Otherwise isFirstLoc
        // stays true and each later fix repeats this check. The mission gets the uncorrected
        // position, while the map center uses the converted one.
        if(isFirstLoc && mMission.getProject() <= 0) {
            mMission.reset(userPos, 0, 0, 120.0f, 5.0f, 0.8f, 0.6f, 45.0f);
            isFirstLoc = false;
            if(mCoordCorrect) {
                userPos = AMapUtil.transformFromWGSToGCJ(userPos);
            }
            GeoPoint pos = new GeoPoint(userPos.getLatitude(), userPos.getLongitude());
            mMapView.getController().setCenter(pos);
            mMapView.getController().setZoom(15.0);
            // Asks the activity to redraw, passing true where drags pass false.
            context.drawRoutine(true);
        }

        // Runs for every fix, including the first one, so the phone marker exists before
        // locateToPhone or getPhoneLocation need it.
        updatePhoneLocation(location);
    }

    /**
     * Rotates only the phone marker by the given heading; the map orientation is left as it is.
     */
    @Override
    public void onOrientationChanged(double fDegree) {
        if (mMapView == null) {
            return;
        }

        if(mMarkerPhone == null) {
            return;
        }

        mMarkerPhone.setRotation((float)fDegree);
        mMapView.invalidate();
    }

    /**
     * Turns the whole map. updateDroneLocation subtracts this orientation from the drone marker
     * rotation.
     */
    @Override
    public void setRotation(double fDegree) {
        mMapView.setMapOrientation((float)fDegree);
        mMapView.invalidate();
    }

    @Override
    public double getRotation() {
        return mMapView.getMapOrientation();
    }

    @Override
    public void invalidate() {
        if(mMapView != null) {
            mMapView.invalidate();
        }
    }

    /*
     * draw finder position
     */
    @Override
    public void drawFinder() {
        if (mMapView == null) {
            return;
        }

        RockyFinder.Epoch epoch = CaptureApplication.getFinderInstance().getLatest();
        // An invalid latest epoch leaves an existing finder marker where it was.
        if(!AMapUtil.checkGpsCoordinate(epoch.latitude, epoch.longitude)) {
            return;
        }

        RockyLatLng latLng = new RockyLatLng(epoch.latitude, epoch.longitude);
        if(mCoordCorrect) {
            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
        }
        if(mMarkerFinder == null) {
            mMarkerFinder = new Marker(mMapView);
            mMarkerFinder.setPosition(new GeoPoint(latLng.latitude, latLng.longitude));
            mMarkerFinder.setIcon(bmp_finder_point);
            mMarkerFinder.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            mMarkerFinder.setDraggable(false);
            mMarkerFinder.setInfoWindow(null);     // disable popup info window
            // Overlays added at index 0 are drawn first, beneath those added later. Status markers
            // are added this way so mission editing markers appended later stay on top.
            mMapView.getOverlays().add(0, mMarkerFinder);
        } else {
            mMarkerFinder.setPosition(new GeoPoint(latLng.latitude, latLng.longitude));
        }
    }

    /*
     * draw user markers
     */
    @Override
    public void drawMarker() {
        if (mMapView == null) {
            return;
        }

        // remove all
        for(int i = 0; i < mMarkers.size(); ++i) {
            Marker userMarker = mMarkers.get(i);

            mMapView.getOverlays().remove(userMarker);
            userMarker.onDetach(mMapView);
        }
        mMarkers.clear();

        int nMarkers = mMission.getNumMarkers();
        for(int i = 0; i < nMarkers; ++i) {
            Marker3d marker = mMission.getMarker(i);
            if(!AMapUtil.checkGpsCoordinate(marker.latitude, marker.longitude)) {
                continue;
            }
            RockyLatLng latLng = new RockyLatLng(marker.latitude, marker.longitude);
            if(mCoordCorrect) {
                latLng = AMapUtil.transformFromWGSToGCJ(latLng);
            }

            Marker userMarker = new Marker(mMapView);
            userMarker.setPosition(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
            userMarker.setIcon(bmp_marker);
            userMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            userMarker.setDraggable(false);
            userMarker.setInfoWindow(null);     // disable popup info window
            userMarker.setOnMarkerClickListener(this);
            // Appended at the end of the overlay list, so user markers draw above overlays
            // inserted at index 0.
            mMapView.getOverlays().add(userMarker);
            mMarkers.add(userMarker);
        }
        mMapView.invalidate();
    }

    /*
     * draw start and end position
     */
    @Override
    public void drawStartEnd() {
        if (mMapView == null) {
            return;
        }

        // workingMode 1 reads the recorder track; the else branch reads the mission plan for the
        // flight manager's current mode.
        if(context.workingMode == 1) {
            // redraw flight arrow
            List<FlightRecorder.FlightStatus> track = mFlightRecorder.getTrack();
            if(track.size() > 1) {
                FlightRecorder.FlightStatus status1 = track.get(0);
                FlightRecorder.FlightStatus status2 = track.get(track.size() - 1);
                // The second sample gives the direction of the start arrow.
                FlightRecorder.FlightStatus status3 = track.get(1);

                RockyLatLng point1 = new RockyLatLng(status1.latitude, status1.longitude);
                if(mCoordCorrect) {
                    point1 = AMapUtil.transformFromWGSToGCJ(point1);
                }
                RockyLatLng point2 = new RockyLatLng(status2.latitude, status2.longitude);
                if(mCoordCorrect) {
                    point2 = AMapUtil.transformFromWGSToGCJ(point2);
                }
                RockyLatLng point3 = new RockyLatLng(status3.latitude, status3.longitude);
                if(mCoordCorrect) {
                    point3 = AMapUtil.transformFromWGSToGCJ(point3);
                }

                if(mMarkerArrowFrom == null) {
                    mMarkerArrowFrom = new Marker(mMapView);
                    mMarkerArrowFrom.setPosition(new GeoPoint(point1.getLatitude(), point1.getLongitude()));
                    mMarkerArrowFrom.setIcon(bmp_start_point);
                    mMarkerArrowFrom.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    mMarkerArrowFrom.setDraggable(false);
                    mMarkerArrowFrom.setInfoWindow(null);     // disable popup info window
                    mMarkerArrowFrom.setOnMarkerClickListener(this);
                    mMapView.getOverlays().add(0, mMarkerArrowFrom);
                } else {
                    mMarkerArrowFrom.setPosition(new GeoPoint(point1.getLatitude(), point1.getLongitude()));
                }

                // calculate direction
                double direction_1 = Math.toDegrees(Math.atan2(point3.latitude - point1.latitude, point3.longitude - point1.longitude));
                // atan2(dLat, dLon) measures degrees counterclockwise from east: a second sample
                // due north of the first gives 90, one due east gives 0.
                mMarkerArrowFrom.setRotation((float) direction_1);

                if(mMarkerArrowTo == null) {
                    mMarkerArrowTo = new Marker(mMapView);
                    mMarkerArrowTo.setPosition(new GeoPoint(point2.getLatitude(), point2.getLongitude()));
                    mMarkerArrowTo.setIcon(bmp_end_point);
                    mMarkerArrowTo.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    mMarkerArrowTo.setDraggable(false);
                    mMarkerArrowTo.setInfoWindow(null);     // disable popup info window
                    mMarkerArrowTo.setOnMarkerClickListener(this);
                    mMapView.getOverlays().add(0, mMarkerArrowTo);
                } else {
                    mMarkerArrowTo.setPosition(new GeoPoint(point2.getLatitude(), point2.getLongitude()));
                }
            } else {
                // A track of fewer than two samples removes both arrows.
                if (mMarkerArrowFrom != null) {
                    mMapView.getOverlays().remove(mMarkerArrowFrom);
                    mMarkerArrowFrom.onDetach(mMapView);
                    mMarkerArrowFrom = null;
                }

                if (mMarkerArrowTo != null) {
                    mMapView.getOverlays().remove(mMarkerArrowTo);
                    mMarkerArrowTo.onDetach(mMapView);
                    mMarkerArrowTo = null;
                }
            }

            // The break marker exists only outside replay mode.
            if (mMarkerBreak != null) {
                mMapView.getOverlays().remove(mMarkerBreak);
                mMarkerBreak.onDetach(mMapView);
                mMarkerBreak = null;
            }
        } else {
            // Start and end are stored as percents of the routine for the current mode and turned
            // into points by getRoutinePointByPercent.
            int currentMode = mFlightManager.getCurrentMode();
            double startPercent = mMission.getStartPoint(currentMode);
            double endPercent = mMission.getEndPoint(currentMode);
            boolean reverse = mMission.getFlightReverse(currentMode);

            RockyWayPoint wp1 = mMission.getRoutinePointByPercent(currentMode, startPercent);
            RockyWayPoint wp2 = mMission.getRoutinePointByPercent(currentMode, endPercent);
            RockyWayPoint wpb = mMission.getBreakPoint(currentMode);

            // When any point is missing the method returns before invalidating and leaves existing
            // markers as they were.
            if (wp1 == null || wp2 == null || wpb == null) {
                return;
            }

            RockyLatLng point1 = new RockyLatLng(wp1.latitude, wp1.longitude);
            if(mCoordCorrect) {
                point1 = AMapUtil.transformFromWGSToGCJ(point1);
            }
            RockyLatLng point2 = new RockyLatLng(wp2.latitude, wp2.longitude);
            if(mCoordCorrect) {
                point2 = AMapUtil.transformFromWGSToGCJ(point2);
            }
            RockyLatLng point_b = new RockyLatLng(wpb.latitude, wpb.longitude);
            if(mCoordCorrect) {
                point_b = AMapUtil.transformFromWGSToGCJ(point_b);
            }
            // With reverse flight the arrows swap places: the start arrow goes to the end percent
            // point.
            if (reverse) {
                RockyLatLng pointTmp = new RockyLatLng(point1);
                point1 = point2;
                point2 = pointTmp;
            }

            if(mMarkerArrowFrom == null) {
                mMarkerArrowFrom = new Marker(mMapView);
                mMarkerArrowFrom.setPosition(new GeoPoint(point1.getLatitude(), point1.getLongitude()));
                mMarkerArrowFrom.setIcon(bmp_start_point);
                mMarkerArrowFrom.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                mMarkerArrowFrom.setDraggable(false);
                mMarkerArrowFrom.setInfoWindow(null);     // disable popup info window
                mMarkerArrowFrom.setOnMarkerClickListener(this);
                mMapView.getOverlays().add(0, mMarkerArrowFrom);
            } else {
                mMarkerArrowFrom.setPosition(new GeoPoint(point1.getLatitude(), point1.getLongitude()));
            }
            // Example: a waypoint direction of 90 gives a marker rotation of 270. In reverse the
            // direction of wp2 is used, because wp2 is now the start.
            if (reverse) {
                mMarkerArrowFrom.setRotation(360 - (float) wp2.direction);    // clockwise
            } else {
                mMarkerArrowFrom.setRotation(360 - (float) wp1.direction);    // clockwise
            }

            if(mMarkerArrowTo == null) {
                mMarkerArrowTo = new Marker(mMapView);
                mMarkerArrowTo.setPosition(new GeoPoint(point2.getLatitude(), point2.getLongitude()));
                mMarkerArrowTo.setIcon(bmp_end_point);
                mMarkerArrowTo.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                mMarkerArrowTo.setDraggable(false);
                mMarkerArrowTo.setInfoWindow(null);     // disable popup info window
                mMarkerArrowTo.setOnMarkerClickListener(this);
                mMapView.getOverlays().add(0, mMarkerArrowTo);
            } else {
                mMarkerArrowTo.setPosition(new GeoPoint(point2.getLatitude(), point2.getLongitude()));
            }

            if(mMarkerBreak == null) {
                mMarkerBreak = new Marker(mMapView);
                mMarkerBreak.setPosition(new GeoPoint(point_b.getLatitude(), point_b.getLongitude()));
                mMarkerBreak.setIcon(bmp_break_point);
                mMarkerBreak.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                mMarkerBreak.setDraggable(false);
                mMarkerBreak.setInfoWindow(null);     // disable popup info window
                mMapView.getOverlays().add(0, mMarkerBreak);
            } else {
                mMarkerBreak.setPosition(new GeoPoint(point_b.getLatitude(), point_b.getLongitude()));
            }
        }

        mMapView.invalidate();
    }

    // get first area marker in the list
    private int getFirstAreaMarker() {
        // Starts at the list size, so with no area marker the result is the size and add(index,
        // ...) appends. Only objects of exactly class Marker with an id containing "area" count,
        // so subclasses and the "center" and "bee" markers never match.
        int ifirst = mMapView.getOverlays().size();
        for(int i = 0; i < mMapView.getOverlays().size(); i++) {
            Overlay overlay = (Overlay)mMapView.getOverlays().get(i);
            if(overlay.getClass().equals(Marker.class)) {
                Marker marker = (Marker)overlay;
                String id = marker.getId();
                if(id != null && id.indexOf("area") >= 0) {
                    ifirst = i;
                    break;
                }
            }
        }
        return ifirst;
    }

    // get last area marker in the list
    private int getLastAreaMarker() {
        // Starts at size - 1, so callers adding at result + 1 append when no area marker exists;
        // otherwise they insert right after the last one.
        int ilast = mMapView.getOverlays().size() - 1;
        for(int i = mMapView.getOverlays().size() - 1; i >= 0; i--) {
            Overlay overlay = (Overlay)mMapView.getOverlays().get(i);
            if(overlay.getClass().equals(Marker.class)) {
                Marker marker = (Marker)overlay;
                String id = marker.getId();
                if(id != null && id.indexOf("area") >= 0) {
                    ilast = i;
                    break;
                }
            }
        }
        return ilast;
    }

    /*
     * draw planning route marks
     */
    @Override
    public void drawRoutine() {
        if (mMapView == null) {
            return;
        }
        int i;

        // remove all planning routines
        for(i = 0; i < mPlanRoutines.size(); ++i) {
            Polyline polyline = mPlanRoutines.get(i);

            mMapView.getOverlays().remove(polyline);
            polyline.onDetach(mMapView);
        }
        mPlanRoutines.clear();

        int missionType = mMission.getMissionType();
        int missionMode = mMission.getMissionMode();
        int pointMode = mMission.getPointMode();
        // The bee marker belongs only to mission type 7 and is removed for any other type.
        if(missionType != 7 && mMarkerBee != null) {
            mMapView.getOverlays().remove(mMarkerBee);
            mMarkerBee.onDetach(mMapView);
            mMarkerBee = null;
        }

        if (!mMission.isWaypointMission()) {
            for(i = 0; i < mMarkerWaypoint.size(); ++i) {
                mMapView.getOverlays().remove(mMarkerWaypoint.get(i));
                mMarkerWaypoint.get(i).onDetach(mMapView);
            }
            mMarkerWaypoint.clear();
        }

        DEMTile dem = mMission.getDemTile();
        // Altitude markers are cleared in replay mode, while executing or without DEM. In those
        // cases the block that resizes them either does not run or rebuilds them from an empty
        // list.
        if(context.workingMode == 1 || mFlightManager.mExecuting || dem.isEmpty()) {
            for(i = 0; i < mMarkerAltitude.size(); ++i) {
                mMapView.getOverlays().remove(mMarkerAltitude.get(i));
                mMarkerAltitude.get(i).onDetach(mMapView);
            }
            mMarkerAltitude.clear();
        }

        if(context.workingMode == 1) {
            List<FlightRecorder.FlightStatus> track = mFlightRecorder.getTrack();
            int current = mFlightRecorder.getCurrent();

            // draw previous route
            if(current > 0) {
                List<GeoPoint> geoPoints = new ArrayList<>();
                for(i = 0; i <= current; ++i) {
                    FlightRecorder.FlightStatus status = track.get(i);
                    RockyLatLng point = new RockyLatLng(status.latitude, status.longitude);
                    if(mCoordCorrect) {
                        point = AMapUtil.transformFromWGSToGCJ(point);
                    }
                    geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
                }
                Polyline polyline = new Polyline(mMapView);
                polyline.setPoints(geoPoints);
                polyline.setColor(CaptureConstants.trace_color);
                polyline.setWidth(CaptureConstants.trace_width);
                polyline.setInfoWindow(null);
                mMapView.getOverlays().add(0, polyline);
                mPlanRoutines.add(polyline);
            }
            List<GeoPoint> geoPoints = new ArrayList<>();
            for(i = current; i < track.size(); ++i) {
                FlightRecorder.FlightStatus status = track.get(i);
                RockyLatLng point = new RockyLatLng(status.latitude, status.longitude);
                if(mCoordCorrect) {
                    point = AMapUtil.transformFromWGSToGCJ(point);
                }
                geoPoints.add(new GeoPoint(point.getLatitude(), point.getLongitude()));
            }
            Polyline polyline = new Polyline(mMapView);
            polyline.setPoints(geoPoints);
            polyline.setColor(CaptureConstants.mission_routine_color_light);
            polyline.setWidth(CaptureConstants.mission_routine_width_light);
            polyline.setInfoWindow(null);
            mMapView.getOverlays().add(0, polyline);
            mPlanRoutines.add(polyline);
        } else {
            int currentRoutine = mFlightManager.getCurrentMode();

            // draw routines
            for (i = 1; i <= mMission.getNumberRoutine(); i++) {
                if (i == currentRoutine || missionType == 5
                        || missionType == 6
                        || (missionType == 7 && missionMode == 1)) {
                    List<GeoPoint> geoPoints = new ArrayList<>();
                    ArrayList<RockyWayPoint> routine = mMission.getRoutine(i);
                    if (routine == null) {
                        continue;
                    }

                    int nRoutines = routine.size();
                    for (int j = 0; j < nRoutines; j++) {
                        RockyWayPoint pt = routine.get(j);
                        RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                        if(mCoordCorrect) {
                            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                        }
                        geoPoints.add(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                    }

                    Polyline polyline = new Polyline(mMapView);
                    polyline.setPoints(geoPoints);
                    polyline.setColor(CaptureConstants.mission_routine_color_light);
                    polyline.setWidth(CaptureConstants.mission_routine_width_light);
                    polyline.setInfoWindow(null);
                    polyline.setOnClickListener((line, view, point) -> false);     // a tap goes on to the arrows
                    mMapView.getOverlays().add(0, polyline);
                    mPlanRoutines.add(polyline);
                }
            }

            // draw executing routine
            if (mFlightManager.mExecuting) {
                // draw wp top routines
                WaypointMission waypointMission = mFlightManager.getCurrentMission();
                // While executing, the route drawn is the first present of the uploaded waypoint
                // mission, the V2 mission or the flight manager's VS waypoint list, so it follows
                // what the flight manager holds rather than the plan.
                WaypointV2Mission waypointV2Mission = mFlightManager.getCurrentMission2();

                int nRoutines;
                List<GeoPoint> geoPoints = new ArrayList<>();

                if (waypointMission != null) {
                    List<Waypoint> waypointList = waypointMission.getWaypointList();
                    nRoutines = waypointList.size();
                    for(i = 0; i < nRoutines; i++) {
                        Waypoint pt = waypointList.get(i);
                        RockyLatLng latLng = new RockyLatLng(pt.coordinate.getLatitude(), pt.coordinate.getLongitude());
                        if(mCoordCorrect) {
                            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                        }
                        geoPoints.add(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                    }
                } else if(waypointV2Mission != null) {
                    List<WaypointV2> waypointV2List = waypointV2Mission.getWaypointList();
                    nRoutines = waypointV2List.size();
                    for(i = 0; i < nRoutines; ++i) {
                        WaypointV2 pt = waypointV2List.get(i);
                        RockyLatLng latLng = new RockyLatLng(pt.getCoordinate().getLatitude(), pt.getCoordinate().getLongitude());
                        if(mCoordCorrect) {
                            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                        }
                        geoPoints.add(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                    }
                } else {
                    List<RockyWayPoint> wayPointList = mFlightManager.getVsWayPoints();
                    nRoutines = wayPointList.size();
                    for(i = 0; i < nRoutines; ++i) {
                        RockyWayPoint pt = wayPointList.get(i);
                        RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                        if(mCoordCorrect) {
                            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                        }
                        geoPoints.add(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                    }
                }
                Polyline polyline = new Polyline(mMapView);
                polyline.setPoints(geoPoints);
                polyline.setColor(CaptureConstants.mission_routine_color);
                polyline.setWidth(CaptureConstants.mission_routine_width);
                polyline.setInfoWindow(null);
                polyline.setOnClickListener((line, view, point) -> false);     // a tap goes on to the arrows
                // Appended at the end, so the active route draws above the light routines inserted
                // at index 0.
                mMapView.getOverlays().add(polyline);
                mPlanRoutines.add(polyline);

                // draw bee
                if(missionType == 7) {
                    double lat_bee = (geoPoints.get(0).getLatitude() + geoPoints.get(17).getLatitude()) / 2.0;
                    double lng_bee = (geoPoints.get(0).getLongitude() + geoPoints.get(17).getLongitude()) / 2.0;

                    // the route points are already in map coordinates
                    RockyLatLng latlng = new RockyLatLng(lat_bee, lng_bee);
                    // Created once and afterwards only moved; appended last, it draws above the
                    // route.
                    if(mMarkerBee == null) {
                        mMarkerBee = new Marker(mMapView);
                        mMarkerBee.setPosition(new GeoPoint(latlng.getLatitude(), latlng.getLongitude()));
                        mMarkerBee.setIcon(bmp_pin_circle);
                        mMarkerBee.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        mMarkerBee.setDraggable(true);
                        mMarkerBee.setOnMarkerDragListener(this);
                        mMarkerBee.setId("bee");
                        mMarkerBee.setAlpha(CaptureConstants.mission_area_alpha);
                        mMarkerBee.setInfoWindow(null);
                        mMapView.getOverlays().add(mMarkerBee);
                    } else {
                        mMarkerBee.setPosition(new GeoPoint(latlng.getLatitude(), latlng.getLongitude()));
                    }
                }
            } else {
                List<GeoPoint> geoPoints = new ArrayList<>();
                // Planning mode draws the plan's mission for the current routine in full color. A
                // null or empty mission adds no polyline.
                ArrayList<RockyWayPoint> currentMission = mMission.getCurrentMission(currentRoutine);
                if (currentMission != null) {
                    int nRoutines = currentMission.size();
                    if (nRoutines > 0) {
                        for (i = 0; i < nRoutines; i += 1) {
                            RockyWayPoint pt = currentMission.get(i);
                            RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                            if(mCoordCorrect) {
                                latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                            }
                            geoPoints.add(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                        }

                        Polyline polyline = new Polyline(mMapView);
                        polyline.setPoints(geoPoints);
                        polyline.setColor(CaptureConstants.mission_routine_color);
                        polyline.setWidth(CaptureConstants.mission_routine_width);
                        polyline.setInfoWindow(null);
                        polyline.setOnClickListener((line, view, point) -> false);     // a tap goes on to the arrows
                        mMapView.getOverlays().add(polyline);
                        mPlanRoutines.add(polyline);
                    }
                }

                DEMTile dem1 = mMission.getDemTile();
                // Altitude markers appear for type 9, with a DEM or with pointMode 1, and only
                // when the current mission exists.
                if((missionType == 9 || !dem1.isEmpty() || pointMode == 1) && currentMission != null) {
                    // Altitude markers are inserted at the first area marker's index, so they draw
                    // beneath the draggable area markers.
                    int ifirst = getFirstAreaMarker();

                    // reduce altitude markers
                    for(i = mMarkerAltitude.size() - 1; i >= currentMission.size(); --i) {
                        Marker marker = mMarkerAltitude.get(i);
                        mMapView.getOverlays().remove(marker);
                        marker.onDetach(mMapView);
                        mMarkerAltitude.remove(i);
                    }
                    // toggle markers
                    for(i = 0; i < mMarkerAltitude.size(); ++i) {
                        RockyWayPoint pt = currentMission.get(i);
                        RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                        if(mCoordCorrect) {
                            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                        }
                        Marker altitudeMarker = mMarkerAltitude.get(i);
                        altitudeMarker.setPosition(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                    }
                    // extend altitude markers
                    for(i = mMarkerAltitude.size(); i < currentMission.size(); ++i) {
                        RockyWayPoint pt = currentMission.get(i);
                        RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                        if(mCoordCorrect) {
                            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                        }
                        Marker marker = new Marker(mMapView);
                        marker.setPosition(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                        marker.setIcon(bmp_dark_circle);
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        marker.setDraggable(false);
                        marker.setInfoWindow(null);     // disable popup info window
                        // Outside waypoint missions the fragment handles the tap and opens the
                        // altitude tips for this index.
                        if(!mMission.isWaypointMission()) {
                            marker.setOnMarkerClickListener(this);
                        } else {
                            marker.setOnMarkerClickListener((m, view) -> false);     // a tap goes on to the arrows
                        }
                        mMapView.getOverlays().add(ifirst, marker);
                        mMarkerAltitude.add(marker);
                    }
                }

                // The bee sits halfway between the first and the getBeedanceNumPoint()-th route
                // point, counted from the end when flying in reverse. Example: with N = 5 and 20
                // points it averages points 0 and 4, or points 19 and 15 in reverse.
                if(missionType == 7 && geoPoints.size() >= mMission.getBeedanceNumPoint()) {
                    int size = mMission.getBeedanceNumPoint();
                    double lat_bee, lng_bee;
                    if(mMission.getFlightReverse(currentRoutine)) {
                        lat_bee = (geoPoints.get(geoPoints.size() - 1).getLatitude() + geoPoints.get(geoPoints.size() - size).getLatitude()) / 2.0;
                        lng_bee = (geoPoints.get(geoPoints.size() - 1).getLongitude() + geoPoints.get(geoPoints.size() - size).getLongitude()) / 2.0;
                    } else {
                        lat_bee = (geoPoints.get(0).getLatitude() + geoPoints.get(size - 1).getLatitude()) / 2.0;
                        lng_bee = (geoPoints.get(0).getLongitude() + geoPoints.get(size - 1).getLongitude()) / 2.0;
                    }

                    RockyLatLng latlng = new RockyLatLng(lat_bee, lng_bee);
                    if(mMarkerBee == null) {
                        mMarkerBee = new Marker(mMapView);
                        mMarkerBee.setPosition(new GeoPoint(latlng.getLatitude(), latlng.getLongitude()));
                        mMarkerBee.setIcon(bmp_pin_circle);
                        mMarkerBee.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                        mMarkerBee.setDraggable(true);
                        mMarkerBee.setOnMarkerDragListener(this);
                        mMarkerBee.setId("bee");
                        mMarkerBee.setAlpha(CaptureConstants.mission_area_alpha);
                        mMarkerBee.setInfoWindow(null);
                        mMapView.getOverlays().add(mMarkerBee);
                    } else {
                        mMarkerBee.setPosition(new GeoPoint(latlng.getLatitude(), latlng.getLongitude()));
                    }
                }
            }

            // waypoint mission
            if(mMission.isWaypointMission()) {
                // Waypoint missions show one rotated marker per waypoint of routine 1, resized in
                // place like the altitude markers. Rotation 360 - direction turns a direction of
                // 45 into 315.
                ArrayList<RockyWayPoint> wayPoints = mMission.getRoutine(1);
                int nPoints = wayPoints.size();

                for(i = mMarkerWaypoint.size() - 1; i >= nPoints; --i) {
                    mMapView.getOverlays().remove(mMarkerWaypoint.get(i));
                    mMarkerWaypoint.get(i).onDetach(mMapView);
                    mMarkerWaypoint.remove(i);
                }
                // toggle markers
                for(i = 0; i < mMarkerWaypoint.size(); ++i) {
                    RockyWayPoint pt = wayPoints.get(i);
                    RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                    if(mCoordCorrect) {
                        latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                    }
                    Marker waypointMarker = mMarkerWaypoint.get(i);
                    waypointMarker.setIcon(bmp_pin_circle_dir);
                    waypointMarker.setPosition(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                    waypointMarker.setRotation((float)(360.0 - pt.direction));
                }

                // New waypoint markers go below the area markers, like the altitude markers.
                int ifirst = getFirstAreaMarker();

                // extend waypoint markers
                for(i = mMarkerWaypoint.size(); i < nPoints; ++i) {
                    RockyWayPoint pt = wayPoints.get(i);
                    RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                    if(mCoordCorrect) {
                        latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                    }

                    Marker waypoinMarker = new Marker(mMapView);
                    waypoinMarker.setPosition(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                    waypoinMarker.setIcon(bmp_pin_circle_dir);
                    waypoinMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    waypoinMarker.setDraggable(false);
                    waypoinMarker.setInfoWindow(null);     // disable popup info window
                    waypoinMarker.setOnMarkerClickListener((marker, view) -> false);     // a tap goes on to the arrows
                    waypoinMarker.setRotation((float)(360.0 - pt.direction));
                    mMapView.getOverlays().add(ifirst, waypoinMarker);
                    mMarkerWaypoint.add(i, waypoinMarker);
                }
            }
        }

        mMapView.invalidate();
    }

    /*
     * draw KML polygon
     */
    @Override
    public void drawKML() {
        if (mMapView == null) {
            return;
        }
        // remove all polygons
        for(int i = 0; i < kmls.size(); ++i) {
            Polyline polyline = kmls.get(i);

            mMapView.getOverlays().remove(polyline);
            polyline.onDetach(mMapView);
        }
        kmls.clear();

        int nKml = mMission.getNumKML();
        for (int i = 0; i < nKml; i++) {
            List<Point> points = mMission.getKML(i).getPolygon();

            if(points == null) {
                continue;
            }
            List<GeoPoint> geoPoints = new ArrayList<>();
            for(int j = 0; j < points.size(); ++j) {
                Point pt = points.get(j);
                RockyLatLng latLng = new RockyLatLng(pt.getLatitude(), pt.getLongitude());
                if(mCoordCorrect) {
                    latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                }
                geoPoints.add(new GeoPoint(latLng.latitude, latLng.longitude));

                // With mission mode 0 the first point is repeated after the last to close the
                // ring: four polygon points give five line points.
                if(j == points.size() - 1 && mMission.getMissionMode() == 0) {
                    pt = points.get(0);
                    latLng = new RockyLatLng(pt.getLatitude(), pt.getLongitude());
                    if(mCoordCorrect) {
                        latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                    }
                    geoPoints.add(new GeoPoint(latLng.latitude, latLng.longitude));
                }
            }
            Polyline polyline = new Polyline(mMapView);
            polyline.setPoints(geoPoints);
            polyline.setWidth(CaptureConstants.kml_stroke_width);
            polyline.setColor(CaptureConstants.kml_stroke_corlor);
            polyline.setInfoWindow(null);
            mMapView.getOverlays().add(polyline);
            kmls.add(polyline);
        }
        mMapView.invalidate();
    }
    
    /*
     * draw Trace of flight
     */
    @Override
    public void drawTrace(double lat, double lon, double alt) {
        if (mMapView == null) {
            return;
        }
        // invalid coordinate
        if(lat > 180 || lon > 180) {
            return;
        }

        RockyLatLng point = new RockyLatLng(lat, lon);
        if(mCoordCorrect) {
            point = AMapUtil.transformFromWGSToGCJ(point);
        }

        double sLat = point.getLatitude();
        double sLon = point.getLongitude();
        // Example: from anchor (30.0000, 120.0000) a sample at (30.0010, 120.0000) changes
        // latitude by 0.001, above 0.00018, so no segment is drawn. The sample becomes the anchor,
        // and the next close sample starts a new line.
        if (oldLat < 180 && oldLong < 180
                && (Math.abs(sLat - oldLat) > ONE_METER_OFFSET * 20.0 || Math.abs(sLon - oldLong) > ONE_METER_OFFSET * 20.0)) {
            needNewTrace = true;
        } else if (oldLat < 180 && oldLong < 180) {
            if (traceList.isEmpty() || needNewTrace) {
                Polyline polyline = new Polyline(mMapView);
                List<GeoPoint> geoPoints = new ArrayList<>();
                geoPoints.add(new GeoPoint(oldLat, oldLong));
                geoPoints.add(new GeoPoint(sLat, sLon));
                polyline.setPoints(geoPoints);
                polyline.setWidth(CaptureConstants.trace_width);
                polyline.setColor(CaptureConstants.trace_color);
                polyline.setInfoWindow(null);
                traceList.add(polyline);
                mMapView.getOverlays().add(polyline);
                needNewTrace = false;
            } else {
                Polyline polyline = traceList.get(traceList.size() - 1);
                polyline.addPoint(new GeoPoint(sLat, sLon));
            }
        }

        // The anchor moves on every valid sample, including after a jump, so a gap is never
        // bridged by a segment.
        oldLat = sLat;
        oldLong = sLon;

        // update map overlay
        mMapView.invalidate();
    }

    @Override
    public void drawTrace(Point3D[] trace) {
        if (mMapView == null) {
            return;
        }
        for(Polyline polyline : traceList) {
            mMapView.getOverlays().remove(polyline);
            polyline.onDetach(mMapView);
        }
        traceList.clear();
        oldLat = 181;
        oldLong = 181;

        for(int i = 0; i < trace.length; ++i) {
            RockyLatLng point = new RockyLatLng(trace[i].latitude, trace[i].longitude);
            if(mCoordCorrect) {
                point = AMapUtil.transformFromWGSToGCJ(point);
            }
            double sLat = point.getLatitude();
            double sLon = point.getLongitude();
            if(oldLat < 180 && oldLong < 180
                    && (Math.abs(sLat - oldLat) > ONE_METER_OFFSET * 20.0
                    || Math.abs(sLon - oldLong) > ONE_METER_OFFSET * 20.0)) {
                needNewTrace = true;
            } else if(oldLat < 180 && oldLong < 180)  {
                if(traceList.isEmpty() || needNewTrace) {
                    Polyline polyline = new Polyline(mMapView);
                    List<GeoPoint> geoPoints = new ArrayList<>();
                    geoPoints.add(new GeoPoint(oldLat, oldLong));
                    geoPoints.add(new GeoPoint(sLat, sLon));
                    polyline.setPoints(geoPoints);
                    polyline.setWidth(CaptureConstants.trace_width);
                    polyline.setColor(CaptureConstants.trace_color);
                    polyline.setInfoWindow(null);
                    traceList.add(polyline);
                    mMapView.getOverlays().add(polyline);
                    needNewTrace = false;
                } else {
                    Polyline polyline = traceList.get(traceList.size() - 1);
                    polyline.addPoint(new GeoPoint(sLat, sLon));
                }
            }
            oldLat = sLat;
            oldLong = sLon;
        }

        // update map overlay
        mMapView.invalidate();
    }

    @Override
    public void clearTrace() {
        if (mMapView == null) {
            return;
        }
        for(Polyline polyline : traceList) {
            mMapView.getOverlays().remove(polyline);
            polyline.onDetach(mMapView);
        }
        traceList.clear();
        oldLat = 181;
        oldLong = 181;
        // update map overlay
        mMapView.invalidate();
    }

    @Override
    public void updateHomeLocation(double latitude, double longitude) {
        if (mMapView == null) {
            return;
        }
        if(!AMapUtil.checkGpsCoordinate(latitude, longitude)) {
            return;
        }
        RockyLatLng latLng = new RockyLatLng(latitude, longitude);
        if(mCoordCorrect) {
            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
        }
        double lat = latLng.getLatitude();
        double angle = latLng.getLongitude();
        if(mMarkerHome == null)  {
            mMarkerHome = new Marker(mMapView);
            mMarkerHome.setPosition(new GeoPoint(lat, angle));
            mMarkerHome.setIcon(bmp_home);
            mMarkerHome.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            mMarkerHome.setDraggable(false);
            mMarkerHome.setInfoWindow(null);     // disable popup info window
            mMapView.getOverlays().add(0, mMarkerHome);
        } else {
            mMarkerHome.setPosition(new GeoPoint(lat,angle));
        }

        mMapView.invalidate();
    }

    /*
     * Move the drone marker to the reported position and heading
     */
    @Override
    public void updateDroneLocation(FlightRecorder.FlightStatus status) {
        if (mMapView == null) {
            return;
        }
        if(status == null) {
            return;
        }
        if(!AMapUtil.checkGpsCoordinate(status.latitude, status.longitude)) {
            return;
        }

        RockyLatLng latLng = new RockyLatLng(status.latitude, status.longitude);
        if(mCoordCorrect) {
            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
        }
        double lat = latLng.getLatitude();
        double angle = latLng.getLongitude();
        if(mMarkerDrone == null)  {
            mMarkerDrone = new Marker(mMapView);
            mMarkerDrone.setPosition(new GeoPoint(lat, angle));
            mMarkerDrone.setIcon(bmp_drone);
            mMarkerDrone.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            mMarkerDrone.setDraggable(false);
            mMarkerDrone.setInfoWindow(null);     // disable popup info window
            mMapView.getOverlays().add(0, mMarkerDrone);
        } else {
            mMarkerDrone.setPosition(new GeoPoint(lat,angle));
        }

        // Example: map orientation 30 and yaw 90 give 360 - 30 - 90 = 240 degrees.
        float rotation = (float)(360 - mMapView.getMapOrientation() - status.yaw);
        mMarkerDrone.setRotation(rotation);

        mMapView.invalidate();
    }

    // private function user to draw orbit zone
    private void drawOrbitZone(double x, double y, double alt) {
        // x and y are east and north offsets in the local frame used by EcefUtil, and alt is the
        // value the camera height is taken from. getCameraDirection() sets how many footprints are
        // drawn around the center; above 12, one enclosing circle replaces them.
        int polyNum = mMission.getCameraDirection();
        double pitch = Math.toRadians(mMission.getCameraPitch());
        double height = mMission.getFlightHeight();
        CameraModel cameraModel = mMission.getCameraModel();
        // Example: focal length 8.8 and pixel size 0.0022 in the same unit give fpp 4000. With
        // height 100 and pitch 0, a width of 5000 pixels gives half_dx = 100 * 5000 / 4000 = 125.
        double fpp = cameraModel.focal_length / cameraModel.pixel_size;
        double half_dx = height / Math.cos(pitch) * cameraModel.width / fpp;     // width in real space
        double half_dy = height / Math.cos(pitch) * cameraModel.height / fpp;    // height in real space
        // With pitch 0 the center distance equals alt; with pitch 45 degrees, tan is 1 and it
        // becomes alt - height.
        double center_height = alt - height * Math.tan(pitch);
        if(polyNum <= 12) {
            for(int i = 0; i < polyNum; ++i) {
                // Footprints are spread evenly around the center. Example: 4 directions with
                // flight direction 0 give yaw offsets of -22.5, -112.5, -202.5 and -292.5 degrees.
                double offsetYaw = Math.toRadians(-22.5 - mMission.getFlightDirection() - i * 360.0 / polyNum);
                double cosYaw = Math.cos(offsetYaw);
                double sinYaw = Math.sin(offsetYaw);
                double[] enu = new double[3];
                double[] xyz = new double[3];

                List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
                // Each footprint is a rectangle reaching from center_height - half_dy / 2 to
                // center_height + half_dy / 2 along the (sin, cos) direction and half_dx / 2 to
                // each side. Its four corners are taken in order so the polygon does not cross
                // itself.
                enu[0] = x + (center_height - half_dy / 2) * sinYaw - half_dx / 2 * cosYaw;
                enu[1] = y + (center_height - half_dy / 2) * cosYaw + half_dx / 2 * sinYaw;
                enu[2] = 0;
                // After enuToPos, xyz[0] and xyz[1] are used as latitude and longitude.
                EcefUtil.enuToPos(enu, xyz);
                RockyLatLng point = new RockyLatLng(xyz[0], xyz[1]);
                if(mCoordCorrect) {
                    point = AMapUtil.transformFromWGSToGCJ(point);
                }
                geoPoints.add(new GeoPoint(point.latitude, point.longitude, 0.0));

                enu[0] = x + (center_height - half_dy / 2) * sinYaw + half_dx / 2 * cosYaw;
                enu[1] = y + (center_height - half_dy / 2) * cosYaw - half_dx / 2 * sinYaw;
                enu[2] = 0;
                EcefUtil.enuToPos(enu, xyz);
                point = new RockyLatLng(xyz[0], xyz[1]);
                if(mCoordCorrect) {
                    point = AMapUtil.transformFromWGSToGCJ(point);
                }
                geoPoints.add(new GeoPoint(point.latitude, point.longitude, 0.0));

                enu[0] = x + (center_height + half_dy / 2) * sinYaw + half_dx / 2 * cosYaw;
                enu[1] = y + (center_height + half_dy / 2) * cosYaw - half_dx / 2 * sinYaw;
                enu[2] = 0;
                EcefUtil.enuToPos(enu, xyz);
                point = new RockyLatLng(xyz[0], xyz[1]);
                if(mCoordCorrect) {
                    point = AMapUtil.transformFromWGSToGCJ(point);
                }
                geoPoints.add(new GeoPoint(point.latitude, point.longitude, 0.0));

                enu[0] = x + (center_height + half_dy / 2) * sinYaw - half_dx / 2 * cosYaw;
                enu[1] = y + (center_height + half_dy / 2) * cosYaw + half_dx / 2 * sinYaw;
                enu[2] = 0;
                EcefUtil.enuToPos(enu, xyz);
                point = new RockyLatLng(xyz[0], xyz[1]);
                if(mCoordCorrect) {
                    point = AMapUtil.transformFromWGSToGCJ(point);
                }
                geoPoints.add(new GeoPoint(point.latitude, point.longitude, 0.0));

                Polygon areaPoly = new Polygon(mMapView);
                areaPoly.setStrokeColor(CaptureConstants.mission_area_stroke_color);
                areaPoly.setFillColor(CaptureConstants.mission_area_light_fill_color);
                areaPoly.setStrokeWidth(CaptureConstants.mission_area_stroke_width);
                areaPoly.setPoints(geoPoints);
                areaPoly.setInfoWindow(null);
                // Footprints are inserted at index 0 and tracked in mTargetAreas so the next
                // drawMissionArea can remove them.
                mMapView.getOverlays().add(0, areaPoly);
                mTargetAreas.add(areaPoly);
            }
        } else {
            double[] enu = new double[3];
            double[] xyz = new double[3];

            enu[0] = x;
            enu[1] = y;
            enu[2] = 0;
            EcefUtil.enuToPos(enu, xyz);
            RockyLatLng point = new RockyLatLng(xyz[0], xyz[1]);
            if (mCoordCorrect) {
                point = AMapUtil.transformFromWGSToGCJ(point);
            }

            // circle radius in meters
            double radius = 0;
            // The circle has to enclose the whole footprint. Example: center_height 80 and half_dy
            // 40 give distances 60 and 100, so with half_dx 125 the radius is max(60, 100, 62.5) =
            // 100.
            radius = Math.max(radius, Math.abs(center_height - half_dy / 2));
            radius = Math.max(radius, Math.abs(center_height + half_dy / 2));
            radius = Math.max(radius, half_dx / 2);

            // Polygon.pointsAsCircle takes the radius in meters around the given center.
            ArrayList<GeoPoint> geoPoints = (ArrayList<GeoPoint>) Polygon.pointsAsCircle(new GeoPoint(point.latitude, point.longitude), radius);
            Polygon areaPoly = new Polygon(mMapView);
            areaPoly.setStrokeColor(CaptureConstants.mission_area_stroke_color);
            areaPoly.setFillColor(CaptureConstants.mission_area_light_fill_color);
            areaPoly.setStrokeWidth(CaptureConstants.mission_area_stroke_width);
            areaPoly.setPoints(geoPoints);
            areaPoly.setInfoWindow(null);
            mMapView.getOverlays().add(0, areaPoly);
            mTargetAreas.add(areaPoly);
        }
    }

    // get the point farest to first point
    private int getFarsestPoint(ArrayList<Point3D> points) {
        // Ties keep the earlier index. A list of one point, or of identical points, returns 0.
        double distance = 0;
        int farsest = 0;

        for(int i = 1; i < points.size(); ++i) {
            double dis = Point3D.dist(points.get(0), points.get(i));
            if(dis > distance) {
                farsest = i;
                distance = dis;
            }
        }

        return farsest;
    }
    /*
     * draw Mission Area
     */
    @Override
    public void drawMissionArea(boolean moveTo) {
        // Three cases: with no target points every area overlay is removed, and replay mode
        // removes them as well. Otherwise the vertex, midpoint and center markers are resized in
        // place and the outline for the mission type is drawn. moveTo additionally centers the
        // map.
        if (mMapView == null) {
            return;
        }
        if(mMission.getTargetPoints().isEmpty()) {
            if(mTargetLine != null) {
                mMapView.getOverlays().remove(mTargetLine);
                mTargetLine.onDetach(mMapView);
                mTargetLine = null;
            }
            if(mTargetArea != null) {
                mMapView.getOverlays().remove(mTargetArea);
                mTargetArea.onDetach(mMapView);
                mTargetArea = null;
            }
            // reduce area markers
            for(int i = mMarkerArea.size() - 1; i >= 0; --i) {
                mMapView.getOverlays().remove(mMarkerArea.get(i));
                mMarkerArea.get(i).onDetach(mMapView);
                mMarkerArea.remove(i);
            }
            // reduce center marker
            if(mMarkerAreaCenter != null) {
                mMapView.getOverlays().remove(mMarkerAreaCenter);
                mMarkerAreaCenter.onDetach(mMapView);
                mMarkerAreaCenter = null;
            }
            // reduce Area Markers Mid
            for(int i = mMarkerAreaMid.size() - 1; i >= 0; --i) {
                mMapView.getOverlays().remove(mMarkerAreaMid.get(i));
                mMarkerAreaMid.get(i).onDetach(mMapView);
                mMarkerAreaMid.remove(i);
            }

            // Without target points the map is centered on getTargetCenter(), passed to the map
            // without conversion.
            if(moveTo) {
                RockyLatLng center = mMission.getTargetCenter();    // mission center
                GeoPoint pos = new GeoPoint(center.getLatitude(), center.getLongitude());
                mMapView.getController().setCenter(pos);
            }
        } else if(context.workingMode == 1) {
            if(mTargetLine != null) {
                mMapView.getOverlays().remove(mTargetLine);
                mTargetLine.onDetach(mMapView);
                mTargetLine = null;
            }
            if(mTargetArea != null) {
                mMapView.getOverlays().remove(mTargetArea);
                mTargetArea.onDetach(mMapView);
                mTargetArea = null;
            }
            // reduce area markers
            for(int i = mMarkerArea.size() - 1; i >= 0; --i) {
                mMapView.getOverlays().remove(mMarkerArea.get(i));
                mMarkerArea.get(i).onDetach(mMapView);
                mMarkerArea.remove(i);
            }
            // reduce center marker
            if(mMarkerAreaCenter != null) {
                mMapView.getOverlays().remove(mMarkerAreaCenter);
                mMarkerAreaCenter.onDetach(mMapView);
                mMarkerAreaCenter = null;
            }
            // reduce Area Markers Mid
            for(int i = mMarkerAreaMid.size() - 1; i >= 0; --i) {
                mMapView.getOverlays().remove(mMarkerAreaMid.get(i));
                mMarkerAreaMid.get(i).onDetach(mMapView);
                mMarkerAreaMid.remove(i);
            }

            // Replay mode centers on the recorded status position as given, without conversion.
            if(moveTo) {
                FlightRecorder.FlightStatus status = mFlightRecorder.getFlightStatus();
                if(status != null) {
                    GeoPoint pos = new GeoPoint(status.latitude, status.longitude);
                    mMapView.getController().setCenter(pos);
                }
            }
        } else {
            ArrayList<Point3D> points = mMission.getTargetPoints();
            int nPoints = points.size();

            Point3D minPoint = new Point3D(0, 0, 0);
            Point3D maxPoint = new Point3D(0, 0, 0);
            Point3D centerPoint = new Point3D();
            // The centroid is the plain mean of the target points; min and max give the bounding
            // box used for the center marker offset.
            for (int i = 0; i < nPoints; i++) {
                double x = points.get(i).latitude;
                double y = points.get(i).longitude;
                centerPoint.latitude += x;
                centerPoint.longitude += y;
                if(i == 0) {
                    minPoint.latitude = x;
                    maxPoint.latitude = x;
                    minPoint.longitude = y;
                    maxPoint.longitude = y;
                } else {
                    minPoint.latitude = Math.min(minPoint.latitude, x);
                    maxPoint.latitude = Math.max(maxPoint.latitude, x);
                    minPoint.longitude = Math.min(minPoint.longitude, y);
                    maxPoint.longitude = Math.max(maxPoint.longitude, y);
                }
            }
            centerPoint.latitude /= nPoints;
            centerPoint.longitude /= nPoints;

            RockyLatLng centerPointLL = new RockyLatLng(centerPoint.latitude, centerPoint.longitude);
            if(mCoordCorrect) {
                centerPointLL = AMapUtil.transformFromWGSToGCJ(centerPointLL);
            }
            centerPoint = new Point3D(centerPointLL.getLatitude(), centerPointLL.getLongitude(), 0.0);

            // Example: latitudes from 30.00 to 30.01 and longitudes from 120.00 to 120.02 give
            // offsets of 0.006 and 0.012. The center marker is drawn that far north and east of
            // the centroid, outside the area's vertices.
            cornerOffsetLatitude = (maxPoint.latitude - minPoint.latitude) * 0.6;
            cornerOffsetLonitude = (maxPoint.longitude - minPoint.longitude) * 0.6;

            // move center to corner
            Point3D centerPointOffset = new Point3D(centerPointLL.getLatitude() + cornerOffsetLatitude, centerPointLL.getLongitude() + cornerOffsetLonitude, 0);

            int missionType = mMission.getMissionType();
            int missionMode = mMission.getMissionMode();

            // draw target area markers
            if(missionType == 2 || missionType == 4) {   // special handling for orbit/circle missions
                if(mMarkerArea != null) {
                    for (int i = mMarkerArea.size() - 1; i >= 0; --i) {
                        mMapView.getOverlays().remove(mMarkerArea.get(i));
                        mMarkerArea.get(i).onDetach(mMapView);
                        mMarkerArea.remove(i);
                    }
                }
            } else {
                // reduce area markers
                for (int i = mMarkerArea.size() - 1; i >= nPoints; --i) {
                    mMapView.getOverlays().remove(mMarkerArea.get(i));
                    mMarkerArea.get(i).onDetach(mMapView);
                    mMarkerArea.remove(i);
                }
                // toggle markers
                for (int i = 0; i < mMarkerArea.size(); ++i) {
                    Point3D pt = points.get(i);
                    RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                    if(mCoordCorrect) {
                        latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                    }
                    Marker marker = mMarkerArea.get(i);
                    marker.setIcon(bmp_pin_circle);
                    marker.setPosition(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                }
                // extend area markers
                int ifirst = getLastAreaMarker() + 1;
                for (int i = mMarkerArea.size(); i < nPoints; ++i) {
                    Point3D pt = points.get(i);
                    RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                    if(mCoordCorrect) {
                        latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                    }

                    Marker areaMarker = new Marker(mMapView);
                    areaMarker.setPosition(new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                    areaMarker.setIcon(bmp_pin_circle);
                    areaMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    areaMarker.setDraggable(true);
                    areaMarker.setOnMarkerDragListener(this);
                    areaMarker.setOnMarkerClickListener(this);
                    areaMarker.setAlpha(CaptureConstants.mission_area_alpha);
                    areaMarker.setId(String.format("area%d", mAreaId + 1));
                    areaMarker.setInfoWindow(null);
                    mAreaId += 1;
                    mMapView.getOverlays().add(ifirst, areaMarker);
                    mMarkerArea.add(i, areaMarker);
                }
            }

            // draw target mid markers
            if(missionType == 2 || missionType == 4) {   // special handling for orbit/circle missions
                if(mMarkerAreaMid != null) {
                    for (int i = mMarkerAreaMid.size() - 1; i >= 0; --i) {
                        mMapView.getOverlays().remove(mMarkerAreaMid.get(i));
                        mMarkerAreaMid.get(i).onDetach(mMapView);
                        mMarkerAreaMid.remove(i);
                    }
                }
            } else {
                // closed area: one mid marker per edge, otherwise one less
                int nMid = nPoints - 1;
                // Example: four points in a closed area give four midpoints, the last between
                // point 3 and point (3 + 1) % 4 = 0; an open path of four points gives three.
                if (missionType != 9 && missionMode < 1) {
                    nMid = nPoints;
                }
                // reduce area markers
                for (int i = mMarkerAreaMid.size() - 1; i >= nMid; --i) {
                    mMapView.getOverlays().remove(mMarkerAreaMid.get(i));
                    mMarkerAreaMid.get(i).onDetach(mMapView);
                    mMarkerAreaMid.remove(i);
                }
                // toggle markers
                for (int i = 0; i < mMarkerAreaMid.size(); ++i) {
                    Point3D fromPoint = points.get(i);
                    Point3D toPoint = points.get((i + 1) % points.size());

                    RockyLatLng fromLatLng = new RockyLatLng(fromPoint.latitude, fromPoint.longitude);
                    if(mCoordCorrect) {
                        fromLatLng = AMapUtil.transformFromWGSToGCJ(fromLatLng);
                    }
                    RockyLatLng toLatLng = new RockyLatLng(toPoint.latitude, toPoint.longitude);
                    if(mCoordCorrect) {
                        toLatLng = AMapUtil.transformFromWGSToGCJ(toLatLng);
                    }

                    Marker areaMarker = mMarkerAreaMid.get(i);
                    areaMarker.setPosition(new GeoPoint((fromLatLng.getLatitude() + toLatLng.getLatitude()) / 2, (fromLatLng.getLongitude() + toLatLng.getLongitude()) / 2));
                }
                // extend area markers
                int ifirst = getLastAreaMarker() + 1;
                for (int i = mMarkerAreaMid.size(); i < nMid; ++i) {
                    Point3D fromPoint = points.get(i);
                    Point3D toPoint = points.get((i + 1) % points.size());

                    RockyLatLng fromLatLng = new RockyLatLng(fromPoint.latitude, fromPoint.longitude);
                    if(mCoordCorrect) {
                        fromLatLng = AMapUtil.transformFromWGSToGCJ(fromLatLng);
                    }
                    RockyLatLng toLatLng = new RockyLatLng(toPoint.latitude, toPoint.longitude);
                    if(mCoordCorrect) {
                        toLatLng = AMapUtil.transformFromWGSToGCJ(toLatLng);
                    }

                    Marker areaMarker = new Marker(mMapView);
                    areaMarker.setPosition(new GeoPoint((fromLatLng.getLatitude() + toLatLng.getLatitude()) / 2, (fromLatLng.getLongitude() + toLatLng.getLongitude()) / 2));
                    areaMarker.setIcon(bmp_cross_circle);
                    areaMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                    areaMarker.setDraggable(true);
                    areaMarker.setInfoWindow(null);
                    areaMarker.setOnMarkerDragListener(this);
                    areaMarker.setOnMarkerClickListener(this);
                    areaMarker.setAlpha(CaptureConstants.mission_area_alpha);
                    areaMarker.setId(String.format("area%d", mAreaId + 1));
                    mAreaId += 1;
                    mMapView.getOverlays().add(ifirst, areaMarker);
                    mMarkerAreaMid.add(i, areaMarker);
                }
            }

            // Appended at the end, so the move marker draws above the other area markers.
            if(mMarkerAreaCenter == null)  {
                mMarkerAreaCenter = new Marker(mMapView);
                mMarkerAreaCenter.setPosition(new GeoPoint(centerPointOffset.latitude, centerPointOffset.longitude));
                mMarkerAreaCenter.setIcon(bmp_pin_move);
                mMarkerAreaCenter.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
                mMarkerAreaCenter.setDraggable(true);
                mMarkerAreaCenter.setInfoWindow(null);
                mMarkerAreaCenter.setId("center");
                mMarkerAreaCenter.setOnMarkerDragListener(this);
                mMapView.getOverlays().add(mMarkerAreaCenter);
            } else {
                mMarkerAreaCenter.setPosition(new GeoPoint(centerPointOffset.latitude, centerPointOffset.longitude));
            }

            // Types 2, 3 and 4 drop their outline first; type 3 and type 4 then build a fresh line
            // or circle below, and type 2 keeps none.
            if(missionType == 2 || missionType == 3
                    || missionType == 4)
            {
                if (mTargetLine != null) {
                    mMapView.getOverlays().remove(mTargetLine);
                    mTargetLine.onDetach(mMapView);
                    mTargetLine = null;
                }
                if (mTargetArea != null) {
                    mMapView.getOverlays().remove(mTargetArea);
                    mTargetArea.onDetach(mMapView);
                    mTargetArea = null;
                }
            }

            // Footprints from the previous call are always removed; only types 2 and 3 add new
            // ones.
            for(int i = 0; i < mTargetAreas.size(); ++i) {
                mMapView.getOverlays().remove(mTargetAreas.get(i));
                mTargetAreas.get(i).onDetach(mMapView);
            }
            mTargetAreas.clear();

            // Type 9 shows no outline, only the markers.
            if(missionType == 9) {
                if (mTargetLine != null) {
                    mMapView.getOverlays().remove(mTargetLine);
                    mTargetLine.onDetach(mMapView);
                    mTargetLine = null;
                }
                if (mTargetArea != null) {
                    mMapView.getOverlays().remove(mTargetArea);
                    mTargetArea.onDetach(mMapView);
                    mTargetArea = null;
                }
            } else if(missionType == 0 || (missionType == 7 && missionMode == 0)) {
                List<GeoPoint> geoPoints = new ArrayList<>();
                if(missionMode == 0) {
                    for(int i = 0; i < nPoints; ++i) {
                        Point3D pt = points.get(i);
                        RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                        if(mCoordCorrect) {
                            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                        }
                        geoPoints.add(i, new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                    }
                } else {
                    Point3D[] targets = mMission.getTargetZone();
                    for(int i = 0; i < targets.length; ++i) {
                        Point3D pt = targets[i];
                        RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                        if(mCoordCorrect) {
                            latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                        }
                        geoPoints.add(i, new GeoPoint(latLng.latitude, latLng.longitude));
                    }
                }

                if(mTargetArea == null) {
                    mTargetArea = new Polygon(mMapView);
                    mTargetArea.setStrokeColor(CaptureConstants.mission_area_stroke_color);
                    mTargetArea.setFillColor(CaptureConstants.mission_area_fill_color);
                    mTargetArea.setStrokeWidth(CaptureConstants.mission_area_stroke_width);
                    mTargetArea.setPoints(geoPoints);
                    mTargetArea.setInfoWindow(null);
                    mTargetArea.setOnClickListener((area, view, point) -> false);     // a tap goes on to the arrows
                    mMapView.getOverlays().add(0, mTargetArea);
                } else {
                    mTargetArea.setPoints(geoPoints);
                }

                if(mTargetLine != null) {
                    mMapView.getOverlays().remove(mTargetLine);
                    mTargetLine.onDetach(mMapView);
                    mTargetLine = null;
                }
            } else if(missionType == 1) {
                List<GeoPoint> geoPoints = new ArrayList<>();
                for(int i = 0; i < nPoints; ++i) {
                    Point3D pt = points.get(i);
                    RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                    if(mCoordCorrect) {
                        latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                    }
                    geoPoints.add(i, new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                }

                if(missionMode == 0) {
                    if(mTargetArea == null) {
                        mTargetArea = new Polygon(mMapView);
                        mTargetArea.setStrokeColor(CaptureConstants.mission_area_stroke_color);
                        mTargetArea.setFillColor(CaptureConstants.mission_area_fill_color);
                        mTargetArea.setStrokeWidth(CaptureConstants.mission_area_stroke_width);
                        mTargetArea.setPoints(geoPoints);
                        mTargetArea.setInfoWindow(null);
                        mTargetArea.setOnClickListener((area, view, point) -> false);     // a tap goes on to the arrows
                        mMapView.getOverlays().add(0, mTargetArea);
                    } else {
                        mTargetArea.setPoints(geoPoints);
                    }

                    if(mTargetLine != null) {
                        mMapView.getOverlays().remove(mTargetLine);
                        mTargetLine.onDetach(mMapView);
                        mTargetLine = null;
                    }
                } else {
                    if(mTargetLine == null) {
                        mTargetLine = new Polyline(mMapView);
                        mTargetLine.setColor(CaptureConstants.mission_area_stroke_green_color);
                        mTargetLine.setWidth(CaptureConstants.mission_area_stroke_width);
                        mTargetLine.setPoints(geoPoints);
                        mTargetLine.setInfoWindow(null);
                        mMapView.getOverlays().add(0, mTargetLine);
                    } else {
                        mTargetLine.setPoints(geoPoints);
                    }

                    if(mTargetArea != null) {
                        mMapView.getOverlays().remove(mTargetArea);
                        mTargetArea.onDetach(mMapView);
                        mTargetArea = null;
                    }
                }
            } else if(missionType == 2) {
                Point3D point3D = mMission.getOrbitCenter();
                double horizon_range = point3D.altitude;
                double[] enu = new double[3];
                double[] xyz = new double[3];

                xyz[0] = point3D.latitude;
                xyz[1] = point3D.longitude;
                xyz[2] = point3D.altitude;

                EcefUtil.posToEnu(xyz, enu);
                drawOrbitZone(enu[0], enu[1], horizon_range);
            } else if(missionType == 3) {
                ArrayList<RockyWayPoint> routines = mMission.getRoutine(1);
                if(routines != null) {
                    double horizon_range = mMission.getHorizonOverlap();
                    ArrayList<Point3D> point_list = new ArrayList<>();
                    for(int i = 0; i < routines.size(); ++i) {
                        RockyWayPoint p3d = routines.get(i);
                        if(p3d.pathmode == 2) {
                            point_list.add(new Point3D(p3d.east, p3d.north, 0));
                        } else {
                            // draw orbit area
                            if(point_list.size() > 3) {
                                int indexOfFarest = getFarsestPoint(point_list);
                                double x = (point_list.get(0).latitude + point_list.get(indexOfFarest).latitude) / 2.0;
                                double y = (point_list.get(0).longitude + point_list.get(indexOfFarest).longitude) / 2.0;
                                drawOrbitZone(x, y, horizon_range);
                            }
                            point_list.clear();
                        }
                    }
                }

                List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
                for(int i = 0; i < nPoints; ++i) {
                    Point3D pt = points.get(i);
                    RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                    if(mCoordCorrect) {
                        latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                    }
                    geoPoints.add(i, new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                }
                // Mode 0 repeats the first point at the end, so the line closes the area.
                if(mMission.getMissionMode() == 0) {
                    geoPoints.add(new GeoPoint(geoPoints.get(0)));
                }

                if(mTargetLine == null) {
                    mTargetLine = new Polyline(mMapView);
                    mTargetLine.setColor(CaptureConstants.mission_area_stroke_green_color);
                    mTargetLine.setWidth(CaptureConstants.mission_area_stroke_width * 2);
                    mTargetLine.setPoints(geoPoints);
                    mTargetLine.setInfoWindow(null);
                    mMapView.getOverlays().add(0, mTargetLine);
                } else {
                    mTargetLine.setPoints(geoPoints);
                }
            } else if(missionType == 4) {
                List<GeoPoint> plan_points = new ArrayList<>();
                Point3D pt = mMission.getOrbitCenter();
                double horizon_range = pt.altitude;

                RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                if(mCoordCorrect) {
                    latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                }
                ArrayList<GeoPoint> geo_points = (ArrayList<GeoPoint>) Polygon.pointsAsCircle(new GeoPoint(latLng.latitude, latLng.longitude), horizon_range);

                if(mTargetArea == null) {
                    mTargetArea = new Polygon(mMapView);
                    mTargetArea.setStrokeColor(CaptureConstants.mission_area_stroke_color);
                    mTargetArea.setFillColor(CaptureConstants.mission_area_fill_color);
                    mTargetArea.setStrokeWidth(CaptureConstants.mission_area_stroke_width);
                    mTargetArea.setPoints(geo_points);
                    mTargetArea.setInfoWindow(null);
                    mTargetArea.setOnClickListener((area, view, point) -> false);     // a tap goes on to the arrows
                    mMapView.getOverlays().add(0, mTargetArea);
                } else {
                    mTargetArea.setPoints(geo_points);
                }
                if (mTargetLine != null) {
                    mMapView.getOverlays().remove(mTargetLine);
                    mTargetLine.onDetach(mMapView);
                    mTargetLine = null;
                }
            } else if(missionType == 5 || missionType == 6 || missionType == 7) {
                List<GeoPoint> area_points = new ArrayList<>();
                List<GeoPoint> corridor_points = new ArrayList<>();

                Point3D[] targets = mMission.getTargetZone();
                for(int i = 0; i < targets.length; ++i) {
                    Point3D pt = targets[i];
                    RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                    if(mCoordCorrect) {
                        latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                    }
                    area_points.add(i, new GeoPoint(latLng.latitude, latLng.longitude));
                }
                for(int i = 0; i < nPoints; ++i) {
                    Point3D pt = points.get(i);
                    RockyLatLng latLng = new RockyLatLng(pt.latitude, pt.longitude);
                    if(mCoordCorrect) {
                        latLng = AMapUtil.transformFromWGSToGCJ(latLng);
                    }
                    corridor_points.add(i, new GeoPoint(latLng.getLatitude(), latLng.getLongitude()));
                }

                if(mTargetLine == null) {
                    mTargetLine = new Polyline(mMapView);
                    mTargetLine.setColor(CaptureConstants.mission_area_stroke_green_color);
                    mTargetLine.setWidth(CaptureConstants.mission_area_stroke_width);
                    mTargetLine.setPoints(corridor_points);
                    mTargetLine.setInfoWindow(null);
                    mMapView.getOverlays().add(0, mTargetLine);
                } else {
                    mTargetLine.setPoints(corridor_points);
                }
                if(mTargetArea == null) {
                    mTargetArea = new Polygon(mMapView);
                    mTargetArea.setStrokeColor(CaptureConstants.mission_area_stroke_color);
                    mTargetArea.setFillColor(CaptureConstants.mission_area_fill_color);
                    mTargetArea.setStrokeWidth(CaptureConstants.mission_area_stroke_width);
                    mTargetArea.setPoints(area_points);
                    mTargetArea.setInfoWindow(null);
                    mTargetArea.setOnClickListener((area, view, point) -> false);     // a tap goes on to the arrows
                    mMapView.getOverlays().add(0, mTargetArea);
                } else {
                    mTargetArea.setPoints(area_points);
                }
            }
            // Vertex icons were just reset to the plain circle, so the selection index is cleared
            // to match and the activity closes its tips.
            context.onCloseTips();
            selectedAreaMarker = -1;
            if(moveTo) {
                GeoPoint point = new GeoPoint(centerPoint.latitude, centerPoint.longitude);
                mMapView.getController().setCenter(point);
            }
        }

        // update map overlay
        mMapView.invalidate();
    }

    /**
     * Replaces the base tile layer and the optional annotation layer for the current mMapSource
     * and mMapType, and sets scale bar colors to match. Callers must have created mScaleBarOverlay
     * first, which initMap does.
     */
    private void initMapTileSource() {
        OnlineTileSourceBase annotation = null;

        // The old annotation layer and tile provider are detached before new ones replace them.
        if(layerAnnotation != null) {
            mMapView.getOverlays().remove(layerAnnotation);
            layerAnnotation.onDetach(mMapView);
            layerAnnotation = null;
        }

        if(mTileProvider != null) {
            mTileProvider.detach();
        }

        // The offline source reads tiles from the single file at mOfflineSource.
        if(mMapSource == MapSource.MAP_OFFLINE) {
            File offlineFile = new File(mOfflineSource);
            mTileProvider = new OfflineTileProvider(new SimpleRegisterReceiver(context), new File[]{offlineFile});
        } else {
            OnlineTileSourceBase tileSource = null;
            if(mMapSource == MapSource.MAP_GOOGLE) {
                if(mMapType == MapType.MAP_TYPE_SATELLITE) {
                    tileSource = new GoogleMapTileSource("GoogleSatelliteGlobal",
                            0,          // min zoom level
                            18,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://mt0.google.com/vt/lyrs=y&hl=zh-CN&gl=cn&scale=2",
                                    "http://mt1.google.com/vt/lyrs=y&hl=zh-CN&gl=cn&scale=2",
                                    "http://mt2.google.com/vt/lyrs=y&hl=zh-CN&gl=cn&scale=2",
                                    "http://mt3.google.com/vt/lyrs=y&hl=zh-CN&gl=cn&scale=2"
                            }
                    );
                } else {
                    tileSource = new GoogleMapTileSource("GoogleRoadGlobal",
                            0,          // min zoom level
                            18,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://mt0.google.com/vt/lyrs=r&hl=zh-CN&gl=cn&scale=2",
                                    "http://mt1.google.com/vt/lyrs=r&hl=zh-CN&gl=cn&scale=2",
                                    "http://mt2.google.com/vt/lyrs=r&hl=zh-CN&gl=cn&scale=2",
                                    "http://mt3.google.com/vt/lyrs=r&hl=zh-CN&gl=cn&scale=2"
                            }
                    );
                }
            } else if(mMapSource == MapSource.MAP_GAODE) {
                if(mMapType == MapType.MAP_TYPE_SATELLITE) {
                    tileSource = new GoogleMapTileSource("GaodeSatellite",
                            0,          // min zoom level
                            18,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://wprd01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=6",
                                    "http://wprd02.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=6",
                                    "http://wprd03.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=6",
                                    "http://wprd04.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=6"
                            }
                    );
                    // The MAP_GAODE satellite view adds a labels layer; its road view has none.
                    annotation = new GoogleMapTileSource("GaodeSatelliteAnnotation",
                            0,          // min zoom level
                            18,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://webst01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=8",
                                    "http://webst02.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=8",
                                    "http://webst03.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=8",
                                    "http://webst04.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=8"
                            }
                    );
                } else {
                    tileSource = new GoogleMapTileSource("GaodeRoad",
                            0,          // min zoom level
                            18,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://wprd01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=8",
                                    "http://wprd02.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=8",
                                    "http://wprd03.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=8",
                                    "http://wprd04.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scl=1&style=8"
                            }
                    );
                }
            } else if(mMapSource == MapSource.MAP_MAPBOX) {
                if(mMapType == MapType.MAP_TYPE_SATELLITE) {
                    tileSource = new MapboxTileSource("MapboxSatellite",
                            1,          // min zoom level
                            20,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://api.mapbox.com/v4/mapbox.satellite"
                            }
                    );
                    // MAP_MAPBOX views use the Tianditu annotation layers for labels.
                    annotation = new TiandituTileSource("TiandituSatelliteAnnotation",
                            1,          // min zoom level
                            20,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://t0.tianditu.gov.cn/DataServer?T=cia_w",
                                    "http://t1.tianditu.gov.cn/DataServer?T=cia_w",
                                    "http://t2.tianditu.gov.cn/DataServer?T=cia_w",
                                    "http://t3.tianditu.gov.cn/DataServer?T=cia_w"
                            }
                    );
                } else {
                    tileSource = new MapboxTileSource("MapboxRoad",
                            1,          // min zoom level
                            20,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://api.mapbox.com/v4/mapbox.mapbox-streets-v8"
                            }
                    );
                    annotation = new TiandituTileSource("TiandituRoadAnnotation",
                            1,          // min zoom level
                            20,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://t0.tianditu.gov.cn/DataServer?T=cva_w",
                                    "http://t1.tianditu.gov.cn/DataServer?T=cva_w",
                                    "http://t2.tianditu.gov.cn/DataServer?T=cva_w",
                                    "http://t3.tianditu.gov.cn/DataServer?T=cva_w"
                            }
                    );
                }
            } else if(mMapSource == MapSource.MAP_TIANDITU) {
                if(mMapType == MapType.MAP_TYPE_SATELLITE) {
                    tileSource = new TiandituTileSource("TiandituSatellite",
                            1,          // min zoom level
                            20,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://t0.tianditu.gov.cn/DataServer?T=img_w",
                                    "http://t1.tianditu.gov.cn/DataServer?T=img_w",
                                    "http://t2.tianditu.gov.cn/DataServer?T=img_w",
                                    "http://t3.tianditu.gov.cn/DataServer?T=img_w"
                            });
                    annotation = new TiandituTileSource("TiandituSatelliteAnnotation",
                            1,          // min zoom level
                            20,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://t0.tianditu.gov.cn/DataServer?T=cia_w",
                                    "http://t1.tianditu.gov.cn/DataServer?T=cia_w",
                                    "http://t2.tianditu.gov.cn/DataServer?T=cia_w",
                                    "http://t3.tianditu.gov.cn/DataServer?T=cia_w"
                            });
                } else {
                    tileSource = new TiandituTileSource("TiandituRoad",
                            1,          // min zoom level
                            20,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://t0.tianditu.gov.cn/DataServer?T=vec_w",
                                    "http://t1.tianditu.gov.cn/DataServer?T=vec_w",
                                    "http://t2.tianditu.gov.cn/DataServer?T=vec_w",
                                    "http://t3.tianditu.gov.cn/DataServer?T=vec_w"
                            });
                    annotation = new TiandituTileSource("TiandituRoadAnnotation",
                            1,          // min zoom level
                            20,         // max zoom level
                            512,        // tile size (pixels)
                            ".jpg",     // file extension
                            new String[] {
                                    "http://t0.tianditu.gov.cn/DataServer?T=cva_w",
                                    "http://t1.tianditu.gov.cn/DataServer?T=cva_w",
                                    "http://t2.tianditu.gov.cn/DataServer?T=cva_w",
                                    "http://t3.tianditu.gov.cn/DataServer?T=cva_w"
                            });
                }
            }
            // A basic provider for the chosen online source; the annotation layer gets its own
            // provider below.
            mTileProvider = new MapTileProviderBasic(context);
            mTileProvider.setTileSource(tileSource);
        }

        Paint scaleBarPaint = new Paint();
        // White bar and text on satellite imagery, black on road maps.
        if(mMapType == MapType.MAP_TYPE_SATELLITE) {
            scaleBarPaint.setColor(Color.WHITE);
            scaleBarPaint.setAntiAlias(true);
            scaleBarPaint.setStyle(Paint.Style.STROKE);
            scaleBarPaint.setAlpha(255);
            scaleBarPaint.setStrokeWidth(4);
            mScaleBarOverlay.setBarPaint(scaleBarPaint);

            Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAlpha(255);
            textPaint.setTextSize(20);
            mScaleBarOverlay.setTextPaint(textPaint);
        } else {
            scaleBarPaint.setColor(Color.BLACK);
            scaleBarPaint.setAntiAlias(true);
            scaleBarPaint.setStyle(Paint.Style.STROKE);
            scaleBarPaint.setAlpha(255);
            scaleBarPaint.setStrokeWidth(4);
            mScaleBarOverlay.setBarPaint(scaleBarPaint);

            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAlpha(255);
            textPaint.setTextSize(20);
            mScaleBarOverlay.setTextPaint(textPaint);
        }

        // A transparent loading background leaves not-yet-loaded tiles see-through instead of
        // showing a grid.
        TilesOverlay layerBase = new TilesOverlay(mTileProvider, context);
        layerBase.setLoadingBackgroundColor(Color.TRANSPARENT);
        mMapView.getOverlayManager().setTilesOverlay(layerBase);
        // Changes settings of the tile cache for the new provider.
        mTileProvider.getTileCache().getProtectedTileComputers().clear();
        mTileProvider.getTileCache().setAutoEnsureCapacity(false);
        mTileProvider.getTileCache().setStressedMemory(false);
        // Added at index 0, the annotation tiles draw above the base tiles but beneath every other
        // overlay.
        if(annotation != null) {
            layerAnnotation = new TilesOverlay(new MapTileProviderBasic(context, annotation), context);
            mMapView.getOverlays().add(0, layerAnnotation);
        }

        // update map overlay
        mMapView.invalidate();
    }

    @Override
    public MapType getMapType() {
        return mMapType;
    }

    /**
     * Does nothing without a map view or when the type is unchanged; otherwise rebuilds only the
     * tile layers.
     */
    @Override
    public void setMapType(MapType type) {
        if(mMapView == null) {
            return;
        }
        if(type == mMapType) {
            return;
        }
        mMapType = type;
        initMapTileSource();
    }

    /**
     * Does nothing without a map view or when source, correction and offline file are all
     * unchanged. Otherwise it rebuilds the tiles, redraws every overlay and saves the settings.
     */
    @Override
    public void setMapSource(MapSource map, boolean correct, String offlineSource) {
        if(mMapView == null) {
            return;
        }
        if(mMapSource == map && mCoordCorrect == correct && mOfflineSource.equals(offlineSource)) {
            return;
        }
        mMapSource = map;
        mCoordCorrect = correct;
        mOfflineSource = offlineSource;

        // Redrawing is needed because a change of mCoordCorrect moves every drawn point.
        initMapTileSource();
        drawDEM();
        drawKML();
        drawMissionArea(true);
        drawRoutine();
        drawStartEnd();
        // Trace polylines hold already converted points and cannot be redrawn from their source
        // samples here, so the trace is cleared.
        clearTrace();
        drawFinder();
        drawMarker();

        // save settings to preferences
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, 0);
        String source = MAP_SOURCE_TIANDITU;
        if(mMapSource == MapSource.MAP_GOOGLE) {
            source = MAP_SOURCE_GOOGLE;
        } else if(mMapSource == MapSource.MAP_GAODE) {
            source = MAP_SOURCE_GAODE;
        } else if(mMapSource == MapSource.MAP_MAPBOX) {
            source = MAP_SOURCE_MAPBOX;
        } else if(mMapSource == MapSource.MAP_OFFLINE) {
            source = MAP_SOURCE_OFFLINE;
        }
        // apply() writes the preferences asynchronously, so the call returns before they reach
        // storage.
        settings.edit().putString(PREFS_MAP_SOURCE, source)
                .putBoolean(PREFS_MAP_CORRECT, correct)
                .putString(PREFS_MAP_OFFLINE_FILE, offlineSource).apply();
    }

    @Override
    public MapSource getMapSource() {
        return mMapSource;
    }

    @Override
    public String getMapOfflineSource() {
        return mOfflineSource;
    }

    @Override
    public boolean getMapCorrect() {
        return mCoordCorrect;
    }

    /**
     * Creates the phone marker at the first call and moves it afterwards; the marker position is
     * in map coordinates.
     */
    private void updatePhoneLocation(Location location) {
        if (mMapView == null) {
            return;
        }
        RockyLatLng point = new RockyLatLng(location.getLatitude(), location.getLongitude());
        if(mCoordCorrect) {
            point = AMapUtil.transformFromWGSToGCJ(point);
        }
        if(mMarkerPhone == null)  {
            mMarkerPhone = new Marker(mMapView);
            mMarkerPhone.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
            mMarkerPhone.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            mMarkerPhone.setIcon(bmp_location_marker);
            mMarkerPhone.setDraggable(false);
            mMarkerPhone.setInfoWindow(null);     // disable popup info window
            mMapView.getOverlays().add(0, mMarkerPhone);
        } else {
            mMarkerPhone.setPosition(new GeoPoint(point.getLatitude(), point.getLongitude()));
        }

        mMapView.invalidate();
    }

    /**
     * Returns null before the first fix; otherwise the phone marker position converted back to
     * mission coordinates.
     */
    @Override
    public RockyLatLng getPhoneLocation() {
        if(mMarkerPhone == null) {
            return null;
        }
        RockyLatLng point = new RockyLatLng(mMarkerPhone.getPosition().getLatitude(), mMarkerPhone.getPosition().getLongitude());
        if(mCoordCorrect) {
            point = AMapUtil.transformFromGCJToWGS(point);
        }

        return point;
    }

    /**
     * Takes the center of the visible bounding box; returns (0, 0) when there is no map view.
     */
    @Override
    public RockyLatLng getCenter() {
        if(mMapView == null) {
            return new RockyLatLng(0, 0);
        }
        BoundingBox box = mMapView.getProjection().getBoundingBox();
        double lat = box.getCenterLatitude();
        double lng = box.getCenterLongitude();
        RockyLatLng point = new RockyLatLng(lat, lng);
        if(mCoordCorrect) {
            point = AMapUtil.transformFromGCJToWGS(point);
        }

        return point;
    }

    /**
     * The phone marker is already in map coordinates, so its position is used without conversion.
     */
    @Override
    public void locateToPhone() {
        if(mMapView == null) {
            return;
        }
        if (mMarkerPhone == null) {
            return;
        }

        GeoPoint gp = mMarkerPhone.getPosition();
        mMapView.getController().setCenter(gp);
    }

    /**
     * Centers on the live or recorded drone position depending on workingMode; nothing happens
     * without a flight status or when either coordinate is 180 or above.
     */
    @Override
    public void locateToDrone() {
        if(mMapView == null) {
            return;
        }
        FlightRecorder.FlightStatus flightStatus = null;
        if(context.workingMode == 0) {
            flightStatus = mFlightManager.getFlightStatus();
        } else {
            flightStatus = mFlightRecorder.getFlightStatus();
        }
        if(flightStatus == null) {
            return;
        }
        RockyLatLng droneLoc = new RockyLatLng(flightStatus.latitude, flightStatus.longitude);
        if(mCoordCorrect) {
            droneLoc = AMapUtil.transformFromWGSToGCJ(droneLoc);
        }
        if(droneLoc.getLatitude() < 180 && droneLoc.getLongitude() < 180) {
            mMapView.getController().setCenter(new GeoPoint(droneLoc.getLatitude(), droneLoc.getLongitude()));
            mMapView.invalidate();
        }
    }

    /**
     * Draws the DEM extent as a rectangle, or removes it when the DEM is empty. The polygon is
     * inserted at index 0 once and afterwards only reshaped.
     */
    @Override
    public void drawDEM() {
        if (mMapView == null) {
            return;
        }
        DEMTile dem = mMission.getDemTile();

        if(dem.isEmpty()) {
            if(mDemArea != null) {
                mMapView.getOverlays().remove(mDemArea);
                mDemArea.onDetach(mMapView);
                mDemArea = null;
            }
        } else {
            List<GeoPoint> geoPoints = new ArrayList<>();
            // x is used as longitude and y as latitude. Example: deltaX 0.001 with nx 100 gives a
            // width of 0.1 degrees east of x0.
            double width = dem.deltaX * dem.nx;
            double height = dem.deltaY * dem.ny;

            RockyLatLng pt = new RockyLatLng(dem.y0, dem.x0);
            if(mCoordCorrect) {
                pt = AMapUtil.transformFromWGSToGCJ(pt);
            }
            geoPoints.add(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
            pt = new RockyLatLng(dem.y0, dem.x0 + width);
            if(mCoordCorrect) {
                pt = AMapUtil.transformFromWGSToGCJ(pt);
            }
            geoPoints.add(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
            pt = new RockyLatLng(dem.y0 + height, dem.x0 + width);
            if(mCoordCorrect) {
                pt = AMapUtil.transformFromWGSToGCJ(pt);
            }
            geoPoints.add(new GeoPoint(pt.getLatitude(), pt.getLongitude()));
            pt = new RockyLatLng(dem.y0 + height, dem.x0);
            if(mCoordCorrect) {
                pt = AMapUtil.transformFromWGSToGCJ(pt);
            }
            geoPoints.add(new GeoPoint(pt.getLatitude(), pt.getLongitude()));

            if(mDemArea == null) {
                mDemArea = new Polygon(mMapView);
                mDemArea.setStrokeColor(CaptureConstants.dem_area_stroke_color);
                mDemArea.setFillColor(CaptureConstants.dem_area_fill_color);
                mDemArea.setStrokeWidth(CaptureConstants.dem_area_stroke_width);
                mDemArea.setPoints(geoPoints);
                mDemArea.setInfoWindow(null);
                mMapView.getOverlays().add(0, mDemArea);
            } else {
                mDemArea.setPoints(geoPoints);
            }
        }
    }

    /**
     * Dispatches a tap by marker identity and list membership: arrows show the start or end
     * percent, vertices are selected and show waypoint details or tips, user markers open their
     * Marker3d, and altitude markers show altitude tips.
     */
    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        if(marker == mMarkerArrowFrom) {
            context.onShowPercent(true);
        } else if(marker == mMarkerArrowTo) {
            context.onShowPercent(false);
        } else {
            int markerId = mMarkerArea.indexOf(marker);
            if (markerId >= 0) {
                selectMarker(markerId);
                // In a waypoint mission the vertex index is used as an index into the current
                // routine's waypoints.
                if(mMission.isWaypointMission()) {
                    int currentRoutine = mFlightManager.getCurrentMode();
                    ArrayList<RockyWayPoint> routines = mMission.getRoutine(currentRoutine);
                    RockyWayPoint wp = routines.get(markerId);
                    context.onShowPoint(wp);
                } else {
                    context.onShowTips(markerId);
                }
            } else {
                markerId = mMarkers.indexOf(marker);
                if(markerId >= 0) {
                    Marker3d marker3d = mMission.getMarker(markerId);
                    context.onMarker(marker3d);
                } else {
                    markerId = mMarkerAltitude.indexOf(marker);
                    if(markerId >= 0) {
                        context.onShowAltitudeTips(markerId);
                    }
                }
            }
        }
        // Returning false reports the tap as not consumed.
        return false;
    }

    /**
     * Restores the plain icon of the previous selection and highlights the marker at index. A
     * negative index only restores the previous marker's icon.
     */
    public void selectMarker(int index) {
        if(selectedAreaMarker >= 0 && selectedAreaMarker != index) {
            Marker areaMarker = mMarkerArea.get(selectedAreaMarker);
            areaMarker.setIcon(bmp_pin_circle);
        }
        if(index >= 0) {
            Marker areaMarker = mMarkerArea.get(index);
            areaMarker.setIcon(bmp_pin_circle_sel);
            selectedAreaMarker = index;
        }

        mMapView.invalidate();
    }

    @Override
    public void saveInstanceState(Bundle outState) {

    }
}
