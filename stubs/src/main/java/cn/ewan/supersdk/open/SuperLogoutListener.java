/*
 * Stand-in for the channel SDK (a sign-in and billing service that cannot be had here): the logout
 * listener that the game screen hands to SuperPlatform.logout.
 */
package cn.ewan.supersdk.open;

public interface SuperLogoutListener {
    void onGamePopExitDialog();

    void onGameExit();
}
