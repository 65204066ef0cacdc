/*
 * Stand-in for the bank pay SDK's Wechat platform (billing SDK, not served here; see Platform).
 */
package com.ccb.ccbnetpay.platform;

public class CcbPayWechatPlatform extends Platform {

    CcbPayWechatPlatform(Builder builder) {
        super(builder, "Wechat");
    }

    public static class Builder extends Platform.Builder<Builder> {
        @Override
        public CcbPayWechatPlatform build() {
            return new CcbPayWechatPlatform(this);
        }
    }
}
