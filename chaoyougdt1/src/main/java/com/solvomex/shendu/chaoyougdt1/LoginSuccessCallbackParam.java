/*
 * The top-level success LoginCallback: the status is SdkLoginStatus.LoginSuccess, and msg holds
 * the account object. On failure and cancel, msg in the reply is a plain string instead.
 */
package com.solvomex.shendu.chaoyougdt1;

/**
 * 登录成功时发给游戏脚本的 LoginCallback
 */
public class LoginSuccessCallbackParam {
    private int status;
    private LoginSuccessCallbackData msg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public LoginSuccessCallbackData getMsg() {
        return msg;
    }

    public void setMsg(LoginSuccessCallbackData msg) {
        this.msg = msg;
    }
}
