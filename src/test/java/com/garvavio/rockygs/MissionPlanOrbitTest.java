/*
 * Exercises MissionPlan's orbit, vertical orbit, strip orbit and panorama planners, its KML and
 * CSV route import, RockyTileFactory's tile address, and the virtual stick move and yaw helpers.
 * Each planner test builds a plan with the shared mission helper from MissionPlanPlannerTest,
 * calls planRoutine after changing settings, and checks the waypoints in the east/north frame
 * EcefUtil holds. orbits splits a routine the way the map does, centre recovers each orbit's
 * middle from its own points, and assertOrbit checks radius, height, pitch, heading and path mode.
 * cover recomputes the zone radius the map draws, so expected orbit spacings and counts come from
 * the test and not from the planner.
 */
package com.garvavio.rockygs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garvavio.rockygs.MissionPlanPlannerTest.CENTER;
import static com.garvavio.rockygs.MissionPlanPlannerTest.mission;


import gov.nasa.worldwind.geom.Sector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissionPlanOrbitTest {
    /**
     * Projects latitude and longitude at zero height into EcefUtil's current east, north, up
     * frame, so target points can be compared with waypoint east and north fields.
     */
    private static double[] enu(double lat, double lon) {
        double[] xyz = new double[3];
        EcefUtil.posToEnu(new double[] {lat, lon, 0}, xyz);
        return xyz;
    }

    private static double bearing(double de, double dn) {
        // atan2(east, north), not (north, east), gives a compass bearing with 0 at north and 90 at
        // east; for example de = 1, dn = 0 gives 90.
        double b = Math.toDegrees(Math.atan2(de, dn));
        // Folds atan2's (-180, 180] range into [0, 360) to match waypoint directions, so due west,
        // -90, becomes 270.
        return b < 0 ? b + 360 : b;
    }

    /** Checks one orbit: n photo points then the closing point, on radius r at height h, facing c. */
    private static void assertOrbit(List<RockyWayPoint> orbit, double[] c, double r, double h, double pitch, int n) {
        // The route holds one point more than n because the closing point repeats the first
        // position, as the last assertion checks.
        assertEquals(n + 1, orbit.size());
        for (int i = 0; i <= n; i++) {
            RockyWayPoint w = orbit.get(i);
            assertEquals(r, Math.hypot(w.east - c[0], w.north - c[1]), 0.01);
            assertEquals(h, w.altitude, 1e-4);
            assertEquals(pitch, w.pitch, 1e-4);
            // The expected heading runs from the waypoint to the centre, so the vector is centre
            // minus waypoint; reversing it would expect the camera to face outward.
            assertEquals(bearing(c[0] - w.east, c[1] - w.north), w.direction, 1e-3);
            // Photo points carry path mode 2 and the closing point 0, which is what orbits relies
            // on to split a route.
            assertEquals(i < n ? 2 : 0, w.pathmode);
        }
        assertEquals(0, RockyWayPoint.dist(orbit.get(0), orbit.get(n)), 1e-6);
    }

    /** Orbits of a route as the map finds them: runs of path mode 2 points closed by one other point. */
    private static List<List<RockyWayPoint>> orbits(List<RockyWayPoint> route) {
        List<List<RockyWayPoint>> out = new ArrayList<List<RockyWayPoint>>();
        List<RockyWayPoint> run = new ArrayList<RockyWayPoint>();
        for (RockyWayPoint w : route) {
            run.add(w);
            // Any point whose path mode is not 2 closes the current orbit and is kept as that
            // orbit's last point.
            if (w.pathmode != 2) {
                out.add(run);
                run = new ArrayList<RockyWayPoint>();
            }
        }
        // A route ending on a mode 2 point would leave an unclosed run; failing here stops it from
        // being dropped unnoticed.
        assertTrue(run.isEmpty());
        return out;
    }

    /** The map's centre of an orbit: midway between its first point and the one farthest from it. */
    private static double[] centre(List<RockyWayPoint> orbit) {
        // With an even number of evenly spaced points the farthest one from the first is
        // diametrically opposite, so their midpoint is the centre; every orbit checked here has
        // 12, 24 or 36 points.
        RockyWayPoint far = orbit.get(0);
        for (RockyWayPoint w : orbit) if (RockyWayPoint.dist2(w, orbit.get(0)) > RockyWayPoint.dist2(far, orbit.get(0))) far = w;
        return new double[] {(orbit.get(0).east + far.east) / 2, (orbit.get(0).north + far.north) / 2};
    }

    /** Radius the map draws an orbit's zone with (cameraModels[0]), and the centre spacing under overlap. */
    private static double cover(double r, double h, double pitch) {
        // k is ground metres per pixel at the slant range h / cos(pitch), using 0.00154 mm pixels
        // behind a 3.56 mm lens; dy is how far from the orbit centre the camera's aim lands, as it
        // looks inward h·tan(pitch) from radius r.
        double p = Math.toRadians(pitch), k = h / Math.cos(p) * 0.00154 / 3.56, dy = r - h * Math.tan(p);
        // The zone reaches the farther of the image's near and far edges (1500 pixels each way) or
        // its side edges (2000 pixels); for r = h = 60 and pitch 45, dy = 0 and k ≈ 0.0367, so the
        // result is k·2000 ≈ 73.4 m.
        return Math.max(Math.max(Math.abs(dy - k * 1500), Math.abs(dy + k * 1500)), k * 2000);
    }

    @Test
    public void singleOrbitLiesOnItsCircleFacingItsCentre() {
        MissionPlan mp = mission(2, 0, 30f, 0f, 0f, 45f);
        Point3D c = mp.getOrbitCenter();                          // as SingleOrbitConfigView's bars
        // The altitude set on the centre shows up below as the orbit radius of 40 m.
        c.altitude = 40;
        mp.setOrbitCenter(c);
        // Re-plans after each setter so the routine always reflects the last change, as the config
        // view does.
        mp.planRoutine();
        mp.setCameraDirection(24);
        mp.planRoutine();
        mp.setFlightHeight(50);
        mp.planRoutine();
        mp.setFlightDirection(30);
        mp.planRoutine();
        assertEquals(1, mp.getNumberRoutine());
        List<RockyWayPoint> r = mp.getRoutine(1);
        double[] o = enu(c.latitude, c.longitude);
        // Radius 40 from the centre's altitude, height 50 from the flight height, pitch -45 from
        // the 45 passed to mission, and 24 photo points from the camera direction value.
        assertOrbit(r, o, 40, 50, -45, 24);
        // first shot where the map draws the first footprint, the next 15 degrees on anticlockwise
        assertEquals(360 - 22.5 - 30, bearing(r.get(0).east - o[0], r.get(0).north - o[1]), 1e-6);
        assertEquals(360 - 37.5 - 30, bearing(r.get(1).east - o[0], r.get(1).north - o[1]), 1e-6);
        // Arc between neighbouring points: 2π·40 / 24 ≈ 10.47 m.
        double s = 2 * Math.PI * 40 / 24;
        // The first point's action 32 carries the capture distance in param, here that arc length.
        assertEquals(32, r.get(0).action);
        assertEquals(mp.getCaptureDistance(1), r.get(0).param, 1e-4);
        assertEquals(s, r.get(0).param, 1e-4);
        // Speed is capped so one arc takes 2 s: 10.47 / 2 ≈ 5.24 m/s.
        assertEquals(s / 2, mp.getMaxFlightSpeed(), 1e-4);      // a photo every 2 s at most

        mp.setPointMode(1);                                       // a photo at each of the 24 points
        mp.planRoutine();
        int photos = 0;
        // Action 8 marks a photo taken at the point itself.
        for (RockyWayPoint w : mp.getRoutine(1)) photos += w.action == 8 ? 1 : 0;
        assertEquals(24, photos);
        // The closing point, index 24, takes no photo, so the first position is not shot twice.
        assertEquals(0, mp.getRoutine(1).get(24).action);
    }

    @Test
    public void horizonFreeAndLineOrbitsFollowTheirGeometry() {
        MissionPlan mp = mission(3, 0, 60f, 60f, 0.7f, 45f);     // 400 m square
        // rc ≈ 73.4 m as traced in cover; with 0.7 overlap, centres are d = 2·73.4·0.3 ≈ 44.0 m
        // apart.
        double rc = cover(60, 60, 45), d = 2 * rc * 0.3;
        List<List<RockyWayPoint>> os = orbits(mp.getRoutine(1));
        List<double[]> cs = new ArrayList<double[]>();
        for (List<RockyWayPoint> o : os) {
            double[] c = centre(o);
            assertOrbit(o, c, 60, 60, -45, 36);
            // Centres may sit up to one spacing beyond the 200 m half side of the square.
            assertTrue(Math.abs(c[0]) < 200 + d && Math.abs(c[1]) < 200 + d);
            cs.add(c);
        }
        // 400 / 44.0 ≈ 9.08 rounds up to 10 gaps, so 11 centres a side and 121 orbits in all.
        assertEquals(Math.pow(Math.ceil(400 / d) + 1, 2), os.size(), 0);
        // The first two orbits are neighbours in one row, one spacing apart.
        assertEquals(d, Math.hypot(cs.get(1)[0] - cs.get(0)[0], cs.get(1)[1] - cs.get(0)[1]), 0.01);
        for (int e = -200; e <= 200; e += 20)                     // the zones cover the area
            for (int n = -200; n <= 200; n += 20) {
                // Each point of a 20 m sample grid must lie within rc of some orbit centre.
                double best = 1e9;
                for (double[] c : cs) best = Math.min(best, Math.hypot(e - c[0], n - c[1]));
                assertTrue(best <= rc);
            }
        // 36 points on a 60 m radius give an arc of 2π·60 / 36 ≈ 10.47 m as the capture distance.
        assertEquals(2 * Math.PI * 60 / 36, mp.getRoutine(1).get(0).param, 1e-4);

        mp = mission(3, 1, 60f, 60f, 0.7f, 45f);                 // free: one orbit about each point
        // Inserts a third target at index 1, north of the centre, so the free mode has three
        // points to orbit.
        mp.insertTargetPoint(1, new Point3D(CENTER.latitude + 0.002, CENTER.longitude, 0));
        // In free mode this value becomes the orbit radius, as the 30 m checked below shows.
        mp.setHorizonOverlap(30);
        mp.planRoutine();
        os = orbits(mp.getRoutine(1));
        assertEquals(3, os.size());
        for (int i = 0; i < 3; i++) {
            Point3D t = mp.getTargetPoints().get(i);
            // Orbits follow the target list order, each centred on its own target.
            assertOrbit(os.get(i), enu(t.latitude, t.longitude), 30, 60, -45, 36);
        }

        mp = mission(3, 2, 60f, 60f, 0.7f, 45f);                 // line: 800 m west to east
        os = orbits(mp.getRoutine(1));
        // 800 / 44.0 ≈ 18.2 rounds up to 19 gaps, so 20 orbits.
        assertEquals(Math.ceil(800 / d) + 1, os.size(), 0);
        // Centres are spread evenly, step 800 / (count - 1), a little under d, so the end orbits
        // sit on the line's ends.
        double step = 800 / (os.size() - 1.0);
        for (int i = 0; i < os.size(); i++) {
            double[] c = centre(os.get(i));
            assertEquals(-400 + i * step, c[0], 0.5);
            assertEquals(0, c[1], 0.5);
        }
    }

    @Test
    public void verticalOrbitSpansBuildingHeightsAndStripOrbitsItsSegments() {
        MissionPlan mp = mission(4, 0, 0f, 0f, 10f, 0f);         // as VerticalOrbitConfigView's bars
        mp.setMaxBuildingHeight(60);
        mp.setMinBuildingHeight(20);
        mp.setVerticalOverlap(10);
        mp.setCameraPitch(20);
        mp.setCameraDirection(12);
        mp.planRoutine();
        Point3D c = mp.getOrbitCenter();
        List<List<RockyWayPoint>> layers = orbits(mp.getRoutine(1));
        // Heights from 20 to 60 in the 10 m vertical overlap steps give five layers, found as five
        // closed runs.
        assertEquals(5, layers.size());
        for (int j = 0; j < 5; j++)
            assertOrbit(layers.get(j), enu(c.latitude, c.longitude), 30, 20 + 10 * j, -20, 12);

        mp = mission(6, 1, 60f, 60f, 0.5f, 45f);                 // 800 m centre line, 500 m segments
        // With 0.5 overlap, d = 2·73.4·0.5 ≈ 73.4 m; 400 / 73.4 ≈ 5.45 gives 6 gaps and 7 orbits
        // per routine.
        double d = 2 * cover(60, 60, 45) * 0.5;
        assertEquals(2, mp.getNumberRoutine());
        for (int k = 1; k <= 2; k++) {
            List<List<RockyWayPoint>> os = orbits(mp.getRoutine(k));
            assertEquals(Math.ceil(400 / d) + 1, os.size(), 0);
            for (int i = 0; i < os.size(); i++) {
                double[] o = centre(os.get(i));
                assertOrbit(os.get(i), o, 60, 60, -45, 36);
                // Routine k starts at -400 + 400·(k - 1), that is -400 for the first and 0 for the
                // second, and spreads its centres over 400 m.
                assertEquals(-400 + 400 * (k - 1) + i * 400 / (os.size() - 1.0), o[0], 0.5);
                assertEquals(0, o[1], 0.5);
            }
        }
        mp.setMinBuildingHeight(150);                             // wider than one orbit's zone
        mp.setMaxBuildingHeight(150);
        mp.planRoutine();
        List<List<RockyWayPoint>> os = orbits(mp.getRoutine(1));
        // At building height 150 the strip is 300 m across; outer rows sit one zone radius in from
        // each edge, leaving 300 - 2·73.4 ≈ 153.2 m, which needs ceil(2.09) + 1 = 4 rows of 7
        // orbits.
        double span = 300 - 2 * cover(60, 60, 45);
        int rows = (int) Math.ceil(span / d) + 1;
        assertEquals(rows * (Math.ceil(400 / d) + 1), os.size(), 0);
        assertEquals(span / 2, centre(os.get(0))[1], 0.5);       // first row on the left (north)
        assertEquals(-span / 2, centre(os.get(os.size() - 1))[1], 0.5);
    }

    /** Checks a pano route: stations of rows x cols shots plus ortho nadir shots at one position. */
    private static void assertStations(List<RockyWayPoint> r, List<double[]> at, double[] pitches, int cols, int ortho, double head) {
        // Each station holds rows·cols tilted shots followed by ortho nadir shots, all at one
        // position.
        int per = pitches.length * cols + ortho;
        assertEquals(at.size() * per, r.size());
        for (int s = 0; s < at.size(); s++)
            for (int i = 0; i < per; i++) {
                RockyWayPoint w = r.get(s * per + i);
                assertEquals(at.get(s)[0], w.east, 0.01);
                assertEquals(at.get(s)[1], w.north, 0.01);
                assertEquals(120, w.altitude, 1e-4);
                assertEquals(8, w.action);
                // i / cols picks the row's pitch; the trailing ortho shots look straight down at
                // -90.
                assertEquals(i < per - ortho ? pitches[i / cols] : -90, w.pitch, 1e-4);
                // Columns step evenly round 360 from head, and the nadir shots do the same among
                // themselves.
                double dir = i < per - ortho ? head + 360.0 * (i % cols) / cols : head + 360.0 * (i - per + ortho) / ortho;
                // Folds the angle difference into [-180, 180) so equal bearings written 90 and 450
                // still match.
                assertEquals(0, ((w.direction - dir) % 360 + 540) % 360 - 180, 1e-6);
            }
    }

    @Test
    public void panoramaStationsCarryRowsTimesColumns() {
        MissionPlan mp = mission(9, 0, 120f, 0.5f, 2.0f, 0f);    // distance pano along 800 m to the east
        Point3D a = mp.getTargetPoints().get(0), b = mp.getTargetPoints().get(1);
        double[] p = enu(a.latitude, a.longitude), q = enu(b.latitude, b.longitude);
        int n = (int) Math.ceil((q[0] - p[0]) / 100);             // stations at most 100 m apart
        List<double[]> at = new ArrayList<double[]>();
        for (int i = 0; i <= n; i++) at.add(new double[] {p[0] + (q[0] - p[0]) * i / n, 0});
        // Three rows of pitches, six columns and two nadir shots give 20 shots per station; the
        // heading is 90 because the line runs east; about 800 m at 100 m steps gives nine
        // stations.
        assertStations(mp.getRoutine(1), at, new double[] {0, -30, -60}, 6, 2, 90);

        mp.setIntervalMode(2);                                    // as PanoConfigView: rows, columns,
        mp.setCameraDirection(4);                                 // top pitch, nadir shots, distance
        mp.setMaxBuildingHeight(20);
        mp.setPointMode(1);
        mp.setHalfBeeLength(200);
        mp.planRoutine();
        at.clear();
        n = (int) Math.ceil((q[0] - p[0]) / 200);
        for (int i = 0; i <= n; i++) at.add(new double[] {p[0] + (q[0] - p[0]) * i / n, 0});
        // Two rows from the 20 degree top pitch, four columns and one nadir shot make 9 shots at
        // each of five stations 200 m apart.
        assertStations(mp.getRoutine(1), at, new double[] {20, -35}, 4, 1, 90);
        assertEquals(15, mp.getMaxFlightSpeed(), 0);

        mp = mission(9, 2, 120f, 0.5f, 2.0f, 0f);                // node pano: a station at each point
        mp.insertTargetPoint(2, new Point3D(CENTER.latitude + 0.002, CENTER.longitude + 0.004, 0));
        mp.planRoutine();
        List<RockyWayPoint> r = mp.getRoutine(1);
        at.clear();
        for (Point3D t : mp.getTargetPoints()) at.add(enu(t.latitude, t.longitude));
        // Three targets, one station each, 20 shots per station.
        assertEquals(3 * 20, r.size());
        assertStations(r.subList(0, 20), at.subList(0, 1), new double[] {0, -30, -60}, 6, 2, 90);
        // Stations after the first head along the leg from the second target to the third; the
        // last station reuses that leg since none follows it.
        double up = bearing(at.get(2)[0] - at.get(1)[0], at.get(2)[1] - at.get(1)[1]);
        assertStations(r.subList(20, 40), at.subList(1, 2), new double[] {0, -30, -60}, 6, 2, up);
        assertStations(r.subList(40, 60), at.subList(2, 3), new double[] {0, -30, -60}, 6, 2, up);
    }

    @Test
    public void importReadsKmlAndCsvRoutes() {
        MissionPlan mp = mission(2, 0, 30f, 0f, 0f, 45f);
        String kml = "<kml><Document><Placemark><LineString><coordinates>121.40,31.20,80 121.41,31.20,80\n"
                + "121.41,31.21,90</coordinates></LineString></Placemark><Placemark><Point><coordinates>"
                + "121.42,31.21</coordinates></Point></Placemark><Placemark><Point><coordinates>121.42,31.22,0"
                + "</coordinates></Point></Placemark></Document></kml>";
        mp.importMission(kml.getBytes(StandardCharsets.UTF_8), "/sdcard/route.kml");
        // Importing replaces the plan's targets with routes, so the target list is left empty.
        assertTrue(mp.getTargetPoints().isEmpty());
        // The LineString becomes one routine and the two Point placemarks together a second.
        assertEquals(2, mp.getNumberRoutine());
        // KML writes lon,lat[,alt]; expected rows are lat, lon, alt, and both point placemarks,
        // one with no height and one with 0, get the mission's 30 m flight height.
        double[][] line = {{31.20, 121.40, 80}, {31.20, 121.41, 80}, {31.21, 121.41, 90}}, marks = {{31.21, 121.42, 30}, {31.22, 121.42, 30}};
        double[][][] want = {line, marks};
        for (int k = 0; k < 2; k++)
            for (int i = 0; i < want[k].length; i++) {
                RockyWayPoint w = mp.getRoutine(k + 1).get(i);
                assertEquals(want[k][i][0], w.latitude, 1e-9);
                assertEquals(want[k][i][1], w.longitude, 1e-9);
                assertEquals(want[k][i][2], w.altitude, 1e-9);
                assertEquals(8, w.action);
                assertEquals(-90, w.pitch, 0);
            }
        RockyWayPoint w0 = mp.getRoutine(1).get(0), w1 = mp.getRoutine(1).get(1);
        // The first leg runs east, so the first waypoint heads 90.
        assertEquals(90, w0.direction, 0.01);
        assertEquals(1, Math.cos(Math.toRadians(mp.getRoutine(1).get(2).direction)), 1e-4);   // north, as the leg
        // 0.01 degree of longitude at 31.2 degrees north on the 6378137 m equatorial radius is
        // about 952 m, matched within 5 m.
        assertEquals(Math.toRadians(0.01) * 6378137 * Math.cos(Math.toRadians(31.2)), RockyWayPoint.dist2(w0, w1), 5);
        assertEquals(3, mp.getCurrentMission(1).size());          // flight range reset for the new routes

        // The header line is skipped, columns are lon, lat, height, and both ';' and tab separate
        // fields.
        String csv = "lon,lat,height\n121.40;31.20;50\n121.401\t31.201\t60\n";
        mp.importMission(csv.getBytes(StandardCharsets.UTF_8), "/sdcard/route.csv");
        // The second import replaces the two KML routines with one.
        assertEquals(1, mp.getNumberRoutine());
        assertEquals(2, mp.getRoutine(1).size());
        assertEquals(31.201, mp.getRoutine(1).get(1).latitude, 1e-9);
        assertEquals(60, mp.getRoutine(1).get(1).altitude, 1e-9);
    }

    @Test
    public void tileUrlAddressesItsCell() {
        // Each tile spans 90 / 1024 degrees on a side.
        double cell = 90 / 1024.0;
        String url = new RockyTileFactory().urlForTile(new Sector(31.2, 121.4, cell, cell), 256, 256);
        // Columns count from 180 W and rows from the north pole, so y uses the sector's top edge,
        // 31.2 + cell.
        int x = (int) Math.floor((121.4 + 180) / cell), y = (int) Math.floor((90 - 31.2 - cell) / cell);
        // Passing url as the message prints it when the check fails.
        assertTrue(url, url.startsWith("http://") && url.contains("&x=" + x + "&y=" + y + "&l=12&"));
    }

    /**
     * Sets east, north and direction directly instead of projecting a latitude and longitude.
     */
    private static RockyWayPoint at(double east, double north, double altitude, double direction) {
        RockyWayPoint w = new RockyWayPoint(0, 0, altitude);
        w.east = east;
        w.north = north;
        w.direction = direction;
        return w;
    }

    /** The commands VSMissionController sends: (speed, leg start or null, aircraft, waypoint). */
    @Test
    public void virtualStickMovesSteerOntoTheLegAndYawTheShortWay() {
        // The leg climbs from 20 m to 40 m over 100 m east; the aircraft is 10 m along it and 10 m
        // north of it.
        RockyWayPoint from = at(0, 0, 20, 0), to = at(100, 0, 40, 270), off = at(10, 10, 20, 0);
        double[] cmd = MissionPlan.calculateDroneMove(5, from, off, to);   // 10 m north of an east leg
        assertEquals(5, cmd[0], 0);
        assertTrue(cmd[1] > 90 && cmd[1] < 180);                          // ahead, back towards the leg
        assertTrue(cmd[2] > 20 && cmd[2] < 40);                           // on the leg's climb
        cmd = MissionPlan.calculateDroneMove(20, null, off, to);          // no leg: straight at it, 15 m/s
        assertEquals(15, cmd[0], 0);
        // From the aircraft the waypoint lies 90 m east and 10 m south, a bearing of about 96.3
        // degrees.
        assertEquals(bearing(90, -10), cmd[1], 1e-6);
        assertEquals(40, cmd[2], 0);
        cmd = MissionPlan.calculateDroneMove(0, null, off, to);           // in place: its heading and height
        assertEquals(0, cmd[0], 0);
        // At zero speed the command keeps the waypoint's heading, 270, written as -90.
        assertEquals(-90, cmd[1], 1e-6);
        assertEquals(40, cmd[2], 0);
        assertEquals(0, MissionPlan.calculateDroneYaw(10, 10.5), 0);    // aligned: send nothing
        assertTrue(MissionPlan.calculateDroneYaw(170, 190) > 0);         // the short way, clockwise
        // From -170 to 170 the short way is 20 degrees anticlockwise through 180, so the rate is
        // negative.
        assertTrue(MissionPlan.calculateDroneYaw(-170, 170) < 0);
        double yaw = 0;                                                   // turned in 2 s of 0.1 s steps
        // Integrates the returned yaw rate over 20 steps of 0.1 s; it must end within 2 degrees of
        // 120.
        for (int k = 0; k < 20; k++) yaw += MissionPlan.calculateDroneYaw(yaw, 120) * 0.1;
        assertEquals(120, yaw, 2);
    }
}
