/*
 * Holds process-wide static state: the platform name, public address fields that stay null until
 * assigned elsewhere, the preload path and the cached resource version. Reads meta-data and
 * package info from the PackageManager, and derives a local directory from gameUrl. getResVerFile
 * must run after gameUrl is set, because it builds its path from gameUrl. Until it runs, the
 * version getters return 0 and "".
 */
package com.solvomex.shendu.ewan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 包信息与启动时从服务器取得的地址
 */
public class PackageUtils {
    //平台名，请求 packageVersion 时作为 pf 发送
    public static String platform = "ewan";
    public static String gameRootUrl;
    public static String gameUrl;
    public static String resUpdateUrl;
    public static String logUrl;
    public static String userActionUrl;
    //预加载绝对路径，以 '/' 结尾
    public static String preloadAbsPath;
    private static int resVersionCode;
    private static String resVersionName = "";

    public static String getAppId(Context context) {
        return getMetaData(context, "appId");
    }

    public static String getPacketId(Context context) {
        return getMetaData(context, "packetId");
    }

    public static String getSignKey(Context context) {
        return getMetaData(context, "signKey");
    }

    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns a missing key into the text "null", not null or "". A numeric
            // meta-data value comes back as its decimal text.
            return String.valueOf(info.metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 地址所在目录对应的相对目录，以 '/' 结尾，
     * 如 http://host/game/gameNative.html 得到 host/game/
     */
    public static String getFileDirByUrl(String url) {
        String path = url.substring(url.indexOf("://") + 3);
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    /**
     * 读取更新时写入的资源版本文件，没有文件时版本为 0、""
     */
    public static void getResVerFile(Context context) {
        // Resolves to the app files directory, then game/, then the gameUrl directory, then
        // version/resVer, such as files/game/host/game/version/resVer.
        String path = context.getFilesDir().getAbsolutePath() + "/game/" + getFileDirByUrl(gameUrl) + "version/resVer";
        String content = FileUtils.getInstance().getFileContent(path);
        // Empty content becomes an empty object, so getIntValue falls back to 0 and the check on
        // the next line falls back to "".
        JSONObject resVer = content.isEmpty() ? new JSONObject() : JSON.parseObject(content);
        resVersionCode = resVer.getIntValue("resVerCode");
        resVersionName = resVer.containsKey("resVerName") ? resVer.getString("resVerName") : "";
    }

    public static int getResVersionCode() {
        return resVersionCode;
    }

    public static String getResVersionName() {
        return resVersionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 隐藏虚拟按键（沉浸模式）
     */
    public static void hideBottomMenu(Activity activity) {
        // HIDE_NAVIGATION and FULLSCREEN hide the bars. IMMERSIVE_STICKY lets a swipe show them
        // only briefly. The LAYOUT flags lay content out as if the bars were absent, so the
        // content does not jump when the bars appear.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
