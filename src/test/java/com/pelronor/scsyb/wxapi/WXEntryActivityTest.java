/*
 * Tests that WXEntryActivity turns WeChat SDK responses into local broadcasts, and that
 * BroadCastTool sends them: listen records each broadcast as its action and devicedata text.
 * deliver passes a response through the SDK's MMessageActV2 channel, then builds the activity from
 * the intent that channel started.
 */
package com.pelronor.scsyb.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelronor.hybird.module.wx.BroadCastTool;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries are "action devicedata", in arrival order.
     */
    private final List<String> received = new ArrayList<>();

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction() + " " + intent.getStringExtra("devicedata"));
            }
        }, filter);
    }

    /** WeChat hands a response to the app's WXEntryActivity the way its SDK channel does. */
    private WXEntryActivity deliver(BaseResp resp) {
        Bundle bundle = new Bundle();
        // toBundle writes the response fields that the activity's SDK handler reads back.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=wx00000000000000aa";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        // Robolectric records the started intent instead of launching it; it is taken here to
        // build the activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        // LocalBroadcastManager delivers through the main looper, so idling it runs the receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void shareAndAuthResponsesBecomeLocalBroadcasts() throws Exception {
        listen("share", "auth");
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        // ERR_USER_CANCEL is -2: status false, code -2 expected.
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        deliver(share);
        SendAuth.Resp auth = new SendAuth.Resp();
        // errCode is left at 0, so the broadcast has status true and the code.
        auth.code = "c0de";
        deliver(auth);
        SendAuth.Resp denied = new SendAuth.Resp();
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // ERR_AUTH_DENIED is -4; the code is left out of the broadcast although it was set.
        denied.code = "ignored";
        deliver(denied);

        assertEquals(3, received.size());
        assertEquals("share", received.get(0).split(" ")[0]);
        // split(" ") works because the JSON text holds no spaces.
        JSONObject shared = new JSONObject(received.get(0).split(" ")[1]);
        assertFalse(shared.getBoolean("status"));
        assertEquals(-2, shared.getInt("code"));
        // Compared as exact text, so key order matters.
        assertEquals("auth {\"status\":true,\"code\":\"c0de\",\"errCode\":0}", received.get(1));
        assertEquals("auth {\"status\":false,\"errCode\":-4}", received.get(2));
    }

    @Test
    public void broadCastToolSendsDevicedataLocally() throws Exception {
        listen("state");
        HashMap<String, Object> map = new HashMap<>();
        map.put("online", true);
        // A HashMap and a JSONObject both go out as JSON text in devicedata.
        BroadCastTool.sendBoradcast(map, app, "state");
        BroadCastTool.sendBoradcast(new JSONObject().put("level", 3), app, "state");
        shadowOf(Looper.getMainLooper()).idle();
        // One idle delivers both, in send order.
        assertEquals("[state {\"online\":true}, state {\"level\":3}]", received.toString());
    }
}
