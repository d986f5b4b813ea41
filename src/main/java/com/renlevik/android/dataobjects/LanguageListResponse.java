/*
 * Carries a list of ClientLanguage entries with a version string, read and written as JSON. The
 * list starts null; addLanguage creates it on first use, and getHasLanguageData reports false for
 * both null and empty lists.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LanguageListResponse implements Marker, Serializable {

    private static final long serialVersionUID = 1L;
	private List<ClientLanguage> languages;
	private String version;
	
	public LanguageListResponse() {
	}
	
	/**
	 * Appends without checking for an existing entry, so the same language can appear twice.
	 */
	public void addLanguage(ClientLanguage language) {
		if(languages == null) {
			languages = new ArrayList<>();
		}
		
		languages.add(language);
	}

	public boolean getHasLanguageData() {
		return languages != null && !languages.isEmpty();
	}
	
	public List<ClientLanguage> getLanguages() {
		return languages;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setLanguages(List<ClientLanguage> languages) {
		this.languages = languages;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
}
