/*
 * Plain data holder for a client version check request, with string fields only and no checks on
 * them. Jackson turns it into JSON through its getters.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of POST /v2/clientVersionCheck; fields left unset are not sent.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientVersionCheckRequest implements Marker {

    private String languageVersion;
    private String appName;
    private String os;
    private String model;
    private String osVersion;
    private String serviceKey;
    private String appVersion;
    private String deviceId;

    /**
     * Under Jackson's default bean naming, each getter and setter pair gives one JSON key, so
     * renaming a pair renames the key sent.
     */
    public String getLanguageVersion() { return languageVersion; }
    public void setLanguageVersion(String languageVersion) { this.languageVersion = languageVersion; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getOs() { return os; }
    public void setOs(String os) { this.os = os; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getOsVersion() { return osVersion; }
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
    public String getServiceKey() { return serviceKey; }
    public void setServiceKey(String serviceKey) { this.serviceKey = serviceKey; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
}
