/*
 * Builds, once at class initialization, a JavaScript bootstrap that installs a `window.md` object
 * in a page and routes each of its API calls to the native `mdDispatcher` object. A static block
 * assembles the script in a StringBuilder. It combines fixed helper code with app and device
 * values read at that moment from the loaded configuration and `MDNativeUtils`. The finished text
 * is stored in `initScript`. Four small lifecycle scripts call a page's view hooks only when the
 * page has defined them.
 */
package com.pelronor;

import android.content.Context;

import com.pelronor.hybird.md.engine.context.MDApplication;
import com.pelronor.hybird.md.engine.entity.ConfigInfo;
import com.pelronor.hybird.md.engine.util.MDConfigLoad;
import com.pelronor.hybird.md.engine.util.MDConstants;
import com.pelronor.hybird.md.engine.util.MDNativeUtils;

import org.json.JSONObject;

/**
 * Holds only static script strings, so every user shares the same text and no instance state is
 * needed.
 */
public class MdScriptInjector {

    /**
     * Each lifecycle script tests for its window handler before calling it, so running it on a
     * page without that hook does nothing instead of throwing a ReferenceError.
     */
    public static String onViewCreateScript = "if(window.onViewCreate){window.onViewCreate();}";
    public static String onViewOpenScript = "if(window.onViewOpen){window.onViewOpen();}";
    public static String onViewCloseScript = "if(window.onViewClose){window.onViewClose();}";
    public static String onViewDestroyScript = "if(window.onViewDestroy){window.onViewDestroy();}";
    /**
     * Stays null until the static block below finishes, and is then fixed for the life of the
     * class loader.
     */
    public static String initScript;
    public static String pendingScript;

