/*
 * Stand-in of the face liveness SDK (cn.cloudwalk, not served): watches the screen going off and on.
 * The code only ever unregisters it, and nothing of it is registered in this stand-in.
 */
package cn.cloudwalk.libface.util;

public class ScreenListener {
    public void unregisterListener() {
    }
}
