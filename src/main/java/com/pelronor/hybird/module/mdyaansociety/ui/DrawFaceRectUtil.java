/*
 * Draws one green outlined face rectangle on an overlay canvas. It scales the rectangle from frame
 * coordinates and mirrors it horizontally when reverse is set.
 */
package com.pelronor.hybird.module.mdyaansociety.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

/**
 * 在覆盖层画布上画人脸框
 */
public class DrawFaceRectUtil {
    private final Paint mRectPaint = new Paint();
    //画框前铺满画布的颜色
    private int mPaintColor = Color.TRANSPARENT;
    //前置摄像头预览是镜像的，框也左右翻转
    private boolean mIsReverse;

    public DrawFaceRectUtil() {
        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4);
        mRectPaint.setAntiAlias(true);
    }

    public void setUpPaintColor(int color) {
        mPaintColor = color;
    }

    public void setIsReverse(boolean isReverse) {
        mIsReverse = isReverse;
    }

    public void clean(Canvas canvas) {
        if (canvas != null) {
            // SRC mode replaces every pixel instead of blending, so a transparent color wipes out
            // the previous box.
            canvas.drawColor(mPaintColor, PorterDuff.Mode.SRC);
        }
    }

    /**
     * @param faceRect 帧中的人脸框 [x, y, 宽, 高]
     * @param frameWidth 帧宽
     * @param frameHeight 帧高
     */
    public void drawFaces(Canvas canvas, int[] faceRect, int frameWidth, int frameHeight) {
        if (canvas == null) {
            return;
        }
        clean(canvas);
        // Scale trace: a canvas 1280 wide and a frame 640 wide give 2, so a face [100, 50, 200,
        // 200] spans x 200 to 600, and 680 to 1080 when reversed.
        float scaleX = (float) canvas.getWidth() / frameWidth;
        float scaleY = (float) canvas.getHeight() / frameHeight;
        float left = faceRect[0] * scaleX;
        float right = (faceRect[0] + faceRect[2]) * scaleX;
        // Only the horizontal edges are mirrored, and left and right are swapped so that left
        // stays the smaller value.
        if (mIsReverse) {
            float mirroredLeft = canvas.getWidth() - right;
            right = canvas.getWidth() - left;
            left = mirroredLeft;
        }
        canvas.drawRect(left, faceRect[1] * scaleY, right, (faceRect[1] + faceRect[3]) * scaleY, mRectPaint);
    }
}
