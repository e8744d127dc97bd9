/*
 * Stand-in for the channel SDK (a sign-in and billing service that cannot be had here). Like an SDK
 * that shows its own screens, it answers on the UI thread. init succeeds; login answers an account
 * made from what init was given; switchAccount answers onSwitchAccountSuccess with another account;
 * pay answers unpaid (onFail) unless a test's own call chose paid or cancelled; collectData keeps
 * what it was given; logout asks the game for its exit dialog; the lifecycle calls only note their
 * names. The set* calls are for tests alone.
 */
package cn.ewan.supersdk.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SuperPlatform {
    private static SuperPlatform instance;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private InitInfo initInfo;
    private SuperLoginListener loginListener;
    private SuperLogin account;
    private int switches;
    public final List<CollectInfo> collected = new ArrayList<>();
    public final List<String> lifecycle = new ArrayList<>();

    private String initFail;
    private String loginFail;
    private boolean loginCancel;
    private boolean paid;
    private boolean payCancel;
    private boolean gameExit;
    private boolean hasSwitchAccount = true;

    public static SuperPlatform getInstance() {
        if (instance == null) {
            instance = new SuperPlatform();
        }
        return instance;
    }

    public void setInitFail(String message) {
        initFail = message;
    }

    public void setLoginAnswer(String failMessage, boolean cancel) {
        loginFail = failMessage;
        loginCancel = cancel;
    }

    public void setPayAnswer(boolean paid, boolean cancel) {
        this.paid = paid;
        this.payCancel = cancel;
    }

    public void setGameExit(boolean gameExit) {
        this.gameExit = gameExit;
    }

    public void setHasSwitchAccount(boolean hasSwitchAccount) {
        this.hasSwitchAccount = hasSwitchAccount;
    }

    public void init(Activity activity, final InitInfo info, final SuperInitListener listener) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (initFail != null) {
                    listener.onFail(initFail);
                } else {
                    initInfo = info;
                    listener.onSuccess();
                }
            }
        });
    }

    public void login(Activity activity, final SuperLoginListener listener) {
        loginListener = listener;
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (initInfo == null) {
                    listener.onLoginFail("not initialized");
                } else if (loginCancel) {
                    listener.onLoginCancel();
                } else if (loginFail != null) {
                    listener.onLoginFail(loginFail);
                } else {
                    account = newAccount();
                    listener.onLoginSuccess(account);
                }
            }
        });
    }

    public boolean isHasSwitchAccount() {
        return hasSwitchAccount;
    }

    public void switchAccount(Activity activity) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (loginListener != null && initInfo != null) {
                    switches++;
                    account = newAccount();
                    loginListener.onSwitchAccountSuccess(account);
                }
            }
        });
    }

    /** The SDK's own account screen asks the game to switch; a test calls this to act it out. */
    public void noticeGameToSwitchAccount() {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (loginListener != null) {
                    loginListener.onNoticeGameToSwitchAccount();
                }
            }
        });
    }

    public String getTpUid() {
        return account == null ? "" : account.getOpenId();
    }

    public void pay(Activity activity, PayInfo payInfo, final SuperPayListener listener) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (payCancel) {
                    listener.onCancel();
                } else if (paid) {
                    listener.onComplete();
                } else {
                    listener.onFail("unpaid");
                }
            }
        });
    }

    public void collectData(Activity activity, CollectInfo info) {
        collected.add(info);
    }

    public void logout(Activity activity, final SuperLogoutListener listener) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (gameExit) {
                    listener.onGameExit();
                } else {
                    listener.onGamePopExitDialog();
                }
            }
        });
    }

    private SuperLogin newAccount() {
        String openId = initInfo.getAppId() + "_" + initInfo.getPacketId() + "_" + switches;
        String token = UUID.randomUUID().toString();
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((openId + token + initInfo.getSignKey()).getBytes("UTF-8"));
            return new SuperLogin(openId, token, String.format("%032x", new BigInteger(1, digest)), initInfo.getPacketId());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void exit(Activity activity) {
        lifecycle.add("exit");
    }

    public void onCreate(Activity activity) {
        lifecycle.add("onCreate");
    }

    public void onStart(Activity activity) {
        lifecycle.add("onStart");
    }

    public void onRestart(Activity activity) {
        lifecycle.add("onRestart");
    }

    public void onPause(Activity activity) {
        lifecycle.add("onPause");
    }

    public void onResume(Activity activity) {
        lifecycle.add("onResume");
    }

    public void onStop(Activity activity) {
        lifecycle.add("onStop");
    }

    public void onDestroy(Activity activity) {
        lifecycle.add("onDestroy");
    }

    public void onNewIntent(Activity activity, Intent intent) {
        lifecycle.add("onNewIntent");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        lifecycle.add("onActivityResult");
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        lifecycle.add("onWindowFocusChanged");
    }
}
