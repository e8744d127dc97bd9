/*
 * Checks the game screen's bridge between the script engine, the SDK and Android. game() runs a
 * real launch with up-to-date resources and opens MainActivity with the intent the launch screen
 * produced. script() then calls a named interface the way the game script would, idles the main
 * looper and returns the last message sent back, which payload splits into name and JSON. The SDK
 * singleton is kept in sdk, so tests can set its answers for login, pay, account switching and
 * exit, and can inspect what it collected and which lifecycle calls reached it.
 */
package com.solvomex.shendu.chaoyougdt1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.ewan.supersdk.open.CollectInfo;
import cn.ewan.supersdk.open.SuperPlatform;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvomex.shendu.chaoyougdt1.utils.FileUtils;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends GameServerTestBase {
    private SuperPlatform sdk;

    @Before
    public void sdk() {
        sdk = SuperPlatform.getInstance();
    }

    /** Launches with up-to-date resources and opens the game screen with the launch screen's intent. */
    private ActivityController<MainActivity> game() throws Exception {
        // Recording resVerCode 2 first skips the update dialog, so enteredGame sees the hand-off
        // without a click.
        FileUtils.getInstance().writeContent("{\"resVerCode\":2}", preload() + "/version/resVer");
        Intent intent = enteredGame(Robolectric.buildActivity(LaunchActivity.class).setup().get());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static EgretNativeAndroid engine(MainActivity main) {
        return ReflectionHelpers.getField(main, "nativeAndroid");
    }

    /** The game script calls a named interface; returns the last message sent back to the script. */
    private static String script(MainActivity main, String name, String message) {
        engine(main).callFromScript(name, message);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing has been sent yet; the sent list holds messages oldest first.
        return engine(main).sent.isEmpty() ? null : engine(main).sent.get(engine(main).sent.size() - 1);
    }

    private static JSONObject payload(String sent, String name) {
        assertTrue(sent, sent.startsWith(name + ":"));
        // Messages read name:json, so the name and its colon are cut off before parsing; a message
        // for another name fails with the whole message shown.
        return JSON.parseObject(sent.substring(name.length() + 1));
    }

    @Test
    public void gameScreenStartsTheEngineOnGameUrlWithThePreloadPath() throws Exception {
        MainActivity main = game().get();
        EgretNativeAndroid engine = engine(main);
        // A v query value is appended to gameUrl; only its presence is checked.
        assertTrue(engine.url.startsWith("http://api.example/game/gameNative.html?v="));
        assertEquals(main.getFilesDir().getAbsolutePath() + "/game/", engine.config.preloadPath);
        assertEquals(View.VISIBLE, main.beforeGameLayout.getVisibility());
        // The before-game layout is added to the engine's root frame rather than to the activity's
        // content view.
        assertTrue(main.beforeGameLayout.getParent() == engine.getRootFrameLayout());
    }

    @Test
    public void deviceWithoutGlEs2GetsAToastAndNoEngine() {
        ConfigurationInfo gl = new ConfigurationInfo();
        // 0x10000 reads as version 1.0, below the 2.0 the screen needs; this overrides what the
        // base class set.
        gl.reqGlEsVersion = 0x10000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        // Built with no launch intent: the GL check leaves the engine without a URL and adds
        // nothing to the content view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertNull(engine(main).url);
        assertEquals(0, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void loginAnswersSuccessFailureAndCancel() throws Exception {
        MainActivity main = game().get();
        JSONObject ok = payload(script(main, "login", ""), "LoginCallback");
        // A successful login hides the before-game layout.
        assertEquals(View.INVISIBLE, main.beforeGameLayout.getVisibility());
        // Status 1 carries the account object as msg, status 0 the SDK's failure text, and status
        // 2 comes from the last answer set below.
        assertEquals(1, ok.getIntValue("status"));
        JSONObject account = ok.getJSONObject("msg");
        assertEquals(sdk.getTpUid(), account.getString("openid"));
        // Only the length of the sign is checked, not its value.
        assertEquals(32, account.getString("sign").length());
        assertTrue(account.getBooleanValue("authenticated"));
        assertEquals("20001", account.getString("areaId"));
        assertTrue(account.containsKey("token") && account.containsKey("birthday"));

        // Each setLoginAnswer call changes how the SDK answers the next login.
        sdk.setLoginAnswer("wrong password", false);
        JSONObject failed = payload(script(main, "login", ""), "LoginCallback");
        assertEquals(0, failed.getIntValue("status"));
        assertEquals("wrong password", failed.getString("msg"));
        sdk.setLoginAnswer(null, true);
        assertEquals(2, payload(script(main, "login", ""), "LoginCallback").getIntValue("status"));
    }

    @Test
    public void switchAccountAnswersOnlyWhereTheSdkHasIt() throws Exception {
        MainActivity main = game().get();
        script(main, "login", "");
        String first = sdk.getTpUid();
        // The success message has an empty payload, and afterwards the SDK reports a different
        // uid.
        assertEquals("switchAccountSuccess:", script(main, "switchAccount", ""));
        assertFalse(first.equals(sdk.getTpUid()));
        // A switch started by the SDK is forwarded to the script as switchAccount with no payload.
        sdk.noticeGameToSwitchAccount();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("switchAccount:", engine(main).sent.get(engine(main).sent.size() - 1));
        // With switching turned off in the SDK, the call sends nothing, which the unchanged sent
        // count shows.
        sdk.setHasSwitchAccount(false);
        int sent = engine(main).sent.size();
        script(main, "switchAccount", "");
        assertEquals(sent, engine(main).sent.size());
    }

    @Test
    public void payAnswersUnpaidUnlessPaidOrCancelled() throws Exception {
        MainActivity main = game().get();
        String order = "{\"price\":600}";
        // With the SDK's default answer the callback carries 1; the two setPayAnswer settings give
        // 0 and 2.
        assertEquals("PayCallback:1", script(main, "pay", order));
        sdk.setPayAnswer(true, false);
        assertEquals("PayCallback:0", script(main, "pay", order));
        sdk.setPayAnswer(false, true);
        assertEquals("PayCallback:2", script(main, "pay", order));
    }

    @Test
    public void collectDataHandsTheScriptsFieldsToTheSdk() throws Exception {
        MainActivity main = game().get();
        script(main, "collectData", "{\"dataType\":3,\"serverId\":\"s1\",\"serverName\":\"One\",\"roleId\":\"r9\","
                + "\"roleName\":\"Hero\",\"roleLevel\":\"12\",\"extend\":\"x\"}");
        // Each JSON field must arrive in the matching CollectInfo field, with dataType as an int
        // and roleLevel still a string.
        CollectInfo info = sdk.collected.get(0);
        assertEquals(Arrays.asList(3, "s1", "One", "r9", "Hero", "12", "x"),
                Arrays.asList(info.dataType, info.serverId, info.serverName, info.roleId, info.roleName, info.roleLevel, info.extend));
    }

    @Test
    public void backAsksTheGameForItsExitDialogOrExitsWhereTheSdkSaysSo() throws Exception {
        MainActivity main = game().get();
        // By default back goes to the script as exitGame, and the activity stays open.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("exitGame:", engine(main).sent.get(engine(main).sent.size() - 1));
        assertFalse(main.isFinishing());

        sdk.setGameExit(true);
        // When the SDK takes over exit, the looper task ends in System.exit; this manager turns
        // that into a SecurityException the test can catch, and its empty checkPermission lets
        // every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onBackPressed();
            assertThrows(SecurityException.class, () -> shadowOf(Looper.getMainLooper()).idle());
        } finally {
            // Removing the manager in finally keeps its exit check away from later tests.
            System.setSecurityManager(null);
        }
        // Before the exit call, the SDK was told to exit, the activity finished and the home
        // screen was started.
        assertTrue(sdk.lifecycle.contains("exit"));
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void tpUidSysInfoAndShowBeforeGameViewAnswerTheScript() throws Exception {
        MainActivity main = game().get();
        script(main, "login", "");
        assertEquals("tpUid:" + sdk.getTpUid(), script(main, "tpUid", ""));
        JSONObject info = payload(script(main, "sysInfo", ""), "sysInfo");
        assertEquals(Build.MODEL, info.getString("deviceModel"));
        // resolution must be two runs of digits joined by x, such as 1080x1920.
        assertEquals("1", info.getString("appVersionCode"));
        assertEquals("1.0", info.getString("appVersionName"));
        assertEquals("20001", info.getString("aid"));
        assertTrue(info.getString("resolution").matches("\\d+x\\d+"));
        // The earlier login hid the layout, and showBeforeGameView shows it again.
        assertEquals(View.INVISIBLE, main.beforeGameLayout.getVisibility());
        script(main, "showBeforeGameView", "");
        assertEquals(View.VISIBLE, main.beforeGameLayout.getVisibility());
    }

    @Test
    public void lifecycleReachesTheSdkEngineAndResManifest() throws Exception {
        ActivityController<MainActivity> game = game();
        game.pause();
        // ResManifest's private pause flag follows the activity's pause and resume.
        assertTrue((Boolean) ReflectionHelpers.getField(ResManifest.getInstance(), "pause"));
        game.resume();
        assertFalse((Boolean) ReflectionHelpers.getField(ResManifest.getInstance(), "pause"));
        game.newIntent(new Intent());
        game.get().onActivityResult(1, 2, null);
        game.windowFocusChanged(true);
        // The full chain fires every remaining callback, so the SDK log is checked in one go;
        // containsAll checks presence only, not order or count.
        game.pause().stop().restart().start().resume().pause().stop().destroy();
        assertTrue(sdk.lifecycle.containsAll(Arrays.asList("onStart", "onRestart", "onPause", "onResume", "onStop",
                "onDestroy", "onNewIntent", "onActivityResult", "onWindowFocusChanged")));
    }

    @Test
    public void downloadFileQueuesWhatIsMissingAndReplacesTheOlderVersion() throws Exception {
        MainActivity main = game().get();
        // Local versions are loaded first, since the downloads below are compared against them.
        ResManifest.getInstance().fetchLocalVersion(main);
        // Files are stored as name_version.ext, so version 1 of resource/config.json is
        // config_1.json; the leftover version 2 .temp must not block the new download.
        FileUtils.getInstance().writeContent("old", preload() + "/resource/config_1.json");
        FileUtils.getInstance().writeContent("stale", preload() + "/resource/config_2.json.temp");
        String url = "\"url\":\"http://api.example/game/\"}";
        script(main, "downloadFile", "{\"resPath\":\"resource/config.json\",\"version\":\"1\"," + url);
        // escape_2.json is served, so a request for ../escape.json would succeed if made; the last
        // assertion checks that nothing landed outside the preload folder.
        Files.write(new File(data, "escape_2.json").toPath(), "out".getBytes());
        script(main, "downloadFile", "{\"resPath\":\"../escape.json\",\"version\":\"2\"," + url);
        // missing_2.json is not served, so the request is made but no file is kept.
        script(main, "downloadFile", "{\"resPath\":\"resource/missing.json\",\"version\":\"2\"," + url);
        // Only version 2 of config.json is fetched; version 1 is never requested, and its old file
        // is deleted.
        script(main, "downloadFile", "{\"resPath\":\"resource/config.json\",\"version\":\"2\"," + url);
        File saved = new File(preload(), "resource/config_2.json");
        // The download finishes off the main thread, so waitFor polls for the file.
        waitFor(saved::exists);
        assertEquals("{\"config\":2}\n", read(saved));
        assertFalse(new File(preload(), "resource/config_1.json").exists());
        assertTrue(server.requests.containsAll(Arrays.asList("GET /game/resource/missing_2.json", "GET /game/resource/config_2.json")));
        assertFalse(server.requests.contains("GET /game/resource/config_1.json"));
        assertFalse(new File(preload(), "resource/missing_2.json").exists());
        assertFalse(new File(preload(), "../escape_2.json").exists());
    }

    @Test
    public void webContentShowsThePanelAndHidesItOnATapOutsideOrThePagesClose() throws Exception {
        MainActivity main = game().get();
        // The first call puts the panel in the engine's root frame and loads the URL with
        // JavaScript on at 300 by 200.
        script(main, "webContent", "{\"url\":\"http://api.example/notice.html\",\"width\":300,\"height\":200}");
        FrameLayout panel = ReflectionHelpers.getField(main, "mWebContent");
        WebView web = panel.findViewById(R.id.webview);
        assertTrue(panel.getParent() == engine(main).getRootFrameLayout());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("http://api.example/notice.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(Arrays.asList(300, 200), Arrays.asList(web.getLayoutParams().width, web.getLayoutParams().height));
        // When the page finishes loading, the client calls the page's addClickEvent script.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://api.example/notice.html");
        assertEquals("javascript:addClickEvent()", shadowOf(web).getLastLoadedUrl());
        // A click on the area around the page hides the panel.
        panel.findViewById(R.id.bg_outside).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // A second call reuses the same panel and shows it again.
        script(main, "webContent", "{\"url\":\"http://api.example/b.html\",\"width\":-1,\"height\":-1}");
        assertTrue(panel == ReflectionHelpers.getField(main, "mWebContent"));
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((MainActivity.LocalJavascriptObj) shadowOf(web).getJavascriptInterface("jsAndroid")).hideWebView();
        // Idling lets the hide, requested through the page's jsAndroid interface, reach the panel.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }
}
