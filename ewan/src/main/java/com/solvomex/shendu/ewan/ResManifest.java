/*
 * Tracks a version string for each game resource, compares local versions against a server list,
 * and downloads changed files into the preload directory. fetchLocalVersion builds localVerMap
 * from a packaged asset manifest, then overlays a downloaded one. fetchServerVersion fills
 * serverVerMap asynchronously and retries every 5 s on failure. getNewVersionResMap and
 * deleteFileList read both maps, so they give meaningful results only after both fetches have run.
 * Files are downloaded either by a one-shot batch thread over a map (batchDownload) or by a
 * long-lived queue consumer (downloadThread, fed by downloadFile); both write to a ".temp" file,
 * rename it and record the version in localVerMap, and onPause/onResume gate only the batch thread
 * through a shared lock and volatile flag.
 */
package com.solvomex.shendu.ewan;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.solvomex.shendu.ewan.utils.FileUtils;
import com.solvomex.shendu.ewan.utils.PackageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 管理清单文件
 * 记录已下载的资源文件信息
 */
public class ResManifest {

    private final String TAG = "ResManifest";

    //文件路径列表 需要下载的文件
    private Queue<DownloadFileInfo> fileList = new ConcurrentLinkedQueue<>();

    private static ResManifest instance;
    /**
     * Creates the shared instance on the first call; the constructor is public, so other instances
     * can still be built, each with its own maps, queue and timer.
     */
    public static ResManifest getInstance() {
        if (instance == null) {
            instance = new ResManifest();
        }
        return instance;
    }

    /**
     * One Timer serves the 5 s retries of both fetchServerVersion and batchDownload, so their
     * delayed tasks run one after another on its single background thread.
     */
    private Timer timer = new Timer();

    public ResManifest() {}

    //线程控制相关
    private final Object lock = new Object();
    /**
     * Volatile because onPause and onResume write it from the caller's thread while the batch
     * download thread reads it outside the lock.
     */
    private volatile boolean pause = false;

    //清单文件模板
    private String manifestTemplate = "version/resManifest%s.json";

    //使用的清单文件
    private String manifestFile = String.format(manifestTemplate, "");

    //server端清单列表
    private String serverManifest = "version/resversion.json";

    //清单表，加载时：先加载package当中的，再加载沙盒当中的
    //key:文件名
    private HashMap<String, String> localVerMap = new HashMap<>();
    /**
     * Stays empty until a fetchServerVersion request succeeds, so a comparison made before then
     * finds no server entries.
     */
    private HashMap<String, String> serverVerMap = new HashMap<>();

