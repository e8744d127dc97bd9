/*
 * Runs the startup sequence before the game. It fetches package info from the server, fills
 * PackageUtils' static URLs, installs the crash handler, initializes the SDK and then compares the
 * local resource version with the server's. setState drives the flow through CheckUpdateState:
 * Check plays a short progress animation and then checks the version, Update asks the user and
 * applies each numbered zip from local+1 to the latest on a worker thread, and Complete opens
 * MainActivity. Network, SDK and download failures each show a non-cancelable dialog that retries
 * that step or finishes the activity.
 */
package com.solvomex.shendu.ewan;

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
import com.solvomex.shendu.ewan.utils.FileUtils;
import com.solvomex.shendu.ewan.utils.PackageUtils;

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

    private final String TAG = "LaunchActivity";
    private String preloadPath;//预加载的路径
    /**
     * The data block of the server's packageVersion response. It is set in fetchBaseInfo and read
     * by checkVersion, so the version check can only follow a successful fetch.
     */
    private ResVersionData verData;
    /**
     * Starts null, so the first setState call always counts as a change. setState ignores a repeat
     * of the current state.
     */
    private CheckUpdateState state;
    private ProgressBar proBar;
    private TextView proText;
    /**
     * Contents written to version/resVer after each applied package. checkVersion seeds it with
     * the local code and name.
     */
    private ResVerFileData resVerFileData=new ResVerFileData();

    private ValueAnimator animator;
    /**
     * Local values come from PackageUtils and latest values from verData. latestVerCode is also
     * compared in the download loop to decide when to record latestVerName.
     */
    private int localVerCode, latestVerCode;
    private String localVerName, latestVerName;
    /**
     * Spinner shown while the app waits on the network, the SDK or a download.
     */
    private RotationLoadingView loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //点击Icon
        UserActionLog.commitUserAction(this, UserActionType.ClickIcon);
        setContentView(R.layout.activity_launch);
        // The SDK gets onCreate here, but its init waits until fetchBaseInfo succeeds.
        SuperPlatform.getInstance().onCreate(this);
        // Must run before fetchBaseInfo, whose success callback builds preloadAbsPath from
        // preloadPath.
        initPreloadPath();
        //获取UI
        proBar = findViewById(R.id.update_pro);
        proText = findViewById(R.id.update_pro_text);
        // Needs proBar and proText looked up first. The bar stays hidden until SDK init succeeds.
        hideProgress();
        loading = findViewById(R.id.loading_game);
        //在URL获取Loading之前进行打转转
        loading.startRotationAnimation();
        //获取数据
        fetchBaseInfo();
    }

    //获取应用安装的files目录，并以此作为预加载路径
    private void initPreloadPath() {
        // The trailing slash lets fetchBaseInfo append the URL-derived folder name directly.
        this.preloadPath = getFilesDir().getAbsolutePath() + "/game/";
    }

    //初始化SDK
    private void initSdk() {
        // App id, packet id and sign key are read through PackageUtils for this context.
        InitInfo initInfo = new InitInfo();
        initInfo.setAppId(PackageUtils.getAppId(this));
        initInfo.setPacketId(PackageUtils.getPacketId(this));
        initInfo.setSignKey(PackageUtils.getSignKey(this));
        UserActionLog.commitUserAction(this, UserActionType.SdkInit);
        // The update check starts only in onSuccess. Until then the loading spinner keeps turning.
        SuperPlatform.getInstance().init(this, initInfo, new SuperInitListener() {
            @Override
            public void onSuccess() {
                UserActionLog.commitUserAction(LaunchActivity.this, UserActionType.SdkInitComp);
                loading.stopRotationAnimation();
                // Fills the bar to 1000 of 1000, so the text shows 100%, before the check
                // animation restarts it from 0.
                showProgress(1000, 1000, getString(R.string.update_text));
                // state is still unset at this point, so this switches to Check and starts the
                // check animation.
                setState(CheckUpdateState.Check);
            }

            @Override
            public void onFail(String errorMsg) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                builder.setTitle(R.string.init_fail_title);
                builder.setMessage(R.string.init_fail_msg);
                // Not cancelable, so the user has to choose between retry and exit.
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.net_error_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.net_error_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries SDK init only. The base info is not fetched again.
                        initSdk();
                    }
                });
                builder.create();
                builder.show();
            }
        });
    }

    //拉取基本信息
    private void fetchBaseInfo() {
        // Math.random adds a different query each time, for example v=0.73..., so a cached
        // response is not reused.
        String netStatusUrl = "http://api.example/api/packageVersion?pf="+ PackageUtils.platform+"&v="+Math.random();
        NetWork.getInstance().sendHttpGetRequest(netStatusUrl, "GET", "", new NetWorkCallback() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, data);
                ResVersionInfo resVersionInfo = JSON.parseObject(data, ResVersionInfo.class);
                // errorno 0 means success. Any other value goes down the same path as a network
                // failure.
                if (resVersionInfo.getErrorno() == 0) {
                    verData = resVersionInfo.getData();
                    String gameUrl=verData.getGameUrl();
                    // All three URLs derive from gameUrl. A base B gives B/, B/gameNative.html and
                    // B/update/.
                    PackageUtils.gameRootUrl=gameUrl+"/";
                    PackageUtils.gameUrl =gameUrl+"/gameNative.html";
                    PackageUtils.resUpdateUrl=gameUrl+"/update/";
                    PackageUtils.getResVerFile(LaunchActivity.this);
                    // Must follow the gameUrl assignment, because the folder name is derived from
                    // that URL.
                    PackageUtils.preloadAbsPath = preloadPath+PackageUtils.getFileDirByUrl(PackageUtils.gameUrl);
                    PackageUtils.logUrl=verData.getLogUrl();
                    PackageUtils.userActionUrl=verData.getLoading_url();
                    File pFile = new File(PackageUtils.preloadAbsPath);
                    // Installed only after logUrl is set, because crash reports are sent to that
                    // URL.
                    CrashHandler.getInstance().setDefaultUnCachExceptionHandler();
                    // Creates the folder that the update packages and the version file are written
                    // into.
                    if (!pFile.exists()) {
                        pFile.mkdirs();
                    }
                    // SDK init starts only once the server data and paths are in place.
                    initSdk();

                } else {
                    // Reuses the failure path, so a server-side error gets the same retry dialog
                    // as a lost connection.
                    onFail(NetWorkFailType.ResponseError);
                }
            }

            @Override
            public void onFail(NetWorkFailType failType) {
                // Dialog creation is posted to the UI thread, so this path works whichever thread
                // calls onFail.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                        builder.setTitle(R.string.net_error);
                        builder.setMessage(R.string.net_error_msg);
                        builder.setNegativeButton(R.string.net_error_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.net_error_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //再次请求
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

    //检测资源版本
    private void checkVersion() {
        //获取本地版本号
        localVerCode = PackageUtils.getResVersionCode();
        // The local name and code feed both the comparison and the version file written during an
        // update.
        localVerName = PackageUtils.getResVersionName();
        //获取线上版本号
        latestVerCode = verData.getResVerCode();
        latestVerName = verData.getResVerName();

        // The version file starts from the local values, so a partial update keeps the local name
        // together with the last applied code.
        resVerFileData.resVerName=localVerName;
        resVerFileData.resVerCode=localVerCode;
        //比较
        if (latestVerCode > localVerCode) {
            // Only a strictly higher server code triggers an update. An equal or lower code goes
            // straight to the game. For example, local 3 and server 5 show the update dialog for
            // packages 4 and 5.
            Log.d(TAG, String.format("本地资源版本:%d,线上版本:%d,线上版本比本地版本高，需要更新资源", localVerCode,
                    latestVerCode));
            // Update needs both codes as args, which handleStateChanged reads as args[0] and
            // args[1].
            setState(CheckUpdateState.Update, localVerCode, latestVerCode);
        } else {
            setState(CheckUpdateState.Complete);
        }

    }

    /**
     * Starts ResManifest's download thread and calls getResVerFile again after any update before
     * handing off. finish() removes this screen, so Back in the game does not return here.
     */
    private void enterGame() {
        ResManifest.getInstance().downloadThread();
        PackageUtils.getResVerFile(this);
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity reads this extra as the engine's preload path.
        intent.putExtra("preloadPath", preloadPath);
        startActivity(intent);
        finish();

    }


    //显示新版本更新界面
    private void showAppUpdateView() {
        Log.d(TAG, "显示App更新");

    }

    //显示资源更新界面
    private void showResUpdateView(final int fromV, final int toV) {
        // The dialog is built inside a UI-thread runnable, whatever thread the caller is on.
        Log.d(TAG, "显示资源更新");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //更新提醒
                UserActionLog.commitUserAction(LaunchActivity.this, UserActionType.UpdateTip);
                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                builder.setTitle(R.string.has_update_title);
                builder.setMessage(R.string.has_update_msg);
                // Not cancelable, and the key listener returns false so key events get the
                // dialog's default handling. Back therefore does not close it.
                builder.setCancelable(false);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return false;
                    }
                });

                // Cancel finishes the activity without applying any package.
                builder.setNegativeButton(R.string.cancel_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //退出APP
                        finish();
                    }
                });
                // fromV and toV are the local and server codes captured when the dialog was built.
                builder.setPositiveButton(R.string.sure_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //开始我的更新
                        preloadGame(fromV, toV);
                    }
                });
                builder.show();
            }
        });
    }

    //预加载游戏
    private void preloadGame(int fromV, int toV) {
        // The spinner turns again while packages download and unpack.
        loading.startRotationAnimation();
        UserActionLog.commitUserAction(this, UserActionType.UpdateStart);
        // Packages are unpacked into preloadAbsPath, the same folder fetchBaseInfo created.
        downloadGameRes(fromV, toV, PackageUtils.preloadAbsPath);
    }

    //下载游戏
    private void downloadGameRes(final int fromV, final int toV, final String tPath) {
        // The whole download runs on a new thread. Views are only touched through showProgress and
        // runOnUiThread.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                InputStream is = null;
                FileOutputStream fos = null;
                HttpURLConnection conn = null;
                // Applies each package in order from fromV+1 through toV. With fromV 3 and toV 5
                // it fetches 4.zip and then 5.zip, and it stops at the first failure.
                for (int i = fromV + 1; i <= toV; i++) {
                    boolean failed = false;
                    try {
                        String url = PackageUtils.resUpdateUrl + i + ".zip";
                        //开始下载
                        Log.d(TAG, "开始下载：" + url);
                        //1.下载
                        //准备下载的地方
                        String savePath = tPath + i + ".zip";
                        // Both the URL and the local file are named after the version number, for
                        // example resUpdateUrl + "4.zip" saved as tPath + "4.zip".
                        File sf = new File(savePath);
                        //URL
                        URL netUrl = new URL(url);
                        //链接
                        conn = (HttpURLConnection) netUrl.openConnection();
                        // Ten-second connect and read limits make a stalled server end in the
                        // failure dialog.
                        conn.setConnectTimeout(10 * 1000);
                        conn.setReadTimeout(10 * 1000);
                        // The first request's length is the full package size, used to judge a
                        // file left from an earlier try.
                        int total = conn.getContentLength();
                        //判断流
                        int fileLength = 0;
                        // Set when the file on disk is already complete, so the download is
                        // skipped and the file goes straight to unzip.
                        boolean isExist = false;
                        if (sf.exists()) {
                            fileLength = (int) sf.length();
                            //文件流大小小于总文件大小，下载未完成
                            if (fileLength < total) {
                                //断点续传
                                conn.disconnect();
                                // A fresh connection is needed because the first one has already
                                // connected, and Range must be set before connecting. With 40000
                                // of 100000 bytes on disk, it sends bytes=40000-.
                                conn = (HttpURLConnection) netUrl.openConnection();
                                conn.setConnectTimeout(10 * 1000);
                                conn.setReadTimeout(10 * 1000);
                                conn.setRequestProperty("Range", "bytes=" + fileLength + "-");
                            } else {
                                // A file at least as long as the full size is not downloaded
                                // again.
                                isExist = true;
                            }
                        }
                        //连接响应码
                        int code = conn.getResponseCode();
                        if (!isExist) {
                            // 200 means a full body and 206 a partial one for the Range request.
                            // Any other code fails this package.
                            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                                if (code == HttpURLConnection.HTTP_OK) {
                                    //服务器未续传，整包重新下载
                                    fileLength = 0;
                                }
                                // On 206 the reported length is only the remainder, so adding
                                // fileLength restores the full size: 40000 + 60000 = 100000.
                                total = fileLength + conn.getContentLength();
                                is = conn.getInputStream();
                                // Appends when resuming. Otherwise it truncates, so a full 200
                                // body overwrites the old partial file.
                                fos = new FileOutputStream(sf, fileLength > 0);
                                byte[] bys = new byte[4096];
                                int len = 0;
                                while ((len = is.read(bys)) != -1) {
                                    fos.write(bys, 0, len);
                                    fileLength += len;
                                    // The downloading text is formatted with the file name plus a
                                    // trailing %s, which showProgress then fills with the percent.
                                    showProgress(fileLength, total, String.format(getString(R.string.downloading), i + ".zip") + "%s");
                                }
                            } else {
                                throw new IOException("下载失败：" + url + "，响应码：" + code);
                            }
                        }
                        //2.解压到预加载地方
                        Log.d(TAG, "解压：" + url);
                        // A package only counts as applied once it unpacks. Otherwise the catch
                        // below marks the attempt failed.
                        if (!unzip(sf)) {
                            //解压失败的更新包删除，重试时重新下载
                            sf.delete();
                            throw new IOException("解压失败：" + url);
                        }
                        //写入资源版本文件
                        if (i == latestVerCode) {
                            // The version name moves to the server's name only when the final
                            // package is applied. Earlier packages update just the code.
                            resVerFileData.resVerName = latestVerName;
                        }
                        resVerFileData.resVerCode = i;
                        // Rewritten after each package, so a stop midway leaves the code of the
                        // last package that was applied.
                        FileUtils.getInstance().writeContent(JSON.toJSONString(resVerFileData), PackageUtils.preloadAbsPath + "version/resVer");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Recorded so that the retry dialog is shown after the streams are closed
                        // in finally.
                        failed = true;
                    } finally {
                        //关闭
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                            if (is != null) {
                                is.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // The loop ends here, so no later package is tried and Complete is not
                    // reached.
                    if (failed) {
                        //下载失败，提示重试
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                                builder.setTitle(R.string.net_error);
                                builder.setMessage(R.string.net_error_msg);
                                builder.setNegativeButton(R.string.net_error_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        dialog.dismiss();
                                    }
                                });
                                // Retry starts again at fromV+1. Packages unpacked earlier in this
                                // run had their zips deleted, so they are downloaded again.
                                builder.setPositiveButton(R.string.net_error_sure, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //重新下载
                                        downloadGameRes(fromV, toV, tPath);
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            }
                        });
                        return;
                    }

                }
                // Reached when every package in the range succeeded, or at once when the range is
                // empty. Complete then enters the game.
                setState(CheckUpdateState.Complete);
                UserActionLog.commitUserAction(LaunchActivity.this, UserActionType.UpdateComp);

            }
        };
        new Thread(r).start();


    }

    //解压，返回是否成功
    private boolean unzip(File zip) {
        //保存路径
        String outPath = zip.getParent() + "/";
        // Entries are unpacked beside the zip, so everything lands in the preload folder.
        ZipInputStream zis = null;
        BufferedOutputStream bos = null;
        try {
            FileInputStream fis = new FileInputStream(zip.getAbsolutePath());
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry = null;
            // The compressed file size is the progress total. Progress follows how far the file
            // has been read, not how many bytes were written out.
            long fileLen = zip.length();
            int per = 0;
            while ((entry = zis.getNextEntry()) != null) {
                try {
                    byte[] bys = new byte[4096];
                    String path = entry.getName();
                    // The entry name is joined onto the zip's folder. A name such as ../x resolves
                    // outside that folder and is skipped by the check below.
                    File f = new File(outPath + path);
                    //跳过解压目录之外的条目
                    if (!f.getCanonicalPath().startsWith(new File(outPath).getCanonicalPath() + File.separator)) {
                        continue;
                    }

                    // Names ending in / are directory entries and only create folders.
                    if (path.endsWith("/")) {
                        f.mkdirs();
                    } else {
                        // Parent folders are made first, because a file entry can arrive without a
                        // directory entry for its folder.
                        File df = new File(f.getParent());
                        if (!df.exists()) {
                            df.mkdirs();
                        }
                        FileOutputStream fos = new FileOutputStream(f);
                        bos = new BufferedOutputStream(fos, 4096);
                        int c;
                        // Reads only to the end of the current entry, where ZipInputStream returns
                        // -1.
                        while ((c = zis.read(bys, 0, 4096)) != -1) {
                            bos.write(bys, 0, c);

                            // The channel position counts bytes pulled from the file, including
                            // buffered read-ahead. For example, 2048 of 8192 shows 25%.
                            per = (int) fis.getChannel().position();
                            showProgress(per, (int) fileLen, String.format(getString(R.string.unziping), zip.getName()) + "%s");
                        }

                        bos.flush();
                        bos.close();

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // An error in any entry aborts the whole unzip. The caller then deletes the
                    // zip and reports failure.
                    return false;
                }


            }

            //关闭
            zis.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (zis != null) {
                    zis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //删除zip包
        zip.delete();
        // The zip is deleted only after a full unpack, so a zip still on disk at the next attempt
        // was not fully unpacked.
        return true;

    }


    //显示进度
    private void showProgress(final int progress, final int max, final String tips) {
        //切换到主线程
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                proBar.setVisibility(View.VISIBLE);
                proText.setVisibility(View.VISIBLE);
                // Scales progress to 0..1000 for the bar and to whole percent for the text. 300 of
                // 1200 gives per 250 and 25%.
                float data = progress * 1000f / max;
                int per = (int) data;
                int percent = (int) (per / 10f);
                // Caps the text at 100% if progress passes max. The bar value itself is passed on
                // uncapped.
                if (percent > 100) {
                    percent = 100;
                }
                proBar.setProgress(per);
                if (tips != null && !tips.isEmpty()) {
                    // tips carries a %s placeholder that receives the percent, so "...%s" with 25
                    // becomes "...25%".
                    proText.setText(String.format(tips, percent + "%"));
                } else {
                    proText.setText("");
                }
            }
        });
    }

    /**
     * Touches the views directly rather than posting, so it must be called on the UI thread.
     */
    private void hideProgress() {
        proBar.setVisibility(View.INVISIBLE);
        proText.setVisibility(View.INVISIBLE);
    }

    //设置检测状态
    private void setState(CheckUpdateState pState, int... args) {
        // A repeat of the current state does nothing, so setState cannot enter the game twice.
        if (pState != state) {
            state = pState;
            handleStateChanged(args);
        }
    }

    //处理状态改变
    private void handleStateChanged(int... args) {
        // Check starts the 600 ms bar animation, Update shows the dialog with the two codes, and
        // Complete enters the game.
        switch (state) {
            case Check:
                showCheckAnimation(600, R.string.check_text);
                break;
            case Update:
                // Requires the two codes passed by checkVersion. Other states ignore args.
                showResUpdateView(args[0], args[1]);
                break;
            case Complete:
                enterGame();
                break;

        }
    }

    //启动界面动画
    private void showCheckAnimation(final long dur, final int textId) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Animates from 0 to 1000 over dur milliseconds, on the same 1000 scale that
                // showProgress uses.
                animator = ValueAnimator.ofInt(0, 1000);
                animator.setDuration(dur);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int progress = (int) animation.getAnimatedValue();
                        showProgress(progress, 1000, getString(textId));

                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showProgress(1000, 1000, getString(textId));
                        // This runs on the UI thread, so the no-argument Handler posts to the UI
                        // looper. The state is acted on after a further 200 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Check, the normal case here, runs the version check. Complete
                                // enters the game if the state has already moved on.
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

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                animator.start();

            }
        });

    }

    //屏蔽返回键
    @Override
    public void onBackPressed() {
    }
}
