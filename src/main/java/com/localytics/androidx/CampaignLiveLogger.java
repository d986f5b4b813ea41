/*
 * Builds one JSON entry for each campaign lifecycle event and passes the serialized string to
 * sendLiveEntry, inherited from LiveLogger2. The events cover in-app triggering and display, push
 * and inbox handling, deeplinks, places regions and push-to-inbox storage. Nearly every method
 * builds a top-level object with "type" and a readable "text", and most add a nested "metadata"
 * object. Private helpers turn a campaign's runtime class into the type string, display name and
 * label that these entries reuse. A JSONException while building an entry is caught and reported
 * through logWithException at ERROR level, so it is never thrown to the caller. Callers share one
 * lazily created instance through getInstance.
 */
package com.localytics.androidx;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each log method builds and sends its own entry independently, so calls need no particular order
 * and keep no state between them.
 */
class CampaignLiveLogger extends LiveLogger2 {

  CampaignLiveLogger(final AppContext appContext) {
    super(appContext, true);
  }

  /**
   * Holds the shared logger created on the first getInstance call.
   */
  private static CampaignLiveLogger instance;

  /**
   * Only the first call's appContext is used. Later calls return the existing instance and ignore
   * their argument.
   */
  static CampaignLiveLogger getInstance(final AppContext appContext) {
    if (instance == null) {
      instance = new CampaignLiveLogger(appContext);
    }
    return instance;
  }

