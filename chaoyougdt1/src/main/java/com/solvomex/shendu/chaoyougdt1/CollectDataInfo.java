/*
 * Holds the parameters of the game script's collectData request. fastjson fills it from the
 * script's JSON, and MainActivity.collectData copies every field into the SDK's CollectInfo in
 * declaration order.
 */
package com.solvomex.shendu.chaoyougdt1;

/**
 * 游戏脚本 collectData 请求的参数
 */
public class CollectDataInfo {
    /**
     * This is the first CollectInfo argument; when the JSON has no such key it stays 0.
     */
    private int dataType;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    /**
     * The level is kept as a string and passed through unparsed.
     */
    private String roleLevel;
    /**
     * This is passed to the SDK unchanged, whatever the script puts in it.
     */
    private String extend;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
