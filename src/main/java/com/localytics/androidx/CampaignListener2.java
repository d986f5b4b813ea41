/*
 * Declares a refresh callback and a callback that receives identifier and dimension maps plus a
 * campaigns-changed flag.
 */
package com.localytics.androidx;

import java.util.Map;

interface CampaignListener2 {

    void refresh();

    void onAttributesChanged(
            Map<String, Object> identifiers,
            Map<String, Object> dimensions,
            boolean campaignsChanged);
}
