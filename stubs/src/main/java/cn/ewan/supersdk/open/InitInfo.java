/*
 * Stand-in for the channel SDK (a sign-in and billing service that cannot be had here): what the
 * launch screen reads from its manifest and hands to SuperPlatform.init.
 */
package cn.ewan.supersdk.open;

public class InitInfo {
    private String appId;
    private String packetId;
    private String signKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public String getSignKey() {
        return signKey;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }
}
