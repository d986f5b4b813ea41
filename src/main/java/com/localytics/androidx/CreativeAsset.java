/*
 * Holds what is needed to fetch one campaign's creative: the campaign id, the download and
 * creative URLs, the local file location, the base path and the zip name. All of these are fixed
 * at construction, either from explicit values or from a map keyed by snake_case names. The
 * completion callback is the only part that can be replaced afterwards.
 */
package com.localytics.androidx;

import java.util.Map;

// Holder for creative asset data
final class CreativeAsset {
    private final String basePath;
    private final int campaignId;
    /**
     * Unlike the other fields it is not final, so setCallback can replace it after construction;
     * the six-argument constructor leaves it null until setCallback is called.
     */
    private Runnable completionCallback;
    private final String creativeUrl;
    private final String downloadUrl;
    private final String localFileLocation;
    private final String zipName;

    final String getBasePath() {
        return this.basePath;
    }

    final String getCreativeUrl() {
        return this.creativeUrl;
    }

    public Runnable getCallback() {
        return this.completionCallback;
    }

    final String getDownloadUrl() {
        return this.downloadUrl;
    }

    final String getLocalFileLocation() {
        return this.localFileLocation;
    }

    final int getCampaignId() {
        return this.campaignId;
    }

    final String getZipName() {
        return this.zipName;
    }

    public void setCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

    CreativeAsset(int campaignId, String downloadUrl, String localFileLocation, String creativeUrl, String basePath, String zipName) {
        this.campaignId = campaignId;
        this.downloadUrl = downloadUrl;
        this.localFileLocation = localFileLocation;
        this.creativeUrl = creativeUrl;
        this.basePath = basePath;
        this.zipName = zipName;
    }

    /**
     * Each value is read by key through MapValues.getInt or getString, so what an absent or
     * mistyped key produces is decided there rather than here.
     */
    CreativeAsset(Map<String, Object> map, Runnable completionCallback) {
        this.campaignId = MapValues.getInt(map, "campaign_id");
        this.downloadUrl = MapValues.getString(map, "download_url");
        this.localFileLocation = MapValues.getString(map, "local_file_location");
        this.creativeUrl = MapValues.getString(map, "creative_url");
        this.basePath = MapValues.getString(map, "base_path");
        this.zipName = MapValues.getString(map, "zip_name");
        this.completionCallback = completionCallback;
    }
}
