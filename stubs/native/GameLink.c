/*
 * Stand-in for the game's native code (a host that is not part of this project): only the native
 * methods that me.gamelink.GameLink calls. Each prints one line with its arguments through Java's
 * System.out, so a run or a test reads what reached the native side.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void println(JNIEnv *env, const char *line)
{
	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
	jclass streamClass = (*env)->GetObjectClass(env, out);
	jmethodID printlnMethod = (*env)->GetMethodID(env, streamClass, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, printlnMethod, text);
}

static const char *chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_me_gamelink_GameLink_init(JNIEnv *env, jobject self)
{
	println(env, "native: init");
	return 0;
}

JNIEXPORT jint JNICALL Java_me_gamelink_GameLink_setPackageName(JNIEnv *env, jclass cls, jstring packageName, jstring cacheDir)
{
	const char *p = chars(env, packageName), *c = chars(env, cacheDir);
	char line[4096];
	snprintf(line, sizeof line, "native: setPackageName %s %s", p ? p : "null", c ? c : "null");
	release(env, packageName, p);
	release(env, cacheDir, c);
	println(env, line);
	return 0;
}

JNIEXPORT void JNICALL Java_me_gamelink_GameLink_notifyNetworkChanged(JNIEnv *env, jobject self, jint status)
{
	char line[64];
	snprintf(line, sizeof line, "native: notifyNetworkChanged %d", (int)status);
	println(env, line);
}

JNIEXPORT void JNICALL Java_me_gamelink_GameLink_dispatchJNIEvent(JNIEnv *env, jobject self, jint saveOpt, jlong opt1, jlong opt2, jstring opt3, jstring opt4, jstring ukey)
{
	const char *a = chars(env, opt3), *b = chars(env, opt4), *k = chars(env, ukey);
	size_t size = 256 + (a ? strlen(a) : 4) + (b ? strlen(b) : 4) + (k ? strlen(k) : 4);
	char *line = malloc(size);
	snprintf(line, size, "native: dispatchJNIEvent %d %lld %lld %s %s %s", (int)saveOpt, (long long)opt1, (long long)opt2,
		a ? a : "null", b ? b : "null", k ? k : "null");
	release(env, opt3, a);
	release(env, opt4, b);
	release(env, ukey, k);
	println(env, line);
	free(line);
}
