package com.localytics.androidx;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Global configuration values of the SDK.
 */
final class SdkConfig {

    /**
     * SDK version, sent as the client version.
     */
    static String sdkVersion = "androida_6.3.3";

    /**
     * Filled once by an instance initializer on an anonymous HashSet subclass. The set itself can
     * still be modified.
     */
    static final Set<String> reservedAttributeNames = new HashSet<String>() {
        {
            add("ll");
            add("ll_deep_link_url");
            add("ll_title");
            add("message");
            add("ll_inbox");
            add("ll_inbox_title");
            add("ll_inbox_summary");
            add("ll_expiration_date");
            add("ll_start_time");
            add("ll_sort_order");
        }
    };

    static boolean loggingEnabled = true;

    static boolean analyticsEnabled = true;

    /**
     * Platform code, determined when this class is loaded.
     */
    static final int platformCode = DeviceInfo.getPlatformCode();

    /**
     * Test mode flag.
     */
    private static final AtomicBoolean testModeFlag = new AtomicBoolean(false);

    /**
     * 1 MB, that is {@code 1024^2} bytes.
     */
    static final long maxFileSizeBytes = (long) Math.pow(1024d, 2d);


    /**
     * Sets the test mode flag.
     */
    public static void setTestMode(boolean testMode) {
        testModeFlag.set(testMode);
    }

    /**
     * Retrieves the value of the test mode flag.
     *
     * @return TRUE if the test mode flag is set.
     */
    public static boolean isTestMode() {
        return testModeFlag.get();
    }

    /**
     * Returns "https://" or "http://".
     */
    static String getScheme() {
        // Reads GeofenceSettings on every call, so a change to the HTTPS setting affects the next
        // URL built.
        return String.format("%s://", GeofenceSettings.getInstance().isHttpsEnabled() ? "https" : "http");
    }
}
