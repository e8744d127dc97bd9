/*
 * Runs each HTTP request on a new thread and reports the outcome to a NetWorkCallback on that same
 * thread. getInstance creates one shared object on first use. getUrlContent is a bodyless GET that
 * goes through sendHttpGetRequest. On a 200 reply the whole body is buffered in memory and decoded
 * as UTF-8 before onSuccess runs.
 */
package com.solvomex.shendu.ewan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在工作线程上发送 HTTP 请求，结果在该线程上回调
 */
public class NetWork {
    private static NetWork instance;

    public static NetWork getInstance() {
        if (instance == null) {
            instance = new NetWork();
        }
        return instance;
    }

    /**
     * @param method GET 或 POST
     * @param params 非空时作为请求体发送
     */
    public void sendHttpGetRequest(final String url, final String method, final String params, final NetWorkCallback callback) {
        // Each call starts its own thread, so the method returns at once and several requests can
        // run side by side.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // params must not be null; an empty string sends no body, which is how
                    // getUrlContent makes a plain GET.
                    if (!params.isEmpty()) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = conn.getOutputStream();
                        out.write(params.getBytes("UTF-8"));
                        out.close();
                    }
                    // Any status other than 200, including other 2xx codes, reports ResponseError
                    // without reading the body.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        callback.onFail(NetWorkFailType.ResponseError);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        body.write(buffer, 0, len);
                    }
                    in.close();
                    callback.onSuccess(body.toString("UTF-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Connect, write, read and timeout errors, all IOExceptions, report
                    // ConnectError.
                    callback.onFail(NetWorkFailType.ConnectError);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 获取地址的内容
     */
    public void getUrlContent(String url, NetWorkCallback callback) {
        sendHttpGetRequest(url, "GET", "", callback);
    }
}
