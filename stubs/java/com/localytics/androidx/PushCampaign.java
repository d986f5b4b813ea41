/*
 * Stand-in for part of the analytics SDK (not served by any registry): one push message.
 */
package com.localytics.androidx;

import java.util.Map;

public class PushCampaign {

    private final Map<String, String> data;

    PushCampaign(Map<String, String> data) {
        this.data = data;
    }

    public String getTitle() {
        return data.get("title");
    }

    public String getMessage() {
        return data.get("message");
    }
}
