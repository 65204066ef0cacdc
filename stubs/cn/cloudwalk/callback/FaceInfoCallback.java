/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): the faces found in each pushed frame.
 */
package cn.cloudwalk.callback;

import com.libface.icbc.library.FaceInfo;

public interface FaceInfoCallback {
    void detectFaceInfo(FaceInfo[] faceInfos, int num);
}
