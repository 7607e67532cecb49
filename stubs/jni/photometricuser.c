/*
 * Stand-in for the account, licence and billing server client behind PhotoMetricUser's native methods
 * (com.garvavio.rockygs.PhotoMetricUser, library librockygs). That server can't be had; this file answers
 * in its place, for PhotoMetricUser's natives only:
 * - sign-in, plain: accounts registered by signUp live for the life of the process; codes as UserLogin,
 *   UserRegister and UserReset read them (logIn: uid > 0, -1 unknown user, -2 wrong password; signUp: 1,
 *   -1 user name taken; resetUser: 1, -1 unknown user, -2 e-mail not the account's).
 * - licences and purchases always refuse: every priv* date lies a day before the licence clock
 *   (serverTime), every gate answers false whatever op_ok is, importMission gives nothing, queryPriv
 *   changes nothing. Nothing here can make a privilege paid.
 * - billing answers unpaid: getFeaturePrice(code) gives the feature's terms as pairs {months, price, ...}
 *   (months 0 = permanent; empty for an unknown code), buildOrderInfo an order string and getTaobaoUrl a
 *   shop address under the reserved .example domain, which nothing here can pay.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

#define DAY_MS 86400000LL

typedef struct {
    char *name, *password, *email, *mobile, *company;
} Account;

static Account *accounts;
static int num_accounts;
static int session = -1;               /* index of the signed-in account, -1 when none */
static int orders;
static jlong server_time;
static int server_time_set;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL)
        return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static int find_account(const char *name) {
    for (int i = 0; i < num_accounts; i++)
        if (strcmp(accounts[i].name, name) == 0)
            return i;
    return -1;
}

static jlong now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static jlong clock_ms(void) {
    pthread_mutex_lock(&lock);
    jlong t = server_time_set ? server_time : now_ms();
    pthread_mutex_unlock(&lock);
    return t;
}

static jobject new_date(JNIEnv *env, jlong ms) {
    jclass c = (*env)->FindClass(env, "java/util/Date");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(J)V");
    return (*env)->NewObject(env, c, m, ms);
}

static void set_field(JNIEnv *env, jobject user, const char *field, const char *value) {
    jclass c = (*env)->GetObjectClass(env, user);
    jfieldID f = (*env)->GetFieldID(env, c, field, "Ljava/lang/String;");
    (*env)->SetObjectField(env, user, f, (*env)->NewStringUTF(env, value));
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_garvavio_rockygs_PhotoMetricUser_##name

/* ---- sign-in ---- */

NATIVE(jint, signUp)(JNIEnv *env, jobject self, jstring user, jstring password, jstring email,
                     jstring mobile, jstring company, jstring register_mac) {
    Account a = { dup_string(env, user), dup_string(env, password), dup_string(env, email),
                  dup_string(env, mobile), dup_string(env, company) };
    pthread_mutex_lock(&lock);
    int taken = find_account(a.name) >= 0;
    if (!taken) {
        accounts = realloc(accounts, (num_accounts + 1) * sizeof(Account));
        accounts[num_accounts++] = a;
    }
    pthread_mutex_unlock(&lock);
    if (taken) {
        free(a.name); free(a.password); free(a.email); free(a.mobile); free(a.company);
        return -1;
    }
    return 1;
}

NATIVE(jint, logIn)(JNIEnv *env, jobject self, jstring user, jstring password, jstring register_mac,
                    jstring version) {
    char *name = dup_string(env, user), *pw = dup_string(env, password);
    pthread_mutex_lock(&lock);
    int i = find_account(name);
    int ret = i < 0 ? -1 : strcmp(accounts[i].password, pw) != 0 ? -2 : i + 1;
    session = ret > 0 ? i : -1;
    pthread_mutex_unlock(&lock);
    free(name); free(pw);
    return ret;
}

NATIVE(jint, resetUser)(JNIEnv *env, jobject self, jstring user, jstring password, jstring email,
                        jstring register_mac) {
    char *name = dup_string(env, user), *pw = dup_string(env, password), *mail = dup_string(env, email);
    pthread_mutex_lock(&lock);
    int i = find_account(name);
    int ret = i < 0 ? -1 : strcmp(accounts[i].email, mail) != 0 ? -2 : 1;
    if (ret == 1) {
        free(accounts[i].password);
        accounts[i].password = pw;
        pw = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(name); free(pw); free(mail);
    return ret;
}

NATIVE(void, logOut)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    session = -1;
    pthread_mutex_unlock(&lock);
}

NATIVE(jboolean, checked)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int s = session;
    pthread_mutex_unlock(&lock);
    return s >= 0;
}

NATIVE(jint, status)(JNIEnv *env, jobject self) {
    return Java_com_garvavio_rockygs_PhotoMetricUser_checked(env, self) ? 1 : 0;
}

NATIVE(void, getUserInfo)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    Account a = { NULL };
    if (session >= 0) {
        a.email = strdup(accounts[session].email);
        a.mobile = strdup(accounts[session].mobile);
        a.company = strdup(accounts[session].company);
    }
    pthread_mutex_unlock(&lock);
    if (a.email == NULL)
        return;
    set_field(env, self, "email", a.email);
    set_field(env, self, "mobile", a.mobile);
    set_field(env, self, "company", a.company);
    free(a.email); free(a.mobile); free(a.company);
}

