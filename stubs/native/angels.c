/*
 * Stand-in for libangels, the game's own native side: the store callbacks and the
 * net.sourceforge.valbero.android natives (see engine.h). getEan and getPublicKey answer the Java
 * system properties "angels.ean" and "angels.publicKey", or null when unset.
 */
#include "engine.h"

#define TAG "angels"
#define STORE(name) Java_com_fentario_cags_store_android_NativeInterface_##name
#define GAME(name) Java_net_sourceforge_valbero_android_NativeInterface_##name

static jstring property(JNIEnv *env, const char *key)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    return (*env)->CallStaticObjectMethod(env, system,
        (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
        (*env)->NewStringUTF(env, key));
}

JNIEXPORT jstring JNICALL STORE(getPublicKey)(JNIEnv *env, jclass c)
{
    say(env, TAG, "getPublicKey()");
    return property(env, "angels.publicKey");
}

JNIEXPORT jstring JNICALL STORE(getEan)(JNIEnv *env, jclass c)
{
    say(env, TAG, "getEan()");
    return property(env, "angels.ean");
}

JNIEXPORT void JNICALL STORE(onTransactionComplete)(JNIEnv *env, jclass c)
{
    say(env, TAG, "onTransactionComplete()");
}

JNIEXPORT void JNICALL STORE(onPurchaseComplete)(JNIEnv *env, jclass c, jstring item)
{
    char buffer[256];
    say(env, TAG, "onPurchaseComplete(%s)", text(env, item, buffer, sizeof buffer));
}

JNIEXPORT void JNICALL STORE(onPurchaseCanceled)(JNIEnv *env, jclass c, jstring item)
{
    char buffer[256];
    say(env, TAG, "onPurchaseCanceled(%s)", text(env, item, buffer, sizeof buffer));
}

JNIEXPORT void JNICALL STORE(onPurchaseRefunded)(JNIEnv *env, jclass c, jstring item)
{
    char buffer[256];
    say(env, TAG, "onPurchaseRefunded(%s)", text(env, item, buffer, sizeof buffer));
}

JNIEXPORT void JNICALL STORE(onPurchaseFailed)(JNIEnv *env, jclass c, jstring item, jstring error)
{
    char buffer[256], errorBuffer[256];
    say(env, TAG, "onPurchaseFailed(%s, %s)", text(env, item, buffer, sizeof buffer),
        text(env, error, errorBuffer, sizeof errorBuffer));
}

JNIEXPORT void JNICALL STORE(onRestoreComplete)(JNIEnv *env, jclass c)
{
    say(env, TAG, "onRestoreComplete()");
}

JNIEXPORT void JNICALL STORE(onRestoreCanceled)(JNIEnv *env, jclass c)
{
    say(env, TAG, "onRestoreCanceled()");
}

JNIEXPORT void JNICALL STORE(onRestoreFailed)(JNIEnv *env, jclass c, jstring error)
{
    char buffer[256];
    say(env, TAG, "onRestoreFailed(%s)", text(env, error, buffer, sizeof buffer));
}

JNIEXPORT void JNICALL GAME(render)(JNIEnv *env, jclass c)
{
    say(env, TAG, "render()");
}

JNIEXPORT void JNICALL GAME(onChar)(JNIEnv *env, jclass c, jint unicode)
{
    say(env, TAG, "onChar(%d)", unicode);
}

JNIEXPORT void JNICALL GAME(onTouch)(JNIEnv *env, jclass c, jint type, jfloat x, jfloat y, jint index)
{
    say(env, TAG, "onTouch(%d, %.1f, %.1f, %d)", type, x, y, index);
}

JNIEXPORT void JNICALL GAME(onWindowFocusChanged)(JNIEnv *env, jclass c, jboolean focused)
{
    say(env, TAG, "onWindowFocusChanged(%s)", focused ? "true" : "false");
}

JNIEXPORT void JNICALL GAME(onDialogCancel)(JNIEnv *env, jclass c)
{
    say(env, TAG, "onDialogCancel()");
}
