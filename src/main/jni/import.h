/* MissionPlan.doImportMission: a route file read into the plan (part 2 of the planner, included by
 * planner.c after its helpers). A .kml file gives one route per <coordinates> list of two or more
 * points and one more of its single points (placemarks), in file order; any other file is read as
 * rows of "longitude, latitude, height", as loadKML reads a CSV. Each point becomes a photo point
 * (action 8) looking straight down, headed for the next; a height of 0 means _flightHeight. */
#include <ctype.h>
#include <strings.h>

/* Reads up to three numbers from *s (before end) separated by runs of the characters in sep. */
static int import_numbers(const char **s, const char *end, const char *sep, double *v)
{
    int k = 0;
    v[2] = 0;
    while (k < 3 && *s < end) {
        char *q;
        v[k] = strtod(*s, &q);
        if (q == *s || q > end) break;
        k++;
        for (*s = q; *s < end && **s && strchr(sep, **s); (*s)++);
    }
    return k;
}

/* East and north where the point's vertical meets the frame's plane, so that publish, which puts
 * waypoints on that plane, gives back its latitude and longitude however far it lies. */
static void import_point(const Frame *f, const double *v, double H, Poly *a)
{
    double w[3] = {v[1], v[0], 0}, w1[3] = {v[1], v[0], 1}, e[3], u[3];
    frame_to_enu(f, w, e);
    frame_to_enu(f, w1, u);
    double t = e[2] / (e[2] - u[2]);
    pput(a, e[0] + t * (u[0] - e[0]), e[1] + t * (u[1] - e[1]), v[2] != 0 ? v[2] : H);
}

static void import_route(Plan *pl, const Poly *a)
{
    if (a->n < 2) return;
    Route *r = plan_add(pl);
    for (int i = 0; i < a->n; i++) {
        int j = i < a->n - 1 ? i : i - 1;
        double head = bearing(a->p[j + 1].x - a->p[j].x, a->p[j + 1].y - a->p[j].y);
        wput(r, (Wp){a->p[i].x, a->p[i].y, a->p[i].z, -90, head, 0.2, 8, 0, 0});
    }
}

JNIEXPORT void JNICALL Java_com_garvavio_rockygs_MissionPlan_doImportMission(JNIEnv *env, jobject self, jbyteArray data, jbyteArray file)
{
    int nd = data ? (*env)->GetArrayLength(env, data) : 0, nf = file ? (*env)->GetArrayLength(env, file) : 0;
    char *buf = calloc(nd + 1, 1), *name = calloc(nf + 1, 1);
    if (nd) (*env)->GetByteArrayRegion(env, data, 0, nd, (jbyte *)buf);
    if (nf) (*env)->GetByteArrayRegion(env, file, 0, nf, (jbyte *)name);
    Frame f;
    frame_load(env, &f);
    double H = getF(env, self, "_flightHeight"), v[3];
    Plan pl = {0};
    Poly single = {0};
    const char *s, *end;
    if (nf >= 4 && strcasecmp(name + nf - 4, ".kml") == 0) {
        for (s = buf; (s = strstr(s, "coordinates>")) != NULL;) {
            int closing = s > buf && s[-1] == '/';
            s += 12;
            if (closing || (end = strstr(s, "</")) == NULL) continue;
            Poly a = {0};
            while (s < end) {
                while (s < end && isspace((unsigned char)*s)) s++;
                if (s < end && import_numbers(&s, end, ",", v) >= 2) import_point(&f, v, H, &a);
                while (s < end && !isspace((unsigned char)*s)) s++;
            }
            if (a.n == 1) pput(&single, a.p[0].x, a.p[0].y, a.p[0].z);
            import_route(&pl, &a);
            free(a.p);
        }
    } else {
        for (s = buf; *s; s = *end ? end + 1 : end) {
            end = s + strcspn(s, "\r\n");
            if ((isdigit((unsigned char)*s) || *s == '-') && import_numbers(&s, end, ",; \t", v) == 3)
                import_point(&f, v, H, &single);
        }
    }
    import_route(&pl, &single);
    publish(env, self, &pl, &f);
    (*env)->SetIntField(env, self, fid(env, self, "_missionType", "I"), 0);     /* a plain route through points */
    (*env)->SetIntField(env, self, fid(env, self, "_missionMode", "I"), 2);
    (*env)->SetIntField(env, self, fid(env, self, "_pointMode", "I"), 1);
    (*env)->SetIntField(env, self, fid(env, self, "_captureMode", "I"), 0);
    (*env)->SetObjectField(env, self, fid(env, self, "_flightStart", "[D"), NULL);
    jclass mc = (*env)->GetObjectClass(env, self);
    (*env)->CallVoidMethod(env, self, (*env)->GetMethodID(env, mc, "initStartEnd", "()V"));
    (*env)->DeleteLocalRef(env, mc);
    plan_free(&pl);
    free(single.p);
    free(buf);
    free(name);
}
