/*
 * Stand-in of the face liveness SDK's face record (com.libface.icbc.library, not served): where a face is in a frame.
 */
package com.libface.icbc.library;

public class FaceInfo {
    public enum FaceState { NORMAL, MISSED }

    public enum FaceDistance { NORMAL, TOO_FAR, TOO_CLOSE }

    public int x;
    public int y;
    public int width;
    public int height;

    public FaceInfo(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "FaceInfo[x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]";
    }
}
