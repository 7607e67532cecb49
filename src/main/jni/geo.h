/* Shared by the planner sources: the local east-north-up frame of EcefUtil. */
#ifndef ROCKYGS_GEO_H
#define ROCKYGS_GEO_H
#include <jni.h>

#define D2R (M_PI / 180.0)

typedef struct { double E[9], r0[3]; } Frame;   /* rows of E: east, north, up; r0: ECEF origin */

void frame_make(Frame *f, double lat, double lon, double alt);
void frame_load(JNIEnv *env, Frame *f);          /* the centre EcefUtil holds now */
void frame_to_enu(const Frame *f, const double *wgs, double *enu);
void frame_to_pos(const Frame *f, const double *enu, double *wgs);

#endif
