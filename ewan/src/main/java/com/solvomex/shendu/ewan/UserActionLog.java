/*
 * Builds one parameter string per action from the type code, open id, server id, packet id and
 * device id, and sends the strings through the NetWork singleton. The two short overloads pass
 * empty strings for the ids they lack.
 */
package com.solvomex.shendu.ewan;

import android.content.Context;

import com.solvomex.shendu.ewan.utils.DeviceUtil;
import com.solvomex.shendu.ewan.utils.PackageUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 把用户行为上报到 PackageUtils.userActionUrl。点击图标时地址还未取得，
 * 这之前的行为先存下，地址取得后随下一次上报一起发出。
 */
class UserActionLog {
    /**
     * Only the synchronized three-argument method reads or changes this list, so the class lock
     * guards it.
     */
    private static final List<String> pending = new ArrayList<>();

    public static void commitUserAction(Context context, UserActionType type) {
        commitUserAction(context, type.getCode(), "", "");
    }

    public static void commitUserAction(Context context, UserActionType type, String openId) {
        commitUserAction(context, type.getCode(), openId, "");
    }

    /**
     * Queued entries go out in arrival order, each as its own POST. The callbacks ignore the
     * outcome, and the list is cleared right after the sends start, so a failed send is not queued
     * again.
     */
    public static synchronized void commitUserAction(Context context, int type, String openId, String serverId) {
        pending.add("type=" + type + "&openId=" + encode(openId) + "&serverId=" + encode(serverId)
                + "&packetId=" + encode(PackageUtils.getPacketId(context)) + "&deviceId=" + encode(DeviceUtil.getDeviceId(context)));
        if (PackageUtils.userActionUrl == null) {
            return;
        }
        for (String params : pending) {
            NetWork.getInstance().sendHttpGetRequest(PackageUtils.userActionUrl, "POST", params, new NetWorkCallback() {
                @Override
                public void onSuccess(String response) {
                }

                @Override
                public void onFail(NetWorkFailType type) {
                }
            });
        }
        pending.clear();
    }

    /**
     * Null becomes an empty value, and URLEncoder turns a space into a plus sign, so "a b" gives
     * "a+b".
     */
    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
