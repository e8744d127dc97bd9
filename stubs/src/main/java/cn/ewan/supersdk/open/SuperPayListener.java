/*
 * Stand-in for the channel SDK (a sign-in and billing service that cannot be had here): the pay
 * listener that the game screen hands to SuperPlatform.pay.
 */
package cn.ewan.supersdk.open;

public interface SuperPayListener {
    void onComplete();

    void onCancel();

    void onFail(String message);
}
