/*
 * Stand-in for the native game engine (libgame), which is not part of this repository.
 *
 * It serves the natives of TouchControls, TextInput and SettingsMenu so the Java front end runs:
 * every JNI call that hands it something is logged through android.util.Log (tag "engine"; for
 * nativeState only changes of state), and a frame loop thread runs at ENGINE_FPS frames a second
 * (default 60), counting frames and recording each frame's measured time in ms for the two graph
 * series. The frame thread never calls Java. It draws nothing and runs no game.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RING 240

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static long long frames;
static float ring[2][RING];
static int ring_n;   /* samples recorded so far, capped at RING */
static int ring_at;  /* next slot to write */

static int have_state;
static int last_bits;
static float last_axes[4];

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static void *frame_loop(void *arg) {
    (void) arg;
    const char *env = getenv("ENGINE_FPS");
    int fps = env ? atoi(env) : 60;
    if (fps <= 0) fps = 60;
    long period_ns = 1000000000L / fps;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    double last = now_ms();
    for (;;) {
        next.tv_nsec += period_ns;
        while (next.tv_nsec >= 1000000000L) { next.tv_nsec -= 1000000000L; next.tv_sec++; }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        double t = now_ms();
        float ms = (float) (t - last);
        last = t;
        pthread_mutex_lock(&lock);
        frames++;
        /* the game's and the screen's frame time: both are the measured frame here */
        ring[0][ring_at] = ms;
        ring[1][ring_at] = ms;
        ring_at = (ring_at + 1) % RING;
        if (ring_n < RING) ring_n++;
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm; (void) reserved;
    pthread_t t;
    if (pthread_create(&t, NULL, frame_loop, NULL) == 0) pthread_detach(t);
    return JNI_VERSION_1_6;
}

static void log_line(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (!log) { (*env)->ExceptionClear(env); return; }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (i) {
        jstring tag = (*env)->NewStringUTF(env, "engine");
        jstring text = (*env)->NewStringUTF(env, msg);
        (*env)->CallStaticIntMethod(env, log, i, tag, text);
        (*env)->DeleteLocalRef(env, tag);
        (*env)->DeleteLocalRef(env, text);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, log);
}

static void log_string(JNIEnv *env, const char *prefix, jstring s, const char *suffix) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    size_t n = strlen(prefix) + (c ? strlen(c) : 4) + strlen(suffix) + 1;
    char *msg = malloc(n);
    if (msg) {
        snprintf(msg, n, "%s%s%s", prefix, c ? c : "null", suffix);
        log_line(env, msg);
        free(msg);
    }
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT void JNICALL Java_com_caltavik_app_TouchControls_nativeLog(JNIEnv *env, jclass c, jstring text) {
    (void) c;
    log_string(env, "touch log: ", text, "");
}

JNIEXPORT void JNICALL Java_com_caltavik_app_TouchControls_nativeState(JNIEnv *env, jclass c,
        jint bits, jfloat lx, jfloat ly, jfloat rx, jfloat ry) {
    (void) c;
    float axes[4] = {lx, ly, rx, ry};
    if (have_state && bits == last_bits && memcmp(axes, last_axes, sizeof axes) == 0) return;
    have_state = 1;
    last_bits = bits;
    memcpy(last_axes, axes, sizeof axes);
    char msg[128];
    /* + 0.0f writes a negative zero as 0.00 */
    snprintf(msg, sizeof msg, "state bits=%d lx=%.2f ly=%.2f rx=%.2f ry=%.2f", bits,
             lx + 0.0f, ly + 0.0f, rx + 0.0f, ry + 0.0f);
    log_line(env, msg);
}

JNIEXPORT void JNICALL Java_com_caltavik_app_TouchControls_nativeVisible(JNIEnv *env, jclass c, jboolean on) {
    (void) c;
    log_line(env, on ? "touch controls visible" : "touch controls hidden");
}

JNIEXPORT void JNICALL Java_com_caltavik_app_TextInput_onResult(JNIEnv *env, jclass c, jstring text, jboolean ok) {
    (void) c;
    log_string(env, "text input: \"", text, ok ? "\" ok" : "\" cancelled");
}

JNIEXPORT jlong JNICALL Java_com_caltavik_app_SettingsMenu_nativeFrames(JNIEnv *env, jclass c) {
    (void) env; (void) c;
    pthread_mutex_lock(&lock);
    long long n = frames;
    pthread_mutex_unlock(&lock);
    return (jlong) n;
}

/* Copies the newest frame times of a series (0 game, 1 screen), oldest first; returns how many. */
JNIEXPORT jint JNICALL Java_com_caltavik_app_SettingsMenu_nativeFrameGraph(JNIEnv *env, jclass c,
        jint series, jfloatArray out) {
    (void) c;
    if (series < 0 || series > 1 || !out) return 0;
    jsize cap = (*env)->GetArrayLength(env, out);
    float tmp[RING];
    pthread_mutex_lock(&lock);
    int n = ring_n < cap ? ring_n : cap;
    for (int i = 0; i < n; i++) tmp[i] = ring[series][(ring_at - n + i + RING) % RING];
    pthread_mutex_unlock(&lock);
    (*env)->SetFloatArrayRegion(env, out, 0, n, tmp);
    return n;
}
