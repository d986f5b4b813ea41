package com.renlevik.android.utils;

import java.util.Map;

/**
 * Holder for the one feedback row MessageAdapter shows under the last message. The field names
 * are generic; MessageAdapter decides what each one carries (transaction ref id, row type,
 * language, question and answer texts, metrics prefix, metadata).
 */
public class RequestConfig {

    /** How long a row stays after it was answered, in CountDownTimer milliseconds. */
    public static final long shortTimeoutMs = 5000L;
    /** How long an unanswered row stays, in CountDownTimer milliseconds. */
    public static final long longTimeoutMs = 15000L;

    private String serverUrl;
    private String sessionToken;
    private String deviceId;
    private String contentType;
    private String languageCode;
    private String responseBody;
    private String userAgent;
    private String message;
    private String tag;
    private Map<String, String> headers;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
