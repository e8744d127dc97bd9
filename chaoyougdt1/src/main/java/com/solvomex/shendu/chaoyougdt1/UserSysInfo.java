/*
 * Plain holder for eleven device and app values, all Strings, each with a getter and setter; every
 * field is null until it is set.
 */
package com.solvomex.shendu.chaoyougdt1;

/**
 * 发给游戏脚本的设备与应用信息
 */
public class UserSysInfo {
    private String deviceModel;
    private String deviceId;
    private String networkType;
    /**
     * DeviceUtil.getMacAddress returns "" rather than null when no address can be read.
     */
    private String macAddress;
    /**
     * Kept as a String although PackageUtils.getVersionCode returns an int, so a code such as 12
     * must be set as "12".
     */
    private String appVersionCode;
    private String appVersionName;
    /**
     * The accessor names keep the capital OS prefix as is: getOSVersionName and setOSVersionName.
     */
    private String OSVersionName;
    private String OSVersionCode;
    /**
     * DeviceUtil.getResolution produces this shape, width x height in pixels, such as "1080x1920".
     */
    private String resolution;
    /**
     * DeviceUtil.getSystemLanguage gives a bare language code in this form, such as "zh", with no
     * region part.
     */
    private String language;
    private String aid;

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getOSVersionName() {
        return OSVersionName;
    }

    public void setOSVersionName(String OSVersionName) {
        this.OSVersionName = OSVersionName;
    }

    public String getOSVersionCode() {
        return OSVersionCode;
    }

    public void setOSVersionCode(String OSVersionCode) {
        this.OSVersionCode = OSVersionCode;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }
}
