/* EcefUtil natives: WGS84 <-> local east-north-up about a centre, through ECEF. The centre lives in
 * EcefUtil's static arrays (center, E, r0), so every class loader keeps its own. */
#include <math.h>
#include <pthread.h>
#include "geo.h"

#define WGS_A 6378137.0
#define WGS_F (1.0 / 298.257223563)
#define WGS_E2 (WGS_F * (2.0 - WGS_F))

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void to_ecef(const double *w, double *x)
{
    double la = w[0] * D2R, lo = w[1] * D2R, s = sin(la), c = cos(la);
    double n = WGS_A / sqrt(1.0 - WGS_E2 * s * s);
    x[0] = (n + w[2]) * c * cos(lo);
    x[1] = (n + w[2]) * c * sin(lo);
    x[2] = (n * (1.0 - WGS_E2) + w[2]) * s;
}

static void from_ecef(const double *x, double *w)
{
    double p = hypot(x[0], x[1]), la = atan2(x[2], p * (1.0 - WGS_E2)), h = 0;
    for (int i = 0; i < 12; i++) {
        double s = sin(la), n = WGS_A / sqrt(1.0 - WGS_E2 * s * s);
        h = fabs(la) < M_PI / 4 ? p / cos(la) - n : x[2] / s - n * (1.0 - WGS_E2);
        la = atan2(x[2], p * (1.0 - WGS_E2 * n / (n + h)));
    }
    double s = sin(la), n = WGS_A / sqrt(1.0 - WGS_E2 * s * s);
    h = fabs(la) < M_PI / 4 ? p / cos(la) - n : x[2] / s - n * (1.0 - WGS_E2);
    w[0] = la / D2R;
    w[1] = atan2(x[1], x[0]) / D2R;
    w[2] = h;
}

void frame_make(Frame *f, double lat, double lon, double alt)
{
    double c[3] = {lat, lon, alt};
    double sa = sin(lat * D2R), ca = cos(lat * D2R), so = sin(lon * D2R), co = cos(lon * D2R);
    double e[9] = {-so, co, 0, -sa * co, -sa * so, ca, ca * co, ca * so, sa};
    for (int i = 0; i < 9; i++) f->E[i] = e[i];
    to_ecef(c, f->r0);
}

void frame_to_enu(const Frame *f, const double *wgs, double *enu)
{
    double x[3];
    to_ecef(wgs, x);
    for (int i = 0; i < 3; i++) x[i] -= f->r0[i];
    for (int i = 0; i < 3; i++) enu[i] = f->E[3 * i] * x[0] + f->E[3 * i + 1] * x[1] + f->E[3 * i + 2] * x[2];
}

void frame_to_pos(const Frame *f, const double *enu, double *wgs)
{
    double x[3];
    for (int i = 0; i < 3; i++)
        x[i] = f->r0[i] + f->E[i] * enu[0] + f->E[3 + i] * enu[1] + f->E[6 + i] * enu[2];
    from_ecef(x, wgs);
}

static jdoubleArray static_array(JNIEnv *env, jclass cls, const char *name)
{
    return (jdoubleArray)(*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "[D"));
}

static void load_from(JNIEnv *env, jclass cls, Frame *f)
{
    double c[3];
    pthread_mutex_lock(&lock);
    (*env)->GetDoubleArrayRegion(env, static_array(env, cls, "E"), 0, 9, f->E);
    (*env)->GetDoubleArrayRegion(env, static_array(env, cls, "r0"), 0, 3, f->r0);
    (*env)->GetDoubleArrayRegion(env, static_array(env, cls, "center"), 0, 3, c);
    pthread_mutex_unlock(&lock);
    if (f->E[0] == 0 && f->E[1] == 0 && f->E[2] == 0)   /* no setCenter yet: centre (0,0,0) */
        frame_make(f, c[0], c[1], c[2]);
}

void frame_load(JNIEnv *env, Frame *f)
{
    jclass cls = (*env)->FindClass(env, "com/garvavio/rockygs/EcefUtil");
    load_from(env, cls, f);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_garvavio_rockygs_EcefUtil_setCenter(JNIEnv *env, jclass cls, jdouble lat, jdouble lon, jdouble alt)
{
    Frame f;
    double c[3] = {lat, lon, alt};
    frame_make(&f, lat, lon, alt);
    pthread_mutex_lock(&lock);
    (*env)->SetDoubleArrayRegion(env, static_array(env, cls, "E"), 0, 9, f.E);
    (*env)->SetDoubleArrayRegion(env, static_array(env, cls, "r0"), 0, 3, f.r0);
    (*env)->SetDoubleArrayRegion(env, static_array(env, cls, "center"), 0, 3, c);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_garvavio_rockygs_EcefUtil_posToEnu(JNIEnv *env, jclass cls, jdoubleArray wgs84, jdoubleArray enu)
{
    Frame f;
    double w[3], e[3];
    load_from(env, cls, &f);
    (*env)->GetDoubleArrayRegion(env, wgs84, 0, 3, w);
    frame_to_enu(&f, w, e);
    (*env)->SetDoubleArrayRegion(env, enu, 0, 3, e);
}

JNIEXPORT void JNICALL Java_com_garvavio_rockygs_EcefUtil_enuToPos(JNIEnv *env, jclass cls, jdoubleArray enu, jdoubleArray wgs84)
{
    Frame f;
    double w[3], e[3];
    load_from(env, cls, &f);
    (*env)->GetDoubleArrayRegion(env, enu, 0, 3, e);
    frame_to_pos(&f, e, w);
    (*env)->SetDoubleArrayRegion(env, wgs84, 0, 3, w);
}
