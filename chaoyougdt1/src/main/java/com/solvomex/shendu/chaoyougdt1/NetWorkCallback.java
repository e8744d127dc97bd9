/*
 * Receives one request's outcome; both methods run on the worker thread.
 */
package com.solvomex.shendu.chaoyougdt1;

/**
 * 网络请求结果，在请求线程上回调
 */
public interface NetWorkCallback {
    void onSuccess(String response);

    void onFail(NetWorkFailType type);
}
