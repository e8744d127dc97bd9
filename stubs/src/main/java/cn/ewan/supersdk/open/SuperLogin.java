/*
 * Stand-in for the channel SDK (a sign-in and billing service that cannot be had here): the
 * account that a login or an account switch answers with.
 */
package cn.ewan.supersdk.open;

public class SuperLogin {
    private final String openId;
    private final String token;
    private final String sign;
    private final String areaId;

    public SuperLogin(String openId, String token, String sign, String areaId) {
        this.openId = openId;
        this.token = token;
        this.sign = sign;
        this.areaId = areaId;
    }

    public String getOpenId() {
        return openId;
    }

    public String getToken() {
        return token;
    }

    public String getSign() {
        return sign;
    }

    public boolean isAuthenticated() {
        return true;
    }

    public String getBirthday() {
        return "";
    }

    public String getAreaId() {
        return areaId;
    }
}
