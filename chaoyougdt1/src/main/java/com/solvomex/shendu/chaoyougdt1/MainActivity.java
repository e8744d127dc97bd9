/*
 * Hosts a native game runtime and bridges its script to the SuperPlatform login, payment and
 * reporting SDK. onCreate configures the engine, registers named external interfaces, loads the
 * game URL and lays a loading overlay over the engine's root layout. The script calls those
 * interface names with string payloads, mostly JSON. SDK callbacks then answer by calling
 * interfaces back with JSON or status text. Activity lifecycle events go to the SDK, and pause and
 * resume also go to the engine and ResManifest. A loading overlay and a web panel are inflated
 * lazily into mLayout and reused.
 */
package com.solvomex.shendu.chaoyougdt1;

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
import com.solvomex.shendu.chaoyougdt1.utils.DeviceUtil;
import com.solvomex.shendu.chaoyougdt1.utils.PackageUtils;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

/**
 * One screen: the engine's root frame layout becomes the content view, and the loading overlay and
 * web panel are stacked on it as children.
 */
public class MainActivity extends Activity  {

    private final String TAG = "MainActivity";
    /**
     * Holds the SuperLogin from the most recent successful login callback; each later success
     * overwrites it.
     */
    private SuperLogin loginInfo;
    /**
     * Message code posted by LocalJavascriptObj so the web panel is hidden through the handler
     * instead of directly from the JavaScript bridge call.
     */
    private static final int HIDE_WEB_CONTENT = 1;

