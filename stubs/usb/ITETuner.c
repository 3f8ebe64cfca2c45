/*
 * Stand-in for libITETuner, the native library com.soldalio.itetuner.Bridge loads: the real one
 * consumes the transport stream buffers it is handed and cannot be had. This one only takes and
 * drops them, so that Bridge loads and runs. Built by the Maven build into target/native.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_soldalio_itetuner_Bridge_NInitLibrary(JNIEnv *env, jclass cls, jobject bridge, jobjectArray buffers)
{
	return (*env)->GetArrayLength(env, buffers) > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_soldalio_itetuner_Bridge_NDeInitLibrary(JNIEnv *env, jclass cls)
{
	return 0;
}