    /**
     * 加载本地(package)清单文件
     */
    public void fetchLocalVersion(Context context) {

        // Declared outside the try so the finally block can close whichever streams were actually
        // opened.
        BufferedReader reader = null;
        InputStreamReader isr = null;
        InputStream is = null;
        try {

            //读取默认
            is = context.getResources().getAssets().open("game/" + manifestFile);
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr, FileUtils.getInstance().bufferSize);
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String jsonString = sb.toString();
            Log.d(TAG, jsonString);
            // Replaces localVerMap with the packaged map; if the asset is missing,
            // FileNotFoundException is caught and the map keeps its earlier contents.
            localVerMap = JSON.parseObject(jsonString, HashMap.class);
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } finally {

            try {
                if (is != null) {
                    is.close();
                }
                if (isr != null) {
                    isr.close();
                }

                if (reader != null) {

                    reader.close();
                }
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        //加载download
        String defaultPath = context.getFilesDir().getAbsolutePath() + "/game/";
        // The downloaded manifest sits under the app's files dir in "game/" plus the folder
        // derived from gameUrl. Its entries override the packaged ones key by key: packaged
        // {"a.png":"1"} plus downloaded {"a.png":"3","b.png":"1"} gives {"a.png":"3","b.png":"1"}.
        String folder = defaultPath + PackageUtils.getFileDirByUrl(PackageUtils.gameUrl);
        String file = folder + manifestFile;
        String jsonString = FileUtils.getInstance().getFileContent(file);
        if (!jsonString.isEmpty()) {
            HashMap<String, String> tempMap = JSON.parseObject(jsonString, HashMap.class);
            for (String key : tempMap.keySet()) {

                localVerMap.put(key, tempMap.get(key));
            }
        }
    }

    /**
     * 加载服务器版本文件
     */
    public void fetchServerVersion(final FetchServerVersionCallback callback) {

        //下载server端version资源
        String url = PackageUtils.gameRootUrl + serverManifest;
        NetWork.getInstance().getUrlContent(url, new NetWorkCallback() {

            @Override
            public void onSuccess(String content) {

                // The callback is called only for a non-empty body; an empty body neither reports
                // success nor schedules a retry.
                if (content != null && !content.isEmpty()) {

                    // Replaces the whole server map rather than merging into it.
                    serverVerMap = JSON.parseObject(content, HashMap.class);
                    callback.onSuccess();
                }
            }

            @Override
            public void onFail(NetWorkFailType type) {
                //下载失败，5s后进行重新下载
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // Each retry sends a fresh request with the same callback, so failures
                        // keep rescheduling every 5 s until one succeeds.
                        fetchServerVersion(callback);
                        this.cancel();
                    }
                }, 5000);
            }
        });
    }

    /**
     * 获取有新版本的资源列表
     */
    public HashMap<String, String> getNewVersionResMap() {

        // Picks every key whose server version differs from the local one, including keys absent
        // locally, because equals(null) is false. Example: server {"a.png":"2","b.png":"1"} and
        // local {"a.png":"1","b.png":"1"} give {"a.png":"2"}.
        HashMap<String, String> resources = new HashMap<>();
        for (String key : serverVerMap.keySet()) {

            String serverVer = serverVerMap.get(key);
            if (!serverVer.equals(localVerMap.get(key))) {

                resources.put(key, serverVer);
            }
        }
        return resources;
    }

    /**
     * 删除本地的旧资源文件
     */
    public void deleteFileList() {

        // Local keys that the server no longer lists are gathered into a separate map first,
        // because removing them from localVerMap while iterating its keySet would throw
        // ConcurrentModificationException.
        HashMap<String, String> newVerList = new HashMap<>();
        for (String key : localVerMap.keySet()) {

            if (serverVerMap.get(key) == null) {
                newVerList.put(key, localVerMap.get(key));
            }
        }
        for (String key : newVerList.keySet()) {
            String fileName = getFileName(key, newVerList.get(key));

            localVerMap.remove(key);

            // Deletes by the versioned name: key "ui/a.png" with version "3" removes "ui/a_3.png"
            // under the preload path.
            FileUtils.getInstance().deleteFile(PackageUtils.preloadAbsPath + fileName);
        }
    }

    /**
     * Resolves both paths canonically, which collapses ".." and follows links. The target must
     * then start with the base plus a separator, so "preload/../x" and a sibling such as
     * "preloadX" are rejected. Any IOException counts as outside.
     */
    private boolean isInPreloadDir(String pathName) {
        try {
            String base = new File(PackageUtils.preloadAbsPath).getCanonicalPath();
            String target = new File(pathName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts "_" and the version before the last dot: ("img/bg.png", "5") becomes "img/bg_5.png". A
     * path with no dot gives index -1, and substring then throws StringIndexOutOfBoundsException.
     */
    private String getFileName(String resPath, String version) {

        int index = resPath.lastIndexOf(".");
        String fileHead = resPath.substring(0, index);
        String fileTail = resPath.substring(index, resPath.length());
        return fileHead + "_" + version + fileTail;
    }

    /**
     * 批量下载(线程)
     * 下载时：先创建下载文件temp
     *        下载完成时：将temp文件重命名为目标文件，并更新版本号
     */
    public void batchDownload(final HashMap<String, String> downMap) {
        // Walks downMap and removes each entry once its file is saved, so a retry pass started
        // later sees only the entries that are left.
        Runnable task = new Runnable() {
            @Override
            public void run() {

                HttpURLConnection connection = null;
                InputStream input = null;
                BufferedInputStream bufferedInput = null;
                FileOutputStream fileOut = null;
                BufferedOutputStream bufferedOut = null;
                int length = -1;
                Iterator<Map.Entry<String, String>> it = downMap.entrySet().iterator();
                while (it.hasNext()) {

                    //检测是否暂停
                    while (pause) {

                        // Pausing takes effect only between files; a download already in progress
                        // runs to the end first.
                        doPause();
                    }

                    try {
                        Map.Entry<String, String> entry = it.next();
                        String fileName = getFileName(entry.getKey(), entry.getValue());
                        // The request uses the versioned name, for example gameRootUrl +
                        // "ui/a_3.png", but the file is saved under the plain key "ui/a.png".
                        String downUrl = PackageUtils.gameRootUrl + fileName;
                        URL url = new URL(downUrl);
                        connection = (HttpURLConnection)url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(10 * 1000);
                        connection.setReadTimeout(10 * 1000);
                        connection.connect();

                        int code = connection.getResponseCode();

                        // A non-200 response leaves the entry in downMap, and this pass does not
                        // request it again.
                        if (code == 200) {

                            input = connection.getInputStream();
                            int bufferSize = FileUtils.getInstance().bufferSize;
                            bufferedInput = new BufferedInputStream(input, bufferSize);

                            //保存到本地文件
                            String pathName = PackageUtils.preloadAbsPath + entry.getKey();
                            // This continue, like the one for non-200 responses, still runs the
                            // finally block, which closes the streams and disconnects.
                            if (!isInPreloadDir(pathName)) {
                                //路径不在资源目录内则跳过
                                continue;
                            }
                            String tempPathName = pathName + ".temp";
                            File file = new File(pathName);
                            File tempFile = new File(tempPathName);
                            File dir = file.getParentFile();
                            if (dir != null && !dir.exists()) {

                                //目录不存在则新建
                                dir.mkdirs();
                            }
                            // Opening with append false truncates any ".temp" file that an
                            // interrupted attempt left behind.
                            fileOut = new FileOutputStream(tempPathName, false);
                            bufferedOut = new BufferedOutputStream(fileOut, bufferSize);
                            byte[] buffer=new byte[4*1024];
                            while ((length = bufferedInput.read(buffer)) != -1) {
                                bufferedOut.write(buffer, 0, length);
                            }
                            bufferedOut.flush();

                            // Data goes to the .temp file, replacing what a cut-off try left there, and
                            // is renamed only after the body is flushed, so the target name is not
                            // used for a half-written download.
                            tempFile.renameTo(file);

                            //下载完成，更新清单,删除downList中的key
                            localVerMap.put(entry.getKey(), entry.getValue());
                            // Removes the entry from the caller's downMap itself, so that map
                            // shrinks as files finish.
                            it.remove();

                            //每下载一个更新一次本地清单
                            String jsonString = JSON.toJSONString(localVerMap);
                            // The manifest is rewritten after every file, so if the process stops,
                            // only the file in progress has to be downloaded again.
                            FileUtils.getInstance().writeContent(jsonString,
                                    PackageUtils.preloadAbsPath + manifestFile);
                       } else {
                            //下载出错则跳过，继续下一个
                            continue;
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                        //下载异常重新尝试 5s后重新进行下载
                        Log.d(TAG, "下载异常：5s后重试！");
                        // Schedules a fresh pass over what remains in downMap after 5 s and ends
                        // this one, so no two passes run over one map.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                Log.d(TAG, "重启下载！");
                                batchDownload(downMap);
                                this.cancel();
                            }
                        }, 5000);
                        // Ends this thread. The failed entry was never removed, so it stays in
                        // downMap, together with all unfinished ones, for the rescheduled pass.
                        return;
                    } finally {

                        // Runs on every iteration, including the continue and return paths, so
                        // each connection is closed before the next file starts.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (bufferedInput != null) {
                            try {
                                bufferedInput.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (fileOut != null) {
                            try {
                                fileOut.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (bufferedOut != null) {
                            try {
                                bufferedOut.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
        };
        // Each call starts its own thread and returns at once; completion is visible only through
        // localVerMap and the written manifest.
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * 资源下载，未下载的文件放入下载队列
     */
    public void downloadFile(DownloadFileInfo info, Context context) {

        //进行下载
        String fileName = getFileName(info.getResPath(), info.getVersion());
        // Nothing is queued when FileUtils reports that the versioned file name already exists.
        if (FileUtils.getInstance().hasFile(fileName, context)) {

            return;
        }
        // A ConcurrentLinkedQueue lets callers on other threads add items while the download
        // thread polls.
        fileList.offer(info);
    }

    /**
     * 用于处理下载队列的线程
     */
    public void downloadThread() {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                // Sleeps 1 s while the queue is empty and never exits, handling one file at a
                // time, so queued downloads run in order. Each call to downloadThread starts
                // another consumer.
                while (true) {
                    if (fileList.size() <= 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    DownloadFileInfo info = fileList.poll();
                    doDownloadFile(info);
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * 使用URLConnection下载
     */
    private void doDownloadFile(DownloadFileInfo info) {

        HttpURLConnection connection = null;
        InputStream input = null;
        BufferedInputStream bufferedInput = null;
        FileOutputStream fileOut = null;
        BufferedOutputStream bufferedOut = null;
            int length = -1;
            try {
                String fileName = getFileName(info.getResPath(), info.getVersion());
                // Unlike batchDownload, the base URL comes from the item, and the file is saved
                // under its versioned name.
                String downUrl = info.getUrl() + fileName;

                Log.d(TAG, "下载文件：" + fileName + ";url:" + downUrl);
                URL url = new URL(downUrl);
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(10 * 1000);
                connection.connect();

                int code = connection.getResponseCode();

                if (code == 200) {

                    input = connection.getInputStream();
                    int bufferSize = FileUtils.getInstance().bufferSize;
                    bufferedInput = new BufferedInputStream(input, bufferSize);

                    //保存到本地文件
                    String pathName = PackageUtils.preloadAbsPath + fileName;
                    // Returning here still runs the finally block and does not requeue the item.
                    if (!isInPreloadDir(pathName)) {
                        //路径不在资源目录内则直接返回
                        return;
                    }
                    String tempPathName = pathName + ".temp";
                    File file = new File(pathName);
                    File tempFile = new File(tempPathName);
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {

                        //目录不存在则新建
                        dir.mkdirs();
                    }
                    fileOut = new FileOutputStream(tempPathName, false);
                    bufferedOut = new BufferedOutputStream(fileOut, bufferSize);
                    byte[] buffer=new byte[4*1024];
                    while ((length = bufferedInput.read(buffer)) != -1) {
                        bufferedOut.write(buffer, 0, length);
                    }
                    bufferedOut.flush();

                    //新下载成功，删除旧文件
                    String oldVer = localVerMap.get(info.getResPath());
                    if (null != oldVer && !oldVer.isEmpty()) {

                        String oldFileName = getFileName(info.getResPath(), oldVer);
                        if (isInPreloadDir(PackageUtils.preloadAbsPath + oldFileName)) {
                            FileUtils.getInstance().deleteFile(PackageUtils.preloadAbsPath + oldFileName);
                        }
                    }

                    tempFile.renameTo(file);

                    // Updates only the in-memory map; unlike batchDownload, no manifest file is
                    // written here.
                    localVerMap.put(info.getResPath(), info.getVersion());

                } else {
                    //下载出错则直接返回
                    return;
                }
            } catch (Exception e) {

                e.printStackTrace();
                //下载异常，放入队尾重新下载
                Log.d(TAG, "下载异常：放入队尾！");
                // The failed item goes back to the tail, so other queued files are tried first;
                // retries have no limit.
                fileList.offer(info);
                return;
            } finally {

                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bufferedInput != null) {
                    try {
                        bufferedInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bufferedOut != null) {
                    try {
                        bufferedOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
    }

    /**
     * 暂停线程
     */
    public void onPause() {

        Log.d(TAG, "线程暂停");
        // The batch thread sees this only at its next file; the queue consumer never checks the
        // flag.
        pause = true;
    }

    /**
     * 恢复线程
     */
    public void onResume() {

        Log.d(TAG, "线程恢复");
        pause = false;
        // The flag is cleared before notifyAll, so woken threads find pause false and leave their
        // wait loop.
        synchronized (lock) {
            lock.notifyAll();//激活所有等待的线程
        }
    }

    /**
     * 暂停
     */
    private void doPause() {

        synchronized (lock) {

            try {
                // Blocks until onResume calls notifyAll. An interrupt just returns, and the
                // caller's loop rechecks pause. pause is checked again under the lock, so an
                // onResume that came after the caller's check is not missed.
                if (pause) {
                    lock.wait();
                }
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * 合并版本清单文件
     * @param version 版本号
     */
    public void mergeVersionManifest(int version) {

        //读取版本文件
        String file = PackageUtils.preloadAbsPath + String.format(manifestTemplate, version + "");
        // The name is built from the template, so version 12 reads "version/resManifest12.json"
        // under the preload path.
        String jsonString = FileUtils.getInstance().getFileContent(file);
        HashMap<String, String> updateVer = JSON.parseObject(jsonString, HashMap.class);
        //没有该版本的清单文件则不合并
        if (updateVer == null) {
            return;
        }

        // Entries from that version overwrite matching local keys; the merged result stays in
        // memory only.
        for (String key : updateVer.keySet()) {

            //合并到本地清单
            localVerMap.put(key, updateVer.get(key));
        }
    }
}
