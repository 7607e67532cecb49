/* MissionPlan's virtual-stick natives, as VSMissionController calls them: calculateDroneMove gives
 * the command {forward speed m/s, heading deg, altitude m} that takes the aircraft towards a
 * waypoint, calculateDroneYaw the yaw rate (deg/s, clockwise) that turns it to a heading. */
#include <math.h>
#include "geo.h"

typedef struct { double e, n, h, dir; } Pos;

static void pos_of(JNIEnv *env, jobject o, Pos *p)
{
    jclass c = (*env)->GetObjectClass(env, o);
    p->e = (*env)->GetDoubleField(env, o, (*env)->GetFieldID(env, c, "east", "D"));
    p->n = (*env)->GetDoubleField(env, o, (*env)->GetFieldID(env, c, "north", "D"));
    p->h = (*env)->GetDoubleField(env, o, (*env)->GetFieldID(env, c, "altitude", "D"));
    p->dir = (*env)->GetDoubleField(env, o, (*env)->GetFieldID(env, c, "direction", "D"));
    (*env)->DeleteLocalRef(env, c);
}

static double wrap180(double a)
{
    a = fmod(a, 360);
    return a > 180 ? a - 360 : a < -180 ? a + 360 : a;
}

/* VSMissionController.move passes (speed, leg start or null, aircraft, waypoint). Speed 0 turns to
 * the waypoint's heading and climbs or descends to its altitude where the aircraft is. Otherwise
 * the aircraft flies nose first at that speed (at most 15 m/s) for a point on the leg 2 s of
 * flight, and at least 5 m, ahead of where it is abreast, at the leg's altitude there; the
 * waypoint itself when that point lies past it or there is no leg. */
JNIEXPORT jdoubleArray JNICALL Java_com_garvavio_rockygs_MissionPlan_calculateDroneMove(JNIEnv *env, jclass cls, jfloat speed, jobject start, jobject at, jobject wp)
{
    Pos s, a, w;
    pos_of(env, at, &a);
    pos_of(env, wp, &w);
    double te = w.e, tn = w.n, th = w.h, cmd[3] = {0, wrap180(w.dir), w.h};
    if (speed > 0) {
        if (start) {
            pos_of(env, start, &s);
            double de = w.e - s.e, dn = w.n - s.n, l2 = de * de + dn * dn;
            if (l2 > 1e-6) {
                double t = fmax(((a.e - s.e) * de + (a.n - s.n) * dn) / l2, 0) + fmax(2 * speed, 5) / sqrt(l2);
                if (t < 1) { te = s.e + t * de; tn = s.n + t * dn; th = s.h + t * (w.h - s.h); }
            }
        }
        cmd[0] = fmin(speed, 15);
        cmd[1] = wrap180(atan2(te - a.e, tn - a.n) / D2R);
        cmd[2] = th;
    }
    jdoubleArray out = (*env)->NewDoubleArray(env, 3);
    (*env)->SetDoubleArrayRegion(env, out, 0, 3, cmd);
    return out;
}

/* VSMissionController.rotateYaw passes (current yaw, wanted heading), degrees. The rate is three
 * times the shorter turn, between 5 and 100 deg/s; 0 (send nothing) once within a degree. */
JNIEXPORT jfloat JNICALL Java_com_garvavio_rockygs_MissionPlan_calculateDroneYaw(JNIEnv *env, jclass cls, jdouble yaw, jdouble heading)
{
    double d = wrap180(heading - yaw), r = fmin(fmax(3 * fabs(d), 5), 100);
    return fabs(d) < 1 ? 0 : (jfloat)(d < 0 ? -r : r);
}
