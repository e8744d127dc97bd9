/*
 * Base activity that keeps the system bars hidden by calling PackageUtils.hideBottomMenu on
 * create, on resume, on every window focus change, and whenever the system reports that fullscreen
 * was cleared. Subclasses can override hideBottomMenu to change what hiding does.
 */
package com.solvomex.shendu.chaoyougdt1;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.solvomex.shendu.chaoyougdt1.utils.PackageUtils;

public class SdBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideBottomMenu();
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // A clear SYSTEM_UI_FLAG_FULLSCREEN bit means the bars are showing again, so they
                // are hidden once more; other visibility changes are ignored.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideBottomMenu();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideBottomMenu();
    }

    //需要重写的方法，在window获得、失去焦点时被调用
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideBottomMenu();
    }

    /**
     * 隐藏虚拟按键
     */
    protected void hideBottomMenu() {
        PackageUtils.hideBottomMenu(this);
    }
}
