/*
 * Turns an in-app payload, given as a JSON string or object, into a list of parsed campaigns plus
 * the raw frequency-capping object. All parsing happens in the constructors, and the getters only
 * read what the constructor stored. The schema version is read before the campaign loop because
 * every campaign is parsed with it. create() yields an empty instance with no campaigns and null
 * frequency capping.
 */
package com.localytics.androidx;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The single responsibility of this class is to parse an in-app message payload
 * into the set of {@link InAppCampaign}s.
 */
final class InAppMessageParser
{
    private final List<InAppCampaign> campaigns = new ArrayList<>();
    private JSONObject frequencyCapping;
    /**
     * Stays 0 when the payload has no "config" object, and is 1 when "config" exists but lacks
     * "schema_version".
     */
    private int schemaVersion;

    private InAppMessageParser()
    {
    }

    static InAppMessageParser create()
    {
        return new InAppMessageParser();
    }

    /**
     * returns the list of campaign ids.
     */
    List<Integer> getCampaignIds()
    {
        List<Integer> ids = new ArrayList<>();
        for (InAppCampaign campaign : campaigns)
        {
            ids.add(campaign.getId());
        }

        return ids;
    }

    List<InAppCampaign> getCampaigns()
    {
        // Returns the internal list itself, so a caller that changes it changes this parser's
        // campaigns.
        return campaigns;
    }

    JSONObject getFrequencyCapping()
    {
        return frequencyCapping;
    }

    @SuppressWarnings("WeakerAccess")
    InAppMessageParser(String amp, AppContext appContext, Logger logger) throws JSONException
    {
        // Throws JSONException if the string is not a JSON object.
        this(new JSONObject(amp), appContext, logger);
    }

    InAppMessageParser(JSONObject theJson, AppContext appContext, Logger logger) throws JSONException
    {
        final JSONObject config = theJson.optJSONObject("config");
        if (config != null)
        {
            schemaVersion = config.optInt("schema_version", 1);
        }

        // Null when the key is absent or not an object.
        frequencyCapping = theJson.optJSONObject("frequency_capping");

        JSONArray campaignsArray = theJson.optJSONArray("amp");
        if (campaignsArray != null)
        {
            for (int i = 0; i < campaignsArray.length(); i++)
            {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // constructor.
                JSONObject c = campaignsArray.getJSONObject(i);

                logger.log(Logger.LogLevel.DEBUG, "Dumping In-app campaign payload: " + c);
                InAppCampaign campaign = InAppCampaign.parse(c, schemaVersion, appContext, logger);
                // parse may return null; those entries are skipped, so there can be fewer
                // campaigns than array elements.
                if (campaign != null)
                {
                    campaigns.add(campaign);
                }
            }
        }
    }
}
