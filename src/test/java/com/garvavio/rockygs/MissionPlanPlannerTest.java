/*
 * Checks the survey planners of MissionPlan, which are area grid, oblique, cross and five lens
 * routes, line and strip, facade, lidar with its bee dance, and terrain following, plus polygon
 * splitting and EcefUtil's ENU round trip. mission, shared with MissionPlanOrbitTest, builds a
 * plan with start values and resets it about CENTER with the type, mode, height, overlaps and
 * pitch under test. Expected spacings come from the camera model in FW, FH and F: a footprint is
 * height / F times sensor size, reduced by one minus the overlap. positions reduces a route to its
 * distinct east or north coordinates, so line counts and gaps can be compared with those
 * expectations.
 */
package com.garvavio.rockygs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissionPlanPlannerTest {
    /**
     * One fixed centre shared by both test classes through static import, so their ENU coordinates
     * agree.
     */
    static final RockyLatLng CENTER = new RockyLatLng(31.2, 121.4);
    // cameraModels[0]: 4000 x 3000 pixels of 0.00154 mm behind a 3.56 mm lens
    private static final double FW = 4000 * 0.00154, FH = 3000 * 0.00154, F = 3.56;

    /** As the mission dialogs do: the plan made at start, then reset about the map centre with their presets. */
    static MissionPlan mission(int type, int mode, float h, float hov, float vov, float pitch) {
        // The constructor values stand for the plan made at start; reset then replaces them,
        // always with a speed of 5.
        MissionPlan mp = new MissionPlan(CENTER, 120f, 5f, 0.8f, 0.7f, 45f);
        mp.reset(CENTER, type, mode, h, 5f, hov, vov, pitch);
        return mp;
    }

    /** Sorted distinct east (or north) positions of a route's waypoints, to the centimetre. */
    private static List<Double> positions(List<RockyWayPoint> route, boolean east) {
        // Rounding to centimetres in a TreeSet merges the waypoints of one flight line into one
        // sorted position.
        TreeSet<Long> set = new TreeSet<Long>();
        for (RockyWayPoint w : route) set.add(Math.round((east ? w.east : w.north) * 100));
        List<Double> out = new ArrayList<Double>();
        for (long v : set) out.add(v / 100.0);
        return out;
    }

    private static void assertSpacing(List<Double> xs, int count, double d) {
        assertEquals(count, xs.size());
        // Gaps are checked to 2 cm since positions are rounded to 1 cm.
        for (int i = 1; i < xs.size(); i++) assertEquals(d, xs.get(i) - xs.get(i - 1), 0.02);
    }

    private static double mid(List<RockyWayPoint> route, boolean east) {
        List<Double> xs = positions(route, east);
        // Midpoint of the extreme positions, the centre of the route's extent along that axis.
        return (xs.get(0) + xs.get(xs.size() - 1)) / 2;
    }

    @Test
    public void areaGridSpacingFollowsFootprintAndOverlaps() {
        MissionPlan mp = mission(0, 0, 120f, 0.8f, 0.7f, 45f);   // 400 m square, lines to the north
        // At 120 m the footprint is 120 / 3.56·6.16 ≈ 207.6 m across and 155.7 m along, so lines
        // are d ≈ 62.3 m apart at 0.7 overlap and photos s ≈ 31.15 m apart at 0.8.
        double d = 0.3 * 120 / F * FW, s = 0.2 * 120 / F * FH;
        ArrayList<RockyWayPoint> r = mp.getRoutine(1);
        // 400 / 62.3 ≈ 6.42 rounds up to 7 gaps, so 8 lines.
        assertSpacing(positions(r, true), (int) Math.ceil(400 / d) + 1, d);
        for (RockyWayPoint w : r) {
            assertTrue(Math.abs(w.east) <= 200 + d && Math.abs(w.north) <= 200 + d);
            assertEquals(-90, w.pitch, 0);
        }
        // The first point starts distance-triggered shots every s.
        assertEquals(32, r.get(0).action);
        assertEquals(s, r.get(0).param, 0.01);
        assertEquals(mp.getCaptureDistance(1), r.get(0).param, 0.01);
        assertEquals(0, r.get(1).action);                        // no photos on the turn
        // Heading 0: the lines run north.
        assertEquals(0, r.get(0).direction, 1e-6);

        mp.setIntervalMode(0);                                   // as the interval switch does
        mp.planMission();
        // Interval mode 0 switches to action 16, whose param is s divided by 5, the speed given to
        // reset: about 6.23.
        assertEquals(16, mp.getRoutine(1).get(0).action);
        assertEquals(s / 5, mp.getRoutine(1).get(0).param, 0.01);

        mp.setIntervalMode(1);
        mp.setCameraDirection(1);                                // long image side along the track
        mp.planRoutine();
        r = mp.getRoutine(1);
        // The image turns, so lines are 0.3·155.7 ≈ 46.7 m apart, giving 10 lines, and photos
        // 0.2·207.6 ≈ 41.5 m apart.
        assertSpacing(positions(r, true), (int) Math.ceil(400 / (0.3 * 120 / F * FH)) + 1, 0.3 * 120 / F * FH);
        assertEquals(0.2 * 120 / F * FW, r.get(0).param, 0.01);
        assertEquals(90, r.get(0).direction, 1e-6);

        mp.setFlightDirection(90);
        mp.planRoutine();
        // r still holds the north-heading routine, so lines running east must count as many
        // distinct north positions as it had east ones.
        assertEquals(positions(r, true).size(), positions(mp.getRoutine(1), false).size());

        mp.setFlightHeight(20);                                  // photos 2 s apart cap the speed
        mp.planRoutine();
        // With the long side still along the track, s at 20 m is 0.2·20 / 3.56·6.16 ≈ 6.92 m, so 2
        // s between photos caps speed at 3.46 m/s.
        assertEquals(0.2 * 20 / F * FW / 2, mp.getMaxFlightSpeed(), 0.01);
        // The flight speed is clamped down to that cap.
        assertEquals(mp.getMaxFlightSpeed(), mp.getFlightSpeed(), 0);
    }

    @Test
    public void obliqueCrossAndFiveLensAddRoutes() {
        MissionPlan mp = mission(0, 0, 120f, 0.8f, 0.7f, 45f);
        assertEquals(5, mp.getNumberRoutine());                  // vertical, front, back, left, right
        // oblique routes keep their heading and sit H*tan(pitch) = 120 m back from the area
        double[][] look = {{0, 0, -120}, {180, 0, 120}, {270, 120, 0}, {90, -120, 0}};
        for (int k = 0; k < 4; k++) {
            ArrayList<RockyWayPoint> r = mp.getRoutine(k + 2);
            for (RockyWayPoint w : r) {
                assertEquals(look[k][0], w.direction, 1e-6);
                assertEquals(-45, w.pitch, 1e-6);
            }
            assertEquals(look[k][1], mid(r, true), 0.1);
            assertEquals(look[k][2], mid(r, false), 0.1);
        }
        // Count of distinct east positions, that is of lines, in the nadir route, kept to compare
        // with the five lens grid.
        double span = positions(mp.getRoutine(1), true).size();

        mp.setCameraPitch(0);
        mp.planRoutine();
        // Pitch 0 drops the four oblique routes.
        assertEquals(1, mp.getNumberRoutine());

        mp.setCameraPitch(45);
        mp.setCameraDirection(2);                                // cross: tilted, along and across
        mp.planRoutine();
        assertEquals(2, mp.getNumberRoutine());
        // Two equal east values mean route 1's first leg runs north and south; route 2's equal
        // north values mean it runs east and west.
        assertEquals(mp.getRoutine(1).get(0).east, mp.getRoutine(1).get(1).east, 1e-6);
        assertEquals(mp.getRoutine(2).get(0).north, mp.getRoutine(2).get(1).north, 1e-6);
        assertEquals(-45, mp.getRoutine(2).get(0).pitch, 1e-6);

        mp.setCameraDirection(3);                                // five lens: nadir, area grown by 120 m
        mp.planRoutine();
        assertEquals(1, mp.getNumberRoutine());
        assertEquals(-90, mp.getRoutine(1).get(0).pitch, 0);
        // Growing the area by 120 m each side adds 240 / 62.3 ≈ 3.9 line gaps, so at least three
        // more lines.
        assertTrue(positions(mp.getRoutine(1), true).size() >= span + 3);
        assertTrue(positions(mp.getRoutine(1), false).get(0) < -200 - 119);

        mp.setCameraDirection(4);
        mp.planRoutine();
        assertEquals(45, mp.getRoutine(1).get(0).direction, 1e-6);

        mp.setCameraDirection(5);
        mp.planRoutine();
        assertEquals(2, mp.getNumberRoutine());
    }

    @Test
    public void lineAndStripFollowTheirLine() {
        MissionPlan mp = mission(0, 1, 120f, 0.8f, 0.7f, 0f);    // 800 m line from west to east
        ArrayList<RockyWayPoint> r = mp.getRoutine(1);
        double s = 0.2 * 120 / F * FH;
        assertEquals(-400, r.get(0).east, 0.5);
        assertEquals(400, r.get(r.size() - 1).east, 0.5);
        for (RockyWayPoint w : r) {
            assertEquals(0, w.north, 0.5);
            assertEquals(90, w.direction, 0.1);
        }
        double half = 120 / F * FW / 2;                         // zone: the imaged strip
        for (Point3D p : mp.getTargetZone()) {
            RockyWayPoint w = new RockyWayPoint(p.latitude, p.longitude, 0);
            EcefUtil.projPoint(w);
            // Every zone corner lies half a footprint, about 103.8 m, off the line.
            assertEquals(half, Math.abs(w.north), 0.5);
        }
        mp.setPointMode(1);
        mp.planRoutine();
        r = mp.getRoutine(1);
        // 800 / 31.15 ≈ 25.7 rounds up to 26 gaps, so 27 points, each after the first taking a
        // photo.
        assertEquals((int) Math.ceil(800 / s) + 1, r.size());
        for (int i = 1; i < r.size(); i++) {
            assertEquals(8, r.get(i).action);
            assertTrue(RockyWayPoint.dist(r.get(i), r.get(i - 1)) <= s + 0.01);
        }

        // strip: the same line, 500 m segments, 50 m to each side
        mp = mission(5, 1, 120f, 0.8f, 0.7f, 0f);
        assertEquals(2, mp.getNumberRoutine());
        // Across a 100 m strip, 100 / 62.3 ≈ 1.6 rounds up to 2 gaps, so 3 lines per routine.
        double d = 0.3 * 120 / F * FW;
        for (int k = 1; k <= 2; k++) {
            r = mp.getRoutine(k);
            assertSpacing(positions(r, false), (int) Math.ceil(100 / d) + 1, d);
            for (RockyWayPoint w : r) {
                assertTrue(Math.abs(w.north) <= 50 + d);
                // Routine k covers east from (k - 2)·400 to (k - 1)·400: -400 to 0, then 0 to 400.
                assertTrue(w.east >= (k - 2) * 400 - 0.5 && w.east <= (k - 1) * 400 + 0.5);
            }
        }
        for (Point3D p : mp.getTargetZone()) {
            RockyWayPoint w = new RockyWayPoint(p.latitude, p.longitude, 0);
            EcefUtil.projPoint(w);
            assertEquals(50, Math.abs(w.north), 0.5);
        }
    }

    @Test
    public void facadeLayersKeepTheStandOff() {
        MissionPlan mp = mission(1, 0, 30f, 0.8f, 0.7f, 0f);     // 400 m outline, 10 to 100 m high
        // dz = 0.3·30 / 3.56·6.16 ≈ 15.6 m; 90 / 15.6 ≈ 5.8 rounds up to 6 gaps, so 7 layers.
        double dz = 0.3 * 30 / F * FW;
        int layers = (int) Math.ceil(90 / dz) + 1;
        List<Double> zs = new ArrayList<Double>();
        for (RockyWayPoint w : mp.getRoutine(1)) {
            // dx and dy are how far a point lies outside the 400 m square on each axis, so their
            // hypotenuse is its distance to the outline, corners included.
            double dx = Math.max(Math.abs(w.east) - 200, 0), dy = Math.max(Math.abs(w.north) - 200, 0);
            assertEquals(30, Math.hypot(dx, dy), 0.05);
            if (dx == 0) assertEquals(w.north > 0 ? 180 : 0, w.direction, 1e-6);   // facing the wall
            if (!zs.contains(w.altitude)) zs.add(w.altitude);
        }
        assertEquals(layers, zs.size());
        // Altitudes are collected in route order, so the first two found are adjacent layers, 90 /
        // 6 = 15 m apart.
        assertEquals(90.0 / (layers - 1), zs.get(1) - zs.get(0), 1e-6);
    }

    @Test
    public void lidarLinesAndBeeDance() {
        MissionPlan mp = mission(7, 0, 120f, 70f, 0.5f, 20f);
        mp.setHalfBeeLength(100);
        // Lines are 2·120·tan 35°·0.5 ≈ 84.0 m apart; 400 / 84.0 ≈ 4.76 gives 5 gaps and 6 lines.
        double d = 2 * 120 * Math.tan(Math.toRadians(35)) * 0.5;
        ArrayList<RockyWayPoint> r = mp.getRoutine(1);
        assertSpacing(positions(r, true), (int) Math.ceil(400 / d) + 1, d);
        assertEquals(-200, positions(r, false).get(0), 0.01);   // the lines span the area
        assertEquals(-70, r.get(0).pitch, 1e-6);                 // 20 degrees off nadir
        assertEquals(16, r.get(0).action);
        // Action 16 with param 2 triggers a shot every 2 units of the interval mode.
        assertEquals(2, r.get(0).param, 0);

        // The flight mission starts with n bee dance points before the first routine waypoint.
        ArrayList<RockyWayPoint> flight = mp.getCurrentMission(1);
        int n = mp.getBeedanceNumPoint();
        RockyWayPoint bee = flight.get(0), wp0 = flight.get(n);
        // The bee dance ends where it began.
        assertEquals(bee.east, flight.get(n - 1).east, 1e-6);
        assertEquals(bee.north, flight.get(n - 1).north, 1e-6);
        assertEquals(200, RockyWayPoint.dist(bee, wp0), 1);     // 2 x 100 m behind the first waypoint
        for (int i = 0; i < n; i++) {
            // Every bee dance point stays within 200 m of its start on each axis.
            assertTrue(Math.abs(flight.get(i).east - bee.east) <= 200);
            assertTrue(Math.abs(flight.get(i).north - bee.north) <= 200);
        }
    }

    @Test
    public void terrainFollowingKeepsHeightWithinPrecision() {
        MissionPlan mp = mission(0, 0, 120f, 0.8f, 0.7f, 0f);
        int flat = mp.getRoutine(1).size();
        DEMTile dem = mp.getDemTile();
        // A 200 by 200 grid of 1e-4 degree cells running east and south from 121.39 E, 31.21 N,
        // covering the area.
        dem.x0 = 121.39;
        dem.y0 = 31.21;
        dem.deltaX = 1e-4;
        dem.deltaY = -1e-4;
        dem.nx = dem.ny = 200;
        dem.data = new float[200 * 200];
        // i / 200 is integer division, the row, so height changes only from row to row, by at most
        // 40 / 12 ≈ 3.3 m.
        for (int i = 0; i < dem.data.length; i++) dem.data[i] = (float) (40 * Math.sin(i / 200 / 12.0));
        mp.planRoutine();
        ArrayList<RockyWayPoint> r = mp.getRoutine(1);
        // Following the terrain adds waypoints over the flat plan.
        assertTrue(r.size() > flat);
        for (int i = 0; i < r.size(); i++) {
            RockyWayPoint a = r.get(i);
            // Every waypoint sits exactly 120 m above the DEM at its own position.
            assertEquals(dem.getHeight(a.latitude, a.longitude) + 120, a.altitude, 1e-3);
            if (i == 0) continue;
            RockyWayPoint b = r.get(i - 1);
            for (double t = 0.05; t < 1; t += 0.1) {             // ground steps 3.4 m per cell
                double lat = b.latitude + t * (a.latitude - b.latitude), lon = b.longitude + t * (a.longitude - b.longitude);
                double alt = b.altitude + t * (a.altitude - b.altitude);
                // Between waypoints the straight path may stray from the terrain by the planner's
                // precision plus one row's ground step.
                assertEquals(dem.getHeight(lat, lon) + 120, alt, mp.getDemPrecise() + 3.4);
            }
        }
    }

    @Test
    public void divideMissionPiecesCoverAreaUnderLimit() {
        // an L of 400 m x 300 m less a 200 m x 150 m corner: 90000 m2, closed as KML closes it
        double[][] enu = {{-200, -150}, {200, -150}, {200, 0}, {0, 0}, {0, 150}, {-200, 150}, {-200, -150}};
        // Fixes the frame that enuToPos uses to turn the local L into latitude and longitude.
        EcefUtil.setCenter(CENTER.latitude, CENTER.longitude, 0);
        ArrayList<Point3D> area = new ArrayList<Point3D>();
        for (double[] p : enu) {
            double[] w = new double[3];
            EcefUtil.enuToPos(new double[]{p[0], p[1], 0}, w);
            area.add(new Point3D(w[0], w[1], 5));
        }
        // 90000 m2 under a 25000 m2 limit needs at least 4 pieces; the planner gives exactly 4.
        ArrayList<ArrayList<Point3D>> pieces = MissionPlan.divideMission(area, 25000);
        assertEquals(4, pieces.size());
        double sum = 0;
        for (ArrayList<Point3D> piece : pieces) {
            double a = 0;
            for (int i = 0; i < piece.size(); i++) {
                double[] p = new double[3], q = new double[3];
                EcefUtil.posToEnu(new double[]{piece.get(i).latitude, piece.get(i).longitude, 0}, p);
                Point3D nx = piece.get((i + 1) % piece.size());
                EcefUtil.posToEnu(new double[]{nx.latitude, nx.longitude, 0}, q);
                // Shoelace term; its sign follows the winding, so only the absolute area is
                // checked.
                a += (p[0] * q[1] - q[0] * p[1]) / 2;
                assertTrue(p[0] > -200.01 && p[0] < 200.01 && p[1] > -150.01 && p[1] < 150.01);
                assertEquals(5, piece.get(i).altitude, 1e-9);
            }
            assertTrue(Math.abs(a) <= 25000 * 1.0001);
            sum += Math.abs(a);
        }
        // The pieces add up to the whole L within 5 m2.
        assertEquals(90000, sum, 5);
        pieces = MissionPlan.divideMission(area, 1e6);           // under the limit: the area itself
        assertEquals(1, pieces.size());
        // Six points: the closing repeat of the first vertex is dropped.
        assertEquals(6, pieces.get(0).size());
    }

    @Test
    public void enuRoundTripWithinAMillimetre() {
        EcefUtil.setCenter(31.2, 121.4, 10);
        double[][] pts = {{31.2, 121.4, 10}, {31.25, 121.33, 480}, {-33.9, 151.2, 50}, {89.99, -170, -20}};
        for (double[] p : pts) {
            double[] enu = new double[3], back = new double[3];
            EcefUtil.posToEnu(p, enu);
            EcefUtil.enuToPos(enu, back);
            // About 111320 m per degree of latitude turns the error into metres.
            assertEquals(0, (back[0] - p[0]) * 111320, 1e-3);
            // A degree of longitude shrinks by cos(latitude), even at 89.99 degrees.
            assertEquals(0, (back[1] - p[1]) * 111320 * Math.cos(Math.toRadians(p[0])), 1e-3);
            assertEquals(p[2], back[2], 1e-3);
        }
        double[] up = new double[3];
        EcefUtil.posToEnu(new double[]{31.2, 121.4, 110}, up);  // straight above the centre
        assertEquals(0, up[0], 1e-6);
        assertEquals(0, up[1], 1e-6);
        assertEquals(100, up[2], 1e-6);
    }
}
