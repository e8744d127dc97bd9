/*
 * Plain holder for the five resource-version values, each with a getter and setter, which
 * ResVersionInfo carries as its data. The strings stay null and resVerCode stays 0 until they are
 * set.
 */
package com.solvomex.shendu.chaoyougdt1;

/**
 * packageVersion 应答中的资源版本信息
 */
public class ResVersionData {
    private String gameUrl;
    private String logUrl;
    /**
     * The underscore spelling carries into getLoading_url and setLoading_url, so any name-based
     * mapping sees the property as loading_url.
     */
    private String loading_url;
    private int resVerCode;
    private String resVerName;

    public String getGameUrl() {
        return gameUrl;
    }

    public void setGameUrl(String gameUrl) {
        this.gameUrl = gameUrl;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public void setLogUrl(String logUrl) {
        this.logUrl = logUrl;
    }

    public String getLoading_url() {
        return loading_url;
    }

    public void setLoading_url(String loading_url) {
        this.loading_url = loading_url;
    }

    public int getResVerCode() {
        return resVerCode;
    }

    public void setResVerCode(int resVerCode) {
        this.resVerCode = resVerCode;
    }

    public String getResVerName() {
        return resVerName;
    }

    public void setResVerName(String resVerName) {
        this.resVerName = resVerName;
    }
}
