/*
 * Stand-in for the game engine (a renderer and script host that is not rebuilt here). It checks the
 * device's GL ES version, keeps the URL it is started on and makes the root layout, keeps each named
 * interface so that the game script's side (a test or the start class) can call it, and keeps each
 * message sent to the script, in order. pause, resume and exitGame do nothing more.
 */
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EgretNativeAndroid {
    public final Config config = new Config();
    public String url;
    /** Each message sent to the script, as "name:message". */
    public final List<String> sent = new ArrayList<>();
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final Context context;
    private FrameLayout rootLayout;

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean enableGLBatch;
        public long loadingTimeout;
        public boolean immersiveMode;
        public String preloadPath;
    }

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        this.url = url;
        rootLayout = new FrameLayout(context);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /** The game script calls a named interface. */
    public void callFromScript(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public void callExternalInterface(String name, String message) {
        sent.add(name + ":" + message);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void exitGame() {
    }
}
