/*
 * Stand-in for libjniproxy, the game's native engine, which is not rebuilt.
 * Every entry but encode and encodeGP reports its name and arguments through
 * MainActivity.trace, so that runs and tests see what the engine was given.
 * init returns 0 and BackKeyEvent returns true; the rest do nothing more.
 * encode and encodeGP(data, key) XOR byte i with the low byte of (key + i).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FN(name) Java_com_valvirio_android_1googleplay_finalfantasy2_MainActivity_##name

static void trace(JNIEnv *env, jclass cls, const char *fmt, ...)
{
    char buf[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jmethodID method = (*env)->GetStaticMethodID(env, cls, "trace", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticVoidMethod(env, cls, method, text);
    (*env)->DeleteLocalRef(env, text);
}

static void trace_self(JNIEnv *env, jobject self, const char *name)
{
    trace(env, (*env)->GetObjectClass(env, self), "%s()", name);
}

/* Java strings as their UTF-8 text, or "null". */
static void trace_strings(JNIEnv *env, jobject self, const char *name, jstring a, jstring b, int count)
{
    const char *ta = a ? (*env)->GetStringUTFChars(env, a, NULL) : NULL;
    const char *tb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    if (count == 1)
        trace(env, (*env)->GetObjectClass(env, self), "%s(%s)", name, ta ? ta : "null");
    else
        trace(env, (*env)->GetObjectClass(env, self), "%s(%s,%s)", name, ta ? ta : "null", tb ? tb : "null");
    if (ta)
        (*env)->ReleaseStringUTFChars(env, a, ta);
    if (tb)
        (*env)->ReleaseStringUTFChars(env, b, tb);
}

JNIEXPORT jint JNICALL FN(init)(JNIEnv *env, jobject self, jstring libPath)
{
    trace_strings(env, self, "init", libPath, NULL, 1);
    return 0;
}

JNIEXPORT void JNICALL FN(render)(JNIEnv *env, jobject self) { trace_self(env, self, "render"); }
JNIEXPORT void JNICALL FN(resume)(JNIEnv *env, jobject self) { trace_self(env, self, "resume"); }
JNIEXPORT void JNICALL FN(pause)(JNIEnv *env, jobject self) { trace_self(env, self, "pause"); }
JNIEXPORT void JNICALL FN(quit)(JNIEnv *env, jobject self) { trace_self(env, self, "quit"); }

JNIEXPORT void JNICALL FN(touch)(JNIEnv *env, jobject self, jint type, jint count,
                                 jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
    trace(env, (*env)->GetObjectClass(env, self), "touch(%d,%d,%g,%g,%g,%g)",
          type, count, x1, y1, x2, y2);
}

JNIEXPORT void JNICALL FN(NativeHttpConnectionResponce)(JNIEnv *env, jobject self, jint code, jint length)
{
    trace(env, (*env)->GetObjectClass(env, self), "NativeHttpConnectionResponce(%d,%d)", code, length);
}

JNIEXPORT void JNICALL FN(NativeHttpConnectionDidFailWithError)(JNIEnv *env, jobject self, jstring url, jstring err)
{
    trace_strings(env, self, "NativeHttpConnectionDidFailWithError", url, err, 2);
}

/* The data as its length and its first bytes, printable ASCII kept and the rest shown as '?'. */
JNIEXPORT void JNICALL FN(NativeHttpConnectionReceiveData)(JNIEnv *env, jobject self, jbyteArray data)
{
    if (data == NULL) {
        trace(env, (*env)->GetObjectClass(env, self), "NativeHttpConnectionReceiveData(null)");
        return;
    }
    char text[257];
    jsize len = (*env)->GetArrayLength(env, data);
    jsize shown = len < 256 ? len : 256;
    (*env)->GetByteArrayRegion(env, data, 0, shown, (jbyte *) text);
    for (jsize i = 0; i < shown; i++)
        if (text[i] < 0x20 || text[i] > 0x7e)
            text[i] = '?';
    text[shown] = '\0';
    trace(env, (*env)->GetObjectClass(env, self), "NativeHttpConnectionReceiveData(%d:%s)", (int) len, text);
}

JNIEXPORT void JNICALL FN(NativeHttpConnectionDidFinish)(JNIEnv *env, jobject self)
{
    trace_self(env, self, "NativeHttpConnectionDidFinish");
}

JNIEXPORT jboolean JNICALL FN(BackKeyEvent)(JNIEnv *env, jobject self)
{
    trace_self(env, self, "BackKeyEvent");
    return JNI_TRUE;
}

static void xor_with_key(JNIEnv *env, jbyteArray data, jint key)
{
    jsize len = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    for (jsize i = 0; i < len; i++)
        bytes[i] ^= (jbyte) ((key + i) & 0xff);
    (*env)->ReleaseByteArrayElements(env, data, bytes, 0);
}

JNIEXPORT void JNICALL FN(encode)(JNIEnv *env, jclass cls, jbyteArray data, jint key)
{
    xor_with_key(env, data, key);
}

JNIEXPORT void JNICALL FN(encodeGP)(JNIEnv *env, jclass cls, jbyteArray data, jint key)
{
    xor_with_key(env, data, key);
}
