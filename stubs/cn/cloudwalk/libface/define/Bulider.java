/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): the settings and results it shares with its caller.
 */
package cn.cloudwalk.libface.define;

import com.libface.icbc.library.FaceInfo;

public class Bulider {
    /** 1: the anti-hack check of the best face is done on the device (CloudwalkSDK.cwVerifyBestImg). */
    public static int antiHackMethod = 1;
    /** JPEG of the whole best frame. */
    public static byte[] bestFaceData;
    /** JPEG of the face cut out of the best frame. */
    public static byte[] clipedBestFaceData;
    /** JPEG of the face frame before the best one. */
    public static byte[] nextFaceData;
    public static FaceInfo bestInfo;
    public static FaceInfo nextInfo;
}
