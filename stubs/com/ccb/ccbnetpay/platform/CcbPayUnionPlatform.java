/*
 * Stand-in for the bank pay SDK's Union platform (billing SDK, not served here; see Platform).
 */
package com.ccb.ccbnetpay.platform;

public class CcbPayUnionPlatform extends Platform {

    CcbPayUnionPlatform(Builder builder) {
        super(builder, "Union");
    }

    public static class Builder extends Platform.Builder<Builder> {
        @Override
        public CcbPayUnionPlatform build() {
            return new CcbPayUnionPlatform(this);
        }
    }
}