    static {
        // Runs once per class load, so device and config values baked in here are not refreshed if
        // they change later.
        StringBuilder sb = new StringBuilder();
        // The `javascript:` prefix makes the whole string usable as a URL passed to a WebView, and
        // the wrapping function keeps the helpers private.
        sb.append("javascript:(function(window){");
        // Returning early when `window.md` already exists makes a second injection a no-op, so the
        // first callback table and id counter survive.
        sb.append("if(window.md){");
        sb.append(" return ;");
        sb.append("}");
        // Maps numeric callback ids to page functions, so native code can later find a callback by
        // the id it was handed.
        sb.append("var mdcallbacks = {};");
        // Callback ids start at 100 and only grow, so each registered function gets a distinct key
        // within one page.
        sb.append("var racode = 100;");
        sb.append("var m = {};");
        // Turns up to two JavaScript arguments into the native call `(navObj, navMethod, param,
        // cbId)`. An object argument becomes a JSON string and a function becomes a registered
        // callback id. Either slot stays null when that argument is absent.
        sb.append("m.mdp = function(navObj, navMethod, args,isStr) {");
        sb.append("var l = args.length;");
        // Calls with three or more arguments return undefined without ever reaching native code.
        sb.append("if (l > 2)return;");
        sb.append("var p = null, cb = null, callback,a1 = null;");
        // With a single argument it is either the parameter object or the callback, never both.
        sb.append("if(l == 1){");
        sb.append("a1 = args[0];");
        // `typeof null` is also 'object', so a null argument is sent as the string "null", and
        // arrays are stringified the same way.
        sb.append("if (typeof (a1) == 'object') {");
        sb.append("p = JSON.stringify(a1);");
        sb.append("} else if(typeof (a1) == 'function') {");
        sb.append("cb = makeCbGuid();");
        sb.append("mdcallbacks[cb] = a1;");
        sb.append("};");
        // With two arguments the first must be an object and the second a function; values of
        // other types are silently sent as null.
        sb.append("}else if(l == 2){");
        sb.append("a1 = args[0];");
        sb.append("if (typeof (a1) == 'object') {p = JSON.stringify(a1);}");
        sb.append("callback = args[1];");
        sb.append("if (typeof (callback) == 'function') {");
        sb.append("cb = makeCbGuid();");
        sb.append("mdcallbacks[cb] = callback;");
        sb.append("}");
        sb.append("};");
        // Called synchronously, so a native method can return a value straight to the page in
        // addition to any later callback.
        sb.append("var tem = mdDispatcher.dispatch(navObj, navMethod, p, cb);");
        // Getters such as `deviceId` pass true here to get the raw native string back without any
        // JSON parsing.
        sb.append("if(isStr) return tem;");
        sb.append("return paseJson(tem);");
        sb.append("};");
        // Post-increment returns the current value, so the first callback gets 100, the next 101,
        // and so on.
        sb.append("function makeCbGuid() {return racode++};");
        sb.append("function paseJson(ret){");
        // Only a string starting with '{' is parsed, e.g. '{"a":1}' becomes the object {a:1},
        // while 'ok', '[1]' or an empty result are returned unchanged.
        sb.append("if (ret && (ret.indexOf('{') == 0)) {return JSON.parse(ret);};");
        sb.append("return ret;");
        sb.append("};");
        // Native code calls this with the id from `mdp`; both the result and the error go through
        // `paseJson` before the page callback receives them, and an unknown id is ignored.
        sb.append("m.callByMDNativie = function(guid, ret, err) {");
        sb.append("var callback = mdcallbacks[guid];");
        sb.append("if (callback) {callback(paseJson(ret), paseJson(err));}");
        sb.append("};");
        // Lets native code add or replace a property on `md` after injection, parsing JSON-object
        // strings the same way as call results.
        sb.append("m.setmdpinfo = function(property, ret) {");
        sb.append("m[property] = paseJson(ret);");
        sb.append("};");
        // Reading the configuration here requires `MDApplication` to hold a context before this
        // class is first touched.
        Context context = MDApplication.getContext();
        ConfigInfo configInfo = MDConfigLoad.loadConfigInfo(context);
        //app相关
        sb.append("m.appId=").append(JSONObject.quote(configInfo.appInfo != null ? configInfo.appInfo.id :"loader")).append(";");
        sb.append("m.appName=").append(JSONObject.quote(configInfo.appInfo != null ? configInfo.appInfo.appName:"loader")).append(";");
        sb.append("m.appVersion=").append(JSONObject.quote(configInfo.appInfo != null ? configInfo.appInfo.version:"1.0.0")).append(";");
        sb.append("m.releaseTime=").append(JSONObject.quote(configInfo.appInfo != null ? configInfo.appInfo.releaseTime :"")).append(";");
        // These values are wrapped in single quotes as they stand, unlike the quoted app fields
        // above, so they are inserted without escaping.
        sb.append("m.systemType='").append("android").append("';");//系统环境
        sb.append("m.systemVersion='").append(MDNativeUtils.getOsVersion()).append("';");
        sb.append("m.engineVersion='").append("2.0.9_20170120_01").append("';");
        //deviceApi
        sb.append("m.deviceId=function(){return m.mdp('md','deviceId',arguments,true)};");
        sb.append("m.getDeviceByUUId=function(){return m.mdp('md','getDeviceByUUId',arguments,true)};");
        sb.append("m.devices=function(){return m.mdp('md','devices',arguments,true)};");
        sb.append("m.deviceModel='").append(MDNativeUtils.getMoblileType()).append("';");//手机型号
        sb.append("m.operator=").append(JSONObject.quote(MDNativeUtils.getOperator(context))).append(";");//运营商
        sb.append("m.connectionType='").append(MDNativeUtils.getConnectionType(context)).append("';");//连接类型
        // Screen and bar sizes are appended as bare numbers, so the page sees numeric properties
        // rather than strings.
        sb.append("m.screenWidth=").append(MDNativeUtils.getScreenWidth(context)).append(";");//屏幕宽度
        sb.append("m.screenHeight=").append(MDNativeUtils.getScreenHeight(context)).append(";");
        sb.append("m.statusBarHeight=").append(MDNativeUtils.getStatusBarHeight(context)).append(";");
        // The page navigation bar height is a fixed 50 and does not come from the device or the
        // config.
        sb.append("m.navBarHeight=").append(50).append(";");//app页面顶部导航条
        sb.append("m.navigationBarHeight=").append(MDConstants.NAVIGATIONBAR_BAR_HEIGHT).append(";");
        // These settings are appended as their Java string form with no quotes, so the page
        // receives them as JavaScript literals or expressions.
        sb.append("m.statusBarAppearance=").append(configInfo.appSetting.statusBarAppearance).append(";");
        sb.append("m.navigationBarAppearance=").append(configInfo.appSetting.navigationBarAppearance).append(";");
        sb.append("m.navigationBarTransparent=").append(configInfo.appSetting.navigationBarTransparent).append(";");
        sb.append("m.isDeveloperModel=function(){return m.mdp('md','isDeveloperModel',arguments,true)};");
        sb.append("m.isAdbEnable=function(){return m.mdp('md','isAdbEnable',arguments,true)};");
        //core
        sb.append("m.getFocus=function(){return m.mdp('md','getFocus',arguments,true)};");
        // Calls without the `isStr` flag have their synchronous result passed through `paseJson`,
        // so JSON-object replies arrive as objects.
        sb.append("m.setScreenOrientation=function(){return m.mdp('md','setScreenOrientation',arguments)};");
        sb.append("m.openWin=function(){return m.mdp('md','openWin',arguments)};");
        sb.append("m.closeWin=function(){return m.mdp('md','closeWin',arguments)};");
        sb.append("m.closeToWin=function(){return m.mdp('md','closeToWin',arguments)};");
        sb.append("m.setWinAttr=function(){return m.mdp('md','setWinAttr',arguments)};");
        sb.append("m.addEventListener=function(){return m.mdp('md','addEventListener',arguments)};");
        sb.append("m.sendEvent=function(){return m.mdp('md','sendEvent',arguments)};");
        sb.append("m.removeEventListener=function(){return m.mdp('md','removeEventListener',arguments)};");
        sb.append("m.getEventList=function(){return m.mdp('md','getEventList',arguments)};");
        sb.append("m.openFrame=function(){return m.mdp('md','openFrame',arguments)};");
        sb.append("m.toast=function(){return m.mdp('md','toast',arguments)};");
        sb.append("m.bringFrameToFront=function(){return m.mdp('md','bringFrameToFront',arguments)};");
        sb.append("m.sendFrameToBack=function(){return m.mdp('md','sendFrameToBack',arguments)};");
        sb.append("m.closeFrame=function(){return m.mdp('md','closeFrame',arguments)};");
        sb.append("m.setFrameAttr=function(){return m.mdp('md','setFrameAttr',arguments)};");
        sb.append("m.doFrameAnimation=function(){return m.mdp('md','doFrameAnimation',arguments)};");
        sb.append("m.openFrameGroup=function(){return m.mdp('md','openFrameGroup',arguments)};");
        sb.append("m.closeFrameGroup=function(){return m.mdp('md','closeFrameGroup',arguments)};");
        sb.append("m.setFrameGroupAttr=function(){return m.mdp('md','setFrameGroupAttr',arguments)};");
        sb.append("m.setFrameGroupIndex=function(){return m.mdp('md','setFrameGroupIndex',arguments)};");
        //uiApi
        sb.append("m.alert=function(){return m.mdp('md','alert',arguments)};");
        sb.append("m.permissionAlert=function(){return m.mdp('md','permissionAlert',arguments)};");
        sb.append("m.confirm=function(){return m.mdp('md','confirm',arguments)};");
        sb.append("m.prompt=function(){return m.mdp('md','prompt',arguments)};");
        sb.append("m.actionSheet=function(){return m.mdp('md','actionSheet',arguments)};");
        sb.append("m.showProgress=function(){return m.mdp('md','showProgress',arguments)};");
        sb.append("m.hideProgress=function(){return m.mdp('md','hideProgress',arguments)};");
        sb.append("m.openPicker=function(){return m.mdp('md','openPicker',arguments)};");
        //netApi
        sb.append("m.ajax=function(){return m.mdp('md','ajax',arguments)};");
        sb.append("m.cancelAjax=function(){return m.mdp('md','cancelAjax',arguments)};");
        sb.append("m.download=function(){return m.mdp('md','download',arguments)};");
        sb.append("m.cancelDownload=function(){return m.mdp('md','cancelDownload',arguments)};");
        sb.append("m.removeLaunchView=function(){return m.mdp('md','removeLaunchView',arguments)};");
        sb.append("m.execScript=function(){return m.mdp('md','execScript',arguments)};");
        sb.append("m.sendLocalNotification=function(){return m.mdp('md','sendLocalNotification',arguments)};");
        sb.append("m.cancelLocalNotification=function(){return m.mdp('md','cancelLocalNotification',arguments)};");
        sb.append("m.closeKeyboard=function(){return m.mdp('md','closeKeyboard',arguments)};");
        sb.append("m.setWebviewJSStatus=function(){return m.mdp('md','setWebviewJSStatus',arguments)};");
        //storageApi
        sb.append("m.setPrefs=function(){return m.mdp('md','setPrefs',arguments)};");
        // `getPrefs` asks for the raw string, so a stored value that looks like JSON is not parsed
        // automatically.
        sb.append("m.getPrefs=function(){return m.mdp('md','getPrefs',arguments,true)};");
        sb.append("m.removePrefs=function(){return m.mdp('md','removePrefs',arguments)};");
        sb.append("m.openDatabase=function(){return m.mdp('md','openDatabase',arguments)};");
        sb.append("m.closeDatabase=function(){return m.mdp('md','closeDatabase',arguments)};");
        sb.append("m.openDatabaseAsyn=function(){return m.mdp('md','openDatabaseAsyn',arguments)};");
        sb.append("m.closeDatabaseAsyn=function(){return m.mdp('md','closeDatabaseAsyn',arguments)};");
        sb.append("m.executeSql=function(){return m.mdp('md','executeSql',arguments)};");
        sb.append("m.transaction=function(){return m.mdp('md','transaction',arguments)};");
        sb.append("m.selectSql=function(){return m.mdp('md','selectSql',arguments)};");
        //fsApi
        sb.append("m.getSystemFilePath=function(){return m.mdp('md','getSystemFilePath',arguments)};");
        sb.append("m.unZip=function(){return m.mdp('md','unZip',arguments)};");
        //permission
        sb.append("m.checkApiPermiss=function(){return m.mdp('md','checkApiPermiss',arguments)};");
        sb.append("m.requireApiPermiss=function(){return m.mdp('md','requireApiPermiss',arguments)};");
        sb.append("m.setNotRequireApiPermiss=function(){return m.mdp('md','setNotRequireApiPermiss',arguments)};");
        //launcher
        sb.append("m.saveSplash=function(){return m.mdp('md','saveSplash',arguments)};");
        sb.append("m.forwardToSettings=function(){return m.mdp('md','forwardToSettings',arguments)};");
        sb.append("m.startLocation=function(){return m.mdp('md','startLocation',arguments)};");//开始定位
        sb.append("m.stopLocation=function(){return m.mdp('md','stopLocation',arguments)};");//停止定位
        sb.append("m.getAddress=function(){return m.mdp('md','getAddress',arguments)};");//逆地理编码获取位置信息
        //appControlApi
        sb.append("m.call=function(){return m.mdp('md','call',arguments)};");
        sb.append("m.sms=function(){return m.mdp('md','sms',arguments)};");
        sb.append("m.mail=function(){return m.mdp('md','mail',arguments)};");
        sb.append("m.getSchemeURLRealPath=function(){return m.mdp('md','getSchemeURLRealPath',arguments)};");
        //systemApi
        sb.append("m.setStatusBarStyle=function(){return m.mdp('md','setStatusBarStyle',arguments)};");//设置状态栏样式
        sb.append("m.locationServicesEnabled=function(){return m.mdp('md','locationServicesEnabled',arguments)};");//检测定位服务是否可用
        sb.append("m.getApn=function(){return m.mdp('md','getApn',arguments)};");//获取APN信息
        //appApi
        sb.append("m.installApp=function(){return m.mdp('md','installApp',arguments)};");//安装app
        sb.append("m.openApp=function(){return m.mdp('md','openApp',arguments)},");//打开app
        sb.append("m.appIsInstalled=function(){return m.mdp('md','appIsInstalled',arguments)};");//app是否安装
        sb.append("m.rebootApp=function(){return m.mdp('md','rebootApp',arguments)};");//重启app
        sb.append("m.moveTaskToBack=function(){return m.mdp('md','moveTaskToBack',arguments)};");//最小化app
        sb.append("m.closeApp=function(){return m.mdp('md','closeApp',arguments)};");//关闭app
        sb.append("m.setAppResult=function(){return m.mdp('md','setAppResult',arguments)};");
        //media
        sb.append("m.getMedia=function(){return m.mdp('md','getMedia',arguments)};");//获取媒体
        sb.append("m.saveMediaToAlbum=function(){return m.mdp('md','saveMediaToAlbum',arguments)};");//保存媒体文件到相册
        sb.append("m.savePictureToAlbum=function(){return m.mdp('md','savePictureToAlbum',arguments)};");//保存html重图片到相册
        sb.append("m.startRecord=function(){return m.mdp('md','startRecord',arguments)};");//开始录音
        sb.append("m.stopRecord=function(){return m.mdp('md','stopRecord',arguments)};");//结束录音
        sb.append("m.startPlay=function(){return m.mdp('md','startPlay',arguments)};");//播放音频
        sb.append("m.setPlayMode=function(){return m.mdp('md','setPlayMode',arguments)};");
        sb.append("m.stopPlay=function(){return m.mdp('md','stopPlay',arguments)};");
        sb.append("m.openVideo=function(){return m.mdp('md','openVideo',arguments)};");//播放视频
        //webView
        sb.append("m.canGoBack=function(){return m.mdp('md','canGoBack',arguments)};");//是否可以向后跳转
        sb.append("m.goBack=function(){return m.mdp('md','goBack',arguments)};");//后退
        sb.append("m.canGoForward=function(){return m.mdp('md','canGoForward',arguments)};");
        sb.append("m.goForward=function(){return m.mdp('md','goForward',arguments)};");
        //md_shortcutApi
        sb.append("m.getAppIcon=function(){return m.mdp('md','getAppIcon',arguments)};");//获取应用图标
        //cookie
        sb.append("m.cleanCookie=function(){return m.mdp('md','cleanCookie',arguments)};");//清除cookie
        //trace
        sb.append("m.startMethodTracing=function(){return m.mdp('md','startMethodTracing',arguments)};");//开始记录
        sb.append("m.stopMethodTracing=function(){return m.mdp('md','stopMethodTracing',arguments)};");//结束并生成HTML
        //notification
        sb.append("m.setAppIconBadge=function(){return m.mdp('md','setAppIconBadge',arguments)};");//修改图标未读数量
        //brightness
        sb.append("m.setBrightness=function(){return m.mdp('md','setBrightness',arguments)};");
        // `window.md` is assigned only after every member is defined, so the guard at the top
        // never sees a partly built object.
        sb.append("window.md = m;})(window)");
        // Every later injection uses this same string, including the device values captured above.
        initScript = sb.toString();
    }
}
