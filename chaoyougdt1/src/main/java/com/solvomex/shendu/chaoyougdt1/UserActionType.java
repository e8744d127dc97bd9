/*
 * Lists the reported user actions; UserActionLog sends getCode(), so the numbers 1 to 9 stay fixed
 * even if the constants are reordered.
 */
package com.solvomex.shendu.chaoyougdt1;

/**
 * 上报的用户行为，每种带固定的编号
 */
enum UserActionType {
    ClickIcon(1),
    SdkInit(2),
    SdkInitComp(3),
    UpdateTip(4),
    UpdateStart(5),
    UpdateComp(6),
    LoadEngine(7),
    SdkLoginStart(8),
    SdkLoginEnd(9);

    private final int code;

    UserActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
