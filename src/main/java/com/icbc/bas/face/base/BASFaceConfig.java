/*
 * Extends the base liveness configuration with three more settings: a tips switch, a face-tips
 * switch and a language code. They are read from the same parsed JSON object after the base
 * constructor has run, and are added as extras after the base ones.
 */
package com.icbc.bas.face.base;

import android.content.Intent;

/**
 * 活体检测所需要的配置信息
 */
public class BASFaceConfig extends BASFaceBaseConfig {

    /**
     * 默认为开启提示
     */
    public static final int DEFAULT_TIPS_SWITCH = 1;

    /**
     * 默认为开启人脸提示
     */
    public static final int DEFAULT_FACETIPS_SWITCH = 1;

    /**
     * 默认语言
     */
    public static final int DEFAULT_LIVE_LANGUAGE = 0;

    /**
     * 提示开关
     */
    public static final String BAS_LIVE_TIPS_ENABLE = "tipsEnable";

    /**
     * 人脸检测提示开关
     */
    public static final String BAS_LIVE_FACETIPS_ENABLE = "faceTipsEnable";

    /**
     * 语言
     */
    public static final String BAS_LIVE_LANGUAGE = "language";

    /**
     * 是否开启提示，true：提示，false：不提示
     */
    private boolean mIsTipsEnable;

    /**
     * 是否开启人脸提示，true：提示，false：不提示
     */
    private boolean mIsFaceTipsEnable;

    /**
     * 语言的选择
     */
    private int mLanguage;

    public BASFaceConfig(final String userConfig) {
        super(userConfig);

        // The base class reads input that fails to parse as an empty object, so these fields take
        // their defaults as well.
        if (mConfigObject != null) {
            // Both switches default to on, and as in the base class any non-zero integer counts as
            // enabled.
            mIsTipsEnable = mConfigObject.optInt(BAS_LIVE_TIPS_ENABLE, DEFAULT_TIPS_SWITCH) != 0;
            mIsFaceTipsEnable = mConfigObject.optInt(BAS_LIVE_FACETIPS_ENABLE,
                    DEFAULT_FACETIPS_SWITCH) != 0;
            // The language stays a raw integer code, 0 by default, and is passed on unchanged.
            mLanguage = mConfigObject.optInt(BAS_LIVE_LANGUAGE, DEFAULT_LIVE_LANGUAGE);
        }
    }

    /**
     * 是否开启提示
     *
     * @return 是否开启提示
     */
    public boolean isTipsEnable() {
        return mIsTipsEnable;
    }

    /**
     * 是否开启人脸提示
     *
     * @return 是否开启人脸提示
     */
    public boolean isFaceTipsEnable() {
        return mIsFaceTipsEnable;
    }

    /**
     * 活体检测语言
     *
     * @return 语言
     */
    public int getLiveLangeuage() {
        return mLanguage;
    }

    @Override
    public Intent setupConfig(final Intent intent) {
        // The base extras are written first, then the three settings of this class are added to
        // the same Intent.
        super.setupConfig(intent);
        intent.putExtra(BAS_LIVE_TIPS_ENABLE, isTipsEnable());
        intent.putExtra(BAS_LIVE_FACETIPS_ENABLE, isFaceTipsEnable());
        intent.putExtra(BAS_LIVE_LANGUAGE, getLiveLangeuage());
        return intent;
    }
}
