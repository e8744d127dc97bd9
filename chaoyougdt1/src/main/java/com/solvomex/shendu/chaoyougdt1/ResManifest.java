/*
 * Keeps a version string for each game resource path and downloads resources whose version changed
 * into the preload directory. fetchLocalVersion builds localVerMap from a bundled asset manifest
 * overlaid by a saved one, and fetchServerVersion fills serverVerMap from the server.
 * getNewVersionResMap and deleteFileList then compare the two maps. Changed files come down by one
 * of two paths: batchDownload walks a map on its own thread, honours onPause/onResume and saves
 * the manifest after each file, while downloadFile feeds a queue that the worker started by
 * downloadThread drains. Both paths write localVerMap from their own threads and go through a
 * ".temp" file and an isInPreloadDir check.
 */
package com.solvomex.shendu.chaoyougdt1;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.solvomex.shendu.chaoyougdt1.utils.FileUtils;
import com.solvomex.shendu.chaoyougdt1.utils.PackageUtils;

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
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ResManifest {
    /**
     * One background thread that runs the 5-second retries for both fetchServerVersion and
     * batchDownload.
     */
    private Timer timer = new Timer();
    private static ResManifest instance;
    /**
     * Pending single-file downloads: downloadFile and failed doDownloadFile calls add at the tail,
     * and the downloadThread worker takes from the head. A ConcurrentLinkedQueue lets these run on
     * different threads.
     */
    private Queue<DownloadFileInfo> fileList;
    /**
     * Monitor that doPause waits on and onResume notifies.
     */
    private final Object lock = new Object();
    /**
     * volatile so the batchDownload thread sees a change that onPause or onResume makes from
     * another thread.
     */
    private volatile boolean pause = false;
    /**
     * %s is filled with "" for the current manifest, giving version/resManifest.json, or with a
     * game version code in mergeVersionManifest.
     */
    private String manifestTemplate = "version/resManifest%s.json";
    private String manifestFile = String.format(manifestTemplate, "");
    private String serverManifest = "version/resversion.json";
    /**
     * Resource path to locally held version string; replaced whole by fetchLocalVersion, then
     * updated by downloads and by deleteFileList.
     */
    private HashMap<String, String> localVerMap = new HashMap<>();
    /**
     * Resource path to server version string, replaced whole on each successful fetchServerVersion
     * and empty until then.
     */
    private HashMap<String, String> serverVerMap = new HashMap<>();
    private final String TAG = "ResManifest";

    public ResManifest() {
        fileList = new ConcurrentLinkedQueue<>();
    }

    /**
     * Creates the shared instance on first call and returns it afterwards; the constructor is
     * public as well, so other instances with their own maps and queue can exist.
     */
    public static ResManifest getInstance() {
        if (instance == null) {
            instance = new ResManifest();
        }
        return instance;
    }

    /**
     * Rebuilds localVerMap in two steps: the manifest bundled in the assets under game/ replaces
     * the map, then a manifest saved under the app's files directory overrides matching keys and
     * adds new ones. If the asset cannot be opened or read, the error is printed and the map keeps
     * its earlier contents before the overlay.
     */
    public void fetchLocalVersion(Context context) {
        // 读取资源目录下的初始版本
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStream = context.getResources().getAssets().open("game/" + manifestFile);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader, FileUtils.getInstance().bufferSize);
            StringBuffer buffer = new StringBuffer();
            String lineTxt;
            // Lines are joined without line breaks; JSON uses them only as whitespace between
            // tokens, so parsing is unaffected.
            while ((lineTxt = bufferedReader.readLine()) != null) {
                buffer.append(lineTxt);
            }
            String jsonStr = buffer.toString();
            Log.d(TAG, jsonStr);
            // Replaces the map outright, so entries merged earlier by mergeVersionManifest are
            // lost; that merge has to come after this call.
            localVerMap = JSON.parseObject(jsonStr, HashMap.class);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // 读取files目录下的最新版本
        String gameDir = context.getFilesDir().getAbsolutePath() + "/game/";
        // Saved manifest path: files dir + "/game/" + the string getFileDirByUrl returns for
        // gameUrl + version/resManifest.json.
        String manifestPath = gameDir + PackageUtils.getFileDirByUrl(PackageUtils.gameUrl) + manifestFile;
        String jsonStr = FileUtils.getInstance().getFileContent(manifestPath);
        // An empty result skips the overlay and leaves the bundled versions in place.
        if (!jsonStr.isEmpty()) {
            HashMap<String, String> tempMap = JSON.parseObject(jsonStr, HashMap.class);
            Set<String> keySet = tempMap.keySet();
            for (String resName : keySet) {
                localVerMap.put(resName, tempMap.get(resName));
            }
        }
    }

    /**
     * On a non-empty response, replaces serverVerMap and then calls callback.onSuccess. An empty
     * or null response ends the call with no callback and no retry. On a network failure it tries
     * again after 5 s on the timer thread, with no limit, so the callback is never told of
     * failures.
     */
    public void fetchServerVersion(FetchServerVersionCallback callback) {
        String url = PackageUtils.gameRootUrl + serverManifest;
        NetWork.getInstance().getUrlContent(url, new NetWorkCallback() {
            @Override
            public void onSuccess(String jsonStr) {
                if (jsonStr != null && !jsonStr.isEmpty()) {
                    serverVerMap = JSON.parseObject(jsonStr, HashMap.class);
                    callback.onSuccess();
                }
            }

            @Override
            public void onFail(NetWorkFailType failType) {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        fetchServerVersion(callback);
                        this.cancel();
                    }
                }, 5000);
            }
        });
    }

    /**
     * Lists the server entries whose version differs from the local one, including keys with no
     * local entry at all, since equals(null) is false. For example server {a.png:2, b.png:1} and
     * local {a.png:1, b.png:1} give {a.png:2}. The result is a new map, so batchDownload can
     * remove from it without touching serverVerMap.
     */
    public HashMap<String, String> getNewVersionResMap() {
        HashMap<String, String> newVerResMap = new HashMap<>();
        Set<Map.Entry<String, String>> entrySet = serverVerMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String serverVer = entry.getValue();
            String localVer = localVerMap.get(entry.getKey());
            if (!serverVer.equals(localVer)) {
                newVerResMap.put(entry.getKey(), entry.getValue());
            }
        }
        return newVerResMap;
    }

    /**
     * Drops local entries for paths the server manifest no longer lists and deletes their
     * versioned files under the preload directory. Run with an empty serverVerMap, such as before
     * fetchServerVersion succeeds, it removes every local entry.
     */
    public void deleteFileList() {
        HashMap<String, String> deleteList = new HashMap<>();
        Set<Map.Entry<String, String>> entrySet = localVerMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String localKey = entry.getKey();
            if (serverVerMap.get(localKey) == null) {
                deleteList.put(localKey, entry.getValue());
            }
        }
        // Removal happens in a second loop over the collected copy; removing from localVerMap
        // while iterating its own entrySet would throw ConcurrentModificationException.
        Set<Map.Entry<String, String>> deleteListSet = deleteList.entrySet();
        for (Map.Entry<String, String> e : deleteListSet) {
            String fileNameWithVer = getFileName(e.getKey(), deleteList.get(e.getKey()));
            localVerMap.remove(e.getKey());
            FileUtils.getInstance().deleteFile(PackageUtils.preloadAbsPath + fileNameWithVer);
        }
    }

    /**
     * Inserts "_" and the version before the last dot: ("ui/btn.png", "5") gives "ui/btn_5.png". A
     * key with no dot makes lastIndexOf return -1 and substring throw.
     */
    private String getFileName(String key, String value) {
        int dotPos = key.lastIndexOf(".");
        return key.substring(0, dotPos) + "_" + value + key.substring(dotPos, key.length());
    }

    /**
     * Starts a thread that fetches each downMap entry from gameRootUrl plus the versioned name and
     * saves it at the preload path of the plain key, without the version suffix. Each saved entry
     * is removed from downMap, recorded in localVerMap, and the whole map written to the preload
     * manifest, so progress survives an interruption. Entries skipped for a path outside the
     * preload directory or a non-200 status stay in downMap, so only a pass restarted after an
     * exception tries them again. The caller's map is modified here and must not be changed
     * elsewhere meanwhile.
     */
    public void batchDownload(HashMap<String, String> downMap) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<String, String>> iterator = downMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    // Pause is checked only between files, so a file already downloading finishes
                    // first; the loop rechecks the flag after every wake-up.
                    while (pause) {
                        doPause();
                    }
                    HttpURLConnection urlConnection = null;
                    InputStream inputStream = null;
                    BufferedInputStream bufferedInputStream = null;
                    FileOutputStream fileOutputStream = null;
                    BufferedOutputStream bufferedOutputStream = null;
                    try {
                        final Map.Entry<String, String> entry = iterator.next();
                        String dstDir = PackageUtils.preloadAbsPath + entry.getKey();
                        // Canonical paths resolve "..", so a key that climbs out of the preload
                        // directory is skipped; the continue still runs the finally block.
                        if (!isInPreloadDir(dstDir)) {
                            continue;
                        }
                        String fileNameWithVer = getFileName(entry.getKey(), entry.getValue());
                        String fileUrl = PackageUtils.gameRootUrl + fileNameWithVer;
                        URL url = new URL(fileUrl);
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setUseCaches(false);
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(10000);
                        urlConnection.connect();
                        // A non-200 status skips the entry; finally closes the connection before
                        // the next one.
                        if (urlConnection.getResponseCode() != 200) {
                            continue;
                        }
                        inputStream = urlConnection.getInputStream();
                        bufferedInputStream = new BufferedInputStream(inputStream, FileUtils.getInstance().bufferSize);
                        String fileSuffix = ".temp";
                        // Bytes go to a ".temp" sibling first, which replaces what an earlier cut-off
                        // try left there, and are renamed only after the whole body is read, so a
                        // cut-off download never appears under the final name.
                        String filePath = dstDir + fileSuffix;
                        File new_file = new File(dstDir);
                        File temp_file = new File(filePath);
                        File parentDir = new_file.getParentFile();
                        if (parentDir != null && !parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        // false truncates a temp file left by an earlier attempt instead of
                        // appending to it.
                        fileOutputStream = new FileOutputStream(filePath, false);
                        bufferedOutputStream = new BufferedOutputStream(fileOutputStream, FileUtils.getInstance().bufferSize);
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = bufferedInputStream.read(buf)) != -1) {
                            bufferedOutputStream.write(buf, 0, len);
                        }
                        // Pushes the last buffered bytes into the temp file before it is renamed.
                        bufferedOutputStream.flush();
                        temp_file.renameTo(new_file);
                        // The version is recorded and the entry removed only after the rename, so
                        // an exception before this point leaves the entry for the restarted pass.
                        localVerMap.put(entry.getKey(), entry.getValue());
                        iterator.remove();
                        FileUtils.getInstance().writeContent(JSON.toJSONString(localVerMap), PackageUtils.preloadAbsPath + manifestFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (bufferedInputStream != null) {
                            try {
                                bufferedInputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (bufferedOutputStream != null) {
                            try {
                                bufferedOutputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                        Log.d(TAG, "下载异常：5s后重试！");
                        // Any exception ends this pass and schedules a fresh batchDownload over the
                        // remaining downMap entries 5 s later, on a new thread, so no two passes run
                        // over one map.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.d(TAG, "重启下载！");
                                batchDownload(downMap);
                                this.cancel();
                            }
                        }, 5000);
                        // Ends this thread; finally still closes the resources first.
                        return;
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (bufferedInputStream != null) {
                            try {
                                bufferedInputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (bufferedOutputStream != null) {
                            try {
                                bufferedOutputStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Queues info unless FileUtils reports the versioned file, such as ui/btn_5.png, already
     * present. Nothing removes duplicates, so two calls before the worker reaches the item queue
     * it twice.
     */
    public void downloadFile(DownloadFileInfo info, Context context) {
        String fileNameWithVer = getFileName(info.getResPath(), info.getVersion());
        if (!FileUtils.getInstance().hasFile(fileNameWithVer, context)) {
            fileList.offer(info);
        }
    }

    /**
     * Starts a worker that never ends: it takes one item at a time from fileList and downloads it,
     * or sleeps 1 s when the queue is empty. The pause flag is not checked here. Each call starts
     * another worker on the same queue, and poll hands each item to one worker only.
     */
    public void downloadThread() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (fileList.size() > 0) {
                        DownloadFileInfo info = fileList.poll();
                        doDownloadFile(info);
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            // An interrupt only cuts the sleep short; the loop goes on.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Downloads one resource to its versioned path: resPath ui/btn.png at version 5 is fetched
     * from info.getUrl() + "ui/btn_5.png" and saved as preloadAbsPath + "ui/btn_5.png". A path
     * outside the preload directory or a non-200 status drops the item, while an exception puts it
     * back at the queue tail with no retry limit. Unlike batchDownload, the manifest file is not
     * rewritten here.
     */
    private void doDownloadFile(DownloadFileInfo info) {
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            String fileNameWithVer = getFileName(info.getResPath(), info.getVersion());
            String dstDir = PackageUtils.preloadAbsPath + fileNameWithVer;
            if (!isInPreloadDir(dstDir)) {
                return;
            }
            String fileUrl = info.getUrl() + fileNameWithVer;
            Log.d(TAG, "下载文件：" + fileNameWithVer + ";url:" + fileUrl);
            URL url = new URL(fileUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            if (urlConnection.getResponseCode() != 200) {
                return;
            }
            inputStream = urlConnection.getInputStream();
            bufferedInputStream = new BufferedInputStream(inputStream, FileUtils.getInstance().bufferSize);
            String fileSuffix = ".temp";
            String filePath = dstDir + fileSuffix;
            File new_file = new File(dstDir);
            File temp_file = new File(filePath);
            File parentDir = new_file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            fileOutputStream = new FileOutputStream(filePath, false);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream, FileUtils.getInstance().bufferSize);
            byte[] buf = new byte[4096];
            int len;
            while ((len = bufferedInputStream.read(buf)) != -1) {
                bufferedOutputStream.write(buf, 0, len);
            }
            bufferedOutputStream.flush();
            // Before the rename, the file of the previously recorded version is deleted, e.g.
            // ui/btn_4.png when localVerMap held 4. If the recorded version equals the new one,
            // the deleted file is the one the rename then recreates.
            String lastVersion = localVerMap.get(info.getResPath());
            if (lastVersion != null && !lastVersion.isEmpty()) {
                String lastFileNameWithVer = getFileName(info.getResPath(), lastVersion);
                String lastFilePath = PackageUtils.preloadAbsPath + lastFileNameWithVer;
                if (isInPreloadDir(lastFilePath)) {
                    FileUtils.getInstance().deleteFile(lastFilePath);
                }
            }
            temp_file.renameTo(new_file);
            localVerMap.put(info.getResPath(), info.getVersion());
        } catch (Exception e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            Log.d(TAG, "下载异常：放入队尾！");
            // Requeued at the tail, so other pending files are tried before this one again.
            fileList.offer(info);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Resolves both paths canonically, following ".." and symbolic links, then checks a prefix.
     * The separator added to the base keeps a sibling from matching: with base /data/pre,
     * /data/pre2/a.png fails because it does not start with /data/pre/. A failing getCanonicalPath
     * throws IOException into the caller's catch block.
     */
    private boolean isInPreloadDir(String path) throws IOException {
        String basePath = new File(PackageUtils.preloadAbsPath).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String targetPath = new File(path).getCanonicalPath();
        return targetPath.startsWith(basePath);
    }

    /**
     * Takes effect at batchDownload's next file boundary; the queue worker is unaffected.
     */
    public void onPause() {
        Log.d(TAG, "线程暂停");
        this.pause = true;
    }

    /**
     * The flag is cleared before notifyAll so a woken batchDownload thread finds it false and
     * leaves its wait loop.
     */
    public void onResume() {
        Log.d(TAG, "线程恢复");
        this.pause = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Blocks until onResume calls notifyAll, and the caller's loop rechecks pause afterwards. An
     * interrupt also ends the wait. pause is checked again under the lock, so an onResume that
     * came after the caller's check is not missed.
     */
    private void doPause() {
        synchronized (lock) {
            try {
                if (pause) {
                    lock.wait();
                }
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Overlays entries from the manifest saved for an earlier game version code; for example, 12
     * reads preloadAbsPath + "version/resManifest12.json". Its entries replace local versions that
     * have the same key. Without that file the local versions stay as they are.
     */
    public void mergeVersionManifest(int lastGameVerCode) {
        HashMap<String, String> verMap = JSON.parseObject(FileUtils.getInstance().getFileContent(PackageUtils.preloadAbsPath + String.format(manifestTemplate, "" + lastGameVerCode)), HashMap.class);
        if (verMap == null) {
            return;
        }
        Set<String> keys = verMap.keySet();
        for (String key : keys) {
            localVerMap.put(key, verMap.get(key));
        }
    }
}
