/*
 * Stand-in for the device library faceLiveDetect (model loading and action liveness of LibLiveDetect).
 * Own code, not the vendor's. Initialized only checks that the model files are there (it reads none).
 * liveDetection keeps the face of the first frame while an action is asked for and counts the action
 * once the part of the face it moves has changed enough from that frame.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "face_region.h"

#define EYEBLINK 0
#define OPENMOUTH 1
#define YAW 2
#define DOWN_PITCH 3

/* Mean luma change (0..255) over the eye or mouth half of the face that counts as a blink / open mouth. */
#define PART_CHANGE 16

static unsigned char *ref_luma;
static int ref_w, ref_h, ref_method = -1;
static int ref_rect[4];

static int model_there(JNIEnv *env, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = p[0] == '\0' || access(p, R_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_obrevio_livedetect_LibLiveDetect_Initialized(JNIEnv *env, jclass cls,
        jstring pro, jstring fdt, jstring eyeblink, jstring detect, jstring detectSmall, jobject context)
{
    return model_there(env, pro) && model_there(env, fdt) && model_there(env, eyeblink)
            && model_there(env, detect) && model_there(env, detectSmall);
}

static void keep_reference(const unsigned char *luma, int w, int h, const int rect[4], int method)
{
    if (ref_luma == NULL || ref_w * ref_h != w * h) {
        free(ref_luma);
        ref_luma = malloc((size_t) w * h);
    }
    memcpy(ref_luma, luma, (size_t) w * h);
    memcpy(ref_rect, rect, sizeof ref_rect);
    ref_w = w;
    ref_h = h;
    ref_method = method;
}

/* Mean luma change between the reference and this frame over rows [top, bottom) of the reference face. */
static int part_change(const unsigned char *luma, int top, int bottom)
{
    long sum = 0, n = 0;
    for (int y = top; y < bottom; y++) {
        for (int x = ref_rect[0]; x < ref_rect[0] + ref_rect[2]; x++) {
            sum += abs(luma[y * ref_w + x] - ref_luma[y * ref_w + x]);
            n++;
        }
    }
    return n ? (int) (sum / n) : 0;
}

static int action_done(const unsigned char *luma, const int rect[4], int method)
{
    int middle = ref_rect[1] + ref_rect[3] / 2;
    switch (method) {
    case EYEBLINK:
        return part_change(luma, ref_rect[1], middle) >= PART_CHANGE;
    case OPENMOUTH:
        return part_change(luma, middle, ref_rect[1] + ref_rect[3]) >= PART_CHANGE;
    case YAW: /* the face centre moved sideways by a sixth of its width */
        return abs((rect[0] + rect[2] / 2) - (ref_rect[0] + ref_rect[2] / 2)) * 6 >= ref_rect[2];
    case DOWN_PITCH:
        return abs((rect[1] + rect[3] / 2) - (ref_rect[1] + ref_rect[3] / 2)) * 6 >= ref_rect[3];
    default:
        return 0;
    }
}

/*
 * Returns 1 when the asked action (method) is done. initSuccessFlag[0] tells whether the frame holds a
 * face; faceRect gets its rect. The first numInitialFrames frames (frameIndex counts them) only set
 * the reference.
 */
JNIEXPORT jint JNICALL Java_com_obrevio_livedetect_LibLiveDetect_liveDetection(JNIEnv *env, jclass cls,
        jbyteArray data, jint width, jint height, jint method, jintArray faceRect, jfloatArray pitch,
        jfloatArray yaw, jint numInitialFrames, jint frameIndex, jbooleanArray initSuccessFlag)
{
    int rect[4];
    int done = 0;
    jbyte *frame = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *luma = (const unsigned char *) frame;
    jboolean face = (jboolean) find_face(luma, width, height, rect);
    if (!face) {
        ref_method = -1;
    } else if (method != ref_method || frameIndex <= numInitialFrames || width != ref_w
            || height != ref_h) {
        keep_reference(luma, width, height, rect, method);
    } else if (action_done(luma, rect, method)) {
        done = 1;
        ref_method = -1;
    }
    (*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);
    if (face) {
        (*env)->SetIntArrayRegion(env, faceRect, 0, 4, (const jint *) rect);
    }
    (*env)->SetBooleanArrayRegion(env, initSuccessFlag, 0, 1, &face);
    return done;
}
