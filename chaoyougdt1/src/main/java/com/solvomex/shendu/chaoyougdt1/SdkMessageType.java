/*
 * Names the kinds of SDK messages; toString returns each constant's own text, such as "login" for
 * Login, so a constant can stand wherever its string is expected.
 */
package com.solvomex.shendu.chaoyougdt1;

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
        return this.text;
    }
}
