/*
 * Parses the caller's JSON configuration text into typed liveness-detection settings, using a
 * default for each missing key and for an out-of-range motion count, and copies the result into an
 * Intent as extras. The constructor does all parsing once and fills protected fields that
 * subclasses read after calling it. setupConfig then writes those fields under the same key names,
 * together with the whole parsed object as text. Values given in JSON as 0/1 integers become
 * boolean extras, so whoever reads the Intent must use boolean getters for those keys.
 */
package com.icbc.bas.face.base;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人脸检测的基础配置，负责解析调用者传入的配置并写入Intent
 */
public class BASFaceBaseConfig {

    /**
     * 默认检测的动作个数
     */
    public static final int DEFAULT_MOTION_COUNT = 3;

    /**
     * 默认动作超时时间，单位（秒）
     */
    public static final int DEFAULT_MOTION_TIMEOUT = 10;

    /**
     * 默认关闭录像
     */
    public static final int DEFAULT_RECORDING_SWITCH = 0;

    /**
     * 默认为开启声音提示
     */
    public static final int DEFAULT_SOUND_TIPS_SWITCH = 1;

    /**
     * 检测动作个数，范围为1~4
     */
    public static final String BAS_LIVE_MOTION_COUNT = "motionCount";

    /**
     * 动作超时时间，单位(秒）
     */
    public static final String BAS_LIVE_MOTION_TIMEOUT = "motionTimeout";

    /**
     * 是否录制视频
     */
    public static final String BAS_LIVE_IS_RECORDING = "isRecording";

    /**
     * 视频录制长度，单位(秒)
     */
    public static final String BAS_LIVE_RECORD_DURATION = "recordDuration";

    /**
     * 是否开启声音提示
     */
    public static final String BAS_LIVE_SOUND_ENABLE = "soundEnable";


    /**
     * Read as an integer where any non-zero value turns the aligned countdown on; when the key is
     * absent it is off.
     */
    public static final String BAS_LIVE_ALIGN_COUNT_DOWN_ENABLE = "alignCountDownEnable";

    /**
     * 设置各动作所占的比重
     */
    public static final String BAS_LIVE_MOTION_WEIGHT = "motionWeight";

    /**
     * 摄像头位置
     */
    public static final String BAS_LIVE_CAMERA_FACING = "cameraFacing";

    /**
     * 正方向
     */
    public static final String BAS_LIVE_ORIENTATION = "orientation";

    /**
     * 调用者传入的原始配置参数，原样放入Intent
     */
    public static final String PARAMS_FROM_INVOKER = "paramsFromInvoker";

    /**
     * 调用者传入的Config信息
     */
    protected JSONObject mConfigObject;

    /**
     * 动作检测个数
     * <p/>
     * 取值范围为1~4
     */
    protected int mMotionCount;

    /**
     * 动作检测超时时间
     */
    protected int mMotionTimeOut;

    /**
     * 是否录制，默认关闭录像
     */
    protected boolean mIsRecoding;

    /**
     * 视频录制长度, 单位(秒)
     */
    protected int mRecordDuration;

    /**
     * 是否开启声音提示，true：开启，false：不开启
     */
    protected boolean mIsSoundEnable;

    /**
     * 是否开启倒计时对齐
     */
    protected boolean mAlignCountDownEnable;

    /**
     * 各动作比例
     */
    protected int[] mMotionWeight;

    /**
     * 摄像头位置
     */
    protected int mCameraFacing;

    /**
     * 水平 or 竖直方向
     */
    protected int mOrientation;

    /**
     * 其他参数
     */
    protected String mOtherParams;

    /**
     * Equivalent to passing an empty object, so every field gets its default, for example three
     * motions of ten seconds each.
     */
    public BASFaceBaseConfig() {
        this("{}");
    }

