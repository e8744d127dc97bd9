/*
 * Hosts an Egret native game runtime in one Android activity and connects it to the SuperPlatform
 * SDK for login, payment, data reporting, account switching and exit. onCreate configures and
 * starts the runtime, registers named callbacks that the game script can invoke, and covers the
 * game with a loading screen. Callbacks that carry data parse their JSON string with fastjson,
 * call the SDK or a helper, and answer the game through callExternalInterface under a message
 * name. Lifecycle events go to the SDK singleton, and pause and resume also go to the runtime and
 * ResManifest. A WebView overlay is created on first request and is hidden through a JavaScript
 * bridge that posts to the main-thread handler.
 */
package com.solvomex.shendu.ewan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.ewan.supersdk.open.CollectInfo;
import cn.ewan.supersdk.open.PayInfo;
import cn.ewan.supersdk.open.SuperLogin;
import cn.ewan.supersdk.open.SuperLoginListener;
import cn.ewan.supersdk.open.SuperLogoutListener;
import cn.ewan.supersdk.open.SuperPayListener;
import cn.ewan.supersdk.open.SuperPlatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvomex.shendu.ewan.utils.DeviceUtil;
import com.solvomex.shendu.ewan.utils.PackageUtils;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {
    /**
     * Message code the handler recognises; LocalJavascriptObj sends it so the hide runs on the
     * handler's thread rather than the thread that serves JavaScript calls.
     */
    private static final int HIDE_WEB_CONTENT = 1;
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Created in onCreate; every bridge callback and onPause/onResume go through it.
     */
    private EgretNativeAndroid nativeAndroid;
    private FrameLayout mWebContent;
    private FrameLayout mLayout;
    private WebView webView;
    /**
     * Set by sendLoginSuccessInfo to the most recent successful login.
     */
    private SuperLogin loginInfo;
    /**
     * Built during field initialisation, so it is bound to the thread that constructs the activity
     * (the main thread) and runs hideWebView there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HIDE_WEB_CONTENT) {
                MainActivity.this.hideWebView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine-load step is logged first, so it is recorded even when the GL check or
        // initialisation below fails.
        UserActionLog.commitUserAction(this, UserActionType.LoadEngine);
        nativeAndroid = new EgretNativeAndroid(this);
        // Without OpenGL ES 2.0 the method returns before any content view is set, so the activity
        // shows only the toast.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        // Runtime settings: no FPS overlay, native rendering off, GL batching on, loadingTimeout 0
        // and immersive full-screen mode.
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.enableGLBatch = true;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.immersiveMode = true;
        //从其他跳转过来时的页面预加载地址，可根据需要选择使用
        Intent intent = getIntent();
        // Null when the launching intent has no preloadPath extra.
        nativeAndroid.config.preloadPath = intent.getStringExtra("preloadPath");
        /**
         * 设置外部接口
         */
        setExternalInterfaces();

        // Interfaces are registered before initialize so the game can use them once it starts; the
        // random query makes each launch ask for a different URL, for example gameUrl?v=0.7312...,
        // which keeps a cached copy from being used.
        if (!nativeAndroid.initialize(PackageUtils.gameUrl + "?v=" + Math.random())) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // The runtime's root frame becomes the content view; the loading screen and the web
        // overlay are later added on top of it.
        mLayout = nativeAndroid.getRootFrameLayout();
        setContentView(mLayout);

        // The loading screen covers the game until login() hides it.
        showBeforeGameView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle callback forwards to the SDK singleton after the super call.
        SuperPlatform.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SuperPlatform.getInstance().onRestart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SuperPlatform.getInstance().onPause(this);
        // The runtime pauses with the activity and resumes in onResume; ResManifest gets the same
        // pair of calls.
        nativeAndroid.pause();

        ResManifest.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SuperPlatform.getInstance().onResume(this);
        nativeAndroid.resume();

        ResManifest.getInstance().onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SuperPlatform.getInstance().onStop(this);
    }


    /**
     * Registers each name the game script can call; each callback receives the game's string
     * argument, and replies go back through callExternalInterface.
     */
    private void setExternalInterfaces() {

        nativeAndroid.setExternalInterface(SdkMessageType.Login.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                Log.d(TAG, "客户端请求sdk登录:" + s);
                login();
            }
        });

        nativeAndroid.setExternalInterface(SdkMessageType.Pay.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                Log.d(TAG, "客户端请求支付:" + s);
                pay(s);
            }
        });

        nativeAndroid.setExternalInterface(SdkMessageType.CollectData.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                Log.d(TAG, "客户端请求上报数据:" + s);
                collectData(s);
            }
        });

        nativeAndroid.setExternalInterface(SdkMessageType.SwitchAccount.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String text) {
                Log.d(TAG, "客户端请求切换账号");
                switchAccount();
            }
        });

        nativeAndroid.setExternalInterface(SdkMessageType.ExitGame.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String text) {
                Log.d(TAG, "退出游戏");
                exitGame();
            }
        });

        nativeAndroid.setExternalInterface(SdkMessageType.TpUid.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                Log.d(TAG, "获取渠道ID");
                String uid = SuperPlatform.getInstance().getTpUid() + "";
                // The uid is turned into text and sent back on the same TpUid channel the request
                // arrived on.
                nativeAndroid.callExternalInterface(SdkMessageType.TpUid.toString(), uid);
            }
        });

        nativeAndroid.setExternalInterface(SdkMessageType.WebContent.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                // Expects JSON with url, width and height mapped onto WebContentParam; width and
                // height become layout sizes in pixels, so -1 means match_parent.
                WebContentParam param = JSON.parseObject(s, WebContentParam.class);
                showWebView(param.getUrl(), param.getWidth(), param.getHeight());
            }
        });

        nativeAndroid.setExternalInterface(SdkMessageType.SysInfo.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                // Replies on the SysInfo channel with the JSON built by getSysInfo.
                String sysInfo = getSysInfo();
                nativeAndroid.callExternalInterface(SdkMessageType.SysInfo.toString(), sysInfo);
            }
        });

        // Registered under a plain string rather than an SdkMessageType name; the parsed
        // DownloadFileInfo and this activity are handed to ResManifest.
        nativeAndroid.setExternalInterface("downloadFile", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                DownloadFileInfo downloadFileInfo = JSON.parseObject(s, DownloadFileInfo.class);
                ResManifest.getInstance().downloadFile(downloadFileInfo, MainActivity.this);
            }
        });

        nativeAndroid.setExternalInterface("commitUserAction", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                JSONObject param = JSON.parseObject(s);
                // type is read as a string and parsed with Integer.valueOf, so a missing or
                // non-numeric type throws NumberFormatException here.
                UserActionLog.commitUserAction(MainActivity.this,
                        Integer.valueOf(param.getString("type")), param.getString("openId"), param.getString("serverId"));
            }
        });
        // Lets the game show the loading screen again; showBeforeGameView reuses the layout if it
        // was already inflated.
        nativeAndroid.setExternalInterface("showBeforeGameView", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                showBeforeGameView();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SuperPlatform.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SuperPlatform.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SuperPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SuperPlatform.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the activity directly: showExitDialog hands the decision to the
        // SDK's logout flow.
        showExitDialog();
    }

    /**
     * Logs the start, hides the loading screen and starts SDK login; the outcome reaches the game
     * on LoginCallback as JSON holding a status code and msg.
     */
    public void login() {
        UserActionLog.commitUserAction(this, UserActionType.SdkLoginStart);
        hideBeforeGameView();
        SuperPlatform.getInstance().login(this, new SuperLoginListener() {
            @Override
            public void onLoginSuccess(SuperLogin login) {
                UserActionLog.commitUserAction(MainActivity.this, UserActionType.SdkLoginEnd, login.getOpenId());
                sendLoginSuccessInfo(login);
            }

            @Override
            public void onLoginFail(String s) {
                // Failure and cancel send the same shape, a status plus a plain string msg (empty
                // for cancel), while success sends msg as an object.
                LoginOtherCallbackParam param = new LoginOtherCallbackParam();
                param.setStatus(SdkLoginStatus.LoginFail.getStatus());
                param.setMsg(s);
                String text = JSON.toJSONString(param);
                nativeAndroid.callExternalInterface(SdkMessageType.LoginCallback.toString(), text);
            }

            @Override
            public void onLoginCancel() {
                LoginOtherCallbackParam param = new LoginOtherCallbackParam();
                param.setStatus(SdkLoginStatus.LoginCancel.getStatus());
                param.setMsg("");
                String text = JSON.toJSONString(param);
                nativeAndroid.callExternalInterface(SdkMessageType.LoginCallback.toString(), text);
            }

            // Switch events carry no payload; the game receives an empty string on
            // SwitchAccountSuccess, or on SwitchAccount when the SDK asks the game to switch.
            @Override
            public void onSwitchAccountSuccess(SuperLogin login) {
                nativeAndroid.callExternalInterface(SdkMessageType.SwitchAccountSuccess.toString(), "");
            }

            @Override
            public void onNoticeGameToSwitchAccount() {
                nativeAndroid.callExternalInterface(SdkMessageType.SwitchAccount.toString(), "");
            }

            private void sendLoginSuccessInfo(SuperLogin login) {
                // Kept on the activity, outside this listener.
                loginInfo = login;
                LoginSuccessCallbackParam loginParam = new LoginSuccessCallbackParam();
                loginParam.setStatus(SdkLoginStatus.LoginSuccess.getStatus());
                LoginSuccessCallbackData data = new LoginSuccessCallbackData();
                // Attaching data before filling it works because the same object is serialised
                // afterwards, with all the fields set below.
                loginParam.setMsg(data);
                data.setOpenid(login.getOpenId());
                data.setToken(login.getToken());
                data.setSign(login.getSign());
                data.setAuthenticated(login.isAuthenticated());
                data.setBirthday(login.getBirthday());
                data.setAreaId(login.getAreaId());
                String loginText = JSON.toJSONString(loginParam);
                nativeAndroid.callExternalInterface(SdkMessageType.LoginCallback.toString(), loginText);
            }
        });
    }

    /**
     * The game's JSON is mapped straight onto the SDK's PayInfo, so its keys must match PayInfo's
     * properties; each outcome goes back on PayCallback as the bare status number in text.
     */
    public void pay(String data) {
        PayInfo payInfo = JSON.parseObject(data, PayInfo.class);
        SuperPlatform.getInstance().pay(this, payInfo, new SuperPayListener() {
            @Override
            public void onComplete() {
                nativeAndroid.callExternalInterface(SdkMessageType.PayCallback.toString(), "" + SdkPayStatus.PaySuccess.getStatus());
            }

            @Override
            public void onCancel() {
                nativeAndroid.callExternalInterface(SdkMessageType.PayCallback.toString(), "" + SdkPayStatus.PayCancel.getStatus());
            }

            @Override
            public void onFail(String error) {
                // Only failure logs a reason; the game receives just the PayFail status.
                Log.w(TAG , "支付失败原因：" + error);
                nativeAndroid.callExternalInterface(SdkMessageType.PayCallback.toString(), "" + SdkPayStatus.PayFail.getStatus());
            }
        });
    }

    public void collectData(String data) {
        CollectDataInfo collectDataInfo = JSON.parseObject(data, CollectDataInfo.class);
        // Copies the game's fields into CollectInfo in constructor order, passing null as the last
        // argument.
        CollectInfo collectInfo = new CollectInfo(collectDataInfo.getDataType(),
                collectDataInfo.getServerId(), collectDataInfo.getServerName(),
                collectDataInfo.getRoleId(), collectDataInfo.getRoleName(),
                collectDataInfo.getRoleLevel(), collectDataInfo.getExtend(), null);
        SuperPlatform.getInstance().collectData(this, collectInfo);
    }

    public void showExitDialog() {
        // Exit goes through SDK logout: when the SDK leaves the dialog to the game, the game is
        // told on ExitGame; when the SDK finishes exit itself, onGameExit shuts the app.
        SuperPlatform.getInstance().logout(this, new SuperLogoutListener() {
            @Override
            public void onGamePopExitDialog() {
                nativeAndroid.callExternalInterface(SdkMessageType.ExitGame.toString(), "");
            }

            @Override
            public void onGameExit() {
                exitGame();
            }
        });
    }

    public void switchAccount() {
        // Without SDK switch-account support nothing happens, and the game gets no reply.
        if (SuperPlatform.getInstance().isHasSwitchAccount()) {
            SuperPlatform.getInstance().switchAccount(this);
        }
    }

    /**
     * Shuts down in order: SDK exit, runtime exit, finish, launch of the home screen as a new
     * task, then System.exit(0) ends the process.
     */
    public void exitGame() {
        SuperPlatform.getInstance().exit(this);
        nativeAndroid.exitGame();
        finish();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        System.exit(0);
    }

    /**
     * Inflates the overlay on first use and afterwards only makes it visible again; each call sets
     * a new WebViewClient, loads the URL and resizes the WebView.
     */
    private void showWebView(String url, int width, int height) {
        if (mWebContent == null) {
            mWebContent = (FrameLayout) this.getLayoutInflater().inflate(R.layout.activity_webview, null, false);
            mLayout.addView(mWebContent);
            webView = mWebContent.findViewById(R.id.webview);
            WebSettings webSetting = webView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            // Exposes LocalJavascriptObj to pages as window.jsAndroid, which the injected script
            // uses to close the overlay.
            webView.addJavascriptInterface(new LocalJavascriptObj(), "jsAndroid");
            // Tapping the area around the page also closes the overlay.
            mWebContent.findViewById(R.id.bg_outside).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.this.hideWebView();
                }
            });
        } else {
            mWebContent.setVisibility(View.VISIBLE);
        }
        webView.setWebViewClient(new WebViewClient() {
            /*
            加载结束
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After each page load this defines addClickEvent in the page, which makes the
                // first element with class btn call jsAndroid.hideWebView; the second loadUrl runs
                // it.
                String injection = "javascript:function addClickEvent() {\n" +
                        "   var btnClose = document.getElementsByClassName(\"btn\")[0];\n" +
                        "console.log(btnClose.classList.value);" +
                        "   btnClose.onclick = function() {\n" +
                        "       window.jsAndroid.hideWebView();\n" +
                        "   }\n" +
                        "}";
                view.loadUrl(injection);
                view.loadUrl("javascript:addClickEvent()");
            }
        });
        webView.loadUrl(url);
        // The size is applied after loadUrl, with width and height passed straight into the layout
        // params.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, height);
        webView.setLayoutParams(linearParams);
    }

    public class LocalJavascriptObj {
        @JavascriptInterface
        public void hideWebView() {
            Message message = new Message();
            message.what = HIDE_WEB_CONTENT;
            handler.sendMessage(message);
        }
    }

    /**
     * Clears the page with an empty URL and hides with INVISIBLE, so the overlay keeps its place
     * in mLayout for showWebView to reuse.
     */
    public void hideWebView() {
        webView.loadUrl("");
        mWebContent.setVisibility(View.INVISIBLE);
    }

    /**
     * Loading-screen layout, inflated on the first showBeforeGameView call and reused afterwards.
     */
    ConstraintLayout beforeGameLayout = null;

    /**
     * Shows the loading screen and starts its rotation animation; repeated calls don't add the
     * layout twice.
     */
    private void showBeforeGameView() {
        if (beforeGameLayout == null) {
            beforeGameLayout = (ConstraintLayout) getLayoutInflater().inflate(
                    R.layout.activity_before_game, null, false);
            mLayout.addView(beforeGameLayout);
        }
        beforeGameLayout.setVisibility(View.VISIBLE);
        RotationLoadingView loadingView = (RotationLoadingView) beforeGameLayout.getViewById(R.id.loading_game);
        loadingView.startRotationAnimation();
    }

    /**
     * Does nothing if the loading screen was never inflated.
     */
    private void hideBeforeGameView() {
        if (beforeGameLayout != null) {
            beforeGameLayout.setVisibility(View.INVISIBLE);
            RotationLoadingView loadingView = (RotationLoadingView) beforeGameLayout.getViewById(R.id.loading_game);
            loadingView.startRotationAnimation();
        }
    }

    /**
     * Gathers device and app details into UserSysInfo and serialises them to JSON for the SysInfo
     * reply.
     */
    private String getSysInfo() {
        UserSysInfo sysInfo = new UserSysInfo();
        sysInfo.setDeviceModel(DeviceUtil.getSystemModel());
        sysInfo.setDeviceId(DeviceUtil.getDeviceId(this));
        sysInfo.setNetworkType(DeviceUtil.getNetworkType(this));
        sysInfo.setMacAddress(DeviceUtil.getMacAddress(this));
        sysInfo.setAppVersionCode(PackageUtils.getVersionCode(this) + "");
        sysInfo.setAppVersionName(PackageUtils.getVersionName(this));
        // The OS version name is always empty; only the version code is filled in.
        sysInfo.setOSVersionName("");
        sysInfo.setOSVersionCode(DeviceUtil.getSystemVersion());
        sysInfo.setResolution(DeviceUtil.getResolution(this));
        sysInfo.setLanguage(DeviceUtil.getSystemLanguage());
        sysInfo.setAid(PackageUtils.getPacketId(this));
        return JSON.toJSONString(sysInfo);
    }
}
