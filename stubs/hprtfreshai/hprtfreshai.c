// Stand-in for libHPRT_FreshAI.so, the HPRT FreshAI SDK behind com.EVBELOR.FreshAI.HprtFreshAI
// (JNI). AIRegister is its licence activation: this stand-in always refuses it, and nothing
// unregistered is recognised or studied.
#include <jni.h>

#define FAILED -1

JNIEXPORT jint JNICALL Java_com_EVBELOR_FreshAI_HprtFreshAI_Init(JNIEnv *env, jclass c, jstring path) {
  return 0;
}

JNIEXPORT jboolean JNICALL Java_com_EVBELOR_FreshAI_HprtFreshAI_AIRegister(JNIEnv *env, jclass c, jstring md5) {
  return JNI_FALSE;
}

JNIEXPORT jintArray JNICALL Java_com_EVBELOR_FreshAI_HprtFreshAI_AIResultNV21(JNIEnv *env, jclass c, jbyteArray b, jint w, jint h) {
  return NULL;
}

JNIEXPORT jintArray JNICALL Java_com_EVBELOR_FreshAI_HprtFreshAI_AIResultJpgSm(JNIEnv *env, jclass c, jbyteArray b, jint len) {
  return NULL;
}

JNIEXPORT jint JNICALL Java_com_EVBELOR_FreshAI_HprtFreshAI_AIStudyLastResult(JNIEnv *env, jclass c, jint i) {
  return FAILED;
}

JNIEXPORT void JNICALL Java_com_EVBELOR_FreshAI_HprtFreshAI_AIStudyDel(JNIEnv *env, jclass c, jint id) {}

JNIEXPORT jint JNICALL Java_com_EVBELOR_FreshAI_HprtFreshAI_AIStudyFromFile(JNIEnv *env, jclass c, jint plu, jbyteArray f, jbyteArray img) {
  return FAILED;
}
