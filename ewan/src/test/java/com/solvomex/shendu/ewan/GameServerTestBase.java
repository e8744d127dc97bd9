/*
 * Each Robolectric test runs against its own local GameServer. Setup copies ../stubs/data into a
 * temporary folder, serves it on a free port and points the JVM's HTTP proxy at that port. It also
 * clears static state in PackageUtils, SuperPlatform, ResManifest and UserActionLog and makes the
 * device report GL ES 2.0. Subclasses then drive activities with waitFor and the dialog helpers.
 */
package com.solvomex.shendu.ewan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import cn.ewan.supersdk.open.SuperPlatform;
import com.solvomex.shendu.ewan.utils.PackageUtils;
import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game-server stand-in on a copy of stubs/data, reached through the proxy settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameServerTestBase {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected File data;
    protected GameServer server;
    protected int port;

    @Before
    public void startServer() throws Exception {
        // Tests rewrite or truncate files under data, so each test works on its own copy, which
        // the TemporaryFolder rule deletes afterwards.
        data = tmp.newFolder("data");
        copy(new File("../stubs/data"), data);
        server = new GameServer(data);
        // start(0) binds a free port and returns it; the port is kept so tests that break the
        // proxy with proxyTo(1) can restore it.
        port = server.start(0);
        proxyTo(port);
        // Static fields outlive a test, so each is reset to null before the next launch sets it
        // again.
        for (String field : new String[] {"gameRootUrl", "gameUrl", "resUpdateUrl", "logUrl", "userActionUrl", "preloadAbsPath"}) {
            ReflectionHelpers.setStaticField(PackageUtils.class, field, null);
        }
        // Nulling the singleton fields keeps a SuperPlatform or ResManifest that an earlier test
        // configured out of this one.
        ReflectionHelpers.setStaticField(SuperPlatform.class, "instance", null);
        ReflectionHelpers.setStaticField(ResManifest.class, "instance", null);
        ((java.util.List<?>) ReflectionHelpers.getStaticField(UserActionLog.class, "pending")).clear();
        reportGlEs2();
    }

    /** Makes the device report GL ES 2.0, which the game screen needs. */
    protected static void reportGlEs2() {
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * These settings are JVM-wide: HTTP requests that honour them go to localhost at port,
     * whatever host the URL names. A port with no listener makes those requests fail.
     */
    protected static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Runs the main looper and lets the app's threads work until done holds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 1000 rounds. The 10 ms real sleep gives background threads time,
        // and idleFor advances the looper clock by 50 ms. done is checked first, so a condition
        // that already holds returns at once.
        for (int i = 0; i < 1000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        fail("timed out");
    }

    /** The intent with which the launch screen opened the game screen. */
    protected static Intent enteredGame(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local, so the array carries the intent out;
        // getNextStartedActivity consumes the intent, so it is returned only once.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog also gives null, so waits on dialog() != null see only a dialog that
        // is still showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Clicks a button of the showing dialog and lets the app go on. */
    protected static void click(int which) {
        // This throws NullPointerException when no dialog is showing; idle then runs the click's
        // main-thread work before the test checks it.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preload folder that the launch screen makes for the stubs' gameUrl, ending in '/'. */
    protected static File preload() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "game/api.example/game/");
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void copy(File from, File to) throws Exception {
        // from is resolved against the working directory; if it is missing, listFiles gives null
        // and setup stops here.
        for (File f : from.listFiles()) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) {
                target.mkdirs();
                copy(f, target);
            } else {
                Files.copy(f.toPath(), target.toPath());
            }
        }
    }
}
