/*
 * Separates I/O failures (ConnectError) from non-200 replies (ResponseError).
 */
package com.solvomex.shendu.ewan;

/**
 * 请求失败的原因：连接或读取出错，或服务器的应答码不是 200
 */
public enum NetWorkFailType {
    ConnectError,
    ResponseError,
}
