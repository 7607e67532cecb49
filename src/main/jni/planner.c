/* MissionPlan natives: the routes of area, line, facade, strip and LiDAR missions, the target zone,
 * the division of an area and the LiDAR bee dance. Everything is planned in the EcefUtil frame
 * (metres east/north) and published as new RockyWayPoint lists. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "geo.h"

typedef struct { double x, y, z; } P3;
typedef struct { P3 *p; int n, cap; } Poly;
typedef struct { double e, n, h, pitch, dir, radius; int action; float param; int pathmode; } Wp;
typedef struct { Wp *w; int n, cap; } Route;
typedef struct { Route *r; int n, cap; } Plan;

typedef struct {
    int type, mode, camDir, capMode, intervalMode, pointMode;
    double H, speed, hov, vov, dir, pitch, minB, maxB, slope, turnR, demPrecise;
    double width, height, focal, pix, camSpeed, extent;
} Cfg;

#define GROW(a, T) do { if ((a)->n == (a)->cap) { (a)->cap = (a)->cap ? 2 * (a)->cap : 16; \
    (a)->T = realloc((a)->T, sizeof(*(a)->T) * (a)->cap); } } while (0)

static void pput(Poly *a, double x, double y, double z) { GROW(a, p); a->p[a->n++] = (P3){x, y, z}; }
static void pput_new(Poly *a, double x, double y)
{
    if (a->n == 0 || hypot(x - a->p[a->n - 1].x, y - a->p[a->n - 1].y) > 0.01) pput(a, x, y, 0);
}
static Route *plan_add(Plan *pl) { GROW(pl, r); pl->r[pl->n] = (Route){0}; return &pl->r[pl->n++]; }
static void wput(Route *r, Wp w) { GROW(r, w); r->w[r->n++] = w; }
static void plan_free(Plan *pl) { for (int i = 0; i < pl->n; i++) free(pl->r[i].w); free(pl->r); }

static double bearing(double de, double dn) { double b = atan2(de, dn) / D2R; return b < 0 ? b + 360 : b; }
static double wrap360(double a) { a = fmod(a, 360); return a < 0 ? a + 360 : a; }
static double clampd(double v, double lo, double hi) { return v < lo || v != v ? lo : v > hi ? hi : v; }

/* ---------------------------------------------------------------- reading the Java side */

static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}
static double getF(JNIEnv *env, jobject o, const char *n) { return (*env)->GetFloatField(env, o, fid(env, o, n, "F")); }
static double getD(JNIEnv *env, jobject o, const char *n) { return (*env)->GetDoubleField(env, o, fid(env, o, n, "D")); }
static int getI(JNIEnv *env, jobject o, const char *n) { return (*env)->GetIntField(env, o, fid(env, o, n, "I")); }
static jobject getO(JNIEnv *env, jobject o, const char *n, const char *sig) { return (*env)->GetObjectField(env, o, fid(env, o, n, sig)); }

static void read_cfg(JNIEnv *env, jobject self, Cfg *c)
{
    c->type = getI(env, self, "_missionType");
    c->mode = getI(env, self, "_missionMode");
    c->camDir = getI(env, self, "_cameraDirection");
    c->capMode = getI(env, self, "_captureMode");
    c->intervalMode = getI(env, self, "_intervalMode");
    c->pointMode = getI(env, self, "_pointMode");
    c->H = getF(env, self, "_flightHeight");
    c->speed = getF(env, self, "_flightSpeed");
    c->hov = getF(env, self, "_horizonOverlap");
    c->vov = getF(env, self, "_verticalOverlap");
    c->dir = getF(env, self, "_flightDirection");
    c->pitch = getF(env, self, "_cameraPitch");
    c->minB = getF(env, self, "_minBuildingHeight");
    c->maxB = getF(env, self, "_maxBuildingHeight");
    c->slope = getF(env, self, "_facadeSlope");
    c->turnR = getF(env, self, "_turnRadius");
    c->demPrecise = getF(env, self, "_demPrecise");
    jobject cam = getO(env, self, "_cameraModel", "Lcom/garvavio/rockygs/CameraModel;");
    c->width = getI(env, cam, "width");
    c->height = getI(env, cam, "height");
    c->focal = getD(env, cam, "focal_length");
    c->pix = getD(env, cam, "pixel_size");
    c->camSpeed = getD(env, cam, "camera_speed");
    c->extent = getD(env, cam, "extent");
    (*env)->DeleteLocalRef(env, cam);
}

/* Point3D list -> points (x east, y north, z altitude) in frame f, or raw (x lat, y lon) when f is
 * NULL; repeated points dropped. */
