/*
 * Copies the account fields of an SDK login result so fastjson can serialize them as the msg
 * object of a successful LoginCallback reply. MainActivity fills each field from the matching
 * SuperLogin getter.
 */
package com.solvomex.shendu.ewan;

/**
 * 登录成功时的账号信息
 */
public class LoginSuccessCallbackData {
    private String openid;
    private String token;
    private String sign;
    /**
     * fastjson takes the property name authenticated from the isAuthenticated getter.
     */
    private boolean authenticated;
    private String birthday;
    private String areaId;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }
}
