/*
 * Routes a JavaScript bridge call, named by an action string, to the matching JSBridge method,
 * passing args and statusId through unchanged. dispatch returns the bridge's string result for
 * actions that produce one and null for all others, including unknown actions. getResultMode
 * classifies the same names: the eighteen actions it maps to 1 are exactly those whose dispatch
 * case returns the bridge's value, and every other name gets 3. A caller can therefore check
 * getResultMode to learn whether dispatch will return a value or only null.
 */
package com.pelronor;

import com.pelronor.hybird.md.engine.bridge.JSBridge;

public final class JSBridgeDispatcher {

    /**
     * 调用JSBridge方法
     */
    public static String dispatch(JSBridge bridge, String action, String args, String statusId) {
        // A String switch compares with equals, so matching is case-sensitive, and "OpenWin" falls
        // through to the final return null. A null action throws NullPointerException before any
        // bridge method runs. Each case either returns the bridge value directly or calls the
        // bridge for its effect and then returns null explicitly, so no case falls into the next.
        switch (action) {
            // Returns the bridge's answer directly, and getResultMode gives this action 1.
            case "locationServicesEnabled":
                return bridge.locationServicesEnabled(args, statusId);
            // The window actions, openWin through setWinAttr, return null, so their outcomes never
            // reach the caller through this return value.
            case "openWin":
                bridge.openWin(args, statusId);
                return null;
            case "setScreenOrientation":
                bridge.setScreenOrientation(args, statusId);
                return null;
            case "closeToWin":
                bridge.closeToWin(args, statusId);
                return null;
            case "closeWin":
                bridge.closeWin(args, statusId);
                return null;
            case "setWinAttr":
                bridge.setWinAttr(args, statusId);
                return null;
            // The frame actions, openFrame through closeFrame, also return null, and each receives
            // the same args and statusId that dispatch was given.
            case "openFrame":
                bridge.openFrame(args, statusId);
                return null;
            case "setFrameAttr":
                bridge.setFrameAttr(args, statusId);
                return null;
            case "doFrameAnimation":
                bridge.doFrameAnimation(args, statusId);
                return null;
            case "bringFrameToFront":
                bridge.bringFrameToFront(args, statusId);
                return null;
            case "sendFrameToBack":
                bridge.sendFrameToBack(args, statusId);
                return null;
            case "closeFrame":
                bridge.closeFrame(args, statusId);
                return null;
            // The frame group actions return null as well, and getResultMode gives them 3.
            case "openFrameGroup":
                bridge.openFrameGroup(args, statusId);
                return null;
            case "closeFrameGroup":
                bridge.closeFrameGroup(args, statusId);
                return null;
            case "setFrameGroupIndex":
                bridge.setFrameGroupIndex(args, statusId);
                return null;
            case "setFrameGroupAttr":
                bridge.setFrameGroupAttr(args, statusId);
                return null;
            case "removeLaunchView":
                bridge.removeLaunchView(args, statusId);
                return null;
            case "startMethodTracing":
                bridge.startMethodTracing(args, statusId);
                return null;
            case "stopMethodTracing":
                bridge.stopMethodTracing(args, statusId);
                return null;
            case "execScript":
                bridge.execScript(args, statusId);
                return null;
            // Among the event actions, only getEventList returns a value; addEventListener,
            // getFocus, sendEvent and removeEventListener return null.
            case "addEventListener":
                bridge.addEventListener(args, statusId);
                return null;
            case "getFocus":
                bridge.getFocus(args, statusId);
                return null;
            case "sendEvent":
                bridge.sendEvent(args, statusId);
                return null;
            case "removeEventListener":
                bridge.removeEventListener(args, statusId);
                return null;
            case "getEventList":
                return bridge.getEventList(args, statusId);
            // Network transfers and their cancellations return null, so any result they produce
            // does not pass through dispatch.
            case "ajax":
                bridge.ajax(args, statusId);
                return null;
            case "cancelAjax":
                bridge.cancelAjax(args, statusId);
                return null;
            case "download":
                bridge.download(args, statusId);
                return null;
            case "cancelDownload":
                bridge.cancelDownload(args, statusId);
                return null;
            // sendLocalNotification returns the bridge string while cancelLocalNotification
            // returns null, so the two are classed 1 and 3.
            case "sendLocalNotification":
                return bridge.sendLocalNotification(args, statusId);
            case "cancelLocalNotification":
                bridge.cancelLocalNotification(args, statusId);
                return null;
            // Every dialog and progress action from toast through openPicker returns null.
            case "toast":
                bridge.toast(args, statusId);
                return null;
            case "permissionAlert":
                bridge.permissionAlert(args, statusId);
                return null;
            case "alert":
                bridge.alert(args, statusId);
                return null;
            case "confirm":
                bridge.confirm(args, statusId);
                return null;
            case "prompt":
                bridge.prompt(args, statusId);
                return null;
            case "actionSheet":
                bridge.actionSheet(args, statusId);
                return null;
            case "showProgress":
                bridge.showProgress(args, statusId);
                return null;
            case "hideProgress":
                bridge.hideProgress(args, statusId);
                return null;
            case "openPicker":
                bridge.openPicker(args, statusId);
                return null;
            // setPrefs and getPrefs both return the bridge value, but removePrefs returns null.
            case "setPrefs":
                return bridge.setPrefs(args, statusId);
            case "getPrefs":
                return bridge.getPrefs(args, statusId);
            case "removePrefs":
                bridge.removePrefs(args, statusId);
                return null;
            // openDatabase returns a value, whereas openDatabaseAsyn returns null.
            case "openDatabase":
                return bridge.openDatabase(args, statusId);
            case "openDatabaseAsyn":
                bridge.openDatabaseAsyn(args, statusId);
                return null;
            // closeDatabaseAsyn returns null here and, like openDatabaseAsyn, answers through the callback.
            case "closeDatabaseAsyn":
                bridge.closeDatabaseAsyn(args, statusId);
                return null;
            // The synchronous database actions closeDatabase, transaction, executeSql and
            // selectSql each return the bridge string and map to result mode 1.
            case "closeDatabase":
                return bridge.closeDatabase(args, statusId);
            case "transaction":
                return bridge.transaction(args, statusId);
            case "executeSql":
                return bridge.executeSql(args, statusId);
            case "selectSql":
                return bridge.selectSql(args, statusId);
            // The location actions and getAddress return null.
            case "startLocation":
                bridge.startLocation(args, statusId);
                return null;
            case "stopLocation":
                bridge.stopLocation(args, statusId);
                return null;
            case "getAddress":
                bridge.getAddress(args, statusId);
                return null;
            case "call":
                bridge.call(args, statusId);
                return null;
            case "sms":
                bridge.sms(args, statusId);
                return null;
            // The device queries, devices through isAdbEnable, all return the bridge string.
            case "devices":
                return bridge.devices(args, statusId);
            case "deviceId":
                return bridge.deviceId(args, statusId);
            case "getDeviceByUUId":
                return bridge.getDeviceByUUId(args, statusId);
            case "isDeveloperModel":
                return bridge.isDeveloperModel(args, statusId);
            case "isAdbEnable":
                return bridge.isAdbEnable(args, statusId);
            case "mail":
                bridge.mail(args, statusId);
                return null;
            // getSchemeURLRealPath returns its path string, but getSystemFilePath below returns
            // null.
            case "getSchemeURLRealPath":
                return bridge.getSchemeURLRealPath(args, statusId);
            case "installApp":
                bridge.installApp(args, statusId);
                return null;
            case "openApp":
                bridge.openApp(args, statusId);
                return null;
            case "getSystemFilePath":
                bridge.getSystemFilePath(args, statusId);
                return null;
            // appIsInstalled is the only app-management action here that returns a value;
            // installApp, openApp and rebootApp return null.
            case "appIsInstalled":
                return bridge.appIsInstalled(args, statusId);
            case "rebootApp":
                bridge.rebootApp(args, statusId);
                return null;
            // The media, recording and playback actions return null, including stopPlay, which
            // sits after the task actions rather than next to startPlay.
            case "getMedia":
                bridge.getMedia(args, statusId);
                return null;
            case "saveMediaToAlbum":
                bridge.saveMediaToAlbum(args, statusId);
                return null;
            case "savePictureToAlbum":
                bridge.savePictureToAlbum(args, statusId);
                return null;
            case "startRecord":
                bridge.startRecord(args, statusId);
                return null;
            case "stopRecord":
                bridge.stopRecord(args, statusId);
                return null;
            case "startPlay":
                bridge.startPlay(args, statusId);
                return null;
            case "setPlayMode":
                bridge.setPlayMode(args, statusId);
                return null;
            case "moveTaskToBack":
                bridge.moveTaskToBack(args, statusId);
                return null;
            case "closeApp":
                bridge.closeApp(args, statusId);
                return null;
            case "stopPlay":
                bridge.stopPlay(args, statusId);
                return null;
            case "openVideo":
                bridge.openVideo(args, statusId);
                return null;
            // canGoBack and canGoForward return null even though they are queries, so
            // getResultMode gives them 3 and no answer comes back through dispatch.
            case "canGoBack":
                bridge.canGoBack(args, statusId);
                return null;
            case "goBack":
                bridge.goBack(args, statusId);
                return null;
            case "canGoForward":
                bridge.canGoForward(args, statusId);
                return null;
            case "goForward":
                bridge.goForward(args, statusId);
                return null;
            case "getAppIcon":
                bridge.getAppIcon(args, statusId);
                return null;
            case "setAppIconBadge":
                bridge.setAppIconBadge(args, statusId);
                return null;
            case "setBrightness":
                bridge.setBrightness(args, statusId);
                return null;
            case "setStatusBarStyle":
                bridge.setStatusBarStyle(args, statusId);
                return null;
            case "setAppResult":
                bridge.setAppResult(args, statusId);
                return null;
            case "closeKeyboard":
                bridge.closeKeyboard(args, statusId);
                return null;
            case "unZip":
                bridge.unZip(args, statusId);
                return null;
            case "checkApiPermiss":
                bridge.checkApiPermiss(args, statusId);
                return null;
            case "requireApiPermiss":
                bridge.requireApiPermiss(args, statusId);
                return null;
            // setNotRequireApiPermiss returns a value, unlike checkApiPermiss and
            // requireApiPermiss.
            case "setNotRequireApiPermiss":
                return bridge.setNotRequireApiPermiss(args, statusId);
            case "saveSplash":
                bridge.saveSplash(args, statusId);
                return null;
            case "cleanCookie":
                bridge.cleanCookie(args, statusId);
                return null;
            case "forwardToSettings":
                bridge.forwardToSettings(args, statusId);
                return null;
            case "setWebviewJSStatus":
                bridge.setWebviewJSStatus(args, statusId);
                return null;
            case "getApn":
                bridge.getApn(args, statusId);
                return null;
        }
        // Reached only when no case matched, so an unknown action yields null.
        return null;
    }


    /**
     * Returns 1 for the actions whose dispatch case returns the bridge result, and 3 for every
     * other name, including unknown ones.
     */
    public static int getResultMode(String action) {
        // 3 is the default and stays for any action not listed below.
        int ret = 3;
        // Matching is case-sensitive as in dispatch, and a null action throws
        // NullPointerException.
        switch (action) {
            case "locationServicesEnabled":
            case "getEventList":
            case "sendLocalNotification":
            case "setPrefs":
            case "getPrefs":
            case "openDatabase":
            case "closeDatabase":
            case "transaction":
            case "executeSql":
            case "selectSql":
            case "devices":
            case "deviceId":
            case "getDeviceByUUId":
            case "isDeveloperModel":
            case "isAdbEnable":
            case "getSchemeURLRealPath":
            case "appIsInstalled":
            case "setNotRequireApiPermiss":
                // The listed names fall through to this branch; for example, "getPrefs" gives 1
                // while "removePrefs" gives 3.
                ret = 1;
                break;
        }
        return ret;
    }
}
