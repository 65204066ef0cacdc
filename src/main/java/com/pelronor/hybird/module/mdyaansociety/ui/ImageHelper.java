/*
 * Rotates NV21 preview frames by whole quarter turns, handling the luma plane and the interleaved
 * chroma plane separately.
 */
package com.pelronor.hybird.module.mdyaansociety.ui;

/**
 * 预览帧处理
 */
public class ImageHelper {

    /**
     * NV21 帧顺时针旋转 rotation 度(0/90/180/270)；90 和 270 时宽高互换
     */
    public static byte[] rotateYUV420sp(byte[] src, int width, int height, int rotation) {
        // Brings any angle into the range 0 to 359; for example, -90 becomes 270.
        rotation = (rotation % 360 + 360) % 360;
        if (rotation == 0) {
            // Returns the same array, not a copy.
            return src;
        }
        byte[] dst = new byte[src.length];
        rotatePlane(src, dst, 0, width, height, 1, rotation);
        // The chroma plane starts after width×height luma bytes and has half the width and half
        // the height, with the two bytes of each sample kept together.
        rotatePlane(src, dst, width * height, width / 2, height / 2, 2, rotation);
        return dst;
    }

    /**
     * 旋转一个平面：Y 每点 1 字节，VU 每点 2 字节
     */
    private static void rotatePlane(byte[] src, byte[] dst, int offset, int w, int h, int bytes, int rotation) {
        int dw = rotation == 180 ? w : h;
        int dh = rotation == 180 ? h : w;
        for (int dy = 0; dy < dh; dy++) {
            for (int dx = 0; dx < dw; dx++) {
                int sx, sy;
                if (rotation == 90) {
                    // For 90 degrees, destination (dx, dy) takes source (dy, h-1-dx). With w 4 and
                    // h 2, the destination's top-left pixel comes from the source's bottom-left.
                    sx = dy;
                    sy = h - 1 - dx;
                } else if (rotation == 180) {
                    sx = w - 1 - dx;
                    sy = h - 1 - dy;
                } else {
                    sx = w - 1 - dy;
                    sy = dx;
                }
                int s = offset + (sy * w + sx) * bytes;
                int d = offset + (dy * dw + dx) * bytes;
                for (int k = 0; k < bytes; k++) {
                    dst[d + k] = src[s + k];
                }
            }
        }
    }
}
