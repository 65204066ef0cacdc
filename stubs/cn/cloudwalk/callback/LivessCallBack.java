/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): what the engine reports while it checks liveness.
 */
package cn.cloudwalk.callback;

public interface LivessCallBack {
    /** The face is aligned: actions may be asked for now. */
    void detectReady();

    /** The action asked for with cwStartLivess is done; code 600 to 605. */
    void detectLivess(int code, byte[] livenessInfo);

    /** A hint while aligning. */
    void detectInfo(int errorCode);

    void detectFinished();

    /** The action asked for was done the wrong way. */
    void onActionNotStandard(int code);
}
