/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): what the camera preview reports to its owner.
 */
package cn.cloudwalk.libface.camera;

public interface Delegate {
    void onOpenCameraError();
}
