/*
 * Stand-in for libxpromo, the native side of the com.g5e windows (see engine.h). Event handlers
 * answer true for a live handle and false for handle 0, a destroyed window; URL loads are left to
 * the WebView. The swap count of a window is the number of non-null surfaces handed to it, as the
 * engine draws a frame on each.
 */
#include "engine.h"

#define TAG "xpromo"

static struct { jint handle, swaps; } windows[64];

static jint *swapCount(jint handle)
{
    static jint spare;
    for (int i = 0; i < 64; i++) {
        if (windows[i].handle == 0)
            windows[i].handle = handle;
        if (windows[i].handle == handle)
            return &windows[i].swaps;
    }
    return &spare;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_kdHandleSurfaceReadyNative(JNIEnv *env, jclass c, jint handle, jobject surface)
{
    say(env, TAG, "kdHandleSurfaceReadyNative(%d, %s)", handle, surface ? "surface" : "null");
    if (handle != 0 && surface != NULL)
        (*swapCount(handle))++;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_kdHandleCloseNative(JNIEnv *env, jclass c, jint handle)
{
    say(env, TAG, "kdHandleCloseNative(%d)", handle);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWindow_kdHandleFocusChangeNative(JNIEnv *env, jclass c, jint handle, jboolean hasFocus)
{
    say(env, TAG, "kdHandleFocusChangeNative(%d, %s)", handle, hasFocus ? "true" : "false");
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_kdHandlePointerEventNative(JNIEnv *env, jclass c, jint handle, jint pointerId, jint action, jfloat x, jfloat y)
{
    say(env, TAG, "kdHandlePointerEventNative(%d, %d, %d, %.1f, %.1f)", handle, pointerId, action, x, y);
    return handle != 0;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_kdHandleKeyEventNative(JNIEnv *env, jclass c, jint handle, jint action, jint keyCode)
{
    say(env, TAG, "kdHandleKeyEventNative(%d, %d, %d)", handle, action, keyCode);
    return handle != 0;
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWindow_kdHandleCharEventNative(JNIEnv *env, jclass c, jint handle, jint character)
{
    say(env, TAG, "kdHandleCharEventNative(%d, %d)", handle, character);
    return handle != 0;
}

JNIEXPORT jint JNICALL Java_com_g5e_KDNativeWindow_kdGetSwapCountNative(JNIEnv *env, jclass c, jint handle)
{
    jint swaps = handle != 0 ? *swapCount(handle) : 0;
    say(env, TAG, "kdGetSwapCountNative(%d) = %d", handle, swaps);
    return swaps;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_kdHandlePageStarted(JNIEnv *env, jclass c, jint handle)
{
    say(env, TAG, "kdHandlePageStarted(%d)", handle);
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_kdHandlePageFinished(JNIEnv *env, jclass c, jint handle)
{
    say(env, TAG, "kdHandlePageFinished(%d)", handle);
}

JNIEXPORT jboolean JNICALL Java_com_g5e_KDNativeWebWindow_kdHandleUrlLoad(JNIEnv *env, jclass c, jint handle, jstring url)
{
    char buffer[256];
    say(env, TAG, "kdHandleUrlLoad(%d, %s)", handle, text(env, url, buffer, sizeof buffer));
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_g5e_KDNativeWebWindow_kdHandleReceivedError(JNIEnv *env, jclass c, jint handle)
{
    say(env, TAG, "kdHandleReceivedError(%d)", handle);
}
