/* MissionPlan planner, part 2: the routes of orbit missions (type 2 single orbit, 3 horizon, free
 * and line orbits, 4 vertical orbit, 6 strip orbit) and of panoramas (type 9 modes 0 and 2).
 * Included by planner.c after its helpers, whose types and functions it uses. */

/* Photo positions of one orbit, counter-clockwise from the azimuth where the map draws the first
 * footprint (-22.5 - _flightDirection), facing the centre, path mode 2; then its start again to
 * close it, path mode 0, where the way on to the next orbit or layer begins. */
static void orbit_ring(Route *r, const Cfg *c, double ce, double cn, double R, const Leg *g)
{
    int n = c->camDir > 0 ? c->camDir : 1;
    double chord = 2 * R * sin(M_PI / n);
    for (int i = 0; i <= n; i++) {
        double a = -22.5 - c->dir - 360.0 * i / n;
        Wp w = {ce + R * sin(a * D2R), cn + R * cos(a * D2R), g->h, g->pitch, wrap360(a + 180),
                g->pointMode ? 0.2 : (chord / 2 > 0.2 ? chord / 2 : 0.2), g->action, g->param, 2};
        if (g->pointMode) { w.action = 8; w.param = 0; }
        if (i == n) { w.action = 0; w.param = 0; w.pathmode = 0; }
        wput(r, w);
    }
}

static double ground_at(Dem *dm, const Frame *f, double e, double n) { return dm ? dem_ground(dm, f, e, n) : 0; }

/* Radius of the ground an orbit images, as the map draws it: the farthest footprint edge from the
 * centre, footprints tilted by _cameraPitch from nadir at _flightHeight. */
static double orbit_cover(const Cfg *c, double R)
{
    double k = c->focal > 0 ? c->H / cos(c->pitch * D2R) * c->pix / c->focal : 0;
    double dy = R - c->H * tan(c->pitch * D2R), hh = k * c->height, hw = k * c->width;
    double rc = fmax(fmax(fabs(dy - hh / 2), fabs(dy + hh / 2)), hw / 2);
    return rc > 0 ? rc : R;
}

/* Points along a line at most d apart, both ends included. */
static void along_line(const Poly *line, double d, Poly *out)
{
    Poly *pieces;
    int np = cut_polyline(line, d, &pieces);
    for (int k = 0; k < np; k++) {
        pput(out, pieces[k].p[0].x, pieces[k].p[0].y, 0);
        if (k == np - 1 && pieces[k].n > 1) pput(out, pieces[k].p[pieces[k].n - 1].x, pieces[k].p[pieces[k].n - 1].y, 0);
        free(pieces[k].p);
    }
    free(pieces);
}

/* Orbit centres over an area: rows along _flightDirection d apart, centres d apart in each row,
 * covering the area grown by margin m, visited back and forth. */
static void orbit_grid(const Cfg *c, const Poly *area, double d, double m, Poly *out)
{
    double sd = sin(c->dir * D2R), cd = cos(c->dir * D2R), umin = 1e300, umax = -1e300;
    Poly uv = {0};
    for (int i = 0; i < area->n; i++) {       /* u: across the rows, v: along them */
        double e = area->p[i].x, n = area->p[i].y, u = e * cd - n * sd;
        pput(&uv, u, e * sd + n * cd, 0);
        umin = fmin(umin, u);
        umax = fmax(umax, u);
    }
    int nl = (int)fmin(ceil((umax - umin + 2 * m) / d - 1e-9) + 1, 1000);
    double u0 = (umin + umax) / 2 - (nl - 1) * d / 2;
    for (int i = 0, k = 0; i < nl; i++) {
        double u = u0 + i * d, v0, v1;
        if (!band_range(&uv, u - d / 2 - m, u + d / 2 + m, &v0, &v1)) continue;
        int nc = (int)fmin(ceil((v1 - v0 + 2 * m) / d - 1e-9) + 1, 1000), fwd = (k++ % 2) == 0;
        double vm = (v0 + v1) / 2 - (nc - 1) * d / 2;
        for (int j = 0; j < nc; j++) {
            double v = vm + (fwd ? j : nc - 1 - j) * d;
            pput(out, u * cd + v * sd, -u * sd + v * cd, 0);
        }
    }
    free(uv.p);
}

/* One orbit at each centre, at _flightHeight over the ground there. */
static void orbits_at(Route *r, const Cfg *c, const Poly *centres, double R, Leg *g, Dem *dm, const Frame *f)
{
    for (int i = 0; i < centres->n; i++) {
        g->h = c->H + ground_at(dm, f, centres->p[i].x, centres->p[i].y);
        orbit_ring(r, c, centres->p[i].x, centres->p[i].y, R, g);
    }
}

/* Types 2, 3, 4 and 6; returns the photo spacing on the orbit. Types 2 and 4 orbit the centre of
 * the four circle points at the radius of the first (MissionPlan.getOrbitCenter); 3 and 6 take
 * the radius from _horizonOverlap and space neighbouring orbits by their imaged diameter less the
 * overlap _verticalOverlap. */
