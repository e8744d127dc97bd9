/*
 * Stand-in for the channel SDK (a sign-in and billing service that cannot be had here): the init
 * listener that the launch screen hands to SuperPlatform.init.
 */
package cn.ewan.supersdk.open;

public interface SuperInitListener {
    void onSuccess();

    void onFail(String errorMsg);
}