static Poly read_points(JNIEnv *env, jobject list, const Frame *f)
{
    Poly a = {0};
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID size = (*env)->GetMethodID(env, lc, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
    int n = list ? (*env)->CallIntMethod(env, list, size) : 0;
    for (int i = 0; i < n; i++) {
        jobject p = (*env)->CallObjectMethod(env, list, get, i);
        double w[3] = {getD(env, p, "latitude"), getD(env, p, "longitude"), 0}, e[3] = {w[0], w[1], 0};
        if (f) frame_to_enu(f, w, e);
        if (!f || a.n == 0 || hypot(e[0] - a.p[a.n - 1].x, e[1] - a.p[a.n - 1].y) > 0.01)
            pput(&a, e[0], e[1], getD(env, p, "altitude"));
        (*env)->DeleteLocalRef(env, p);
    }
    (*env)->DeleteLocalRef(env, lc);
    return a;
}

static Poly read_area(JNIEnv *env, jobject self, const Frame *f)
{
    jobject list = getO(env, self, "_targetArea", "Ljava/util/ArrayList;");
    Poly a = read_points(env, list, f);
    (*env)->DeleteLocalRef(env, list);
    return a;
}

/* ---------------------------------------------------------------- geometry */

/* Keeps the part of polygon in with sg*(x-a) >= 0 (Sutherland-Hodgman), z interpolated. */
static int clip_half(const P3 *in, int n, P3 *out, double a, int sg)
{
    int m = 0;
    for (int i = 0; i < n; i++) {
        P3 p = in[i], q = in[(i + 1) % n];
        double dp = sg * (p.x - a), dq = sg * (q.x - a);
        if (dp >= 0) out[m++] = p;
        if ((dp >= 0) != (dq >= 0)) {
            double t = dp / (dp - dq);
            out[m++] = (P3){a, p.y + t * (q.y - p.y), p.z + t * (q.z - p.z)};
        }
    }
    return m;
}

/* Part of polygon (x,y) with a <= x <= b; returns the vertex count written to out (size 4n). */
static int clip_slab(const Poly *poly, double a, double b, P3 *out)
{
    P3 *tmp = malloc(sizeof(P3) * (2 * poly->n + 2));
    int m = clip_half(poly->p, poly->n, tmp, a, 1);
    m = clip_half(tmp, m, out, b, -1);
    free(tmp);
    return m;
}

static double area_of(const P3 *p, int n)
{
    double s = 0;
    for (int i = 0; i < n; i++) s += p[i].x * p[(i + 1) % n].y - p[(i + 1) % n].x * p[i].y;
    return s / 2;
}

static double length_of(const Poly *pl)
{
    double s = 0;
    for (int i = 1; i < pl->n; i++) s += hypot(pl->p[i].x - pl->p[i - 1].x, pl->p[i].y - pl->p[i - 1].y);
    return s;
}

/* Polyline moved sideways by o metres (o > 0: right of the direction of travel), mitred corners. */
static Poly offset_polyline(const Poly *pl, double o)
{
    Poly out = {0};
    int n = pl->n;
    for (int i = 0; i < n; i++) {
        double nx = 0, ny = 0, cnt = 0;
        double rx[2], ry[2];
        for (int k = 0; k < 2; k++) {           /* right normals of the segments before and after */
            int a = i - 1 + k, b = i + k;
            if (a < 0 || b >= n) continue;
            double dx = pl->p[b].x - pl->p[a].x, dy = pl->p[b].y - pl->p[a].y, l = hypot(dx, dy);
            rx[(int)cnt] = dy / l; ry[(int)cnt] = -dx / l;
            nx += rx[(int)cnt]; ny += ry[(int)cnt]; cnt++;
        }
        double k = 1;
        if (cnt == 2) {
            double c = 1 + rx[0] * rx[1] + ry[0] * ry[1];
            k = 1 / (c < 0.25 ? 0.25 : c);        /* mitre, at most 4x (about 2.8x the offset) */
        }
        pput(&out, pl->p[i].x + nx * k * o, pl->p[i].y + ny * k * o, pl->p[i].z);
    }
    return out;
}

static void reverse_poly(Poly *pl)
{
    for (int i = 0, j = pl->n - 1; i < j; i++, j--) { P3 t = pl->p[i]; pl->p[i] = pl->p[j]; pl->p[j] = t; }
}

/* Corridor around a polyline: wl metres to its left, wr to its right, as one ring. */
static Poly corridor(const Poly *pl, double wl, double wr)
{
    Poly ring = offset_polyline(pl, wr), left = offset_polyline(pl, -wl);
    for (int i = left.n - 1; i >= 0; i--) pput(&ring, left.p[i].x, left.p[i].y, 0);
    free(left.p);
    return ring;
}

/* Cuts a polyline into ceil(length/L) pieces of equal length (working on a copy of it). */
static int cut_polyline(const Poly *line, double L, Poly **pieces)
{
    Poly copy = {0}, *pl = &copy;
    for (int i = 0; i < line->n; i++) pput(&copy, line->p[i].x, line->p[i].y, 0);
    double total = length_of(pl);
    int np = L > 0 ? (int)ceil(total / L - 1e-9) : 1;
    if (np < 1) np = 1;
    if (np > 1000) np = 1000;
    *pieces = calloc(np, sizeof(Poly));
    double step = total / np, done = 0;
    int seg = 1;
    pput_new(&(*pieces)[0], pl->p[0].x, pl->p[0].y);
    for (int k = 0; k < np; k++) {
        double end = (k == np - 1) ? total : (k + 1) * step;
        while (seg < pl->n) {
            P3 a = pl->p[seg - 1], b = pl->p[seg];
            double l = hypot(b.x - a.x, b.y - a.y);
            if (done + l < end - 1e-6 || (k == np - 1)) {
                pput_new(&(*pieces)[k], b.x, b.y);
                done += l;
                seg++;
                continue;
            }
            double t = (end - done) / l;
            P3 c = {a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), 0};
            pput_new(&(*pieces)[k], c.x, c.y);
            pl->p[seg - 1] = c;                 /* the rest of this segment starts the next piece */
            done = end;
            pput_new(&(*pieces)[k + 1], c.x, c.y);
            break;
        }
    }
    free(copy.p);
    return np;
}

/* ---------------------------------------------------------------- route building */

typedef struct {
    double h, pitch, s, radius;
    int action, pointMode;
    float param;
} Leg;

/* Waypoints along polyline pl; head[i] is the heading at vertex i and on the segment after it.
 * Point mode 0: one waypoint per vertex, each starting a capture leg but the last. Point mode 1:
 * photo points (action 8) at most s apart along every segment. */
static void emit(Route *r, const Poly *pl, const double *head, const Leg *g)
{
    for (int i = 0; i < pl->n; i++) {
        P3 a = pl->p[i];
        Wp w = {a.x, a.y, g->h, g->pitch, wrap360(head[i]), g->radius, g->action, g->param, 0};
        if (g->pointMode) {
            w.action = 8; w.param = 0; w.radius = 0.2; w.pathmode = 3;
            wput(r, w);
            if (i == pl->n - 1) break;
            P3 b = pl->p[i + 1];
            int k = (int)ceil(hypot(b.x - a.x, b.y - a.y) / g->s - 1e-9);
            for (int j = 1; j < k && k < 100000; j++) {
                w.e = a.x + (b.x - a.x) * j / k; w.n = a.y + (b.y - a.y) * j / k;
                wput(r, w);
            }
        } else {
            if (i == pl->n - 1) { w.action = 0; w.param = 0; }
            wput(r, w);
        }
    }
}

