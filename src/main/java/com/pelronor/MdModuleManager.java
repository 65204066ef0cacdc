/*
 * Resolves page module calls by name: getMethod finds the class configured for navObj and a public
 * (String, String) method on it, and invoke runs that method on an instance created on first use
 * and cached per manager. Errors from lookup, construction or the call itself go to the registered
 * ErrorCallback, or to the stack trace when none is registered, and invoke then returns null.
 * clean releases every cached module and empties the cache, so the next call builds new instances.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 按 config.json 的 modules（navObj -> 类名）找到模块，每个页面每个模块一个实例
 */
public class MdModuleManager {
    private final Context context;
    private final MDWebview webview;
    private final Map<String, MDModule> modules = new HashMap<>();

    public MdModuleManager(Context context, MDWebview webview) {
        this.context = context;
        this.webview = webview;
    }

    private Class<?> getModuleClass(String navObj) {
        // The config is read on every lookup; a missing modules map or an unknown navObj gives
        // null.
        Map<String, String> names = MDConfigLoad.loadConfigInfo(context).modules;
        String className = names == null ? null : names.get(navObj);
        if (className == null) return null;
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            MDModlueUtil.log("模块不存在:" + className);
            return null;
        }
    }

    /**
     * 模块的 public 方法 navMethod(String param, String callbackId)，没有时为 null
     */
    public Method getMethod(String navObj, String navMethod) {
        Class<?> clazz = getModuleClass(navObj);
        if (clazz == null) return null;
        try {
            return clazz.getMethod(navMethod, String.class, String.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public Class getReturnType(Method method) {
        return method.getReturnType();
    }

    private MDModule getModule(String navObj) throws Exception {
        MDModule module = modules.get(navObj);
        if (module == null) {
            // Modules need a public (Context, MDWebview) constructor. If navObj has no class,
            // getModuleClass returns null and this line throws NullPointerException, which invoke
            // reports.
            module = (MDModule) getModuleClass(navObj).getConstructor(Context.class, MDWebview.class).newInstance(context, webview);
            modules.put(navObj, module);
        }
        return module;
    }

    public Object invoke(String navObj, Method method, String param, String callback) {
        try {
            return method.invoke(getModule(navObj), param, callback);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The module's own exception is unwrapped so the handler sees the real cause; a cause
            // that is an Error stays wrapped in the InvocationTargetException.
            handleError(cause instanceof Exception ? (Exception) cause : e);
        } catch (Exception e) {
            handleError(e);
        }
        return null;
    }

    private void handleError(Exception e) {
        ErrorCallback handler = ErrorHandlerRegistry.getHandler();
        if (handler != null) {
            handler.onError(e);
        } else {
            e.printStackTrace();
        }
    }

    public void clean() {
        for (MDModule module : modules.values()) {
            module.clean();
        }
        modules.clear();
    }
}
