package com.pelronor.hybird.md.engine.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDWebPathUtil;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用窗口：一个显示 config.json 启动页的 MDWebview
 */
public class MDMainActivity extends FragmentActivity {
    protected MDWebview mWebview;
    private final List<MDModule> resultModules = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mWebview = new MDWebview(this);
        root.addView(mWebview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        mWebview.loadUrl(MDWebPathUtil.URL_PATH_WIDGET + MDConfigLoad.loadConfigInfo(this).content);
    }

    public MDWebview getWebview() {
        return mWebview;
    }

    /**
     * 模块请求了 Activity 结果
     */
    public void registerForResult(MDModule module) {
        if (!resultModules.contains(module)) {
            resultModules.add(module);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (MDModule module : new ArrayList<>(resultModules)) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        mWebview.getMdModleManager().clean();
        resultModules.clear();
        super.onDestroy();
    }
}
