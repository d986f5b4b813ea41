/*
 * Holds a list of client banners and a version string, which Jackson maps to and from JSON; null
 * fields are left out when written and unknown properties are skipped when read. The list starts
 * null and is created lazily by addBanner.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BannerListResponse implements Marker, Serializable {

    private static final long serialVersionUID = 1L;
    private List<ClientBanner> clientBanners;
    private String version;

    /**
     * Creates the list on first add, so callers need not set one beforehand; duplicate banners are
     * kept.
     */
    public void addBanner(ClientBanner config) {
        if(clientBanners == null) {
            clientBanners = new ArrayList<>();
        }

        clientBanners.add(config);
    }

    public List<ClientBanner> getBannerConfigs() {
        return clientBanners;
    }

    public boolean getHasBannerConfigData() {
        return clientBanners != null && !clientBanners.isEmpty();
    }

    public String getVersion() {
        return version;
    }

    public void setBanners(List<ClientBanner> clientBanners) {
        this.clientBanners = clientBanners;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
