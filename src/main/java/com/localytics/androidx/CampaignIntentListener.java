/*
 * Extends the campaign listener contract with one callback that gets an Intent and a Campaign and
 * returns a boolean.
 */
package com.localytics.androidx;

import android.content.Intent;

public interface CampaignIntentListener extends CampaignListener
{
    boolean handleIntent(Intent intent,
                         Campaign campaign);
}
