/*
 * Stand-in for the channel SDK (a sign-in and billing service that cannot be had here): the role
 * data that the game reports through SuperPlatform.collectData.
 */
package cn.ewan.supersdk.open;

public class CollectInfo {
    public final int dataType;
    public final String serverId;
    public final String serverName;
    public final String roleId;
    public final String roleName;
    public final String roleLevel;
    public final String extend;
    public final Object reserved;

    public CollectInfo(int dataType, String serverId, String serverName, String roleId, String roleName,
                       String roleLevel, String extend, Object reserved) {
        this.dataType = dataType;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.extend = extend;
        this.reserved = reserved;
    }
}