    private EgretNativeAndroid nativeAndroid;
    /**
     * Created while the activity is constructed on the main thread, so messages are handled there
     * and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message code is ignored.
            if (msg.what == HIDE_WEB_CONTENT) {
                hideWebView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged before the OpenGL check, so engine loading is recorded even when setup stops
        // early below.
        UserActionLog.commitUserAction(this, UserActionType.LoadEngine);
        nativeAndroid = new EgretNativeAndroid(this);
        //检查设备是否支持OpenGL ES 2.0
        if (!nativeAndroid.checkGlEsVersion()) {
            // Setup ends here: no interfaces are registered and no content view is set.
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }
        //关闭显示FPS
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;

        nativeAndroid.config.disableNativeRender = true;

        nativeAndroid.config.enableGLBatch = true;

        nativeAndroid.config.loadingTimeout = 0;

        nativeAndroid.config.immersiveMode = true;

        Intent intent = getIntent();
        // getStringExtra gives null when the launching Intent did not supply this extra.
        nativeAndroid.config.preloadPath = intent.getStringExtra("preloadPath");

        // Registered before initialize, so the handlers are in place by the time the game loads.
        setExternalInterfaces();

        // A random query value, e.g. ?v=0.7314, makes the game URL differ on every launch.
        if (!nativeAndroid.initialize(PackageUtils.gameUrl + "?v=" + Math.random())) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }
        // mLayout must be set before showBeforeGameView or showWebView run, since both add their
        // views to it.
        mLayout = nativeAndroid.getRootFrameLayout();
        setContentView(mLayout);
        showBeforeGameView();
    }

    /**
     * Each lifecycle callback calls super first and then forwards the event to the SDK.
     */
    @Override
    protected void onStart(){
        super.onStart();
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
        // The engine and ResManifest are paused after the SDK; onResume resumes all three in the
        // same order.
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
    protected void onStop(){
        super.onStop();
        SuperPlatform.getInstance().onStop(this);
    }

    /**
     * 注册供游戏脚本调用的外部接口。
     */
    private void setExternalInterfaces() {
        // Each handler is keyed by the enum's name, and the script's string arrives as message;
        // login ignores its payload.
        nativeAndroid.setExternalInterface(SdkMessageType.Login.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "客户端请求sdk登录:" + message);
                login();
            }
        });

        // The payload is JSON for the SDK's PayInfo and is passed through unchanged.
        nativeAndroid.setExternalInterface(SdkMessageType.Pay.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "客户端请求支付:" + message);
                pay(message);
            }
        });

        nativeAndroid.setExternalInterface(SdkMessageType.CollectData.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "客户端请求上报数据:" + message);
                collectData(message);
            }
        });

        nativeAndroid.setExternalInterface(SdkMessageType.SwitchAccount.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "客户端请求切换账号");
                switchAccount();
            }
        });

        nativeAndroid.setExternalInterface(SdkMessageType.ExitGame.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "退出游戏");
                exitGame();
            }
        });

        // Replies on the same interface name; the + "" turns the SDK id into text whatever its
        // type.
        nativeAndroid.setExternalInterface(SdkMessageType.TpUid.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, "获取渠道ID");
                String tpUid = SuperPlatform.getInstance().getTpUid() + "";
                nativeAndroid.callExternalInterface(SdkMessageType.TpUid.toString(),tpUid);
            }
        });

        // Payload JSON supplies url, width and height; e.g. width 600 and height 400 give a 600 by
        // 400 pixel panel.
        nativeAndroid.setExternalInterface(SdkMessageType.WebContent.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                WebContentParam webContentParam = JSON.parseObject(message, WebContentParam.class);
                showWebView(webContentParam.getUrl(), webContentParam.getWidth(), webContentParam.getHeight());
            }
        });

        // Replies at once on the same name with the JSON built by getSysInfo.
        nativeAndroid.setExternalInterface(SdkMessageType.SysInfo.toString(), new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String sysInfo = getSysInfo();
                nativeAndroid.callExternalInterface(SdkMessageType.SysInfo.toString(),sysInfo);
            }
        });

        // The download itself is handed to ResManifest, with this activity as context.
        nativeAndroid.setExternalInterface("downloadFile",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message) {
                DownloadFileInfo downloadFileInfo = JSON.parseObject(message,DownloadFileInfo.class);
                ResManifest.getInstance().downloadFile(downloadFileInfo,MainActivity.this);
            }
        });

        // type must be numeric text, e.g. {"type":"3","openId":"a","serverId":"1"};
        // Integer.valueOf throws NumberFormatException when it is missing or not a number.
        nativeAndroid.setExternalInterface("commitUserAction",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message) {
                JSONObject jsonObject = JSON.parseObject(message);
                UserActionLog.commitUserAction(MainActivity.this,Integer.valueOf(jsonObject.getString("type")),jsonObject.getString("openId"),jsonObject.getString("serverId"));
            }
        });

        // Lets the script bring the loading overlay back after it was hidden by login.
        nativeAndroid.setExternalInterface("showBeforeGameView",new INativePlayer.INativeInterface(){
            @Override
            public void callback(String message) {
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
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        SuperPlatform.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        SuperPlatform.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        SuperPlatform.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Hides the loading overlay before the SDK login UI appears; every outcome returns to the
     * script on LoginCallback as JSON with a status code.
     */
    public void login() {
        UserActionLog.commitUserAction(this, UserActionType.SdkLoginStart);
        hideBeforeGameView();
        SuperPlatform.getInstance().login(this, new SuperLoginListener(){

            // Stores the login, then sends the status with openid, token, sign, authentication
            // flag, birthday and area id, serialized by fastjson from the bean's getters.
            private void sendLoginSuccessInfo(SuperLogin superLogin){
                loginInfo = superLogin;

                LoginSuccessCallbackParam loginParam = new LoginSuccessCallbackParam();
                loginParam.setStatus(SdkLoginStatus.LoginSuccess.getStatus());
                LoginSuccessCallbackData loginData = new LoginSuccessCallbackData();
                loginParam.setMsg(loginData);
                loginData.setOpenid(superLogin.getOpenId());
                loginData.setToken(superLogin.getToken());
                loginData.setSign(superLogin.getSign());
                loginData.setAuthenticated(superLogin.isAuthenticated());
                loginData.setBirthday(superLogin.getBirthday());
                loginData.setAreaId(superLogin.getAreaId());

                String data = JSON.toJSONString(loginParam);
                nativeAndroid.callExternalInterface(SdkMessageType.LoginCallback.toString(), data );
            }

            @Override
            public void onLoginSuccess(SuperLogin superLogin){
                UserActionLog.commitUserAction(MainActivity.this, UserActionType.SdkLoginEnd,superLogin.getOpenId());
                sendLoginSuccessInfo(superLogin);
            }
            @Override
            public void onLoginFail(String msg){
                // Failure and cancel use a different param type, whose msg is plain text instead
                // of an object; cancel sends an empty msg.
                LoginOtherCallbackParam loginData = new LoginOtherCallbackParam();
                loginData.setStatus(SdkLoginStatus.LoginFail.getStatus());
                loginData.setMsg(msg);
                String data = JSON.toJSONString(loginData);
                nativeAndroid.callExternalInterface(SdkMessageType.LoginCallback.toString(), data);
            }
            @Override
            public void onLoginCancel(){
                LoginOtherCallbackParam loginData = new LoginOtherCallbackParam();
                loginData.setStatus(SdkLoginStatus.LoginCancel.getStatus());
                loginData.setMsg("");
                String data = JSON.toJSONString(loginData);
                nativeAndroid.callExternalInterface(SdkMessageType.LoginCallback.toString(), data);
            }
            @Override
            public void onSwitchAccountSuccess(SuperLogin superLogin) {
                //切换账号成功回调，包含用户信息
                nativeAndroid.callExternalInterface(SdkMessageType.SwitchAccountSuccess.toString(), "" );
            }
            // Forwarded with an empty payload on the SwitchAccount name, the same name the script
            // uses to request a switch.
            @Override
            public void onNoticeGameToSwitchAccount() {
                //通知游戏切换账号
                nativeAndroid.callExternalInterface(SdkMessageType.SwitchAccount.toString(), "" );
            }
        });
    }

    /**
     * The outcome reaches PayCallback only as a status code turned into text; failure detail goes
     * just to the log.
     */
    public void pay(String data) {
        PayInfo payInfo = JSON.parseObject(data,PayInfo.class);
        SuperPlatform.getInstance().pay(this,payInfo, new SuperPayListener(){
            @Override
            public void onComplete(){
                nativeAndroid.callExternalInterface(SdkMessageType.PayCallback.toString(), SdkPayStatus.PaySuccess.getStatus() + "" );
            }
            @Override
            public void onCancel(){
                nativeAndroid.callExternalInterface(SdkMessageType.PayCallback.toString(), SdkPayStatus.PayCancel.getStatus() + "" );
            }
            @Override
            public void onFail(String message){
                Log.w(TAG, "支付失败原因：" + message);
                nativeAndroid.callExternalInterface(SdkMessageType.PayCallback.toString(), SdkPayStatus.PayFail.getStatus() + "" );
            }
        });
    }

    public void collectData(String data) {
        CollectDataInfo collectDataInfo = JSON.parseObject(data, CollectDataInfo.class);
        // Copies the script's fields into CollectInfo in constructor order, with null as the last
        // argument.
        CollectInfo collectInfo = new CollectInfo(collectDataInfo.getDataType(),collectDataInfo.getServerId(),
                collectDataInfo.getServerName(),collectDataInfo.getRoleId(),collectDataInfo.getRoleName(),
                collectDataInfo.getRoleLevel(),collectDataInfo.getExtend(),null);
        SuperPlatform.getInstance().collectData(this,collectInfo);
    }

    /**
     * Either the SDK wants the game to show its own exit dialog, signalled by ExitGame with an
     * empty payload, or exit is confirmed and exitGame runs.
     */
    public void showExitDialog() {
        SuperPlatform.getInstance().logout(this, new SuperLogoutListener(){
            @Override
            public void onGamePopExitDialog(){
                nativeAndroid.callExternalInterface(SdkMessageType.ExitGame.toString(), "" );
            }
            @Override
            public void onGameExit(){
                exitGame();
            }
        });
    }

    /**
     * Does nothing when the SDK reports no account switching; results arrive through the listener
     * passed to the SDK in login.
     */
    public void switchAccount() {
        if (SuperPlatform.getInstance().isHasSwitchAccount()) {
            SuperPlatform.getInstance().switchAccount(this);
        }
    }

    /**
     * Shuts down the SDK, then the engine, then this activity, and brings the home screen forward
     * before ending the process.
     */
    public void exitGame() {
        SuperPlatform.getInstance().exit(this);
        //退出app
        nativeAndroid.exitGame();
        finish();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Ends the whole process, including any other activities and threads it runs.
        System.exit(0);
    }

    /**
     * Created once together with mWebContent and then reused.
     */
    private WebView webView;
    private void showWebView(String url, int w, int h) {
        // The first call inflates the panel, adds it over the game, enables JavaScript and exposes
        // LocalJavascriptObj as jsAndroid; later calls only make it visible again.
        if (mWebContent == null) {
            mWebContent = (FrameLayout) getLayoutInflater().inflate(R.layout.activity_webview, null, false);
            mLayout.addView(mWebContent);
            webView = mWebContent.findViewById(R.id.webview);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            //设置本地调用对象及其接口
            webView.addJavascriptInterface(new LocalJavascriptObj(), "jsAndroid");
            View bgOutSide = mWebContent.findViewById(R.id.bg_outside);
            // A tap on the background outside the page closes the panel.
            bgOutSide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideWebView();
                }
            });
        } else {
            mWebContent.setVisibility(View.VISIBLE);
        }

        // A new client is set on every show; after each page load it wires the page's first
        // element with class btn to call jsAndroid.hideWebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //给页面的关闭按钮绑定点击事件，通知原生隐藏WebView
                String bindDoc = "javascript:"+
                        "function addClickEvent() {\n" +
                        "   var btnClose = document.getElementsByClassName(\"btn\")[0];\n" +
                        "console.log(btnClose.classList.value);" +
                        "   btnClose.onclick = function() {\n" +
                        "       window.jsAndroid.hideWebView();\n" +
                        "   }\n" +
                        "}";
                // The first load defines addClickEvent and the second calls it, so the function
                // exists before it runs.
                view.loadUrl(bindDoc);
                view.loadUrl("javascript:addClickEvent()");
            }
        });
        webView.loadUrl(url);

        // Width and height are used as given by the script, in pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
        webView.setLayoutParams(layoutParams);
    }

    /**
     * Reached from the handler or the outside tap; needs showWebView to have run, since webView
     * and mWebContent are null before that.
     */
    public void hideWebView() {
        webView.loadUrl("");
        mWebContent.setVisibility(View.INVISIBLE);
    }

    private FrameLayout mWebContent;
    /**
     * Loading overlay, inflated on first show and afterwards only toggled between visible and
     * invisible.
     */
    ConstraintLayout beforeGameLayout = null;
    private FrameLayout mLayout;
    private void showBeforeGameView() {
        if (beforeGameLayout == null) {
            beforeGameLayout = (ConstraintLayout) getLayoutInflater().inflate(R.layout.activity_before_game, null, false);
            mLayout.addView(beforeGameLayout);
        }
        beforeGameLayout.setVisibility(View.VISIBLE);
        // The spinner is looked up on each show and its rotation started.
        RotationLoadingView rotationLoadingView = (RotationLoadingView) beforeGameLayout.getViewById(R.id.loading_game);
        rotationLoadingView.startRotationAnimation();
    }

    private void hideBeforeGameView() {
        // Does nothing if the overlay was never inflated.
        if (beforeGameLayout != null) {
            beforeGameLayout.setVisibility(View.INVISIBLE);
            RotationLoadingView rotationLoadingView = (RotationLoadingView) beforeGameLayout.getViewById(R.id.loading_game);
            rotationLoadingView.startRotationAnimation();
        }
    }

    /**
     * Gathers device and app details into a bean and returns it as JSON; the OS version name is
     * always sent empty.
     */
    private String getSysInfo(){
        UserSysInfo userSysInfo = new UserSysInfo();
        userSysInfo.setDeviceModel(DeviceUtil.getSystemModel());
        userSysInfo.setDeviceId(DeviceUtil.getDeviceId(this));//设备ID
        userSysInfo.setNetworkType(DeviceUtil.getNetworkType(this));//网络类型
        userSysInfo.setMacAddress(DeviceUtil.getMacAddress(this));//MAC地址
        userSysInfo.setAppVersionCode(PackageUtils.getVersionCode(this)+"");//程序版本号
        userSysInfo.setAppVersionName(PackageUtils.getVersionName(this));//程序版本名称
        userSysInfo.setOSVersionName("");
        userSysInfo.setOSVersionCode(DeviceUtil.getSystemVersion());//操作系统 版本号
        userSysInfo.setResolution(DeviceUtil.getResolution(this));//手机屏幕的 分辨率
        userSysInfo.setLanguage(DeviceUtil.getSystemLanguage());//语言
        userSysInfo.setAid(PackageUtils.getPacketId(this));//AID
        return JSON.toJSONString(userSysInfo);
    }

    /**
     * Exposed to page script as window.jsAndroid; such calls arrive off the main thread, so it
     * only posts HIDE_WEB_CONTENT to the handler.
     */
    public class LocalJavascriptObj{
        @JavascriptInterface
        public void hideWebView(){
            Message message = new Message();
            message.what = HIDE_WEB_CONTENT;
            handler.sendMessage(message);
        }
    }

}
