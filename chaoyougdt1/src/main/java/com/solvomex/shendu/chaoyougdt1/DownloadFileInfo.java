/*
 * Holds the game script's downloadFile request: a resource path, a version and a URL. MainActivity
 * parses it with fastjson and passes the whole object to ResManifest.downloadFile.
 */
package com.solvomex.shendu.chaoyougdt1;

/**
 * 游戏脚本 downloadFile 请求的参数
 */
public class DownloadFileInfo {
    private String resPath;
    private String version;
    private String url;

    public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        this.resPath = resPath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
