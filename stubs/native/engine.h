/*
 * Stand-in for the native game engine (not rebuilt here): each native method writes one line
 * through android.util.Log naming the call, its arguments and the calling thread.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *tag, const char *format, ...)
{
    char call[512], line[640], thread[64] = "?";
    va_list args;
    va_start(args, format);
    vsnprintf(call, sizeof call, format, args);
    va_end(args);

    jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
    jobject current = (*env)->CallStaticObjectMethod(env, threadClass,
        (*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;"));
    jstring name = (*env)->CallObjectMethod(env, current,
        (*env)->GetMethodID(env, threadClass, "getName", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(thread, sizeof thread, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    snprintf(line, sizeof line, "%s [%s]", call, thread);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log,
        (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I"),
        (*env)->NewStringUTF(env, tag), (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into out, or "null". */
static const char *text(JNIEnv *env, jstring string, char *out, size_t size)
{
    if (string == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return out;
}