  /**
   * The text count comes from the list size. For example, three ids give "3 In App Campaigns
   * disqualified due to Frequency Capping", and the ids themselves go into metadata under
   * "campaign_ids".
   */
  void logFrequencyCappedCampaigns(final String event, final List<Long> campaignIds) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "in-app");
      jsonObject.put("text", String
        .format("%s In App Campaigns disqualified due to Frequency Capping", campaignIds.size()));
      final JSONObject metadata = new JSONObject();
      metadata.put("event", event);
      metadata.put("campaign_ids", campaignIds);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Same shape as the frequency-capping entry, but the text names the event. Two ids for
   * "purchase" give "2 In App campaigns found for trigger event 'purchase'".
   */
  void logTriggerCampaigns(final String event, final List<Long> campaignIds) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "in-app");
      jsonObject.put("text", String
        .format("%s In App campaigns found for trigger event '%s'", campaignIds.size(), event));
      final JSONObject metadata = new JSONObject();
      metadata.put("event", event);
      metadata.put("campaign_ids", campaignIds);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * This entry has no metadata object, only type and text.
   */
  void logSessionStartSuppressed() {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "in-app");
      jsonObject.put("text", "Session Start In App campaigns suppressed");
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * A push-typed entry with text only and no campaign details.
   */
  void logUninstallPushReceived() {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "push");
      jsonObject.put("text", "Uninstall Push Received");
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The text comes from getTriggerDescription, so the same triggerType also decides the wording.
   * With the org.json library, putting a null value removes the key, so null attributes leave
   * "attributes" out of metadata rather than writing an explicit null.
   */
  final void logInAppTriggered(final String event, final Map<String, String> attributes, final String triggerType) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "in-app");
      jsonObject.put("text", getTriggerDescription(event, triggerType));
      final JSONObject metadata = new JSONObject();
      metadata.put("event", event);
      metadata.put("attributes", (attributes == null) ? null : new JSONObject(attributes));
      metadata.put("trigger_type", triggerType);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Copies each action's name in the campaign's own action order. A campaign with no actions
   * yields an empty list, which later becomes an empty JSON array.
   */
  private List<String> getActionNames(final NotificationCampaign campaign) {
    final List<NotificationAction> actions = campaign.getActions();
    final List<String> actionNames = new ArrayList<>();
    for (final NotificationAction action : actions) {
      actionNames.add(action.getName());
    }
    return actionNames;
  }

  /**
   * Both the entry type and the wording depend on the campaign's class. A campaign classified as
   * push reads "Rich Push Attachment download started".
   */
  void logAttachmentDownloadStarted(final NotificationCampaign campaign) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject.put("text",
        String.format("Rich %s Attachment download started", getCampaignDisplayName(campaign)));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      metadata.put("attachment", campaign.getAttachment());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The text combines display name, label and reason. A push campaign named "Welcome" suppressed
   * for "quiet hours" reads "Push campaign 'Welcome' suppressed; quiet hours". The reason is also
   * stored separately in metadata.
   */
  void logCampaignSuppressed(final NotificationCampaign campaign, final String reason) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject.put("text",
        String.format("%s campaign %s suppressed; %s", getCampaignDisplayName(campaign),
          getCampaignLabel(campaign), reason));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      metadata.put("reason", reason);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Takes the campaign id as a string, unlike other methods that read it from a campaign object.
   */
  void logControlGroupFound(final String campaignId) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "in-app");
      jsonObject.put("text", "In App Campaign control group found");
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaignId);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Records one failed rule condition so a disqualification can be traced to the attribute,
   * operator and values involved.
   */
  void logConditionMismatch(final int campaignId, final Rules.ConditionKind conditionKind, final String op,
    final String attribute, final List<String> expected, final Object actual) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "in-app");
      jsonObject.put("text", "In App Campaign disqualified due to condition mismatch");
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaignId);
      final JSONObject mismatch = new JSONObject();
      // Only ConditionKind.ATTRIBUTE is labelled "attribute". Every other kind is written as
      // "dimension".
      mismatch.put("type", (conditionKind == Rules.ConditionKind.ATTRIBUTE) ? "attribute" : "dimension");
      mismatch.put("op", op);
      mismatch.put("attribute", attribute);
      mismatch.put("expected", expected);
      // The actual value is stringified so that a number or other object appears as text. A null
      // actual value leaves the key out.
      mismatch.put("actual", (actual == null) ? null : actual.toString());
      metadata.put("mismatch", mismatch);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Mirrors the download-started entry with the same type and metadata. Only the verb differs.
   */
  void logAttachmentDownloadSucceeded(final NotificationCampaign campaign) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject.put("text",
        String.format("Rich %s Attachment download succeeded", getCampaignDisplayName(campaign)));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      metadata.put("attachment", campaign.getAttachment());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * This is the richest notification entry. Along with the id it captures the action names,
   * attachment, title, message and channel, so the displayed content can be checked against the
   * campaign definition.
   */
  void logCampaignDisplayed(final NotificationCampaign campaign) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject.put("text", String.format("%s campaign %s displayed",
        getCampaignDisplayName(campaign), getCampaignLabel(campaign)));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      // Wraps the action names in a JSONArray so they serialize as a JSON list.
      metadata.put("actions", new JSONArray(getActionNames(campaign)));
      metadata.put("attachment", campaign.getAttachment());
      metadata.put("title", campaign.getTitle());
      metadata.put("message", campaign.getMessage());
      metadata.put("notificaton_channel", campaign.getNotificationChannel());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Records which action opened the campaign. A null action leaves the "action" key out of
   * metadata.
   */
  void logCampaignOpened(final NotificationCampaign campaign, final String action) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject.put("text", String.format("%s campaign %s opened",
        getCampaignDisplayName(campaign), getCampaignLabel(campaign)));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      metadata.put("action", action);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Keeps the triggering event and attributes beside the chosen campaign's id so the selection can
   * be matched to its trigger. Null attributes are omitted as in logInAppTriggered.
   */
  void logCampaignChosenForDisplay(final InAppCampaign campaign, final String event, final Map<String, String> attributes) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "in-app");
      jsonObject.put("text", "In App campaign chosen for display");
      final JSONObject metadata = new JSONObject();
      metadata.put("event", event);
      metadata.put("attributes", (attributes == null) ? null : new JSONObject(attributes));
      metadata.put("campaign_id", campaign.getCampaignId());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Uses the "pti" type. Expiration, start time and deeplink are logged as given, and any of them
   * that is null is left out of metadata.
   */
  void logPushToInboxSaved(final long campaignId, final String expiration, final String startTime, final String deeplink) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "pti");
      jsonObject.put("text", "Push To Inbox message saved in DB");
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaignId);
      metadata.put("expiration", expiration);
      metadata.put("startTime", startTime);
      metadata.put("deeplink", deeplink);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * A receipt entry with text only. Campaign details are recorded later by the saved or dropped
   * entries.
   */
  void logPushToInboxReceived() {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "pti");
      jsonObject.put("text", "Push To Inbox Message Received");
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Logged when a listener prevents an in-app campaign from showing. Only the campaign id is kept.
   */
  void logSuppressedByListener(final InAppCampaign campaign) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "in-app");
      jsonObject.put("text", "In App Campaign suppressed by Listener");
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The checks run in order and the first matching class wins. Inbox campaigns split into "pti" or
   * "inbox" by isPushToInbox. Any other class falls through to "raw", and so does null, because
   * instanceof is false for null.
   */
  private String getCampaignType(final Campaign campaign) {
    String campaignType;
    if (campaign instanceof InAppCampaign) {
      campaignType = "in-app";
    } else if (campaign instanceof InboxCampaign) {
      campaignType = (((InboxCampaign) campaign).isPushToInbox()) ? "pti" : "inbox";
    } else if (campaign instanceof PlacesCampaign) {
      campaignType = "places";
    } else if (campaign instanceof PushCampaign) {
      campaignType = "push";
    } else {
      campaignType = "raw";
    }
    return campaignType;
  }

  /**
   * The text quotes the campaign name, and metadata records whether it is push-to-inbox.
   */
  void logInboxDetailViewed(final InboxCampaign campaign) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "inbox");
      jsonObject.put("text",
        String.format("Inbox detail view displayed for campaign '%s'", campaign.getName()));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      metadata.put("pti", campaign.isPushToInbox());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Includes the campaign's own type and the configuration's describe() output so the final
   * display settings appear in the log.
   */
  void logReadyForDisplay(final InAppCampaign campaign, final InAppConfiguration configuration) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "in-app");
      jsonObject.put("text", "In App Campaign Ready For Display");
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      metadata.put("type", campaign.getType());
      metadata.put("configuration", configuration.describe());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Both "event" and "trigger" give the event-specific wording, for example "In App campaign
   * triggered for event 'purchase'". "live_preview" gives "triggered in live previewer". Any other
   * value, including null, gives "triggered in test mode".
   */
  private String getTriggerDescription(final String event, final String triggerType) {
    String description = "event".equals(triggerType) || "trigger".equals(triggerType)
      ? String.format("In App campaign triggered for event '%s'", event)
      : String.format("In App campaign triggered in %s",
        "live_preview".equals(triggerType) ? "live previewer" : "test mode");
    return description;
  }

  /**
   * A null campaign gives "unknown". A null or empty name falls back to the id, so id 42 gives
   * "with id 42". A named campaign is quoted, as in "'Welcome'".
   */
  private String getCampaignLabel(final Campaign campaign) {
    if (campaign == null) {
      return "unknown";
    }
    final String label = campaign.getName();
    return TextUtils.isEmpty(label) ? "with id " + campaign.getCampaignId() : String.format("'%s'", label);
  }

  /**
   * Logs an impression for a web-view campaign together with the action taken and its source.
   */
  void logImpressionRecorded(final WebViewCampaign campaign, final Map<String, String> payload,
    final String source) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject.put("text",
        String.format("%s campaign impression recorded", getCampaignDisplayName(campaign)));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      // The action key depends on the campaign class. In-app campaigns read "ampAction" from the
      // payload, and all others read "Action".
      final String action = ((campaign instanceof InAppCampaign) ? payload.get("ampAction") : payload
        .get("Action"));
      metadata.put("action", action);
      metadata.put("source", source);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The boolean becomes the source label: true gives "manual" and false gives "organic".
   */
  void logSessionStartFired(final boolean manual) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "in-app");
      jsonObject.put("text", "Session Start In App campaigns fired");
      final JSONObject metadata = new JSONObject();
      metadata.put("source", (manual) ? "manual" : "organic");
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Accepts a null campaign. In that case the type becomes "raw", the display name "Unknown", and
   * campaign_id is left out of metadata.
   */
  void logNavigated(final WebViewCampaign campaign, final String deeplink) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject.put("text", String
        .format("%s campaign navigated to '%s' within the campaign", getCampaignDisplayName(campaign),
          deeplink));
      final JSONObject metadata = new JSONObject();
      if (campaign != null) {
        metadata.put("campaign_id", campaign.getCampaignId());
      }
      metadata.put("deeplink", deeplink);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The "%ss" pattern appends a possessive s after the label, so label "'Promo'" becomes "In App
   * campaign 'Promo's deeplink to ...". A null campaign gives "Unknown campaign unknowns
   * deeplink".
   */
  void logDeeplinkSuppressed(final Campaign campaign, final String deeplink, final String reason) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject.put("text", String
        .format("%s campaign %ss deeplink to '%s' suppressed; %s", getCampaignDisplayName(campaign),
          getCampaignLabel(campaign), deeplink, reason));
      final JSONObject metadata = new JSONObject();
      // Guards the id lookup because getCampaignType, getCampaignDisplayName and getCampaignLabel
      // all accept null.
      if (campaign != null) {
        metadata.put("campaign_id", campaign.getCampaignId());
      }
      metadata.put("deeplink", deeplink);
      metadata.put("reason", reason);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Logs the deeplink a campaign fired, with the same possessive text format as the suppressed
   * entry.
   */
  void logDeeplinkFired(final Campaign campaign, final String deeplink) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      // A null or empty deeplink is shown as "main activity" in the text only. The metadata keeps
      // the raw value, which is omitted when null.
      final String description = (TextUtils.isEmpty(deeplink)) ? "main activity" : deeplink;
      jsonObject.put("text", String
        .format("%s campaign %ss deeplink to '%s' fired", getCampaignDisplayName(campaign),
          getCampaignLabel(campaign), description));
      final JSONObject metadata = new JSONObject();
      if (campaign != null) {
        metadata.put("campaign_id", campaign.getCampaignId());
      }
      metadata.put("deeplink", deeplink);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The source names where the message came from. The type and display name follow the campaign's
   * class, so an inbox push-to-inbox campaign reads "Push To Inbox Message Received".
   */
  void logMessageReceived(final NotificationCampaign campaign, final String source) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject
        .put("text", String.format("%s Message Received", getCampaignDisplayName(campaign)));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      metadata.put("source", source);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The two literal pieces are joined at compile time into one format string. The text reads, for
   * example, "Push campaign 'Welcome' is a control group; Nothing to display".
   */
  void logControlGroup(final NotificationCampaign campaign) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject.put("text", String.format("%s campaign %s is a control group; Nothing to " + "display",
        getCampaignDisplayName(campaign), getCampaignLabel(campaign)));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Adds the exception's message under "error" alongside the campaign id and attachment. A null
   * message leaves "error" out.
   */
  void logAttachmentDownloadFailed(final NotificationCampaign campaign, final Exception e) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", getCampaignType(campaign));
      jsonObject.put("text",
        String.format("Rich %s Attachment download failed", getCampaignDisplayName(campaign)));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      metadata.put("attachment", campaign.getAttachment());
      metadata.put("error", e.getMessage());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The suffix depends on whether ids are given. Null ids produce "Push To Inbox campaigns
   * deleted" with no campaign_id key. A non-null array adds " due to the user logging out" and
   * stores the array under campaign_id.
   */
  void logPushToInboxDeleted(final JSONArray campaignIds) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "pti");
      jsonObject.put("text", String.format("Push To Inbox campaigns deleted%s", (campaignIds == null)
        ? "" : " due to the user logging out"));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaignIds);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The reason appears both in the text, after "dropped; ", and as its own metadata field.
   */
  void logPushToInboxDropped(final long campaignId, final String expiration, final String deeplink, final String reason) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "pti");
      jsonObject.put("text", "Push To Inbox message dropped; " + reason);
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaignId);
      metadata.put("expiration", expiration);
      metadata.put("deeplink", deeplink);
      metadata.put("reason", reason);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Both values are stored as given strings under "synchronous" and "filter".
   */
  void logInboxRetrieved(final String synchronous, final String InboxFilter) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "inbox");
      jsonObject.put("text", "Inbox campaigns retrieved by App");
      final JSONObject metadata = new JSONObject();
      metadata.put("synchronous", synchronous);
      metadata.put("filter", InboxFilter);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The read flag picks the prefix: true gives "marked as read" and false gives "marked as
   * unread".
   */
  void logInboxReadStatus(final InboxCampaign campaign, final boolean read) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "inbox");
      jsonObject.put("text", String
        .format("Inbox campaign '%s' marked as %sread", campaign.getName(), (read ? "" : "un")));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      metadata.put("pti", campaign.isPushToInbox());
      metadata.put("read", read);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Records the deleted campaign's id and its push-to-inbox flag.
   */
  void logInboxDeleted(final InboxCampaign campaign) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "inbox");
      jsonObject.put("text", String.format("Inbox campaign '%s' deleted", campaign.getName()));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      metadata.put("pti", campaign.isPushToInbox());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Places entries use the key "campaignIds" rather than "campaign_ids". The region name appears
   * in both the text and metadata, and the event comes from regionEvent.eventName.
   */
  void logPlacesFound(final List<Long> campaignIds, final Region region, final Region.RegionEvent regionEvent) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "places");
      jsonObject.put("text", String.format("%s Places campaigns found for trigger region '%s'", campaignIds
        .size(), region.getName()));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaignIds", campaignIds);
      metadata.put("region", region.getName());
      metadata.put("event", regionEvent.eventName);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Same metadata as logPlacesFound, but the text reports how many campaigns frequency capping
   * removed.
   */
  void logPlacesFrequencyCapped(final Region region, final Region.RegionEvent regionEvent, final List<Long> campaignIds) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "places");
      jsonObject.put("text", String.format("%s Places Campaigns disqualified due to Frequency "
        + "Capping", campaignIds.size()));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaignIds", campaignIds);
      metadata.put("region", region.getName());
      metadata.put("event", regionEvent.eventName);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Records the id of the places campaign chosen for display, and its name appears in the text.
   */
  void logPlacesChosen(final PlacesCampaign campaign) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", "places");
      jsonObject
        .put("text", String.format("Places Campaigns '%s' chosen for display", campaign.getName()));
      final JSONObject metadata = new JSONObject();
      metadata.put("campaign_id", campaign.getCampaignId());
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * The type string is written unchanged as the entry type. It also picks the wording: "in-app"
   * gives "In App", "inbox" gives "Inbox", and any other value, null included, gives "Places".
   */
  void logCampaignsReceived(final String type, final List<Integer> campaignIds) {
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("type", type);
      final String campaignType = ("in-app".equals(type)) ? "In App"
        : ("inbox".equals(type)) ? "Inbox" : "Places";
      jsonObject.put("text", String
        .format("%s %s campaigns received from Localytics backend", campaignIds.size(), campaignType));
      final JSONObject metadata = new JSONObject();
      // The id list is wrapped in a JSONArray before it goes into metadata.
      metadata.put("campaignIds", new JSONArray(campaignIds));
      metadata.put("type", type);
      jsonObject.put("metadata", metadata);
      sendLiveEntry(jsonObject.toString());
      // The same ids are also reported to CampaignReporter under a key chosen by type. Four inbox
      // ids go under "inbox_campaigns_on_device". This runs only after the live entry was built
      // and sent without a JSONException.
      final Map<String, Object> attributes = new HashMap<>();
      final String key = ("in-app".equals(type)) ? "inapp_campaigns_on_device"
        : ("inbox".equals(type)) ? "inbox_campaigns_on_device" : "places_campaigns_on_device";
      attributes.put(key, campaignIds);
      CampaignReporter.report(attributes);
    } catch (final JSONException je) {
      logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", je);
    }
  }

  /**
   * Uses the same class order as getCampaignType, so type and name always agree. Null and
   * unrecognised classes both give "Unknown", while getCampaignType gives "raw" for them.
   */
  private String getCampaignDisplayName(final Campaign campaign) {
    String campaignDisplayName;
    if (campaign == null) {
      campaignDisplayName = "Unknown";
    } else if (campaign instanceof InAppCampaign) {
      campaignDisplayName = "In App";
    } else if (campaign instanceof InboxCampaign) {
      campaignDisplayName = (((InboxCampaign) campaign).isPushToInbox()) ? "Push To Inbox" : "Inbox";
    } else if (campaign instanceof PlacesCampaign) {
      campaignDisplayName = "Places";
    } else if (campaign instanceof PushCampaign) {
      campaignDisplayName = "Push";
    } else {
      campaignDisplayName = "Unknown";
    }
    return campaignDisplayName;
  }

}
