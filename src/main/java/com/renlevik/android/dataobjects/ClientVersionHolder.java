/*
 * Keeps the last client version check response in a static field and, whenever one is set, copies
 * its client IP address into HttpConfig.clientIpAddress.
 */
package com.renlevik.android.dataobjects;

import app.network.HttpConfig;

public class ClientVersionHolder {

    private static ClientVersionCheckResponse clientVersionResponse;

    public static ClientVersionCheckResponse getClientVersionResponse() {
        return clientVersionResponse;
    }

    public static void setClientVersionResponse(ClientVersionCheckResponse clientVersionResponseToSet) {
        // A null argument is stored first and then throws NullPointerException on the next call.
        clientVersionResponse = clientVersionResponseToSet;
        clientVersionResponse.getIsUpdateAvailable();
        clientVersionResponse.getIsDeprecated();
        HttpConfig.clientIpAddress = clientVersionResponse.getClientIPAddress();
    }
}
