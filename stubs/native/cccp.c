/* Stand-in for the app's native library libcccp behind com.lorretec.Kabba, whose own code is not
 * among the sources.  nativeSetTemp1 returns the channel-list JSON read from the file that the
 * environment variable FAINO_CHANNELS names ("[]" without one), kabbificator returns
 * "<session_id>:<hw>", initFile keeps the path it is given, stringFromJNI says what this is. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>

static char apk_path[4096];

JNIEXPORT jstring JNICALL Java_com_lorretec_Kabba_stringFromJNI(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "libcccp stand-in (stubs/native/cccp.c)");
}

JNIEXPORT void JNICALL Java_com_lorretec_Kabba_initFile(JNIEnv *env, jclass cls, jstring p)
{
	const char *s = (*env)->GetStringUTFChars(env, p, NULL);
	snprintf(apk_path, sizeof apk_path, "%s", s);
	(*env)->ReleaseStringUTFChars(env, p, s);
}

JNIEXPORT jstring JNICALL Java_com_lorretec_Kabba_nativeSetTemp1(JNIEnv *env, jclass cls, jstring p,
		jstring aaa, jstring bbb, jstring ccc, jstring ddd, jstring eee)
{
	const char *name = getenv("FAINO_CHANNELS");
	FILE *f = name ? fopen(name, "rb") : NULL;
	if (f == NULL)
		return (*env)->NewStringUTF(env, "[]");
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	rewind(f);
	char *buf = malloc(n + 1);
	buf[fread(buf, 1, n, f)] = 0;
	fclose(f);
	jstring out = (*env)->NewStringUTF(env, buf);
	free(buf);
	return out;
}

JNIEXPORT jstring JNICALL Java_com_lorretec_Kabba_kabbificator(JNIEnv *env, jclass cls, jobject appKui,
		jstring packageName, jstring session_id, jstring time, jstring channel_number, jstring dcOut, jlong code)
{
	struct utsname u;
	char out[512];
	const char *s = (*env)->GetStringUTFChars(env, session_id, NULL);
	uname(&u);
	snprintf(out, sizeof out, "%s:%s", s, u.machine);
	(*env)->ReleaseStringUTFChars(env, session_id, s);
	return (*env)->NewStringUTF(env, out);
}
