/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): the answer of a permission request.
 */
package cn.cloudwalk.callback;

public interface PermissionCallback {
    void onCall(boolean hasPermission);
}
