/*
 * Stand-in for the device library yhModule (JNIUtils.encryptNative).
 * Own code, not the vendor's: it encrypts through JNIUtils.encrypt (DES/CBC, PKCS5 padding) with
 * the key and IV below, which are this stand-in's own and not the vendor's.
 */
#include <jni.h>

static const char STAND_IN_KEY[8] = {'s', 't', 'a', 'n', 'd', '-', 'i', 'n'};
static const char STAND_IN_IV[8] = {'o', 'w', 'n', '-', 'i', 'v', '-', '8'};

static jbyteArray bytes(JNIEnv *env, const char *value, int length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) value);
    return array;
}

JNIEXPORT jbyteArray JNICALL Java_com_pelronor_hybird_module_mdyhModule_JNIUtils_encryptNative(
        JNIEnv *env, jclass cls, jbyteArray data)
{
    jmethodID encrypt = (*env)->GetStaticMethodID(env, cls, "encrypt",
            "([B[B[BLjava/lang/String;Ljava/lang/String;)[B");
    if (encrypt == NULL) {
        return NULL;
    }
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, encrypt, data,
            bytes(env, STAND_IN_KEY, 8), bytes(env, STAND_IN_IV, 8),
            (*env)->NewStringUTF(env, "DES"), (*env)->NewStringUTF(env, "DES/CBC/PKCS5Padding"));
}