/* Headings along the segments of pl plus off; the last vertex keeps the last segment's. */
static double *seg_heads(const Poly *pl, double off)
{
    double *h = malloc(sizeof(double) * (pl->n + 1));
    for (int i = 0; i < pl->n; i++) {
        int a = i < pl->n - 1 ? i : i - 1;
        h[i] = a < 0 ? off : bearing(pl->p[a + 1].x - pl->p[a].x, pl->p[a + 1].y - pl->p[a].y) + off;
    }
    return h;
}

static void emit_line(Route *r, const Poly *pl, double headOff, const Leg *g)
{
    double *h = seg_heads(pl, headOff);
    emit(r, pl, h, g);
    free(h);
}

static void finish_route(Route *r)
{
    int m = 0;
    for (int i = 0; i < r->n; i++)                      /* no legs under half a metre */
        if (m == 0 || hypot(r->w[i].e - r->w[m - 1].e, r->w[i].n - r->w[m - 1].n) >= 0.5
            || fabs(r->w[i].h - r->w[m - 1].h) >= 0.5)
            r->w[m++] = r->w[i];
    r->n = m;
    if (m > 0) { r->w[0].radius = 0.2; r->w[m - 1].radius = 0.2; }
}

static void capture(const Cfg *c, double s, Leg *g)
{
    g->action = 0; g->param = 0;
    g->pointMode = c->pointMode == 1 && c->capMode == 0;
    g->s = s;
    g->radius = c->turnR > 0.2 ? c->turnR : 0.2;
    if (c->capMode == 1) return;
    if (c->intervalMode == 0) { g->action = 16; g->param = (float)(c->speed > 0 ? s / c->speed : s); }
    else { g->action = 32; g->param = (float)s; }
}

/* Photo spacing along the track (front overlap) and line spacing (side overlap) for object
 * distance D; routes other than 1 look obliquely and are stretched by 1/cos(pitch). */
static double photo_spacing(const Cfg *c, double D, int route)
{
    double s = (1 - c->hov) * D / c->focal * (c->camDir == 1 ? c->width : c->height) * c->pix;
    if (s < 2) s = 2;
    if (route != 1) s /= cos(c->pitch * D2R);
    return clampd(s, 2, 1e5);
}

static double line_spacing(const Cfg *c, double D, int route)
{
    double d = (1 - c->vov) * D / c->focal * (c->camDir == 1 ? c->height : c->width) * c->pix;
    if (route != 1) d /= cos(c->pitch * D2R);
    return clampd(d, 1, 1e5);
}

/* ---------------------------------------------------------------- area grid */

typedef struct {
    double dir, d;          /* line direction (deg) and spacing */
    double mU, mV;          /* margins across and along the lines */
    double oe, on;          /* shift of the whole pattern */
    double back;            /* each line moved back against its travel (forward-looking camera) */
    int fixed;              /* heading fixed at head, else travel + head */
    double head;
} Grid;

/* Extent along the lines of the part of polygon uv with a <= u <= b. */
static int band_range(const Poly *uv, double a, double b, double *v0, double *v1)
{
    P3 *out = malloc(sizeof(P3) * (4 * uv->n + 4));
    int m = clip_slab(uv, a, b, out);
    *v0 = 1e300; *v1 = -1e300;
    for (int i = 0; i < m; i++) { if (out[i].y < *v0) *v0 = out[i].y; if (out[i].y > *v1) *v1 = out[i].y; }
    free(out);
    return m >= 3;
}

/* Boustrophedon lines over polygon area: spaced g->d, centred on it, each over the polygon's
 * extent within its own strip, joined at alternate ends. */
static void grid_route(Route *r, const Poly *area, const Grid *gr, const Leg *lg)
{
    double sd = sin(gr->dir * D2R), cd = cos(gr->dir * D2R), umin = 1e300, umax = -1e300;
    Poly uv = {0};
    for (int i = 0; i < area->n; i++) {   /* u: across (right of the lines), v: along */
        double e = area->p[i].x, n = area->p[i].y, u = e * cd - n * sd;
        pput(&uv, u, e * sd + n * cd, 0);
        if (u < umin) umin = u;
        if (u > umax) umax = u;
    }
    double d = gr->d, w = umax - umin + 2 * gr->mU;
    int nl = (int)ceil(w / d - 1e-9) + 1;
    if (nl > 5000) nl = 5000;
    double u0 = (umin + umax) / 2 - (nl - 1) * d / 2;
    for (int i = 0, k = 0; i < nl; i++) {
        double u = u0 + i * d, v0, v1;
        if (!band_range(&uv, u - d / 2 - gr->mU, u + d / 2 + gr->mU, &v0, &v1)) continue;
        v0 -= gr->mV; v1 += gr->mV;
        if (v1 - v0 < 2) { v0 = (v0 + v1) / 2 - 1; v1 = v0 + 2; }
        int fwd = (k++ % 2) == 0;
        double a = fwd ? v0 - gr->back : v1 + gr->back, b = fwd ? v1 - gr->back : v0 + gr->back;
        Poly line = {0};
        pput(&line, u * cd + a * sd + gr->oe, -u * sd + a * cd + gr->on, 0);
        pput(&line, u * cd + b * sd + gr->oe, -u * sd + b * cd + gr->on, 0);
        double h[2];
        h[0] = h[1] = gr->fixed ? gr->head : gr->dir + (fwd ? 0 : 180) + gr->head;
        emit(r, &line, h, lg);
        free(line.p);
    }
    free(uv.p);
}

