/*
 * These tests drive LaunchActivity's start-up path against the local server. The path fetches the
 * package version, initialises the SDK, compares resource versions, then either offers an update
 * or opens MainActivity. Tests bend the path by breaking the proxy, rewriting files under data,
 * swapping in a server subclass that drops requests, or changing SuperPlatform's answers. They
 * then check the dialogs, the status text, server.requests and the files under the preload folder.
 */
package com.solvomex.shendu.ewan;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.ewan.supersdk.open.SuperPlatform;
import com.solvomex.shendu.ewan.utils.FileUtils;
import com.solvomex.shendu.ewan.utils.PackageUtils;
import com.sun.net.httpserver.HttpExchange;
import gameserver.GameServer;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class LaunchActivityTest extends GameServerTestBase {

    private LaunchActivity launch() {
        // setup() runs create through resume and visible, so the launch work has started before
        // the test's first waitFor.
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    @Test
    public void launchFetchesPackageVersionThenInitsSdkAndChecksVersion() throws Exception {
        LaunchActivity activity = launch();
        TextView text = activity.findViewById(R.id.update_pro_text);
        waitFor(() -> text.getText().toString().startsWith("Checking for updates"));
        // The first logged request must be the package-version GET with pf=ewan and a v value. By
        // the time the update check shows, gameUrl is set and the preload folder exists.
        assertTrue(server.requests.get(0).startsWith("GET /api/packageVersion?pf=ewan&v="));
        assertEquals("http://api.example/game/gameNative.html", PackageUtils.gameUrl);
        assertTrue(preload().isDirectory());
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.has_update_title), title(dialog()));
        // Declining the update finishes the launch screen.
        click(BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void netFailureOrErrorAnswerDialogRetriesAndCancelCloses() throws Exception {
        // Port 1 has no listener here, so the first request fails and net_error shows. The proxy
        // is restored before the positive click so the retry reaches the server.
        proxyTo(1);
        LaunchActivity activity = launch();
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.net_error), title(dialog()));
        proxyTo(port);
        click(BUTTON_POSITIVE);
        waitFor(() -> dialog() != null && title(dialog()).equals(activity.getString(R.string.has_update_title)));

        // An answer carrying errorno 1 also leads to net_error; this time the negative button
        // finishes the new activity.
        Files.write(new File(data, "api/packageVersion").toPath(), "{\"errorno\":1}".getBytes());
        LaunchActivity closed = launch();
        // dialog() finds the latest dialog of any activity, so this waits on the second launch;
        // the first activity only resolves the string.
        waitFor(() -> dialog() != null && title(dialog()).equals(activity.getString(R.string.net_error)));
        click(BUTTON_NEGATIVE);
        assertTrue(closed.isFinishing());
    }

    @Test
    public void sdkInitFailureDialogRetriesInit() throws Exception {
        // SDK init fails with this message until it is cleared just before the retry click; the
        // retry then reaches the update check.
        SuperPlatform.getInstance().setInitFail("service down");
        LaunchActivity activity = launch();
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.init_fail_title), title(dialog()));
        SuperPlatform.getInstance().setInitFail(null);
        click(BUTTON_POSITIVE);
        TextView text = activity.findViewById(R.id.update_pro_text);
        waitFor(() -> text.getText().toString().startsWith("Checking for updates"));
    }

    @Test
    public void upToDateResourcesEnterTheGameScreen() throws Exception {
        // A local resVer with code 2 lets the launch skip the update dialog and open MainActivity
        // directly.
        FileUtils.getInstance().writeContent("{\"resVerCode\":2}", preload() + "/version/resVer");
        LaunchActivity activity = launch();
        Intent game = enteredGame(activity);
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        // preloadPath is files dir plus /game/, two levels above preload().
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/game/", game.getStringExtra("preloadPath"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateDownloadsEachZipResumingAPartialOneThenEntersGame() throws Exception {
        // The preload folder is seeded with the first 100 bytes of 2.zip, so the download must
        // resume with bytes=100- rather than start over.
        byte[] zip2 = Files.readAllBytes(new File(data, "game/update/2.zip").toPath());
        preload().mkdirs();
        Files.write(new File(preload(), "2.zip").toPath(), Arrays.copyOf(zip2, 100));
        LaunchActivity activity = launch();
        List<String> texts = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.update_pro_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        waitFor(() -> dialog() != null);
        click(BUTTON_POSITIVE);
        enteredGame(activity);
        assertTrue(server.requests.contains("GET /game/update/1.zip"));
        assertTrue(server.requests.contains("GET /game/update/2.zip bytes=100-"));
        assertEquals("update 2\n", read(new File(preload(), "resource/notes.txt")));
        assertTrue(new File(preload(), "js/main.js").isFile());
        // Once applied, the partial zip is gone and resVer holds code 2 and name 1.0.2.
        assertFalse(new File(preload(), "2.zip").exists());
        assertEquals("{\"resVerCode\":2,\"resVerName\":\"1.0.2\"}", read(new File(preload(), "version/resVer")));
        assertTrue(texts.contains("Downloading 1.zip… 100%"));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Unpacking 2.zip… ")));
    }

    @Test
    public void zipEntryOutsideThePreloadFolderIsSkipped() throws Exception {
        // The zip holds one entry whose name climbs two levels and one normal entry. From
        // preload(), files dir/game/api.example/game/, ../../ lands in files dir/game/, so nothing
        // may appear there.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("../../escaped.txt"));
            zip.write("out".getBytes());
            zip.putNextEntry(new ZipEntry("resource/inside.txt"));
            zip.write("in".getBytes());
        }
        try (FileOutputStream out = new FileOutputStream(new File(data, "game/update/2.zip"))) {
            bytes.writeTo(out);
        }
        LaunchActivity activity = launch();
        waitFor(() -> dialog() != null);
        click(BUTTON_POSITIVE);
        enteredGame(activity);
        assertEquals("in", read(new File(preload(), "resource/inside.txt")));
        assertFalse(new File(activity.getFilesDir(), "game/escaped.txt").exists());
    }

    @Test
    public void failedDownloadKeepsTheAppliedVersionAndRetryDownloadsAgain() throws Exception {
        server.stop();
        boolean[] failing = {true};
        // This subclass closes any exchange whose path ends in /2.zip without answering while
        // failing[0] is true. The array lets the test flip that flag from outside.
        server = new GameServer(data) {
            @Override
            protected void answer(HttpExchange exchange) throws java.io.IOException {
                if (failing[0] && exchange.getRequestURI().getPath().endsWith("/2.zip")) {
                    exchange.close();
                } else {
                    super.answer(exchange);
                }
            }
        };
        // The new server has a new port, so the proxy moves; the field port still names the
        // stopped server.
        proxyTo(server.start(0));
        LaunchActivity activity = launch();
        waitFor(() -> dialog() != null);
        click(BUTTON_POSITIVE);
        waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.net_error), title(dialog()));
        // After 1.zip applies and 2.zip fails, resVer stays at code 1, so the retry fetches 2.zip
        // again instead of treating it as applied.
        assertTrue(read(new File(preload(), "version/resVer")).contains("\"resVerCode\":1"));
        failing[0] = false;
        click(BUTTON_POSITIVE);
        enteredGame(activity);
        assertEquals("update 2\n", read(new File(preload(), "resource/notes.txt")));
        assertTrue(read(new File(preload(), "version/resVer")).contains("\"resVerCode\":2"));
    }

    @Test
    public void corruptOrMissingZipIsNotRecordedAsApplied() throws Exception {
        File zip2 = new File(data, "game/update/2.zip");
        // The served 2.zip is cut to 100 bytes for the first attempt and deleted for the second.
        // Both attempts must end in net_error with resVer left at code 1.
        Files.write(zip2.toPath(), Arrays.copyOf(Files.readAllBytes(zip2.toPath()), 100));
        LaunchActivity activity = launch();
        for (int attempt = 0; attempt < 2; attempt++) {
            waitFor(() -> dialog() != null);
            click(BUTTON_POSITIVE);
            waitFor(() -> dialog() != null);
            assertEquals(activity.getString(R.string.net_error), title(dialog()));
            assertTrue(read(new File(preload(), "version/resVer")).contains("\"resVerCode\":1"));
            zip2.delete();
        }
    }

    @Test
    public void userActionsReachTheSinkAndClickIconArrivesOnceTheUrlIsKnown() throws Exception {
        LaunchActivity activity = launch();
        waitFor(() -> dialog() != null);
        click(BUTTON_POSITIVE);
        // MainActivity is opened with the launch screen's intent, and the engine is driven as the
        // script would: login, then a commitUserAction of type 42.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, enteredGame(activity)).setup().get();
        EgretNativeAndroid engine = ReflectionHelpers.getField(main, "nativeAndroid");
        engine.callFromScript("login", "");
        shadowOf(Looper.getMainLooper()).idle();
        engine.callFromScript("commitUserAction", "{\"type\":\"42\",\"openId\":\"o1\",\"serverId\":\"s1\"}");
        // The test waits for at least 10 posts. Types 1 to 8 carry an empty openId, type 9 carries
        // the SDK's tpUid, and 42 carries the script's ids; all carry packetId=20002.
        waitFor(() -> server.requests.stream().filter(r -> r.startsWith("POST /api/userAction ")).count() >= 10);
        List<String> posts = server.requests;
        for (int type = 1; type <= 8; type++) {
            // The log line holds the form body, so a prefix match skips the deviceId value.
            String prefix = "POST /api/userAction type=" + type + "&openId=&serverId=&packetId=20002&deviceId=";
            assertTrue(prefix, posts.stream().anyMatch(p -> p.startsWith(prefix)));
        }
        String openId = SuperPlatform.getInstance().getTpUid();
        assertTrue(posts.stream().anyMatch(p -> p.startsWith("POST /api/userAction type=9&openId=" + openId + "&serverId=&packetId=20002")));
        assertTrue(posts.stream().anyMatch(p -> p.startsWith("POST /api/userAction type=42&openId=o1&serverId=s1&packetId=20002")));
    }

    @Test
    public void uncaughtExceptionIsPostedToLogUrlThenHandedOn() throws Exception {
        // The handler that records the throwable is installed before launch, so the app's handler
        // finds it and hands the crash on to it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed[0] = e);
        try {
            launch();
            waitFor(() -> dialog() != null);
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crash.start();
            crash.join();
            assertEquals("boom", handed[0].getMessage());
            // The message is URL-encoded in the post: ": " becomes %3A+.
            assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /api/crashLog log=java.lang.IllegalStateException%3A+boom")));
        } finally {
            // The default handler is JVM-wide, so it is restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void immersiveModeHidesTheNavigationBarWheneverItComesBack() {
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        View decor = launch.get().getWindow().getDecorView();
        // After the test clears the flags, each of resume, gaining window focus and a visibility
        // change must set all three again.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        decor.setSystemUiVisibility(0);
        launch.pause().resume();
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        decor.setSystemUiVisibility(0);
        launch.windowFocusChanged(true);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }
}
