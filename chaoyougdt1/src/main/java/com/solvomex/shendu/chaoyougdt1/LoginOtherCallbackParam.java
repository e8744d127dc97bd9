/*
 * Serialized to JSON for the LoginCallback sent when login fails or is cancelled. The status comes
 * from SdkLoginStatus, and the message is the SDK's reason on failure and an empty string on
 * cancel.
 */
package com.solvomex.shendu.chaoyougdt1;

/**
 * 登录失败或取消时发给游戏脚本的 LoginCallback
 */
public class LoginOtherCallbackParam {
    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
