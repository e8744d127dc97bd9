/*
 * Lists SDK payment outcomes with integer codes: success 0, failure 1, cancel 2.
 */
package com.solvomex.shendu.ewan;

enum SdkPayStatus {
    PaySuccess(0),
    PayFail(1),
    PayCancel(2);

    private final int status;

    SdkPayStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
