/*
 * One WebView per window page or frame page, with JavaScript and DOM storage on. After each
 * finished load it injects MdScriptInjector.initScript and, if given, the page parameter, while
 * the mdDispatcher interface passes window.md calls to JSBridge. Each page owns its own
 * MdModuleManager and JSBridge, which release frees before destroying the view, and
 * callByMDNativie sends results back from any thread.
 */
package com.pelronor.hybird.md.engine.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelronor.JSBridgeDispatcher;
import com.pelronor.MdModuleManager;
import com.pelronor.MdScriptInjector;
import com.pelronor.MdWebChromeClient;
import com.pelronor.hybird.md.engine.bridge.JSBridge;

import org.json.JSONObject;

/**
 * 显示应用页面的 WebView：页面加载完注入 window.md，prompt 调用交给 MdWebChromeClient，
 * window.md 的调用经 mdDispatcher 交给 JSBridge
 */
public class MDWebview extends WebView {
    private final MdModuleManager mdModuleManager;
    private final JSBridge bridge;
    /** frame 名，窗口自己的页面为 null */
    private final String frameName;
    private int progress;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public MDWebview(Context context, String frameName, final String pageParam) {
        super(context);
        this.frameName = frameName;
        mdModuleManager = new MdModuleManager(context, this);
        bridge = new JSBridge(context, this);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebChromeClient(new MdWebChromeClient());
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished load, so the script is injected again after each
                // navigation.
                view.loadUrl(MdScriptInjector.initScript);
                if (pageParam != null) {
                    // Passed as a JavaScript string literal: pageParam {"a":1} becomes
                    // md.setmdpinfo('pageParam',"{\"a\":1}").
                    view.evaluateJavascript("md.setmdpinfo('pageParam'," + quote(pageParam) + ")", null);
                }
            }
        });
        // The page reaches dispatch as window.mdDispatcher.dispatch.
        addJavascriptInterface(new MdDispatcher(), "mdDispatcher");
    }

    /**
     * 页面的 mdDispatcher：navObj 为 md 时交给 JSBridgeDispatcher。结果方式 1 的动作在调用线程执行并直接返回结果，
     * 其余在主线程执行、经回调回答；出错时回调得到错误，方式 1 还返回 {"status":false,"msg":...}
     */
    public class MdDispatcher {
        @JavascriptInterface
        public String dispatch(String navObj, final String navMethod, final String params, final String callbackId) {
            // Any other navObj returns null and does nothing here.
            if (!"md".equals(navObj)) return null;
            // Direct-mode actions run on this background thread, so they must not touch views.
            if (JSBridgeDispatcher.getResultMode(navMethod) == 1) return run(navMethod, params, callbackId, true);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The qualifier is needed because the Runnable's own run() would otherwise be
                    // picked.
                    MdDispatcher.this.run(navMethod, params, callbackId, false);
                }
            });
            return null;
        }

        private String run(String action, String params, String callbackId, boolean direct) {
            try {
                return JSBridgeDispatcher.dispatch(bridge, action, params, callbackId);
            } catch (RuntimeException e) {
                // Falls back to toString when the message is null, giving text such as
                // java.lang.NullPointerException.
                String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                // The error always goes to the callback as well, even in direct mode.
                bridge.answer(callbackId, null, msg);
                return direct ? JSBridge.obj("status", false, "msg", msg) : null;
            }
        }
    }

    public MdModuleManager getMdModleManager() {
        return mdModuleManager;
    }

    public String getFrameName() {
        return frameName;
    }

    /** 关闭页面：释放模块和 JSBridge 占着的资源 */
    public void release() {
        // Modules and bridge are cleaned before destroy.
        mdModuleManager.clean();
        bridge.clean();
        destroy();
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * 在页面中执行 md.callByMDNativie(callbackId, ret, err)；不在主线程时转到主线程
     */
    public void callByMDNativie(String callbackId, String ret, String err) {
        // For example, callbackId "7", ret null and err "x" give md.callByMDNativie("7",null,"x").
        final String script = "md.callByMDNativie(" + quote(callbackId) + "," + quote(ret) + "," + quote(err) + ")";
        // evaluateJavascript has to run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    private static String quote(String value) {
        // JSONObject.quote escapes quotes, backslashes and control characters, producing a valid
        // JavaScript string literal.
        return value == null ? "null" : JSONObject.quote(value);
    }
}
