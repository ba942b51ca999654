/*
 * Stand-in for the game's native layer: the engine's game code that implements SzkjActivity's
 * native methods. Each one logs its name and value under Log tag "game" through android.util.Log.
 */
#include <jni.h>
#include <stdio.h>

static void log_line(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

static void log_value(JNIEnv *env, const char *name, jint value) {
    char text[64];
    snprintf(text, sizeof text, "%s %d", name, (int) value);
    log_line(env, text);
}

JNIEXPORT void JNICALL Java_com_renlenix_SzkjActivity_openVideoIcon(JNIEnv *env, jclass cls, jint state) {
    log_value(env, "openVideoIcon", state);
}

JNIEXPORT void JNICALL Java_com_renlenix_SzkjActivity_callVideoSuccess(JNIEnv *env, jclass cls) {
    log_line(env, "callVideoSuccess");
}

JNIEXPORT void JNICALL Java_com_renlenix_SzkjActivity_callVideoFailed(JNIEnv *env, jclass cls) {
    log_line(env, "callVideoFailed");
}

JNIEXPORT void JNICALL Java_com_renlenix_SzkjActivity_call_1p_1k_1n(JNIEnv *env, jclass cls, jint code) {
    log_value(env, "call_p_k_n", code);
}

JNIEXPORT void JNICALL Java_com_renlenix_SzkjActivity_onlineSwitch(JNIEnv *env, jclass cls, jint state) {
    log_value(env, "onlineSwitch", state);
}
