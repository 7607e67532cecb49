/*
 * Drives the terrain mission end to end through the main screen. A synthetic GeoTIFF hill is
 * either picked as a local file or served by StandInServers, the paid terrain dialog is confirmed,
 * and the resulting MissionPlan is checked. assertFollowsGround recomputes every route-1 altitude
 * from the plan's own DEM tile plus the flight height, so the same check still holds after the
 * height is changed on the keypad. The last test starts no server, so the download fails and the
 * plan must fall back to flat 120 m altitudes with the precise control disabled.
 */
package com.garvavio.rockycapture;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import com.garvavio.rockygs.DEMTile;
import com.garvavio.rockygs.DEMTileTest;
import com.garvavio.rockygs.MissionPlan;
import com.garvavio.rockygs.PhotoMetricUser;
import com.garvavio.rockygs.RockyLatLng;
import com.garvavio.rockygs.RockyWayPoint;
import com.garvavio.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Terrain (DEM) from a local GeoTIFF or the global download, and the terrain mission. */
@RunWith(RobolectricTestRunner.class)
public class TerrainMissionTest {
    /** 100 x 100 cells of 0.0001 degrees from its north-west corner: sea (0 m) in the western 40, then the ground rising 1 m a cell to the east. */
    private static File hill(File file, double west, double north) throws Exception {
        float[] h = new float[100 * 100];
        // Only the column i % 100 matters, so every row has the same west-to-east profile: columns
        // 0 to 39 are 0 m, column 40 is 140 m and column 50 is 150 m. The tile spans 0.01 degrees,
        // so its middle lies at west + 0.005 and north - 0.005, on the column 49/50 boundary,
        // which is why the centre heights below are checked to within 1 m of 150.
        for (int i = 0; i < h.length; i++) h[i] = i % 100 < 40 ? 0 : 100 + i % 100;
        DEMTileTest.writeGeoTiff(file, 100, 100, west, north, 0.0001, h);
        return file;
    }

    /** Every waypoint of route 1 flies its height above the ground under it, off the DEM above its nearest edge. */
    private static void assertFollowsGround(MissionPlan mp, float height) {
        DEMTile dem = mp.getDemTile();
        for (RockyWayPoint w : mp.getRoutine(1)) {
            // Waypoints off the grid are clamped to the band of cell centres. Rows run from the
            // north, so deltaY is negative, y0 + (ny - 0.5) * deltaY is the southern limit and y0
            // + deltaY / 2 the northern one. For the local hill, y0 = 31.2, deltaY = -0.0001 and
            // ny = 100 give a band from 31.19005 to 31.19995.
            double lat = Math.min(Math.max(w.latitude, dem.y0 + (dem.ny - 0.5) * dem.deltaY), dem.y0 + dem.deltaY / 2);
            double lon = Math.min(Math.max(w.longitude, dem.x0 + dem.deltaX / 2), dem.x0 + (dem.nx - 0.5) * dem.deltaX);
            assertEquals(dem.getHeight(lat, lon) + height, w.altitude, 1e-3);
        }
    }

    /** Terrain mission paid (test only), its dialog opened and named. */
    private static AlertDialog paidDialog(CaptureActivity a, String name) {
        // The privilege is granted before the button is pressed; while it is unpaid, the same
        // button leads into the buy flow instead, as the second test shows.
        Plan.pay(PhotoMetricUser.PRIV_TYPE_TERRAIN);
        AlertDialog d = Plan.open(a, R.id.btnTerrainMission, "Terrain");
        Plan.type(d, R.id.editName, name);
        return d;
    }