NATIVE(jobject, serverTime)(JNIEnv *env, jobject self) {
    return new_date(env, clock_ms());
}

NATIVE(void, updateServerTime)(JNIEnv *env, jobject self, jlong now) {
    pthread_mutex_lock(&lock);
    server_time = now;
    server_time_set = 1;
    pthread_mutex_unlock(&lock);
}

NATIVE(void, log)(JNIEnv *env, jobject self, jstring str) {
    jclass c = (*env)->FindClass(env, "com/garvavio/rockygs/LogUtil");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "log", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, c, m, str);
}

/* ---- licences: always refused ---- */

static jobject expired(JNIEnv *env) {
    return new_date(env, clock_ms() - DAY_MS);
}

NATIVE(void, queryPriv)(JNIEnv *env, jobject self, jstring type) {}
NATIVE(jobject, privFlight)(JNIEnv *env, jobject self) { return expired(env); }
NATIVE(jobject, privCamera)(JNIEnv *env, jobject self) { return expired(env); }
NATIVE(jobject, privPos)(JNIEnv *env, jobject self) { return expired(env); }
NATIVE(jobject, privKml)(JNIEnv *env, jobject self) { return expired(env); }
NATIVE(jobject, privFacade)(JNIEnv *env, jobject self) { return expired(env); }
NATIVE(jobject, privTerrain)(JNIEnv *env, jobject self) { return expired(env); }
NATIVE(jobject, privStrip)(JNIEnv *env, jobject self) { return expired(env); }
NATIVE(jobject, privOrbit)(JNIEnv *env, jobject self) { return expired(env); }
NATIVE(jboolean, canFly)(JNIEnv *env, jobject self) { return JNI_FALSE; }
NATIVE(jboolean, exportPos)(JNIEnv *env, jobject self, jboolean op_ok) { return JNI_FALSE; }
NATIVE(jboolean, loadKml)(JNIEnv *env, jobject self, jboolean op_ok) { return JNI_FALSE; }
NATIVE(jboolean, createFacadeMission)(JNIEnv *env, jobject self, jboolean op_ok) { return JNI_FALSE; }
NATIVE(jboolean, createTerrainMission)(JNIEnv *env, jobject self, jboolean op_ok) { return JNI_FALSE; }
NATIVE(jboolean, createStripMission)(JNIEnv *env, jobject self, jboolean op_ok) { return JNI_FALSE; }
NATIVE(jboolean, createLidarMission)(JNIEnv *env, jobject self, jboolean op_ok) { return JNI_FALSE; }
NATIVE(jboolean, createOrbitMission)(JNIEnv *env, jobject self, jboolean op_ok) { return JNI_FALSE; }
NATIVE(jboolean, customizeCamera)(JNIEnv *env, jobject self, jboolean op_ok) { return JNI_FALSE; }
NATIVE(jboolean, createPanoMission)(JNIEnv *env, jobject self, jboolean op_ok) { return JNI_FALSE; }
NATIVE(jobjectArray, importMission)(JNIEnv *env, jobject self, jint target) { return NULL; }

/* ---- billing: unpaid ---- */

/* feature code (PhotoMetricUser.PRIV_TYPE_*), then {months, price} twice; months 0 = permanent */
static const float PRICES[][5] = {
    { 3, 1, 99, 12, 999 }, { 21, 1, 49, 12, 499 }, { 23, 12, 199, 0, 599 }, { 24, 12, 299, 0, 899 },
    { 25, 12, 99, 0, 299 }, { 26, 12, 299, 0, 899 }, { 27, 12, 299, 0, 899 }, { 28, 12, 299, 0, 899 },
};

NATIVE(jfloatArray, getFeaturePrice)(JNIEnv *env, jobject self, jint code) {
    for (size_t i = 0; i < sizeof(PRICES) / sizeof(PRICES[0]); i++) {
        if (PRICES[i][0] == code) {
            jfloatArray a = (*env)->NewFloatArray(env, 4);
            (*env)->SetFloatArrayRegion(env, a, 0, 4, PRICES[i] + 1);
            return a;
        }
    }
    return (*env)->NewFloatArray(env, 0);
}

NATIVE(jstring, buildOrderInfo)(JNIEnv *env, jobject self, jint product, jint count, jint month,
                                jfloat total_fee) {
    char s[160];
    pthread_mutex_lock(&lock);
    int order = ++orders;
    int uid = session + 1;
    pthread_mutex_unlock(&lock);
    snprintf(s, sizeof(s), "order=%d&uid=%d&product=%d&count=%d&month=%d&total_fee=%.2f",
             order, uid, product, count, month, total_fee);
    return (*env)->NewStringUTF(env, s);
}

NATIVE(jstring, getTaobaoUrl)(JNIEnv *env, jobject self, jint product) {
    char s[64];
    snprintf(s, sizeof(s), "http://shop.example/item?id=%d", product);
    return (*env)->NewStringUTF(env, s);
}
