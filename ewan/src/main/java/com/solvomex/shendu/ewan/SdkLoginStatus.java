/*
 * Lists SDK login outcomes with integer codes: success 1, failure 0, cancel 2.
 */
package com.solvomex.shendu.ewan;

enum SdkLoginStatus {
    LoginSuccess(1),
    LoginFail(0),
    LoginCancel(2);

    private final int status;

    SdkLoginStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
