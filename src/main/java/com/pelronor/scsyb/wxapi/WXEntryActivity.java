/*
 * Receives the WeChat SDK callback for this app and turns each share or auth response into a local
 * broadcast. onCreate reads the app id from the "weiXin" third-party config and builds the IWXAPI.
 * It then hands the launching intent to handleIntent, which calls back into onReq or onResp on
 * this instance. onResp packs the result into JSON under the extra "devicedata", sends it with
 * action "share" or "auth", and then finishes the activity.
 */
package com.pelronor.scsyb.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private IWXAPI api;
	private BaseResp bresp = null;
	private String weixinAppId = null;
	private int WXAPI_SHARE = 2;
	private int WXAPI_AUTH = 1;
	@Override
    protected void onCreate(Bundle savedInstanceState) {

		String wxConfig = MDModlueUtil.getThirdConfigInfo("weiXin",this);
		if (!TextUtils.isEmpty(wxConfig)) {
			try {
				JSONObject cObject = new JSONObject(wxConfig);
				// If the config is empty, is not JSON, or lacks "apiKey", weixinAppId stays null
				// and that null is what createWXAPI receives.
				weixinAppId = cObject.getString("apiKey");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
        api = WXAPIFactory.createWXAPI(this, weixinAppId, true);

        api.handleIntent(getIntent(), this);
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp != null) {
			bresp= resp;
		}
		MDModlueUtil.log("!!!!!!!+++resp" + resp.getType());
		MDModlueUtil.log("!!!!!!!+++resp" + resp.errCode);
		// resp.getType() is compared with the two fields above. A matching share reply carries
		// "status" true only when errCode equals ERR_OK, plus the raw errCode under "code".
		if (resp.getType() == WXAPI_SHARE) {
			try {
				JSONObject data = new JSONObject();
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					data.put("status", true);
				} else {
					data.put("status", false);
				}
				data.put("code", resp.errCode);
				Intent intent = new Intent("share");
				intent.putExtra("devicedata", data.toString());
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			} catch (Exception e) {
			
			}
	
		} else if (resp.getType() == WXAPI_AUTH) {
			try {
				JSONObject data = new JSONObject();
				// The auth response is cast before errCode is checked. The login code is added
				// only on success, so a success with code "abc" sends
				// {"status":true,"code":"abc","errCode":<errCode>}.
				String code = ((SendAuth.Resp) resp).code;
				if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
					data.put("status", true);
					data.put("code", code);
				} else {
					data.put("status", false);
				}
				data.put("errCode", resp.errCode);
				Intent intent = new Intent("auth");
				intent.putExtra("devicedata", data.toString());
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			} catch (Exception e) {

			}

		}
		// The activity finishes after any response type, including types that match neither
		// branch.
		this.finish();
	}
	
	

}
