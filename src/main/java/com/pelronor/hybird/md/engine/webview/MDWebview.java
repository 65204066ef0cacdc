package com.pelronor.hybird.md.engine.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelronor.MdModuleManager;
import com.pelronor.MdScriptInjector;
import com.pelronor.MdWebChromeClient;

import org.json.JSONObject;

/**
 * 显示应用页面的 WebView：页面加载完注入 window.md，prompt 调用交给 MdWebChromeClient
 */
public class MDWebview extends WebView {
    private final MdModuleManager mdModuleManager;
    private int progress;

    @SuppressLint("SetJavaScriptEnabled")
    public MDWebview(Context context) {
        super(context);
        mdModuleManager = new MdModuleManager(context, this);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebChromeClient(new MdWebChromeClient());
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.loadUrl(MdScriptInjector.initScript);
            }
        });
    }

    public MdModuleManager getMdModleManager() {
        return mdModuleManager;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * 在页面中执行 md.callByMDNativie(callbackId, ret, err)
     */
    public void callByMDNativie(String callbackId, String ret, String err) {
        evaluateJavascript("md.callByMDNativie(" + quote(callbackId) + "," + quote(ret) + "," + quote(err) + ")", null);
    }

    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }
}
