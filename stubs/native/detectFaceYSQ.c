/*
 * Stand-in for the device library detectFaceYSQ (face detection of LibLiveDetect).
 * Own code, not the vendor's: a frame holds a frontal face when its luma plane has a bright region.
 */
#include <jni.h>
#include "face_region.h"

/* Returns 1 and the face rect {x, y, width, height} when the NV21 frame holds a face, else 0. */
JNIEXPORT jint JNICALL Java_com_obrevio_livedetect_LibLiveDetect_liveDetectionProcessing(
        JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height, jintArray faceRect)
{
    int rect[4];
    jbyte *frame = (*env)->GetByteArrayElements(env, data, NULL);
    int found = find_face((const unsigned char *) frame, width, height, rect);
    (*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);
    if (found) {
        (*env)->SetIntArrayRegion(env, faceRect, 0, 4, (const jint *) rect);
    }
    return found;
}
