package com.localytics.androidx;

import java.util.List;

/**
 * Receives a list of inbox campaigns.
 */
public interface InboxCampaignListener {

  /**
   * @param inboxCampaigns - list of inbox campaigns
   */
  void onInboxCampaigns(List<InboxCampaign> inboxCampaigns);
}
