/*
 * Runs the launch sequence. It fetches the package's version info, stores the game, update, log
 * and user-action URLs in PackageUtils, installs the crash reporter and initializes the channel
 * SDK. It then compares the local resource version with the online one. If an update is needed,
 * the user confirms, and a background thread downloads each numbered zip from the next version up
 * to the latest, resuming partial files, unzipping each into the preload directory and recording
 * the version after each. setState drives the steps Check, Update and Complete, and Complete opens
 * MainActivity. Each failure shows a dialog whose retry repeats the step that failed.
 */
package com.solvomex.shendu.chaoyougdt1;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ewan.supersdk.open.InitInfo;
import cn.ewan.supersdk.open.SuperInitListener;
import cn.ewan.supersdk.open.SuperPlatform;

import com.alibaba.fastjson.JSON;
import com.solvomex.shendu.chaoyougdt1.utils.FileUtils;
import com.solvomex.shendu.chaoyougdt1.utils.PackageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LaunchActivity extends SdBaseActivity {

    private final String TAG = LaunchActivity.class.getSimpleName();
    //预加载目录路径
    private String preloadPath; //以 '/' 结尾
    /**
     * The local values are read in checkVersion; latestVerName is recorded only once the package
     * numbered latestVerCode has been applied.
     */
    private int localVerCode;
    private String localVerName;
    private int latestVerCode;
    private String latestVerName;
    private ResVersionData verData;
    /**
     * This is written to version/resVer under preloadAbsPath after each package is unzipped, so
     * its code is the last package applied.
     */
    private ResVerFileData resVerFileData = new ResVerFileData();
    private RotationLoadingView loading; //加载动画
    //状态
    private CheckUpdateState state;
    private ProgressBar proBar;
    private TextView proText;
    private ValueAnimator animator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserActionLog.commitUserAction(this, UserActionType.ClickIcon);
        setContentView(R.layout.activity_launch);
        SuperPlatform.getInstance().onCreate(this);
        initPreloadPath();
        proBar = findViewById(R.id.update_pro);
        proText = findViewById(R.id.update_pro_text);
        // The bar and text stay hidden until the first showProgress call makes them visible.
        hideProgress();

        loading = findViewById(R.id.loading_game);
        loading.startRotationAnimation();
        // initSdk is called only from fetchBaseInfo's success path, so every PackageUtils URL is
        // set before the version check starts.
        fetchBaseInfo();
    }

    /**
     * 初始化预加载目录路径
     */
    private void initPreloadPath() {
        // The trailing slash lets fetchBaseInfo append the game URL's directory directly.
        preloadPath = getFilesDir().getAbsolutePath() + "/game/";
    }

    private void initSdk() {
        InitInfo params = new InitInfo();
        params.setAppId(PackageUtils.getAppId(this));
        params.setPacketId(PackageUtils.getPacketId(this));
        params.setSignKey(PackageUtils.getSignKey(this));
        UserActionLog.commitUserAction(this, UserActionType.SdkInit);
        // On success the spinner stops, the bar shows full, and the state moves to Check, which
        // starts the check animation.
        SuperPlatform.getInstance().init(this, params, new SuperInitListener() {
            public void onSuccess() {
                UserActionLog.commitUserAction(LaunchActivity.this, UserActionType.SdkInitComp);
                loading.stopRotationAnimation();
                showProgress(1000, 1000, getString(R.string.update_text));
                setState(CheckUpdateState.Check);
            }

            public void onFail(String errorMsg) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                builder.setTitle(R.string.init_fail_title);
                builder.setMessage(R.string.init_fail_msg);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.net_error_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        dialogInterface.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.net_error_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retry calls initSdk again with freshly built parameters; the dialog
                        // cannot be cancelled, so one of the two buttons must be pressed.
                        initSdk();
                    }
                });
                builder.create();
                builder.show();
            }
        });
    }

    /**
     * 获取资源基础信息
     */
    private void fetchBaseInfo() {
        // The random "v" value makes each request URL different, so a cached response is not
        // reused.
        NetWork.getInstance().sendHttpGetRequest("http://api.example/api/packageVersion?pf=" + PackageUtils.platform + "&v=" + Math.random(), "GET", "", new NetWorkCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, response);
                ResVersionInfo resp = JSON.parseObject(response, ResVersionInfo.class);
                // Any errorno other than 0 goes to the same retry dialog as a network failure.
                if (resp.getErrorno() == 0) {
                    verData = resp.getData();
                    // All three URLs derive from gameUrl: for a base "G" they are "G/",
                    // "G/gameNative.html" and update packages under "G/update/", for example
                    // "G/update/4.zip".
                    PackageUtils.gameRootUrl = verData.getGameUrl() + "/";
                    PackageUtils.gameUrl = verData.getGameUrl() + "/gameNative.html";
                    PackageUtils.resUpdateUrl = verData.getGameUrl() + "/update/";
                    PackageUtils.getResVerFile(LaunchActivity.this);
                    // This must follow the gameUrl assignment, because the preload directory is
                    // named from that URL.
                    PackageUtils.preloadAbsPath = preloadPath + PackageUtils.getFileDirByUrl(PackageUtils.gameUrl);
                    PackageUtils.logUrl = verData.getLogUrl();
                    PackageUtils.userActionUrl = verData.getLoading_url();
                    File preloadFile = new File(PackageUtils.preloadAbsPath);
                    // The handler is installed after logUrl is assigned, so crash reports go to
                    // the URL from this response.
                    CrashHandler.getInstance().setDefaultUnCachExceptionHandler();
                    if (!preloadFile.exists()) {
                        // The update zips are written straight into this directory, so it must
                        // exist before any download.
                        preloadFile.mkdirs();
                    }
                    initSdk();
                } else {
                    // A server-side error is routed to onFail, so the user sees the same retry
                    // dialog as for a network failure.
                    onFail(NetWorkFailType.ResponseError);
                }
            }

            @Override
            public void onFail(NetWorkFailType type) {
                // The dialog is built inside runOnUiThread so it is always created on the main
                // thread.
                LaunchActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                        builder.setTitle(R.string.net_error);
                        builder.setMessage(R.string.net_error_msg);
                        builder.setNegativeButton(R.string.net_error_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.net_error_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Retry repeats the whole base-info request from the start.
                                fetchBaseInfo();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                });
            }
        });
    }

    /**
     * 检测版本
     */
    private void checkVersion() {
        localVerCode = PackageUtils.getResVersionCode();
        localVerName = PackageUtils.getResVersionName();
        latestVerCode = verData.getResVerCode();
        latestVerName = verData.getResVerName();
        resVerFileData.resVerName = localVerName;
        resVerFileData.resVerCode = localVerCode;
        // Only the codes are compared. For example, local 3 and online 5 gives Update with
        // arguments 3 and 5, while local 5 or higher goes straight to Complete.
        if (latestVerCode > localVerCode) {
            Log.d(TAG, String.format("本地资源版本:%d,线上版本:%d,线上版本比本地版本高，需要更新资源", localVerCode, latestVerCode));
            setState(CheckUpdateState.Update, localVerCode, latestVerCode);
        } else {
            setState(CheckUpdateState.Complete);
        }
    }

    private void enterGame() {
        // MainActivity receives preloadPath, the root directory, not preloadAbsPath. finish()
        // removes this screen, so back does not return to it.
        ResManifest.getInstance().downloadThread();
        PackageUtils.getResVerFile(this);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("preloadPath", preloadPath);
        startActivity(intent);
        finish();
    }

    /**
     * 显示APP更新提示
     */
    private void showAppUpdateView() {
        Log.d(TAG, "显示App更新");
    }

    /**
     * 显示资源更新提示
     */
    private void showResUpdateView(final int minV, final int maxV) {
        Log.d(TAG, "显示资源更新");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserActionLog.commitUserAction(LaunchActivity.this, UserActionType.UpdateTip);
                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                builder.setTitle(R.string.has_update_title);
                builder.setMessage(R.string.has_update_msg);
                // Because the dialog is not cancelable, back and outside taps do not dismiss it;
                // the user must choose cancel, which closes the activity, or update.
                builder.setCancelable(false);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        return false;
                    }
                });
                builder.setNegativeButton(R.string.cancel_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.setPositiveButton(R.string.sure_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        preloadGame(minV, maxV);
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * 预加载游戏资源
     *
     * @param minV 本地资源版本
     * @param maxV 线上资源版本
     */
    private void preloadGame(int minV, int maxV) {
        // This restarts the spinner that SDK initialization stopped, so it turns while the
        // packages are fetched.
        loading.startRotationAnimation();
        UserActionLog.commitUserAction(this, UserActionType.UpdateStart);
        downloadGameRes(minV, maxV, PackageUtils.preloadAbsPath);
    }

    /**
     * 下载游戏资源，从 minV + 1 到 maxV 逐个下载并解压更新包
     *
     * @param minV      本地资源版本
     * @param maxV      线上资源版本
     * @param targetDir 更新包保存目录
     */
    private void downloadGameRes(final int minV, final int maxV, final String targetDir) {
        // Packages are applied one at a time, in order, on a new thread. On any failure the loop
        // stops, and the dialog's retry calls this method again with the same minV. For minV 3,
        // maxV 5 and a failure at 5, a retry fetches 4.zip again, since that zip was deleted after
        // it unzipped.
        Runnable cmdThread = new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                FileOutputStream out = null;
                HttpURLConnection conn = null;
                // When maxV is not above minV the loop body never runs and the state goes straight
                // to Complete.
                for (int v = minV + 1; v <= maxV; v++) {
                    try {
                        String url = PackageUtils.resUpdateUrl + v + ".zip";
                        Log.d(TAG, "开始下载：" + url);
                        String targetFilePath = targetDir + v + ".zip";
                        File data = new File(targetFilePath);
                        boolean complete = false;
                        int start = 0;
                        URL realUrl = new URL(url);
                        conn = (HttpURLConnection) realUrl.openConnection();
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        // Reading the length opens the first connection; the value is the full
                        // size, or -1 when the server sends none.
                        int total = conn.getContentLength();
                        if (data.exists()) {
                            start = (int) data.length();
                            // For example, with 600 of 1000 bytes already on disk, a Range of
                            // "bytes=600-" is requested; a file of 1000 bytes or more is taken as
                            // complete and goes straight to unzip.
                            if (start < total) {
                                // 断点续传
                                conn.disconnect();
                                // Request headers must be set before a connection is made, and the
                                // first connection already connected when its length was read, so
                                // a fresh one is opened for the Range header.
                                conn = (HttpURLConnection) realUrl.openConnection();
                                conn.setConnectTimeout(10000);
                                conn.setReadTimeout(10000);
                                conn.setRequestProperty("Range", "bytes=" + start + "-");
                            } else {
                                complete = true;
                            }
                        }
                        int responseCode = conn.getResponseCode();
                        if (!complete && (responseCode == 200 || responseCode == 206)) {
                            if (responseCode == 200) {
                                // 服务器未续传，整包重新下载
                                start = 0;
                            }
                            // For a 206 reply the length is the remaining part, so 600 + 400 gives
                            // 1000; for a 200 reply start was reset to 0, so total is the full
                            // size.
                            total = start + conn.getContentLength();
                            int len;
                            in = conn.getInputStream();
                            // The file is appended to only when resuming; otherwise it is
                            // truncated and rewritten.
                            out = new FileOutputStream(data, start > 0);
                            byte[] buffer = new byte[4096];
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                                start += len;
                                // The downloading text is filled with the file name, and the
                                // appended "%s" is left for showProgress to fill with the
                                // percentage. A UI update is posted for every chunk of up to 4096
                                // bytes.
                                showProgress(start, total, String.format(getString(R.string.downloading), v + ".zip") + "%s");
                            }
                        } else if (!complete) {
                            // Any other response code, for a package not already on disk, throws,
                            // which ends the loop and shows the retry dialog.
                            throw new IOException("下载失败：" + url + "，响应码：" + responseCode);
                        }
                        Log.d(TAG, "解压：" + url);
                        if (!unzip(data)) {
                            // 解压失败的更新包删除，重试时重新下载
                            data.delete();
                            throw new IOException("解压失败：" + url);
                        }
                        // Packages before the last one record the new code with the earlier name.
                        if (v == latestVerCode) {
                            resVerFileData.resVerName = latestVerName;
                        }
                        resVerFileData.resVerCode = v;
                        // The version record is written after each package, so a later failure
                        // still leaves the last applied package recorded.
                        FileUtils.getInstance().writeContent(JSON.toJSONString(resVerFileData), PackageUtils.preloadAbsPath + "version/resVer");
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }
                        }
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return;
                        }
                        LaunchActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                                builder.setTitle(R.string.net_error);
                                builder.setMessage(R.string.net_error_msg);
                                builder.setNegativeButton(R.string.net_error_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.setPositiveButton(R.string.net_error_sure, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        downloadGameRes(minV, maxV, targetDir);
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            }
                        });
                        // This return skips the Complete step; the finally block still runs first.
                        return;
                    } finally {
                        // This runs after every iteration, whether it succeeded or failed, and
                        // closes the current stream and connection.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                return;
                            }
                        }
                        try {
                            if (in != null) {
                                in.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            return;
                        }
                    }
                }
                // This is reached only when every package from minV + 1 to maxV has been applied.
                setState(CheckUpdateState.Complete);
                UserActionLog.commitUserAction(LaunchActivity.this, UserActionType.UpdateComp);
            }
        };
        Thread t = new Thread(cmdThread);
        t.start();
    }

    /**
     * 解压缩
     *
     * @param data 压缩包
     * @return 是否解压成功
     */
    private boolean unzip(File data) {
        // Entries are extracted beside the zip, into its own directory.
        String parentPath = data.getParent() + "/";
        ZipInputStream in = null;
        BufferedOutputStream boutstr = null;
        try {
            FileInputStream fis = new FileInputStream(data.getAbsolutePath());
            in = new ZipInputStream(new BufferedInputStream(fis));
            // The canonical base path is used to skip entries whose names resolve outside this
            // directory, such as "../x". Skipped entries do not fail the unzip.
            String basePath = new File(data.getParent()).getCanonicalPath() + File.separator;
            ZipEntry entry;
            long total = data.length();
            long curr = 0;
            while ((entry = in.getNextEntry()) != null) {
                try {
                    int buffer_size = 4096;
                    byte[] buff = new byte[buffer_size];
                    String n = entry.getName();
                    File f = new File(parentPath + n);
                    String canonicalPath = f.getCanonicalPath();
                    // The separator is appended so an entry that resolves to the base directory
                    // itself still passes the prefix check.
                    if (!(canonicalPath + File.separator).startsWith(basePath)) {
                        continue;
                    }
                    if (n.endsWith("/")) {
                        f.mkdirs();
                        continue;
                    }
                    // Parent directories are created here because the archive may not list them as
                    // separate entries.
                    File parent = new File(f.getParent());
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    FileOutputStream out = new FileOutputStream(f);
                    boutstr = new BufferedOutputStream(out, buffer_size);
                    int count;
                    while ((count = in.read(buff, 0, buffer_size)) != -1) {
                        boutstr.write(buff, 0, count);
                        // Progress is the byte position in the zip file against its total size, so
                        // it tracks how much of the compressed data has been read.
                        curr = fis.getChannel().position();
                        showProgress((int) curr, (int) total, String.format(getString(R.string.unziping), data.getName()) + "%s");
                    }
                    boutstr.flush();
                    boutstr.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try {
                if (boutstr != null) {
                    boutstr.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The zip is deleted only after all entries have been written; every failure path returns
        // before this.
        data.delete();
        return true;
    }

    private void showProgress(final int value, final int total, final String tips) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                proBar.setVisibility(View.VISIBLE);
                proText.setVisibility(View.VISIBLE);
                // For example, 600 of 1000 gives permille 600 and showV 60, so the text shows
                // "60%". The float division means a total of 0 does not throw.
                int permille = (int) (value * 1000.0f / total);
                int showV = (int) (permille / 10f);
                // The clamp covers a value above total, which the unzip byte position can produce.
                if (showV > 100) {
                    showV = 100;
                }
                proBar.setProgress(permille);
                // When tips is non-empty, its single %s receives the percentage text.
                if (tips == null || tips.isEmpty()) {
                    proText.setText("");
                } else {
                    proText.setText(String.format(tips, showV + "%"));
                }
            }
        });
    }

    private void hideProgress() {
        proBar.setVisibility(View.INVISIBLE);
        proText.setVisibility(View.INVISIBLE);
    }

    private void setState(CheckUpdateState newState, int... args) {
        // Setting the same state again does nothing, so its handler runs once per change.
        if (newState != state) {
            state = newState;
            handleStateChanged(args);
        }
    }

    private void handleStateChanged(int... args) {
        switch (state) {
            case Check:
                showCheckAnimation(600, R.string.check_text);
                break;
            case Update:
                // Update needs two arguments, the local and the online version, in that order, as
                // checkVersion passes them.
                showResUpdateView(args[0], args[1]);
                break;
            case Complete:
                enterGame();
                break;
        }
    }

    /**
     * The bar animates from 0 to 1000 over duration milliseconds. When it ends, the step for the
     * current state runs 200 ms later.
     */
    private void showCheckAnimation(final long duration, final int tips) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animator = ValueAnimator.ofInt(0, 1000);
                animator.setDuration(duration);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (Integer) animation.getAnimatedValue();
                        showProgress(value, 1000, getString(tips));
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    public void onAnimationStart(Animator animation) {
                    }

                    public void onAnimationCancel(Animator animation) {
                    }

                    public void onAnimationRepeat(Animator animation) {
                    }

                    public void onAnimationEnd(Animator animation) {
                        showProgress(1000, 1000, getString(tips));
                        // The Handler is built on the main thread, since this callback runs there,
                        // so the delayed step also runs on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // In the Update state nothing happens here, because
                                // showResUpdateView has already taken over.
                                switch (state) {
                                    case Check:
                                        checkVersion();
                                        break;
                                    case Complete:
                                        enterGame();
                                        break;
                                }
                            }
                        }, 200);
                    }
                });
                animator.start();
            }
        });
    }

    /**
     * The empty override makes the back key do nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
