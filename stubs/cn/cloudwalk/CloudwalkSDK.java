/*
 * Stand-in of the face liveness SDK's engine (cn.cloudwalk, not served). It decides from the camera frames (NV21)
 * pushed to it: a bright region in a frame is a face; the first face seen aligns the check (detectReady, once);
 * an action asked for with cwStartLivess is done once a later face frame differs enough, inside the face, from the
 * first face frame after the ask (one detectLivess per asked action). Its best face is the last face frame, as JPEG.
 */
package cn.cloudwalk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import cn.cloudwalk.callback.FaceInfoCallback;
import cn.cloudwalk.callback.LivessCallBack;

import com.libface.icbc.library.FaceInfo;

import java.io.ByteArrayOutputStream;

public class CloudwalkSDK {
    public enum DetectType { LIVE_DETECT }

    /** Luma from which a pixel counts as lit. */
    private static final int BRIGHT = 160;
    /** Every STEP-th pixel of every STEP-th row is looked at. */
    private static final int STEP = 4;
    /** Mean luma change inside the face that counts as the asked action. */
    private static final int ACTION_CHANGE = 24;
    /** LivessCallBack.detectLivess code of a passed action. */
    private static final int LIVENESS_PASS = 600;
    private static final int NO_ACTION = -1;

    private static CloudwalkSDK sInstance;

    private FaceInfoCallback mFaceInfoCallback;
    private LivessCallBack mLivessCallBack;
    private boolean mInit;
    private boolean mPushFrame;
    private int mStageflag;
    private boolean mReady;
    private int mLivessType = NO_ACTION;
    private Frame mActionStart;
    private Frame mBestFace;
    private Frame mNextFace;

    public static synchronized CloudwalkSDK getInstance() {
        if (sInstance == null) {
            sInstance = new CloudwalkSDK();
        }
        return sInstance;
    }

    /** There is no licence or model to load: 0, ready. */
    public int cwInit(Context context) {
        cwDestory();
        mInit = true;
        return 0;
    }

    public String cwGetVersionInfo() {
        return "stand-in 1.0";
    }

    public void cwFaceInfoCallback(FaceInfoCallback callback) {
        mFaceInfoCallback = callback;
    }

    public void cwLivessInfoCallback(LivessCallBack callback) {
        mLivessCallBack = callback;
    }

    /** Liveness detection is the only work this engine does. */
    public void setWorkType(DetectType type) {
    }

    /** 1: the face is aligned first, then actions are asked for. */
    public void setStageflag(int stageflag) {
        mStageflag = stageflag;
    }

    public void setPushFrame(boolean pushFrame) {
        mPushFrame = pushFrame;
    }

    /** Starts over: the next face aligns again. */
    public void cwResetLivenessTarget() {
        mReady = false;
        cwStopLivess();
    }

    public void cwStartLivess(int type) {
        mLivessType = type;
        mActionStart = null;
    }

    public void cwStopLivess() {
        mLivessType = NO_ACTION;
        mActionStart = null;
    }

    public void cwClearBestFace() {
        mBestFace = null;
        mNextFace = null;
    }

    public void cwDestory() {
        mInit = false;
        mPushFrame = false;
        mFaceInfoCallback = null;
        mLivessCallBack = null;
        cwResetLivenessTarget();
        cwClearBestFace();
    }

    public void cwPushFrame(byte[] data, int width, int height, int rotation, int format, int mirror) {
        if (!mInit || !mPushFrame || data == null || data.length < width * height * 3 / 2) {
            return;
        }
        Frame frame = new Frame(data, width, height);
        if (mFaceInfoCallback != null) {
            mFaceInfoCallback.detectFaceInfo(frame.face == null ? new FaceInfo[0] : new FaceInfo[]{frame.face},
                    frame.face == null ? 0 : 1);
        }
        if (frame.face == null) {
            return;
        }
        mNextFace = mBestFace;
        mBestFace = frame;
        if (!mReady) {
            if (mStageflag == 1 && mLivessCallBack != null) {
                mReady = true;
                mLivessCallBack.detectReady();
            }
        } else if (mLivessType != NO_ACTION) {
            if (mActionStart == null) {
                mActionStart = frame;
            } else if (frame.changeInFace(mActionStart) >= ACTION_CHANGE) {
                cwStopLivess();
                mLivessCallBack.detectLivess(LIVENESS_PASS, null);
            }
        }
    }

    /** 0 when there is a best face: the last frame that held one. */
    public int cwVerifyBestImg() {
        return mBestFace != null ? 0 : -1;
    }

    public byte[] cwGetOriBestFace() {
        return mBestFace != null ? mBestFace.jpeg(null) : new byte[0];
    }

    public byte[] cwGetClipedBestFace() {
        return mBestFace != null ? mBestFace.jpeg(mBestFace.face) : new byte[0];
    }

    public byte[] cwGetNextFace() {
        return mNextFace != null ? mNextFace.jpeg(null) : new byte[0];
    }

    public FaceInfo cwGetBestInfo() {
        return mBestFace != null ? mBestFace.face : null;
    }

    public FaceInfo cwGetNextInfo() {
        return mNextFace != null ? mNextFace.face : null;
    }

    /** An NV21 frame: a luma plane, then one V,U pair for each 2x2 block. */
    private static final class Frame {
        final byte[] data;
        final int width;
        final int height;
        /** The lit region, or null when the frame holds no face. */
        final FaceInfo face;

        Frame(byte[] data, int width, int height) {
            this.data = data.clone();
            this.width = width;
            this.height = height;
            int left = width, top = height, right = -1, bottom = -1, lit = 0, seen = 0;
            for (int y = 0; y < height; y += STEP) {
                for (int x = 0; x < width; x += STEP) {
                    seen++;
                    if (luma(x, y) >= BRIGHT) {
                        lit++;
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            // A face is a lit region of at least 1/50 of the frame that leaves at least a quarter of it dark.
            face = lit * 50 >= seen && lit * 4 <= seen * 3
                    ? new FaceInfo(left, top, right - left + 1, bottom - top + 1) : null;
        }

        int luma(int x, int y) {
            return data[y * width + x] & 0xff;
        }

        /** Mean luma change from before to this frame, over the face of before. */
        int changeInFace(Frame before) {
            if (before.width != width || before.height != height) {
                return 0;
            }
            FaceInfo f = before.face;
            long sum = 0;
            int n = 0;
            for (int y = f.y; y < f.y + f.height; y += STEP) {
                for (int x = f.x; x < f.x + f.width; x += STEP) {
                    sum += Math.abs(luma(x, y) - before.luma(x, y));
                    n++;
                }
            }
            return (int) (sum / n);
        }

        /** The frame, or the part of it under crop, as JPEG. */
        byte[] jpeg(FaceInfo crop) {
            int x0 = crop == null ? 0 : crop.x, y0 = crop == null ? 0 : crop.y;
            int w = crop == null ? width : crop.width, h = crop == null ? height : crop.height;
            int[] colors = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    colors[y * w + x] = rgb(x0 + x, y0 + y);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            bitmap.recycle();
            return out.toByteArray();
        }

        int rgb(int x, int y) {
            int chroma = width * height + (y / 2) * width + (x & ~1);
            int v = (data[chroma] & 0xff) - 128, u = (data[chroma + 1] & 0xff) - 128;
            float l = luma(x, y);
            return Color.rgb(clamp(l + 1.402f * v), clamp(l - 0.344f * u - 0.714f * v), clamp(l + 1.772f * u));
        }

        static int clamp(float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }
}
