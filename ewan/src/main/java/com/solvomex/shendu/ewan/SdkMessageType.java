/*
 * Names the SDK message kinds. toString returns each constant's text, such as "login" or
 * "PayCallback", and the case of the first letter differs between constants.
 */
package com.solvomex.shendu.ewan;

enum SdkMessageType {
    Login("login"),
    LoginCallback("LoginCallback"),
    Pay("pay"),
    PayCallback("PayCallback"),
    CollectData("collectData"),
    SwitchAccount("switchAccount"),
    SwitchAccountSuccess("switchAccountSuccess"),
    ExitGame("exitGame"),
    SysInfo("sysInfo"),
    TpUid("tpUid"),
    WebContent("webContent");

    private final String text;

    SdkMessageType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