/* Type 0 mode 0. Camera directions: 0 parallel, 1 perpendicular (each with four oblique routes
 * when the camera is tilted), 2 cross (two tilted crossing routes), 3 five-lens, 4 five-lens
 * turned 45 degrees, 5 five-lens cross. Returns the photo spacing of route 1. */
static double plan_area(const Cfg *c, const Poly *area, Plan *pl)
{
    double fw = c->width * c->pix, fh = c->height * c->pix;
    double T = c->H * tan(c->pitch * D2R), tilt = c->pitch - 90;
    Grid g = {c->dir, line_spacing(c, c->H, 1), 0, 0, 0, 0, 0, 0, c->camDir == 1 ? 90 : 0};
    g.mU = c->extent * c->H / c->focal * (c->camDir == 1 ? fh : fw);
    g.mV = c->extent * c->H / c->focal * (c->camDir == 1 ? fw : fh);
    Leg lg = {c->H, -90};
    double s1 = photo_spacing(c, c->H, 1);
    capture(c, s1, &lg);
    if (c->camDir >= 3) { g.mU += T; g.mV += T; g.head = c->camDir == 4 ? 45 : 0; }
    if (c->camDir == 2) { g.back = T; lg.pitch = tilt; }
    grid_route(plan_add(pl), area, &g, &lg);
    if (c->camDir == 2 || c->camDir == 5) {
        g.dir += 90;
        g.d = line_spacing(c, c->H, 2);
        capture(c, photo_spacing(c, c->H, 2), &lg);
        grid_route(plan_add(pl), area, &g, &lg);
    } else if (c->camDir < 2 && c->pitch >= 1) {
        static const double look[4] = {0, 180, -90, 90};   /* front, back, left, right */
        g.fixed = 1;
        g.d = line_spacing(c, c->H, 2);
        capture(c, photo_spacing(c, c->H, 2), &lg);
        lg.pitch = tilt;
        for (int k = 0; k < 4; k++) {
            g.head = c->dir + look[k];
            g.oe = -T * sin(g.head * D2R);
            g.on = -T * cos(g.head * D2R);
            grid_route(plan_add(pl), area, &g, &lg);
        }
    }
    return s1;
}

/* Type 0 mode 1: one route along the line. */
static double plan_line(const Cfg *c, const Poly *line, Plan *pl)
{
    Leg lg = {c->H, c->pitch - 90};
    double s = photo_spacing(c, c->H, 1);
    capture(c, s, &lg);
    emit_line(plan_add(pl), line, c->camDir == 1 ? 90 : 0, &lg);
    return s;
}

/* Type 0 mode 2: a plain route through the points with a photo at each. */
static void plan_points(const Cfg *c, const Poly *pts, Plan *pl)
{
    Route *r = plan_add(pl);
    double *h = seg_heads(pts, 0);
    for (int i = 0; i < pts->n; i++)
        wput(r, (Wp){pts->p[i].x, pts->p[i].y, c->H, c->pitch - 90, wrap360(h[i]), 0.2, 8, 0, 0});
    free(h);
}

/* Type 5: per segment of the centre line one route of lines parallel to it across the corridor
 * (minB to the left, maxB to the right). */
static double plan_strip(const Cfg *c, const Poly *centre, Plan *pl)
{
    Poly *pieces;
    int np = cut_polyline(centre, c->dir, &pieces);
    double s1 = photo_spacing(c, c->H, 1);
    for (int k = 0; k < np; k++) {
        Route *r = plan_add(pl);
        Leg lg = {c->H, c->pitch - 90};
        double d = line_spacing(c, c->H, k + 1), w = c->minB + c->maxB;
        capture(c, photo_spacing(c, c->H, k + 1), &lg);
        int nl = w > 0 ? (int)ceil(w / d - 1e-9) + 1 : 1;
        if (nl > 5000) nl = 5000;
        for (int j = 0; j < nl; j++) {
            Poly line = offset_polyline(&pieces[k], (c->maxB - c->minB) / 2 - (nl - 1) * d / 2 + j * d);
            if (j % 2) reverse_poly(&line);
            emit_line(r, &line, c->camDir == 1 ? 90 : 0, &lg);
            free(line.p);
        }
        free(pieces[k].p);
    }
    free(pieces);
    return s1;
}

/* Type 7 (LiDAR): mode 0 lines over the area, spaced by the swath of the field of view
 * (_horizonOverlap degrees) less the side overlap; mode 1 _horizonOverlap passes
 * _verticalOverlap metres apart along each segment of the line. Gimbal pitch _cameraPitch - 90. */
static void plan_lidar(const Cfg *c, const Poly *area, Plan *pl)
{
    Leg lg = {c->H, c->pitch - 90, 0, 0.2, 0, 0, 0};
    lg.radius = c->turnR > 0.2 ? c->turnR : 0.2;
    if (c->capMode == 0) { lg.action = 16; lg.param = (float)c->camDir; }
    if (c->mode == 0) {
        Grid g = {c->dir, 0, 0, 0, 0, 0, 0, 0, 0};
        g.d = clampd(2 * c->H * tan(clampd(c->hov, 1, 170) / 2 * D2R) * (1 - c->vov), 1, 1e5);
        grid_route(plan_add(pl), area, &g, &lg);
        return;
    }
    Poly *pieces;
    int np = cut_polyline(area, c->dir, &pieces), passes = c->hov >= 1 ? (int)c->hov : 1;
    for (int k = 0; k < np; k++) {
        Route *r = plan_add(pl);
        for (int j = 0; j < passes && j < 1000 && pieces[k].n >= 2; j++) {
            Poly line = offset_polyline(&pieces[k], (j - (passes - 1) / 2.0) * c->vov);
            if (j % 2) reverse_poly(&line);
            emit_line(r, &line, 0, &lg);
            free(line.p);
        }
        free(pieces[k].p);
    }
    free(pieces);
}

/* ---------------------------------------------------------------- facade */

