/*
 * Stand-in for the bank pay SDK's own-app/H5 platform (billing SDK, not served here; see Platform).
 */
package com.ccb.ccbnetpay.platform;

public class CcbPayPlatform extends Platform {

    CcbPayPlatform(Builder builder) {
        super(builder, String.valueOf(builder.payStyle));
    }

    public static class Builder extends Platform.Builder<Builder> {
        PayStyle payStyle = PayStyle.APP_OR_H5_PAY;

        public Builder setPayStyle(PayStyle payStyle) {
            this.payStyle = payStyle;
            return this;
        }

        @Override
        public CcbPayPlatform build() {
            return new CcbPayPlatform(this);
        }
    }
}