    @Test
    public void localGeoTiffMovesTheMissionOntoItsTerrain() throws Exception {
        // The corner at 121.4 E, 31.2 N puts the tile's middle at 31.195, 121.405, which is where
        // the mission centre is expected to move.
        File tif = hill(new File(Environment.getExternalStorageDirectory(), "hill.tif"), 121.4, 31.2);
        tif.deleteOnExit();
        CaptureActivity a = App.openMain();
        MissionPlan mp = CaptureApplication.getMissionPlanInstance();
        AlertDialog d = paidDialog(a, "hill");
        d.findViewById(R.id.editDem).performClick();
        Plan.pickFile("hill.tif");
        assertEquals("hill.tif", ((TextView) d.findViewById(R.id.editDem)).getText().toString());
        Plan.ok(d);

        assertTrue(mp.hasDem());
        RockyLatLng c = mp.getTargetCenter();                  // moved to the DEM's centre
        assertEquals(31.195, c.latitude, 1e-4);
        assertEquals(121.405, c.longitude, 1e-4);
        // The plan is built at 120 m, the same altitude the flat mission in the last test gets.
        assertFollowsGround(mp, 120);
        assertTrue(Plan.configView(a) instanceof CaptureConfigView);
        // Without a DEM this control stays disabled, as the last test checks.
        assertTrue(a.findViewById(R.id.textPrecise).isEnabled());
        String before = Plan.textFlight(a);

        // Changing the height must re-derive every altitude from the ground and also change the
        // flight summary text.
        Plan.keypad(a, R.id.textHeight, "100");
        assertFollowsGround(mp, 100);
        assertNotEquals(before, Plan.textFlight(a));
        // the DEM is kept with the project
        mp.deleteDemTile();
        mp.read(a, mp.listProject(a).get(0).id);
        assertTrue(mp.hasDem());
        assertEquals(150, mp.getDemTile().getHeight(31.195, 121.405), 1);
    }

    @Test
    public void terrainMissionIsSoldToAUserAndFollowsTheDownloadedDemWhenPaid() throws Exception {
        CaptureActivity a = App.openMain();
        MissionPlan mp = CaptureApplication.getMissionPlanInstance();
        Plan.chooser(a).findViewById(R.id.btnTerrainMission).performClick();
        Plan.assertBuyFlow("Terrain mission");

        // Placing the corner 0.005 degrees west of and north of the map centre makes the map
        // centre the tile's middle, so the downloaded ground there is about 150 m.
        RockyLatLng centre = a.getMapCenter();
        File gdem = new File("target/gdem");
        gdem.mkdirs();
        hill(new File(gdem, "N31E121.tif"), centre.longitude - 0.005, centre.latitude + 0.005);
        AlertDialog d = paidDialog(a, "ridge");
        d.findViewById(R.id.radioLine).performClick();
        // The server runs only around Plan.ok, where the download happens, and finally stops it
        // even if the confirmation throws.
        StandInServers servers = StandInServers.start("--dem", gdem.getPath());
        try {
            Plan.ok(d);
        } finally {
            servers.stop();
        }
        // Mode 1 goes with the line radio button chosen above and the LineCaptureConfigView
        // checked below.
        assertEquals(1, mp.getMissionMode());
        assertTrue(mp.hasDem());
        assertEquals(150, mp.getDemTile().getHeight(centre.latitude, centre.longitude), 1);
        assertFollowsGround(mp, 120);
        assertTrue(Plan.configView(a) instanceof LineCaptureConfigView);
        String before = Plan.textFlight(a);

        Plan.keypad(a, R.id.textHeight, "90");
        assertFollowsGround(mp, 90);
        assertNotEquals(before, Plan.textFlight(a));
    }

    @Test
    public void failedDemDownloadIsToldAndTheMissionPlannedWithoutTerrain() throws Exception {
        CaptureActivity a = App.openMain();
        MissionPlan mp = CaptureApplication.getMissionPlanInstance();
        AlertDialog d = paidDialog(a, "flat");
        Plan.ok(d);                                              // no DEM server answers

        // The failure is shown as an alert, yet the project is still saved under its name with
        // five routes at the plain 120 m height.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.download_dem_fail),
                org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
        assertFalse(mp.hasDem());
        assertEquals("flat", mp.listProject(a).get(0).name);
        assertEquals(5, mp.getNumberRoutine());
        for (RockyWayPoint w : mp.getRoutine(1)) assertEquals(120, w.altitude, 1e-6);
        assertFalse(a.findViewById(R.id.textPrecise).isEnabled());
    }
}
