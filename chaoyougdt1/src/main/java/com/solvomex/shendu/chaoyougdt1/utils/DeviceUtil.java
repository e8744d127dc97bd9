/*
 * Static helpers that read device facts on each call and keep no state of their own. The
 * network-type and MAC helpers return "" instead of null when the value is not available.
 */
package com.solvomex.shendu.chaoyougdt1.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Locale;

/**
 * 设备信息
 */
public class DeviceUtil {

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 当前网络类型，如 WIFI、MOBILE；没有网络时为 ""
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /**
     * wlan0 的 MAC 地址，取不到时为 ""
     */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            // getByName returns null when no interface is named wlan0, and getHardwareAddress
            // returns null when the address can't be read; both cases end as "".
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // A colon goes before every byte except the first, and %02X prints a byte's
                // unsigned value as two hex digits, so the bytes 0x02 and (byte)0xAB give "02:AB".
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 屏幕分辨率，宽x高
     */
    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixel size in the current orientation, so the same phone gives "1080x1920" in portrait
        // and "1920x1080" in landscape.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