/* Path at distance D outside the facade (the outline when closed, else the line with the
 * building on its left): along each wall, round each outer corner on an arc, mitred at inner
 * corners. z of every point = heading facing the facade. */
static Poly facade_path(const Poly *pl, int closed, double D)
{
    Poly out = {0};
    int n = pl->n, ne = closed ? n : n - 1;
    double sg = closed && area_of(pl->p, n) < 0 ? -1 : 1;
    double *ux = malloc(sizeof(double) * ne * 4), *uy = ux + ne, *nx = uy + ne, *ny = nx + ne;
    for (int k = 0; k < ne; k++) {
        P3 a = pl->p[k], b = pl->p[(k + 1) % n];
        double l = hypot(b.x - a.x, b.y - a.y);
        ux[k] = (b.x - a.x) / l; uy[k] = (b.y - a.y) / l;
        nx[k] = sg * uy[k]; ny[k] = -sg * ux[k];           /* outward normal */
    }
    for (int k = 0; k <= ne; k++) {
        int e = k % ne;
        if (k == ne && !closed) break;
        P3 a = pl->p[e], b = pl->p[(e + 1) % n];
        int hasPrev = closed || e > 0, hasNext = closed || e < ne - 1;
        int p = (e + ne - 1) % ne, q = (e + 1) % ne;
        double head = bearing(-nx[e], -ny[e]);
        double l = hypot(b.x - a.x, b.y - a.y), pull = l * 0.4 < 2 ? l * 0.4 : 2;
        double sx = a.x + D * nx[e], sy = a.y + D * ny[e];
        if (hasPrev && sg * (ux[p] * uy[e] - uy[p] * ux[e]) < 0) {   /* inner corner at a */
            double m = D / (1 + nx[p] * nx[e] + ny[p] * ny[e]);
            sx = a.x + m * (nx[p] + nx[e]) + pull * ux[e];
            sy = a.y + m * (ny[p] + ny[e]) + pull * uy[e];
        }
        pput(&out, sx, sy, head);
        if (k == ne) break;                                   /* closed loop back at its start */
        double tx = b.x + D * nx[e], ty = b.y + D * ny[e];
        double turn = hasNext ? sg * (ux[e] * uy[q] - uy[e] * ux[q]) : 0;
        if (turn < 0) {
            double m = D / (1 + nx[e] * nx[q] + ny[e] * ny[q]);
            tx = b.x + m * (nx[e] + nx[q]) - pull * ux[e];
            ty = b.y + m * (ny[e] + ny[q]) - pull * uy[e];
        }
        pput(&out, tx, ty, head);
        if (turn > 0) {                                       /* outer corner: arc round b */
            double a0 = atan2(ny[e], nx[e]), a1 = atan2(ny[q], nx[q]), da = a1 - a0;
            while (da > M_PI) da -= 2 * M_PI;
            while (da < -M_PI) da += 2 * M_PI;
            int steps = (int)ceil(fabs(da) / (30 * D2R));
            for (int j = 1; j < steps; j++) {
                double t = a0 + da * j / steps, px = b.x + D * cos(t), py = b.y + D * sin(t);
                pput(&out, px, py, bearing(b.x - px, b.y - py));
            }
        }
    }
    free(ux);
    return out;
}

/* Type 1: layers from _minBuildingHeight to _maxBuildingHeight at most the image height (less
 * the vertical overlap) apart, each along the facade at stand-off _flightHeight, serpentine in
 * one route; a slope leans the layers back by (z - min) * tan(slope). */
static double plan_facade(const Cfg *c, const Poly *area, Plan *pl, double ground)
{
    double D = c->H, dz = line_spacing(c, D, 1), s = photo_spacing(c, D, 1);
    double span = c->maxB - c->minB, tanS = tan(clampd(c->slope, -85, 85) * D2R);
    int nl = span > 0 ? (int)ceil(span / dz - 1e-9) + 1 : 1, closed = c->mode == 0;
    if (nl > 1000) nl = 1000;
    if (area->n < (closed ? 3 : 2)) return s;
    Route *r = plan_add(pl);
    Leg lg = {0, -c->pitch};
    capture(c, s, &lg);
    for (int j = 0; j < nl; j++) {
        double z = nl > 1 ? c->minB + span * j / (nl - 1) : c->minB;
        Poly path = facade_path(area, closed, D - (z - c->minB) * tanS);
        if (j % 2) reverse_poly(&path);
        double *h = malloc(sizeof(double) * path.n);
        for (int i = 0; i < path.n; i++) { h[i] = path.p[i].z; path.p[i].z = 0; }
        lg.h = ground + z;
        emit(r, &path, h, &lg);
        free(h);
        free(path.p);
    }
    return s;
}

/* ---------------------------------------------------------------- terrain */

typedef struct { JNIEnv *env; jobject tile; jmethodID get; float nodata; double last, step; int known; } Dem;

static int dem_open(JNIEnv *env, jobject self, Dem *dm, const Frame *f)
{
    jobject t = getO(env, self, "_demTile", "Lcom/garvavio/rockygs/DEMTile;");
    if (!t || (double)getI(env, t, "nx") * getI(env, t, "ny") <= 0) return 0;
    jclass tc = (*env)->GetObjectClass(env, t);
    dm->env = env; dm->tile = t;
    dm->get = (*env)->GetMethodID(env, tc, "getHeight", "(DD)F");
    (*env)->DeleteLocalRef(env, tc);
    dm->nodata = (float)getF(env, t, "nodata");
    double w[3], o[3] = {0, 0, 0};
    frame_to_pos(f, o, w);
    double cy = fabs(getD(env, t, "deltaY")) * 111320, cx = fabs(getD(env, t, "deltaX")) * 111320 * cos(w[0] * D2R);
    dm->step = cx < cy ? cx : cy;
    if (dm->step < 1) dm->step = 1;
    dm->last = 0;
    return 1;
}

