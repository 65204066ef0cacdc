/*
 * Holds one payment order's values as a plain mutable bean. Each private field has a getter and
 * setter that pass the value straight through, with no checks, defaults or formatting. The
 * capitalized, underscored field names are used as they stand and differ from the accessor names.
 */
package com.pelronor.hybird.module.wx;

public class PayInfo {
    private String Appid;
    private String Body;
    private String Mch_id;
    private String Nonce_str;
    private String Out_trade_no;
    private String Spbill_create_ip;
    /**
     * Because this is an int, an unset fee reads 0 and can't be told apart from a fee set to zero,
     * while the other fields stay null until set.
     */
    private int Total_fee;
    private String Trade_type;

    public String getAppid() {
        return Appid;
    }

    public void setAppid(String appid) {
        Appid = appid;
    }

    public String getMch_id() {
        return Mch_id;
    }

    public void setMch_id(String mch_id) {
        Mch_id = mch_id;
    }

    public String getNonce_str() {
        return Nonce_str;
    }

    public void setNonce_str(String nonce_str) {
        Nonce_str = nonce_str;
    }

    public String getBody() {
        return Body;
    }

    public void setBody(String body) {
        Body = body;
    }

    public String getOut_trade_no() {
        return Out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        Out_trade_no = out_trade_no;
    }

    public int getTotal_fee() {
        return Total_fee;
    }

    public void setTotal_fee(int total_fee) {
        Total_fee = total_fee;
    }

    public String getSpbill_create_ip() {
        return Spbill_create_ip;
    }

    public void setSpbill_create_ip(String spbill_create_ip) {
        Spbill_create_ip = spbill_create_ip;
    }

    public String getTrade_type() {
        return Trade_type;
    }

    public void setTrade_type(String trade_type) {
        Trade_type = trade_type;
    }
}