static double plan_orbits(const Cfg *c, const Poly *area, Plan *pl, Dem *dm, const Frame *f)
{
    double R = c->hov, ce = 0, cn = 0;
    if (c->type == 2 || c->type == 4) {
        if (area->n < 4) return 0;
        for (int i = 0; i < 4; i++) { ce += area->p[i].x / 4; cn += area->p[i].y / 4; }
        R = hypot(area->p[0].x - ce, area->p[0].y - cn);
    }
    double s = 2 * M_PI * R / (c->camDir > 0 ? c->camDir : 1);
    double d = fmax(2 * orbit_cover(c, R) * (1 - c->vov), 1);
    Leg g = {0, c->pitch - 90};
    capture(c, s, &g);
    Poly centres = {0};
    Route *r = plan_add(pl);
    if (c->type == 2) {
        g.h = c->H + ground_at(dm, f, ce, cn);
        orbit_ring(r, c, ce, cn, R, &g);
    } else if (c->type == 4) {                  /* layers _verticalOverlap metres apart, upwards */
        double span = c->maxB - c->minB, base = ground_at(dm, f, ce, cn);
        int nl = span <= 0 ? 1 : c->vov > 0 ? (int)fmin(ceil(span / c->vov - 1e-9) + 1, 1000) : 2;
        g.pitch = -c->pitch;
        for (int j = 0; j < nl; j++) {
            g.h = base + c->minB + (nl > 1 ? span * j / (nl - 1) : 0);
            orbit_ring(r, c, ce, cn, R, &g);
        }
    } else if (c->type == 3) {
        if (c->mode == 0 && area->n >= 3) orbit_grid(c, area, d, c->extent * 2 * orbit_cover(c, R), &centres);
        else if (c->mode == 2 && area->n >= 1) along_line(area, d, &centres);
        orbits_at(r, c, c->mode == 1 ? area : &centres, R, &g, dm, f);
    } else if (c->type == 6 && area->n >= 2) {  /* per segment, rows of orbits across the corridor */
        Poly *seg;
        int ns = cut_polyline(area, c->dir, &seg);
        double span = c->minB + c->maxB - 2 * orbit_cover(c, R);
        int nl = span > 0 ? (int)fmin(ceil(span / d - 1e-9) + 1, 100) : 1;
        for (int k = 0; k < ns; k++) {
            if (k > 0) r = plan_add(pl);
            for (int j = 0; j < nl && seg[k].n >= 2; j++) {
                Poly line = offset_polyline(&seg[k], (c->maxB - c->minB) / 2 + (nl > 1 ? span * j / (nl - 1) - span / 2 : 0));
                if (j % 2) reverse_poly(&line);
                centres.n = 0;
                along_line(&line, d, &centres);
                orbits_at(r, c, &centres, R, &g, dm, f);
                free(line.p);
            }
            free(seg[k].p);
        }
        free(seg);
    }
    free(centres.p);
    return s;
}

/* Type 9 modes 0 and 2: a station every _halfBeeLength metres along the line (mode 0) or at each
 * of its points (mode 2). At a station the aircraft stays put and shoots _intervalMode rows from
 * the pitch _maxBuildingHeight down towards _minBuildingHeight, each of _cameraDirection headings
 * around from the line's heading, then _pointMode shots straight down: every shot is a waypoint of
 * its own at the station's position, so VSMissionController only turns and shoots there. */
static void plan_pano(const Cfg *c, const Poly *line, double step, Plan *pl, Dem *dm, const Frame *f)
{
    int rows = c->intervalMode > 0 ? c->intervalMode : 1, cols = c->camDir > 0 ? c->camDir : 1;
    Poly st = {0};
    if (c->mode == 0) along_line(line, step, &st);
    else for (int i = 0; i < line->n; i++) pput(&st, line->p[i].x, line->p[i].y, 0);
    Route *r = plan_add(pl);
    for (int i = 0; i < st.n; i++) {
        double x = st.p[i].x, y = st.p[i].y, h = c->H + ground_at(dm, f, x, y), head = 0;
        double t = INFINITY;                    /* heading of the nearest segment, the later at a joint */
        for (int k = 1; k < line->n; k++) {
            P3 a = line->p[k - 1], b = line->p[k];
            double l2 = (b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y);
            double u = l2 > 0 ? fmin(fmax(((x - a.x) * (b.x - a.x) + (y - a.y) * (b.y - a.y)) / l2, 0), 1) : 0;
            double dd = hypot(a.x + u * (b.x - a.x) - x, a.y + u * (b.y - a.y) - y);
            if (dd <= t + 1e-6) { t = dd; head = bearing(b.x - a.x, b.y - a.y); }
        }
        for (int row = 0; row < rows; row++)
            for (int k = 0; k < cols; k++)
                wput(r, (Wp){x, y, h, c->maxB - row * (c->maxB - c->minB) / rows, wrap360(head + 360.0 * k / cols), 0.2, 8, 0, 0});
        for (int k = 0; k < c->pointMode; k++)
            wput(r, (Wp){x, y, h, -90, wrap360(head + 360.0 * k / c->pointMode), 0.2, 8, 0, 0});
    }
    free(st.p);
}
