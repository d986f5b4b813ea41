/*
 * Carries the server's answer to a client version check. It says whether an upgrade is available,
 * whether this client is deprecated and from what date, and whether a data logging flag is on. It
 * also gives the client's IP address as the server reports it and an optional list of languages
 * with their version. Null fields are omitted on output and unknown properties ignored on input.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientVersionCheckResponse implements Marker, Serializable {

    private static final long serialVersionUID = 1L;
    private List<ClientLanguage> languages;
    private Date deprecationDate;
    private String ipAddress;
    private String version;
    /**
     * Field and accessor names differ here, so under Jackson's default naming the JSON properties
     * follow the accessors, such as isUpdateAvailable, clientIPAddress and languageVersion, rather
     * than the fields.
     */
    private boolean isUpgradeAvailable;
    private boolean isDeprecated;
    private boolean isLocalyticsDataLoggingEnabled;

    public ClientVersionCheckResponse() {
    }

    public String getClientIPAddress() {
        return ipAddress;
    }

    public Date getDeprecationDate() {
        return deprecationDate;
    }

    /**
     * True only when the list is set and has at least one entry; a null list and an empty list
     * both give false.
     */
    public boolean getHasLanguageData() {
        return languages != null && !languages.isEmpty();
    }

    public boolean getIsDeprecated() {
        return isDeprecated;
    }

    public boolean getIsLocalyticsDataLoggingEnabled() {
        return isLocalyticsDataLoggingEnabled;
    }

    public boolean getIsUpdateAvailable() {
        return isUpgradeAvailable;
    }

    public String getLanguageVersion() {
        return version;
    }

    public List<ClientLanguage> getLanguages() {
        return languages;
    }

    public void setClientIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setDeprecationDate(Date deprecationDate) {
        this.deprecationDate = deprecationDate;
    }

    public void setIsDeprecated(boolean deprecated) {
        isDeprecated = deprecated;
    }

    public void setIsLocalyticsDataLoggingEnabled(boolean logging) {
        isLocalyticsDataLoggingEnabled = logging;
    }

    public void setIsUpdateAvailable(boolean updateAvailable) {
        this.isUpgradeAvailable = updateAvailable;
    }

    public void setLanguageVersion(String version) {
        this.version = version;
    }

    public void setLanguages(List<ClientLanguage> languages) {
        this.languages = languages;
    }
}
