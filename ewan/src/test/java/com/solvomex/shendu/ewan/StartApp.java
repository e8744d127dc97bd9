/*
 * The start command's class, not a test: it runs ewan against the stand-ins. It starts the
 * game-server stand-in on 127.0.0.1 with stubs/data, points HTTP at it, starts LaunchActivity under
 * Robolectric on a device that reports GL ES 2.0, runs the main looper in real time until the app
 * settles (a dialog waits for the user, or the game screen is up) and prints what a user would see.
 */
package com.solvomex.shendu.ewan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import gameserver.GameServer;
import java.io.File;
import java.time.Duration;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(new File("../stubs/data"));
        GameServerTestBase.proxyTo(server.start(0));
        GameServerTestBase.reportGlEs2();

        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        for (int i = 0; i < 1500; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            Intent next = shadowOf(launch).getNextStartedActivity();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("progress: " + ((TextView) launch.findViewById(R.id.update_pro_text)).getText());
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
                System.out.println("on top: LaunchActivity");
                break;
            } else if (next != null) {
                MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
                EgretNativeAndroid engine = ReflectionHelpers.getField(main, "nativeAndroid");
                System.out.println("on top: MainActivity, preloadPath " + next.getStringExtra("preloadPath"));
                System.out.println("engine url: " + engine.url);
                break;
            }
        }
        server.stop();
    }
}
