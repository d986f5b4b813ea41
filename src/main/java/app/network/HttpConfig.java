package app.network;

/**
 * Static and mutable; appVersion, deviceId and clientIpAddress stay null until assigned.
 */
public class HttpConfig {
    public static String appName = "Talkbridge Android";
    public static String platform = "Android";
    public static String appVersion;
    public static String deviceId;
    public static String clientIpAddress;
}
