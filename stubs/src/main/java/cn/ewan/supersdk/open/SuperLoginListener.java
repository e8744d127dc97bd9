/*
 * Stand-in for the channel SDK (a sign-in and billing service that cannot be had here): the login
 * listener that the game screen hands to SuperPlatform.login.
 */
package cn.ewan.supersdk.open;

public interface SuperLoginListener {
    void onLoginSuccess(SuperLogin superLogin);

    void onLoginFail(String msg);

    void onLoginCancel();

    void onSwitchAccountSuccess(SuperLogin superLogin);

    void onNoticeGameToSwitchAccount();
}