static double dem_ground(Dem *dm, const Frame *f, double e, double n)
{
    double enu[3] = {e, n, 0}, w[3];
    frame_to_pos(f, enu, w);
    float g = (*dm->env)->CallFloatMethod(dm->env, dm->tile, dm->get, w[0], w[1]);
    if (g != dm->nodata && g == g) { dm->last = g; dm->known = 1; }
    return dm->last;
}

/* Douglas-Peucker on the profile: keeps samples until the straight legs stay within tol. */
static void dp_keep(const double *t, const double *y, int i, int j, double tol, char *keep)
{
    int best = -1;
    double worst = tol;
    for (int k = i + 1; k < j; k++) {
        double lin = y[i] + (y[j] - y[i]) * (t[k] - t[i]) / (t[j] - t[i]);
        if (fabs(y[k] - lin) > worst) { worst = fabs(y[k] - lin); best = k; }
    }
    if (best < 0) return;
    keep[best] = 1;
    dp_keep(t, y, i, best, tol, keep);
    dp_keep(t, y, best, j, tol, keep);
}

/* Heights become ground + height (off the DEM, the nearest ground known along the route), with
 * points added on legs where the terrain leaves the straight leg by more than _demPrecise. */
static void follow_terrain(Dem *dm, const Frame *f, Route *r, double tol)
{
    Route out = {0};
    dm->known = 0;          /* ground 0 (the sea) is known too; none known: last stays the previous route's */
    for (int i = 0; i < r->n && !dm->known; i++) {         /* the first ground known along the route */
        Wp a = r->w[i], b = r->w[i + 1 < r->n ? i + 1 : i];
        int ns = (int)fmin(ceil(hypot(b.e - a.e, b.n - a.n) / dm->step), 2000);
        for (int k = 0; k <= ns && !dm->known; k++)
            dem_ground(dm, f, a.e + (b.e - a.e) * k / (ns ? ns : 1), a.n + (b.n - a.n) * k / (ns ? ns : 1));
    }
    for (int i = 0; i < r->n; i++) {
        Wp a = r->w[i];
        a.h = dem_ground(dm, f, a.e, a.n) + r->w[i].h;
        wput(&out, a);
        if (i == r->n - 1) break;
        Wp b = r->w[i + 1];
        double l = hypot(b.e - r->w[i].e, b.n - r->w[i].n);
        int ns = (int)ceil(l / dm->step);
        if (ns > 2000) ns = 2000;
        if (ns < 2) continue;
        double *t = malloc(sizeof(double) * (ns + 1) * 2), *y = t + ns + 1;
        char *keep = calloc(ns + 1, 1);
        for (int k = 0; k <= ns; k++) {
            t[k] = (double)k / ns;
            y[k] = dem_ground(dm, f, r->w[i].e + t[k] * (b.e - r->w[i].e), r->w[i].n + t[k] * (b.n - r->w[i].n))
                   + r->w[i].h + t[k] * (b.h - r->w[i].h);
        }
        dp_keep(t, y, 0, ns, tol, keep);
        for (int k = 1; k < ns; k++) {
            if (!keep[k]) continue;
            Wp m = r->w[i];
            m.e += t[k] * (b.e - m.e); m.n += t[k] * (b.n - m.n); m.h = y[k];
            m.radius = 0.2; m.pathmode = 0;
            if (m.action == 8) m.action = 0;
            wput(&out, m);
        }
        free(t); free(keep);
    }
    free(r->w);
    *r = out;
}

/* ---------------------------------------------------------------- publishing */

