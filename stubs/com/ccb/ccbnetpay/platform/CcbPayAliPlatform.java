/*
 * Stand-in for the bank pay SDK's Ali platform (billing SDK, not served here; see Platform).
 */
package com.ccb.ccbnetpay.platform;

public class CcbPayAliPlatform extends Platform {

    CcbPayAliPlatform(Builder builder) {
        super(builder, "Ali");
    }

    public static class Builder extends Platform.Builder<Builder> {
        @Override
        public CcbPayAliPlatform build() {
            return new CcbPayAliPlatform(this);
        }
    }
}
