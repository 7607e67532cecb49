/*
 * Drives the main screen's map settings dialog and the phone's simulated GPS through Robolectric,
 * then checks the map fragment, the saved preferences and the mission plan that result. The
 * settings test applies the dialog twice: first for an offline normal map with correction, then to
 * switch the engine to the globe. It then rebuilds the activity to see the engine choice persist.
 * The location tests feed a fix through the fix helper and compare the map centre and plan before
 * and after.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.RockyLatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import gov.nasa.worldwind.layer.Layer;
import gov.nasa.worldwind.layer.LayerList;
import gov.nasa.worldwind.layer.RenderableLayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map's engine, source, type, offline file and correction; centring on phone or drone. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * The active engine is whatever fragment sits in R.id.layoutMap, so the tests cast this to
     * CaptureMapOSM or CaptureMapGlobe to tell which engine is showing.
     */
    private static Fragment mapOf(CaptureActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.layoutMap);
    }

    /**
     * Scans the globe's layers by display name and fails with that name when none matches; a match
     * that is not a RenderableLayer fails the cast instead.
     */
    private static RenderableLayer layer(LayerList layers, String name) {
        for (int i = 0; i < layers.count(); i++) {
            Layer l = layers.getLayer(i);
            if (name.equals(l.getDisplayName())) return (RenderableLayer) l;
        }
        throw new AssertionError(name);
    }

    /** The phone's GPS gives a fix there. */
    static void fix(CaptureActivity a, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the shadow LocationManager, and idling the main looper
        // lets the activity's queued work run before the caller asserts.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mapSettingsChooseSourceTypeOfflineFileCorrectionAndTheGlobe() throws Exception {
        CaptureActivity a = App.openMain();
        a.findViewById(R.id.btnMap).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) d.findViewById(R.id.spinnerSource)).setSelection(CaptureMapInterface.MapSource.MAP_OFFLINE.ordinal());
        ((EditText) d.findViewById(R.id.editOffline)).setText("target/sdcard/tiles.sqlite");
        ((Spinner) d.findViewById(R.id.spinnerType)).setSelection(CaptureMapInterface.MapType.MAP_TYPE_NORMAL.ordinal());
        ((CheckBox) d.findViewById(R.id.checkCorrect)).setChecked(true);
        // OK applies every field set above at once; the looper is idled so the fragment can
        // reconfigure or be replaced before the checks.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        CaptureMapOSM osm = (CaptureMapOSM) mapOf(a);
        assertEquals(CaptureMapInterface.MapSource.MAP_OFFLINE, osm.getMapSource());
        assertEquals(CaptureMapInterface.MapType.MAP_TYPE_NORMAL, osm.getMapType());
        assertTrue(osm.getMapCorrect());
        SharedPreferences prefs = a.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The source is stored by its name, so the preference reads OFFLINE rather than an
        // ordinal.
        assertEquals("OFFLINE", prefs.getString("map_source", ""));
        assertEquals("target/sdcard/tiles.sqlite", prefs.getString("map_offline_file", ""));
        assertTrue(prefs.getBoolean("map_correct", false));

        // The 3D globe replaces the map and shows the plan and the aircraft; the next start opens it again.
        a.findViewById(R.id.btnMap).performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        // Reopening shows the saved correction, so the dialog reads back what was stored.
        assertTrue(((CheckBox) d.findViewById(R.id.checkCorrect)).isChecked());
        ((Spinner) d.findViewById(R.id.spinnerEngine)).setSelection(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Each named layer must hold at least one renderable, meaning the plan's targets, route
        // and aircraft were all drawn on the globe.
        LayerList layers = ((CaptureMapGlobe) mapOf(a)).getWorldWindow().getLayers();
        assertTrue(layer(layers, "Target").count() > 0);
        assertTrue(layer(layers, "Routine").count() > 0);
        assertTrue(layer(layers, "Drone").count() > 0);
        // Destroying the first activity and building a fresh one forces the engine choice to come
        // from storage, so the globe must return.
        App.main.pause().stop().destroy();
        CaptureActivity b = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertTrue(mapOf(b) instanceof CaptureMapGlobe);
    }

    @Test
    public void locateToPhoneAndDrone() throws Exception {
        CaptureActivity a = App.openMain();
        fix(a, 30.52, 114.31);
        // The first fix with no project open starts a plan where the user stands, and the map goes there.
        MissionPlan plan = CaptureApplication.getMissionPlanInstance();
        // A tolerance of 1e-3 degrees allows roughly a hundred metres of latitude.
        RockyLatLng c = a.getMapCenter();
        assertEquals(30.52, c.latitude, 1e-3);
        assertEquals(114.31, c.longitude, 1e-3);
        assertEquals(30.52, plan.getTargetPoints().get(0).latitude, 0.01);

        org.osmdroid.views.MapView view = a.findViewById(R.id.gmap);
        // Moving the view away first makes the phone button observable: the centre must come back
        // to the last fix.
        view.getController().setCenter(new org.osmdroid.util.GeoPoint(29.0, 110.0));
        a.findViewById(R.id.btnLocatePhone).performClick();
        c = a.getMapCenter();
        assertEquals(30.52, c.latitude, 1e-3);
        assertEquals(114.31, c.longitude, 1e-3);

        a.findViewById(R.id.btnLocateDrone).performClick();
        c = a.getMapCenter();
        // The drone button centres on these expected drone coordinates, not on the phone's fix.
        assertEquals(31.09828, c.latitude, 1e-3);
        assertEquals(121.5631, c.longitude, 1e-3);
    }

    @Test
    public void aFixWithAProjectOpenOnlyMovesThePhone() throws Exception {
        CaptureActivity a = App.openMain();
        ProjectsTest.newProject(a, "Field", false);
        MissionPlan plan = CaptureApplication.getMissionPlanInstance();
        int project = plan.getProject();
        double lat = plan.getTargetPoints().get(0).latitude;
        fix(a, 30.52, 114.31);
        // With a project open, the project and its first target stay exactly as they were; only
        // the phone marker and mCurrentLocation take the fix.
        assertEquals(project, plan.getProject());
        assertEquals(lat, plan.getTargetPoints().get(0).latitude, 0);
        assertEquals(30.52, ((CaptureMapOSM) mapOf(a)).getPhoneLocation().latitude, 1e-6);
        assertEquals(114.31, a.mCurrentLocation.getLongitude(), 0);
    }
}
