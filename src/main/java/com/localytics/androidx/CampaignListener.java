/*
 * A callback contract of four methods over a Campaign: two boolean queries, and two void
 * notifications that carry a success flag.
 */
package com.localytics.androidx;

public interface CampaignListener
{
    void notifyCampaign(boolean success,
                        Campaign campaign);

    boolean shouldShow(Campaign campaign);

    boolean handleAction(String identifier,
                         Campaign campaign);

    void notifyDismissed(boolean success,
                         Campaign campaign);
}
