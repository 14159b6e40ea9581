/* Stand-in for the native library "check" that com.lk.sdk.Utils loads: plain answers, no device checks. */
#include <jni.h>
#include <string.h>

static jbyteArray bytes(JNIEnv *env, const char *data, jsize length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    return array;
}

JNIEXPORT jbyteArray JNICALL Java_com_lk_sdk_Utils_orderToken(JNIEnv *env, jclass cls, jobject context,
                                                              jstring appId, jstring order) {
    const char *app = (*env)->GetStringUTFChars(env, appId, NULL);
    const char *ord = (*env)->GetStringUTFChars(env, order, NULL);
    size_t appLength = strlen(app), orderLength = strlen(ord);
    char token[appLength + orderLength + 1];
    memcpy(token, app, appLength);
    token[appLength] = ':';
    memcpy(token + appLength + 1, ord, orderLength);
    (*env)->ReleaseStringUTFChars(env, appId, app);
    (*env)->ReleaseStringUTFChars(env, order, ord);
    return bytes(env, token, (jsize) (appLength + orderLength + 1));
}

JNIEXPORT jint JNICALL Java_com_lk_sdk_Utils_check(JNIEnv *env, jclass cls, jint action, jbyteArray data) {
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_lk_sdk_Utils_encrypto(JNIEnv *env, jclass cls, jbyteArray data, jint mode) {
    return data;
}

JNIEXPORT jbyteArray JNICALL Java_com_lk_sdk_Utils_checkSystemInfo(JNIEnv *env, jclass cls, jobject context) {
    return bytes(env, "stand-in", 8);
}
