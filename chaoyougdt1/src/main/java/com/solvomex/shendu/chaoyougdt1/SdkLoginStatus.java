/*
 * Login outcomes of the SDK, each carrying the integer getStatus returns: success 1, fail 0,
 * cancel 2.
 */
package com.solvomex.shendu.chaoyougdt1;

enum SdkLoginStatus {
    LoginSuccess(1),
    LoginFail(0),
    LoginCancel(2);

    private final int status;
    SdkLoginStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }
}