static jobject new_list(JNIEnv *env, jclass lc) { return (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V")); }

static void publish(JNIEnv *env, jobject self, const Plan *pl, const Frame *f)
{
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jclass wc = (*env)->FindClass(env, "com/garvavio/rockygs/RockyWayPoint");
    jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
    jmethodID init = (*env)->GetMethodID(env, wc, "<init>", "()V");
    jfieldID lat = (*env)->GetFieldID(env, wc, "latitude", "D"), lon = (*env)->GetFieldID(env, wc, "longitude", "D");
    jfieldID alt = (*env)->GetFieldID(env, wc, "altitude", "D"), north = (*env)->GetFieldID(env, wc, "north", "D");
    jfieldID east = (*env)->GetFieldID(env, wc, "east", "D"), pitch = (*env)->GetFieldID(env, wc, "pitch", "D");
    jfieldID dir = (*env)->GetFieldID(env, wc, "direction", "D"), rad = (*env)->GetFieldID(env, wc, "radius", "D");
    jfieldID act = (*env)->GetFieldID(env, wc, "action", "I"), par = (*env)->GetFieldID(env, wc, "param", "F");
    jfieldID pm = (*env)->GetFieldID(env, wc, "pathmode", "I");
    jobject all = new_list(env, lc);
    for (int i = 0; i < pl->n; i++) {
        const Route *r = &pl->r[i];
        if (r->n < 2) continue;
        jobject list = new_list(env, lc);
        for (int j = 0; j < r->n; j++) {
            const Wp *w = &r->w[j];
            double enu[3] = {w->e, w->n, 0}, g[3];
            frame_to_pos(f, enu, g);
            jobject o = (*env)->NewObject(env, wc, init);
            (*env)->SetDoubleField(env, o, lat, g[0]);
            (*env)->SetDoubleField(env, o, lon, g[1]);
            (*env)->SetDoubleField(env, o, alt, w->h);
            (*env)->SetDoubleField(env, o, east, w->e);
            (*env)->SetDoubleField(env, o, north, w->n);
            (*env)->SetDoubleField(env, o, pitch, w->pitch);
            (*env)->SetDoubleField(env, o, dir, w->dir);
            (*env)->SetDoubleField(env, o, rad, w->radius);
            (*env)->SetIntField(env, o, act, w->action);
            (*env)->SetFloatField(env, o, par, w->param);
            (*env)->SetIntField(env, o, pm, w->pathmode);
            (*env)->CallBooleanMethod(env, list, add, o);
            (*env)->DeleteLocalRef(env, o);
        }
        (*env)->CallBooleanMethod(env, all, add, list);
        (*env)->DeleteLocalRef(env, list);
    }
    (*env)->SetObjectField(env, self, fid(env, self, "_planRoutines", "Ljava/util/ArrayList;"), all);
    (*env)->DeleteLocalRef(env, all);
    (*env)->DeleteLocalRef(env, lc);
    (*env)->DeleteLocalRef(env, wc);
}

#include "orbit.h"
#include "import.h"

/* ---------------------------------------------------------------- natives */

JNIEXPORT void JNICALL Java_com_garvavio_rockygs_MissionPlan_planMission(JNIEnv *env, jobject self)
{
    Cfg c;
    read_cfg(env, self, &c);
    if (c.type == 9 && c.mode == 1) return;                 /* route 1 is edited in Java */
    Frame f;
    frame_load(env, &f);
    Poly area = read_area(env, self, &f);
    Plan pl = {0};
    Dem dm;
    int dem = dem_open(env, self, &dm, &f);
    double s1 = 0;
    if (c.type == 0 && c.mode == 0 && area.n >= 3) s1 = plan_area(&c, &area, &pl);
    else if (c.type == 0 && c.mode == 1 && area.n >= 2) s1 = plan_line(&c, &area, &pl);
    else if (c.type == 0 && c.mode == 2 && area.n >= 2) plan_points(&c, &area, &pl);
    else if (c.type == 1) {
        double base = 0;
        for (int i = 0; dem && i < area.n; i++) {                /* lowest ground under the facade */
            double g = dem_ground(&dm, &f, area.p[i].x, area.p[i].y);
            if (i == 0 || g < base) base = g;
        }
        s1 = plan_facade(&c, &area, &pl, base);
    }
    else if (c.type == 5 && area.n >= 2) s1 = plan_strip(&c, &area, &pl);
    else if (c.type == 7 && area.n >= (c.mode == 0 ? 3 : 2)) plan_lidar(&c, &area, &pl);
    else if (c.type == 9) plan_pano(&c, &area, getF(env, self, "_halfBeeLength"), &pl, dem ? &dm : NULL, &f);
    else if (c.type >= 2 && c.type <= 6) s1 = plan_orbits(&c, &area, &pl, dem ? &dm : NULL, &f);
    for (int i = 0; i < pl.n; i++) {
        if (dem && (c.type == 0 || c.type == 5 || c.type == 7)) follow_terrain(&dm, &f, &pl.r[i], c.demPrecise);
        if (c.type != 9) finish_route(&pl.r[i]);           /* a panorama's shots share a position */
    }
    publish(env, self, &pl, &f);
    if (dem) (*env)->DeleteLocalRef(env, dm.tile);

    double maxSpeed = 15;
    if (s1 > 0 && c.capMode == 0 && c.pointMode == 0 && c.camSpeed > 0 && s1 / c.camSpeed < maxSpeed)
        maxSpeed = s1 / c.camSpeed;
    (*env)->SetFloatField(env, self, fid(env, self, "_maxFlightSpeed", "F"), (float)maxSpeed);
    if (c.speed > maxSpeed) (*env)->SetFloatField(env, self, fid(env, self, "_flightSpeed", "F"), (float)maxSpeed);
    plan_free(&pl);
    free(area.p);
}

static jobjectArray point3d_array(JNIEnv *env, const Poly *pts, const Frame *f, int keepZ)
{
    jclass pc = (*env)->FindClass(env, "com/garvavio/rockygs/Point3D");
    jmethodID init = (*env)->GetMethodID(env, pc, "<init>", "(DDD)V");
    jobjectArray arr = (*env)->NewObjectArray(env, pts->n, pc, NULL);
    for (int i = 0; i < pts->n; i++) {
        double enu[3] = {pts->p[i].x, pts->p[i].y, 0}, w[3];
        frame_to_pos(f, enu, w);
        jobject o = (*env)->NewObject(env, pc, init, w[0], w[1], keepZ ? pts->p[i].z : 0.0);
        (*env)->SetObjectArrayElement(env, arr, i, o);
        (*env)->DeleteLocalRef(env, o);
    }
    (*env)->DeleteLocalRef(env, pc);
    return arr;
}

/* The ground strip a line, strip or LiDAR strip mission covers; empty for other missions. */
JNIEXPORT jobjectArray JNICALL Java_com_garvavio_rockygs_MissionPlan_getTargetZone(JNIEnv *env, jobject self)
{
    Cfg c;
    Frame f;
    read_cfg(env, self, &c);
    frame_load(env, &f);
    Poly area = read_area(env, self, &f), zone = {0};
    if (area.n >= 2) {
        if (c.type == 0 && c.mode == 1) {
            double w = c.H / cos(c.pitch * D2R) / c.focal * (c.camDir == 1 ? c.height : c.width) * c.pix / 2;
            zone = corridor(&area, w, w);
        } else if (c.type == 5 || c.type == 6) {
            zone = corridor(&area, c.minB, c.maxB);
        } else if (c.type == 7 && c.mode == 1) {
            double w = (c.hov >= 1 ? (int)c.hov : 1) * c.vov / 2;
            zone = corridor(&area, w, w);
        }
    }
    jobjectArray arr = point3d_array(env, &zone, &f, 0);
    free(area.p);
    free(zone.p);
    return arr;
}

/* Splits the area into pieces of at most precise square metres: equal-area slices across its
 * long axis, in order along it. */
JNIEXPORT jobject JNICALL Java_com_garvavio_rockygs_MissionPlan_divideMission(JNIEnv *env, jclass cls, jobject list, jdouble precise)
{
    Frame f;
    Poly raw = read_points(env, list, NULL);
    double w[3], mean[2] = {0, 0};
    for (int i = 0; i < raw.n; i++) { mean[0] += raw.p[i].x / raw.n; mean[1] += raw.p[i].y / raw.n; }
    free(raw.p);
    frame_make(&f, mean[0], mean[1], 0);
    Poly a = read_points(env, list, &f);
    if (a.n > 1 && hypot(a.p[0].x - a.p[a.n - 1].x, a.p[0].y - a.p[a.n - 1].y) < 0.01) a.n--;
    double total = fabs(area_of(a.p, a.n));
    int np = precise > 0 && a.n >= 3 ? (int)ceil(total / precise - 1e-9) : 1;
    if (np < 1) np = 1;
    if (np > 10000) np = 10000;

    double cxx = 0, cyy = 0, cxy = 0, mx = 0, my = 0;      /* long axis of the vertices */
    for (int i = 0; i < a.n; i++) { mx += a.p[i].x / a.n; my += a.p[i].y / a.n; }
    for (int i = 0; i < a.n; i++) {
        double dx = a.p[i].x - mx, dy = a.p[i].y - my;
        cxx += dx * dx; cyy += dy * dy; cxy += dx * dy;
    }
    double th = 0.5 * atan2(2 * cxy, cxx - cyy), ct = cos(th), st = sin(th);
    Poly r = {0};                                           /* x along the long axis */
    double xmin = 1e300, xmax = -1e300;
    for (int i = 0; i < a.n; i++) {
        double x = a.p[i].x * ct + a.p[i].y * st;
        pput(&r, x, -a.p[i].x * st + a.p[i].y * ct, a.p[i].z);
        if (x < xmin) xmin = x;
        if (x > xmax) xmax = x;
    }
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jclass pc = (*env)->FindClass(env, "com/garvavio/rockygs/Point3D");
    jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
    jmethodID pinit = (*env)->GetMethodID(env, pc, "<init>", "(DDD)V");
    jobject all = new_list(env, lc);
    P3 *out = malloc(sizeof(P3) * (4 * a.n + 4));
    double lo = xmin - 1;
    for (int k = 0; k < np; k++) {
        double hi = xmax + 1;
        if (k < np - 1) {                                   /* bisection for the next cut */
            double b0 = lo, b1 = xmax, want = total / np;
            for (int it = 0; it < 60; it++) {
                double mid = (b0 + b1) / 2;
                int m = clip_slab(&r, lo, mid, out);
                if (fabs(area_of(out, m)) < want) b0 = mid; else b1 = mid;
            }
            hi = (b0 + b1) / 2;
        }
        int m = clip_slab(&r, lo, hi, out);
        jobject piece = new_list(env, lc);
        for (int i = 0; i < m; i++) {
            double e = out[i].x * ct - out[i].y * st, n = out[i].x * st + out[i].y * ct;
            frame_to_pos(&f, (double[]){e, n, 0}, w);
            jobject p = (*env)->NewObject(env, pc, pinit, w[0], w[1], out[i].z);
            (*env)->CallBooleanMethod(env, piece, add, p);
            (*env)->DeleteLocalRef(env, p);
        }
        (*env)->CallBooleanMethod(env, all, add, piece);
        (*env)->DeleteLocalRef(env, piece);
        lo = hi;
    }
    free(out); free(r.p); free(a.p);
    (*env)->DeleteLocalRef(env, lc);
    (*env)->DeleteLocalRef(env, pc);
    return all;
}

#define BEE_POINTS 18

JNIEXPORT jint JNICALL Java_com_garvavio_rockygs_MissionPlan_getBeedanceNumPoint(JNIEnv *env, jobject self)
{
    return BEE_POINTS;
}

/* LiDAR IMU warm-up: a figure of eight (Gerono lemniscate) of half-length _halfBeeLength metres
 * about the bee point, its long axis along direction, starting and ending at the bee point. */
JNIEXPORT jobjectArray JNICALL Java_com_garvavio_rockygs_MissionPlan_addBeeDance(JNIEnv *env, jobject self, jdouble beeX, jdouble beeY, jdouble height, jdouble direction)
{
    Frame f;
    frame_load(env, &f);
    double L = getF(env, self, "_halfBeeLength"), r = getF(env, self, "_turnRadius");
    double c[3], wgs[3] = {beeX, beeY, height};
    frame_to_enu(&f, wgs, c);
    double ue = sin(direction * D2R), un = cos(direction * D2R), ve = un, vn = -ue;
    Plan pl = {0};
    Route *rt = plan_add(&pl);
    for (int k = 0; k < BEE_POINTS; k++) {
        double t = 2 * M_PI * k / (BEE_POINTS - 1), a = L * sin(t), b = L / 2 * sin(2 * t);
        double da = cos(t), db = cos(2 * t);
        Wp w = {c[0] + a * ue + b * ve, c[1] + a * un + b * vn, height, -90,
                bearing(da * ue + db * ve, da * un + db * vn), k == 0 || k == BEE_POINTS - 1 ? 0.2 : (r > 0.2 ? r : 0.2), 0, 0, 0};
        wput(rt, w);
    }
    jclass wc = (*env)->FindClass(env, "com/garvavio/rockygs/RockyWayPoint");
    jobjectArray arr = (*env)->NewObjectArray(env, BEE_POINTS, wc, NULL);
    jmethodID init = (*env)->GetMethodID(env, wc, "<init>", "(DDD)V");
    for (int k = 0; k < BEE_POINTS; k++) {
        Wp *w = &rt->w[k];
        double enu[3] = {w->e, w->n, c[2]}, g[3];
        frame_to_pos(&f, enu, g);
        jobject o = (*env)->NewObject(env, wc, init, g[0], g[1], height);
        (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, wc, "east", "D"), w->e);
        (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, wc, "north", "D"), w->n);
        (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, wc, "pitch", "D"), w->pitch);
        (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, wc, "direction", "D"), w->dir);
        (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, wc, "radius", "D"), w->radius);
        (*env)->SetObjectArrayElement(env, arr, k, o);
        (*env)->DeleteLocalRef(env, o);
    }
    (*env)->DeleteLocalRef(env, wc);
    plan_free(&pl);
    return arr;
}
