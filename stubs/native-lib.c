/*
 * Stand-in for the app's native library "native-lib" (the real one is not part of this source).
 * Only AESCryptor.crypt is called. It decrypts nothing: it hands back a copy of its input, so the
 * placeholder .look files, which are plain images, decode as they are.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_renredex_ninecam_jni_AESCryptor_crypt(JNIEnv *env, jclass clazz, jbyteArray data, jlong time, jint mode) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyteArray copy = (*env)->NewByteArray(env, length);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    (*env)->SetByteArrayRegion(env, copy, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return copy;
}