    public BASFaceBaseConfig(final String userConfig) {
        String realConfig = userConfig;
        // Null, empty or whitespace-only input is replaced before parsing rather than rejected.
        if (realConfig == null || "".equals(realConfig.trim())) {
            realConfig = "{}";
        }
        // Text that is not valid JSON is read like blank input, so every field takes its default.
        try {
            new JSONObject(realConfig);
        } catch (JSONException e) {
            e.printStackTrace();
            realConfig = "{}";
        }
        try {
            mConfigObject = new JSONObject(realConfig);
            mMotionCount = mConfigObject.optInt(BAS_LIVE_MOTION_COUNT, DEFAULT_MOTION_COUNT);
            // Values outside 1 to 4 fall back to three, so 0 and 5 both become 3 rather than the
            // nearest bound.
            if (mMotionCount < 1 || mMotionCount > 4) {
                mMotionCount = DEFAULT_MOTION_COUNT;
            }
            mMotionTimeOut = mConfigObject.optInt(BAS_LIVE_MOTION_TIMEOUT,
                    DEFAULT_MOTION_TIMEOUT);

            // Any non-zero number enables recording, so 2 reads the same as 1.
            mIsRecoding = mConfigObject.optInt(BAS_LIVE_IS_RECORDING, DEFAULT_RECORDING_SWITCH) != 0;
            // This default depends on the motion count already being clamped and the timeout
            // already read. With no keys given it is 3 × 10 = 30 seconds; with motionCount 7 and
            // motionTimeout 8 it is 3 × 8 = 24.
            mRecordDuration = mConfigObject.optInt(BAS_LIVE_RECORD_DURATION, mMotionCount * mMotionTimeOut);
            mIsSoundEnable = mConfigObject.optInt(BAS_LIVE_SOUND_ENABLE, DEFAULT_SOUND_TIPS_SWITCH) != 0;
            mAlignCountDownEnable = mConfigObject.optInt(BAS_LIVE_ALIGN_COUNT_DOWN_ENABLE, 0) != 0;

            JSONArray motionWeights = mConfigObject.optJSONArray(BAS_LIVE_MOTION_WEIGHT);
            // When the key is missing or is not an array, the weights stay null and setupConfig
            // leaves that extra out.
            if (motionWeights != null) {
                mMotionWeight = new int[motionWeights.length()];
                for (int i = 0; i < motionWeights.length(); ++i) {
                    // An element that cannot be read as a number becomes 0.
                    mMotionWeight[i] = motionWeights.optInt(i);
                }
            }

            mCameraFacing = mConfigObject.optInt(BAS_LIVE_CAMERA_FACING, 1);
            mOrientation = mConfigObject.optInt(BAS_LIVE_ORIENTATION, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the given Intent in place and returns the same instance so calls can be chained;
     * BASFaceConfig extends it by calling this first.
     */
    public Intent setupConfig(final Intent intent) {
        intent.putExtra(BAS_LIVE_MOTION_COUNT, getMotionCount());
        intent.putExtra(BAS_LIVE_MOTION_TIMEOUT, getMotionTimeOut());
        intent.putExtra(BAS_LIVE_IS_RECORDING, isRecoding());
        intent.putExtra(BAS_LIVE_RECORD_DURATION, getRecordDuration());
        intent.putExtra(BAS_LIVE_SOUND_ENABLE, isSoundEnable());
        intent.putExtra(BAS_LIVE_ALIGN_COUNT_DOWN_ENABLE, isAlignCountDownEnable());
        intent.putExtra(BAS_LIVE_CAMERA_FACING, getCameraFacing());
        intent.putExtra(BAS_LIVE_ORIENTATION, getOrientation());
        intent.putExtra(BAS_LIVE_ALIGN_COUNT_DOWN_ENABLE, isAlignCountDownEnable());
        // The full parsed object is passed as text, so the receiver can also read keys that this
        // class does not turn into fields.
        intent.putExtra(PARAMS_FROM_INVOKER, mConfigObject.toString());
        if (mMotionWeight != null) {
            intent.putExtra(BAS_LIVE_MOTION_WEIGHT, getMotionWeight());
        }
        return intent;
    }

    /**
     * 获取动作个数
     * <p/>
     * 取值范围为1~4
     *
     * @return 动作个数
     */
    public int getMotionCount() {
        return mMotionCount;
    }

    /**
     * 获取动作超时时间，单位（秒）
     *
     * @return 动作超时时间
     */
    public int getMotionTimeOut() {
        return mMotionTimeOut;
    }

    /**
     * 是否录像
     *
     * @return 是否录像
     */
    public boolean isRecoding() {
        return mIsRecoding;
    }

    /**
     * 录像时长，单位（秒）
     *
     * @return 录像时长
     */
    public int getRecordDuration() {
        return mRecordDuration;
    }

    /**
     * 是否开启声音提示
     *
     * @return 是否开启声音提示
     */
    public boolean isSoundEnable() {
        return mIsSoundEnable;
    }

    /**
     * 是否开启倒计时对齐功能
     *
     * @return
     */
    public boolean isAlignCountDownEnable() {
        return mAlignCountDownEnable;
    }

    /**
     * 各动作权重
     *
     * @return 权重数组
     */
    public int[] getMotionWeight() {
        // Returns the internal array itself, or null when no weights were configured, so changes
        // the caller makes to it change this config.
        return mMotionWeight;
    }

    /**
     * 获取摄像头位置
     *
     * @return 摄像头位置，默认为1
     */
    public int getCameraFacing() {
        return mCameraFacing;
    }

    /**
     * 获取正方向
     *
     * @return 正方向，默认为0
     */
    public int getOrientation() {
        return mOrientation;
    }
}
