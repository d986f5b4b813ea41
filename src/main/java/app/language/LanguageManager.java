/*
 * Holds the app-wide language catalog in static state and derives from it a sorted list of
 * language entries, the device's default language and recent-language lists per category. A
 * catalog enters through setCatalog, either locally via loadInitialCatalog (the cached
 * languages.json first, then the bundled raw backup) or from the server via fetchCatalog, which
 * persists it with saveCatalog and then repairs the stored language preferences. Lookups such as
 * findLanguage read the list built by the last setCatalog. Recent languages are saved as
 * identifiers and resolved against that list, so they only come back once a catalog is loaded. A
 * fetch reports its outcome through a ResultCallback carrying a CatalogStatus.
 */
package app.language;

import android.content.Context;
import android.util.Log;

import app.logging.CrashLogger;
import app.metrics.MetricsLogger;
import app.network.ApiEndpoints;
import app.network.HttpCallback;
import app.network.HttpResponse;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renlevik.android.dataobjects.ClientLanguage;
import com.renlevik.android.dataobjects.LanguageListResponse;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.utils.LanguageCatalogEntry;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LanguageManager {
	
	/**
	 * Keys for separate recent-language lists; they are serialized by name as map keys into
	 * recentLanguages.ser, so renaming or removing a constant makes an older file fail to load.
	 */
	public static enum RecentCategory {
		CONVERSATION, 
		TAP_TO_TALK, 
		IMAGE_INPUT, 
		IMAGE_OUTPUT, 
		SHARE
	}

	/**
	 * Refreshed from the default locale on each setCatalog, so it reflects the locale at the last
	 * catalog load.
	 */
	private static Locale locale = Locale.getDefault();
	/**
	 * Stays null until the first setCatalog; getLanguageCount reports -1 for that case and 0 for a
	 * catalog that produced no entries.
	 */
	private static List<LanguageCatalogEntry> languages = null;
	private static LanguageListResponse catalog = null;
	private static String version = null;
	/**
	 * Identifier of the catalog entry chosen for the device locale; while it is null,
	 * getDeviceLanguage answers "eng-usa".
	 */
	private static String deviceLanguage = null;

	/**
	 * Holds catalog entry objects, not identifiers, so entries from an earlier catalog stay here
	 * until loadRecentLanguages rebuilds the lists from saved identifiers.
	 */
	private static Map<RecentCategory,List<LanguageCatalogEntry>> recentLanguages = new HashMap<RecentCategory,List<LanguageCatalogEntry>>();
	private static Long lastLoadTime = null;
	/**
	 * Only sent as metric attributes with fetchCatalog's null-catalog events; nothing else here
	 * reads these counters.
	 */
	private static int splashEndCount = 2;
 	private static int mainCreateCount = 2;
 	
 	
	public static void setSplashEnd(int i) { splashEndCount = i; }
	public static void setMainCreate(int i) { mainCreateCount = i; }
	public static int getSplashEnd() { return splashEndCount; }
	public static int getMainCreate() { return mainCreateCount; }
 	
	public static String getDeviceLanguage() { return deviceLanguage != null?deviceLanguage:"eng-usa"; }
	public static List<LanguageCatalogEntry> getLanguages() { return languages; }
	public static int getLanguageCount() { return languages == null?-1:languages.size(); }
	public static String getCatalogVersion() { return version; }
	public static LanguageListResponse getCatalog() { return catalog; }
	
	/**
	 * Set to the wall-clock milliseconds when a server catalog was last applied; null until then.
	 */
	public synchronized static Long getLastLoadTime() { return lastLoadTime; }
	public synchronized static void setLastLoadTime(long newTime) { lastLoadTime = newTime;}
	
	/**
	 * Rebuilds all derived state from the given catalog: version, device language, and the entry
	 * list sorted by display name. A null catalog, or a null met outside the per-entry handler,
	 * ends in the NullPointerException handler, which drops the catalog and leaves an empty list,
	 * so getLanguageCount then returns 0 rather than -1.
	 */
	public synchronized static void setCatalog(LanguageListResponse setTheCatalog) {
		catalog = setTheCatalog;
		// A fresh list replaces the old one, so a caller still holding the list from getLanguages
		// keeps the previous contents.
		languages = new ArrayList<LanguageCatalogEntry>();
		languages.clear();

		try {
			version = catalog.getVersion();
			List<ClientLanguage> langs = catalog.getLanguages();
			Log.d("LanguageManager", "Languages available: " + langs.size());
	
			//Identify the device language
			String lang = "";
			locale = Locale.getDefault();
			try {
				// Builds the key in the catalog's identifier form, ISO3 language then ISO3
				// country, e.g. en_US gives "eng-usa". Each half fails on its own: with no country
				// ISO3 the key is just "eng", with no language ISO3 it is "-usa".
				lang = locale.getISO3Language().toLowerCase();
			} catch(Exception e) {
				Log.e("LanguageManager", "Failed identifying language ISO");
				MetricsLogger.logEvent("Language Manager.Bug.NoDeviceISOLanguage");
			}
			
			try {
				lang += "-" + locale.getISO3Country().toLowerCase();
			} catch(Exception e) {
				MetricsLogger.logEvent("Language Manager.Bug.NoDeviceISOCountry");
				Log.e("LanguageManager", "Failed identifying country ISO");
			}
	
			Log.d("LanguageManager", "Default locale code is: " + lang + " for " + locale.getLanguage() + "_" + locale.getCountry());
	
			String langDev = null;
			
			//Chinese maps to Mandarin; the Hans and Hant scripts force a specific country
	        if(lang.startsWith("zho")) {
	        	// langDev is a second prefix tried when an entry does not start with the device's
	        	// ISO3 language; e.g. zho with script Hans gives the exact key "cmn-chn" and the
	        	// fallback prefix "cmn".
	        	langDev = "cmn";
	        	if(locale.getScript() != null && locale.getScript().equals("Hans")) {
	        		lang = "cmn-chn";
	        	} else if(locale.getScript() != null && locale.getScript().equals("Hant")) { 
	        		lang = "cmn-twn";        		
	        	}
	        }
	        
	        if(lang.startsWith("urd")) {
	        	langDev = "urk";
	        }
	        
	        if(lang.startsWith("msa")) { //Malay maps to zlm
	        	langDev = "zlm";
	        }
			
			// Near matches use the bare ISO3 language, so for a Chinese locale this stays "zho"
			// even after the key became "cmn-chn" or "cmn-twn".
			String iso3Language = locale.getISO3Language().toLowerCase();
			ClientLanguage clangDevice = null;
			// An exact match on the full key wins and stops the scan. Otherwise the first near or
			// fallback match is kept, but a later exact match still replaces it. E.g. key
			// "eng-gbr" over ["eng-aus", "eng-gbr"] takes "eng-aus" as a near match, then
			// "eng-gbr" exactly.
			for (ClientLanguage clang : langs) {
				if (clang.getIdent().equalsIgnoreCase(lang)) {
					Log.i("LanguageManager", "Default Language Exact Match: " + clang.getName());
					clangDevice = clang;
					break;
				} else if (clangDevice == null) {
					if (clang.getIdent().toLowerCase().startsWith(iso3Language)) {
						Log.i("LanguageManager", "Default Language Near Match: " + clang.getName());
						clangDevice = clang;
					} else if (langDev != null) {
						if (clang.getIdent().toLowerCase().startsWith(langDev)) {
							Log.i("LanguageManager", "Default Language Fallback Near Match: " + clang.getName());
							clangDevice = clang;
						}
					}
				}
			}
	
			//Save some language info from the catalog that we might need later.
			if(clangDevice != null) {
				// Without a match, deviceLanguage keeps any value from an earlier load, and the
				// display names below fall back to catalog names.
				deviceLanguage = clangDevice.getIdent();
				MetricsLogger.logDeviceAttribute("vtsDeviceLanguage.Ident",clangDevice.getIdent());
				MetricsLogger.logDeviceAttribute("vtsDeviceLanguage.iso639d1",clangDevice.getIso639d1());
				MetricsLogger.logDeviceAttribute("vtsDeviceLanguage.iso639d3",clangDevice.getIso639d3());
				MetricsLogger.logDeviceAttribute("vtsDeviceLanguage.iso3166d1da2",clangDevice.getIso3166d1da2());
				MetricsLogger.logDeviceAttribute("vtsDeviceLanguage.iso3166d1da3",clangDevice.getIso3166d1da3());
			} else {
				MetricsLogger.logEvent("Language Manager.Bug.NoDeviceLanguage");
			}

			// These counters feed only the summary log line after the loop.
			int ttsCount=0;
			int asrCount=0;
			int transCount=0;
			int maleTtsCount=0;
			for (ClientLanguage clang : langs) { //step through language catalog
				// An exception while copying one language is logged and skips just that entry,
				// leaving the rest of the catalog usable.
				try {
					LanguageCatalogEntry newEntry = new LanguageCatalogEntry();
					newEntry.setName(clang.getName());
					newEntry.setIdentifier(clang.getIdent());
					newEntry.setAsrAvailable(clang.getAsr());
					newEntry.setTranslationAvailable(clang.getTranslation());
					newEntry.setTtsAvailable(clang.getTts());
					newEntry.setFemaleVoiceAvailable(clang.getTtsFemale());
					newEntry.setMaleVoiceAvailable(clang.getTtsMale());
					newEntry.setCountryCode(clang.getIso3166d1da3());
					newEntry.setIso639Code(clang.getIso639d1());
					newEntry.setTextRecognitionProviders(clang.getTextRecognitionProviders());
					newEntry.loadFlag();
					newEntry.setLidAvailable(clang.getLidAvailable());

					// The short name comes from the language's own client strings and defaults to
					// the full catalog name.
					if(clang.getClientStrings() != null && clang.getClientStrings().containsKey("shortName")) {
						newEntry.setShortName(clang.getClientStrings().get("shortName"));
					} else {
						newEntry.setShortName(newEntry.getName());
					}
					
					String localName = "nameOf:" + clang.getIdent(); //In device's language
					// Display names come from the device language's strings under
					// "nameOf:<ident>", e.g. "nameOf:spa-usa", so the list is labelled and sorted
					// by names in the device's language.
					if(clangDevice != null && clangDevice.getClientStrings() != null && clangDevice.getClientStrings().containsKey(localName)) {
						newEntry.setDisplayName(clangDevice.getClientStrings().get(localName)); 
					} else {
						newEntry.setDisplayName(newEntry.getName()); //No local translation, default to the catalog name
					}
				
					if(clang.getClientStrings() != null && clang.getClientStrings().containsKey("listenLivePrivacy")) {
						newEntry.setListenLivePrivacy(clang.getClientStrings().get("listenLivePrivacy"));
					}
					if(newEntry.isAsrAvailable()) asrCount++;
					if(newEntry.isTtsAvailable()) ttsCount++;
					if(newEntry.isTranslationAvailable()) transCount++;
	
					newEntry.setTranslations(clang.getClientStrings());
		
					languages.add(newEntry); //add new parsed language
	
					Log.d("LanguageManager", "Loaded: " +  newEntry.getName() + " (" + newEntry.getIdentifier() + ")");
					// Counts languages that offer a male voice but no female one.
					if(newEntry.hasMaleVoice() && !newEntry.hasFemaleVoice()) maleTtsCount++;
				} catch (Exception e) {
					Log.e("LanguageManager", "Error parsing language entry: " + clang.toString());
					MetricsLogger.logEvent("Language Manager.Bug.ClientLanguageException");
					CrashLogger.logException(e);
				}
			}
			Log.d("LanguageManager",  "Languages loaded: " + languages.size() + " TTS supported: " + ttsCount + " ASR supported: " + asrCount + " TRANS supported: " + transCount + " MALE only TTS: " + maleTtsCount);
		} catch(NullPointerException e) {
			// Reached when the catalog, its language list or an identifier checked during device
			// matching is null; any entries built so far are discarded.
			catalog = null;
			languages.clear();
			CrashLogger.log(Log.ERROR, "LanguageManager", "NPE when parsing language catalog JSON");
			CrashLogger.logException(e);
			MetricsLogger.logEvent("Language Manager.Bug.NullCatalogJsonParse");
		}
		// Runs on both paths, so after any call languages is sorted and not null.
		Collections.sort(languages, new NameComparator());
	}

	/**
	 * Orders entries by display name in case-insensitive character order, not by locale collation.
	 */
	public static class NameComparator implements Comparator<LanguageCatalogEntry> {  
	    @Override
	    public int compare(LanguageCatalogEntry a, LanguageCatalogEntry b) {
	        return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
	    }
	}
	
	/**
	 * The conversation pair is reset to "eng-usa" and "spa-usa" when the stored language is
	 * missing or does not support conversation. The translation pair is reset to the preference defaults only
	 * when missing. With no catalog loaded, every lookup fails, so all four are reset.
	 */
	public static void ensureDefaultLanguages() {
	
		// Each lookup goes through findLanguage, so every missing identifier also writes an error
		// log line.
		LanguageCatalogEntry convPrimary = LanguageManager.findLanguage(SayHiPreferences.getConversationPrimaryLanguage());
		if(convPrimary == null || !convPrimary.supportsConversation()) {
			SayHiPreferences.setConversationPrimaryLanguage("eng-usa");
		}
		
		LanguageCatalogEntry convSecondary = LanguageManager.findLanguage(SayHiPreferences.getConversationSecondaryLanguage());
		if(convSecondary == null || !convSecondary.supportsConversation()) {
			SayHiPreferences.setConversationSecondaryLanguage("spa-usa");
		} 
	
		LanguageCatalogEntry translationPrimary = LanguageManager.findLanguage(SayHiPreferences.getPrimaryLanguage());
		if(translationPrimary == null) {
			SayHiPreferences.setPrimaryLanguage(SayHiPreferences.getDefaultPrimaryLanguage());
		} 
	
		LanguageCatalogEntry translationSecondary = LanguageManager.findLanguage(SayHiPreferences.getSecondaryLanguage());
		if(translationSecondary == null) {
			SayHiPreferences.setSecondaryLanguage(SayHiPreferences.getDefaultSecondaryLanguage());
		}
	
	}
	
	/**
	 * Case-sensitive exact match on the identifier. Returns null when no catalog is loaded, the
	 * identifier is absent or the scan throws, and logs an error for each miss.
	 */
	public static LanguageCatalogEntry findLanguage(String identifier) {
		LanguageCatalogEntry retval = null;
		try {
			if(languages != null) {
				for(LanguageCatalogEntry entry : languages) {
					if(entry.getIdentifier().equals(identifier)) {
						retval = entry;
						break;
					}
				}
			}
			if(retval == null) {
				Log.e("LanguageManager", "identifier: " + identifier + " not found");
			}
		} catch(Exception e) {
			CrashLogger.log(Log.ERROR, "LanguageManager", "Exception occurred during language lookup: " + e.toString());
			CrashLogger.logException(e);
		}
		return retval;
	}
	
	/**
	 * Matches the given locale: language by ISO3 prefix, country by its two-letter code against
	 * the identifier's second part, e.g. "us" matches "eng-usa". A country match ends the search;
	 * otherwise the last language-only match in list order is returned.
	 */
	public static LanguageCatalogEntry findLanguageForLocale(Locale locale) {

		LanguageCatalogEntry retval = null;
		
		String language;
		String country;
		language = locale.getISO3Language().toLowerCase();
		// The country from getCountry is two letters and is matched as a prefix of the
		// identifier's three-letter part. An empty country, as in a language-only locale, is a
		// prefix of every identifier, so the first language match ends the search.
		country = locale.getCountry().toLowerCase();
		
		if(languages != null) {
			for(LanguageCatalogEntry entry: languages) {
				String[] ident = entry.getIdentifier().split("-");
				if(ident[0].startsWith(language)) {
					retval = entry; //At least the language is the same
					if(ident[1].startsWith(country)) {
						break; //Language plus country match
					} 
				}
			}
		}
		
		return retval;
	}
	
	
	/**
	 * Reads languages.json from app-private storage, the file saveCatalog writes. A missing file
	 * or any other failure yields false so the caller can fall back.
	 */
	private static boolean loadCachedCatalog(Context context) {
		InputStream in;
		try {
			in = context.openFileInput("languages.json");
			return loadCatalog(in);
		} catch(FileNotFoundException e) {
			Log.i("LanguageManager", "Unable to find cache file");
		} catch (Exception e) {
			Log.i("LanguageManager", "Unexpected error loading language catalog from cache file");
		} 
		return false;
	}
	
	
	
	/**
	 * Restores the recent lists from the identifiers saved by saveRecentLanguages, resolving each
	 * against the current catalog and silently dropping any not in it. Returns true once the file
	 * is read, even if it held no map.
	 */
	@SuppressWarnings("unchecked")
	public static boolean loadRecentLanguages(Context context) {
		ObjectInputStream is = null;
		
		FileInputStream fis = null;
		try {
			fis = context.openFileInput("recentLanguages.ser");
			
			Map<RecentCategory,List<String>> langsByKey = null;
			
			is = new ObjectInputStream(fis);
			langsByKey = (Map<RecentCategory, List<String>>) is.readObject();
			// The map is replaced only after readObject succeeds, so a missing or unreadable file
			// leaves the in-memory lists as they were.
			recentLanguages = new HashMap<RecentCategory,List<LanguageCatalogEntry>>();
			if(langsByKey != null) {
				for(Map.Entry<RecentCategory,List<String>> entry : langsByKey.entrySet()) {
					List<LanguageCatalogEntry> listEntry = new ArrayList<LanguageCatalogEntry>();
					recentLanguages.put(entry.getKey(), listEntry);
					for(String l : entry.getValue()) {
 						LanguageCatalogEntry e = LanguageManager.findLanguage(l);
						if(e != null) {
							listEntry.add(e);
						}
					}	
				}
			}
			return true;
		} catch (Exception e) {
			Log.i("LanguageManager", "Unexpected error loading recent languages from cached file");
			CrashLogger.log(Log.ERROR, "LanguageManager", "error loading recent languages from cached file: recentLanguages.ser");
			CrashLogger.log(Log.ERROR, "LanguageManager", e.toString());
			CrashLogger.logException(e);
		} finally {
			try {
				if(is != null) { is.close(); }
				if(fis != null) { fis.close(); }
			} catch(IOException e) {
				CrashLogger.logException(e);
			}
		}
		return false;
	}
	
	/**
	 * Stores identifiers rather than entries, so the file holds only enum keys and strings and is
	 * resolved again against whatever catalog is loaded at the next read. Each call overwrites the
	 * earlier file.
	 */
	public static boolean saveRecentLanguages(Context context) {
		
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		try {
			fos = context.openFileOutput("recentLanguages.ser", Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			
			HashMap<RecentCategory,List<String>> langsByKey = new HashMap<RecentCategory,List<String>>();
			
			if(recentLanguages != null) {
				for(Map.Entry<RecentCategory,List<LanguageCatalogEntry>> entry : recentLanguages.entrySet()) {
					List<String> listEntry = new ArrayList<String>();
					langsByKey.put(entry.getKey(), listEntry);
					for(LanguageCatalogEntry e : entry.getValue()) {
						listEntry.add(e.getIdentifier());
					}
				}
			}
			os.writeObject(langsByKey);
			os.close();
			fos.close();
			return true;
		} catch (Exception e) {
			Log.i("LanguageManager", "Unexpected error saving recent languages to cached file");
			CrashLogger.log(Log.ERROR, "LanguageManager", "error saving recent languages to cached file: recentLanguages.ser");
			CrashLogger.log(Log.ERROR, "LanguageManager", e.toString());
			CrashLogger.logException(e);
		} finally {
			try {
				if(os != null) { os.close(); }
				if(fos != null) { fos.close(); }
			} catch(IOException e) {
				CrashLogger.logException(e);
			}
			
		}
		return false;
	}
	
	/**
	 * Parses the stream with Jackson into a LanguageListResponse and installs it. Returns true
	 * only when a catalog remains and at least one entry was built.
	 */
	private static boolean loadCatalog(InputStream in) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			setCatalog(mapper.readValue(in, LanguageListResponse.class));
			if(languages != null && !languages.isEmpty() && catalog != null) {
				return true;
			}
		} catch(JsonParseException | JsonMappingException e) {
			Log.i("LanguageManager", "Error parsing json to a LanguageListResponse object");
		} catch(IOException e) {
			CrashLogger.log(Log.ERROR, "LanguageManager", "Error reading language support data from file: \n" + e.toString());
			CrashLogger.logException(e);
		} catch (Exception e) {
			Log.i("LanguageManager", "Unexpected error loading language catalog from input stream");
		}
		return false;
	}
	
	/**
	 * Last resort: the catalog bundled as a raw resource, tried when no cached copy loads.
	 */
	private static boolean loadBackupCatalog(Context context){
 		boolean retval = false;
 		
		 try {
			 InputStream in = context.getResources().openRawResource(R.raw.native_lang_list_backup);
			 retval = loadCatalog(in);
		 } catch (Exception e) {
			 Log.i("LanguageManager", "Unexpected error loading language catalog from backup file");
		 }
	
		return retval;
	}
	
	/**
	 * Writes the in-memory catalog as UTF-8 JSON to languages.json, the file loadCachedCatalog
	 * reads. Only after a successful write is the language list flagged as updated, which makes
	 * fetchCatalog send the given version instead of "Default".
	 */
	public static boolean saveCatalog(Context context) {
		try {
			FileOutputStream stream = context.openFileOutput("languages.json", Context.MODE_PRIVATE);
			
			// instantiate writer
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(stream, Charset.forName("utf8")));
			// write the catalog as JSON
			bw.write(new ObjectMapper().writeValueAsString(catalog));
			
			// close stream
			bw.close();
			stream.close();	
			
			//Flag that we have updated our language list
			SayHiPreferences.setLanguageListUpdated(true);
				
			return true;
		} catch(FileNotFoundException e) {
			CrashLogger.log(Log.ERROR, "LanguageManager", "Unable to find private file: languages.json");
			CrashLogger.log(Log.ERROR, "LanguageManager", e.toString());
			CrashLogger.logException(e);
		} catch(IOException e) {
			CrashLogger.log(Log.ERROR, "LanguageManager", "Error writing to private file: languages.json");
			CrashLogger.log(Log.ERROR, "LanguageManager", e.toString());
			CrashLogger.logException(e);
		} catch(NullPointerException e) {
			CrashLogger.log(Log.ERROR, "LanguageManager", "NPE while writing to private file: languages.json");
			CrashLogger.log(Log.ERROR, "LanguageManager", e.toString());
			CrashLogger.logException(e);
		} 
		return false;
		
	}
	
	/**
	 * Keeps each category as a most-recent-first list of at most five. A language already present
	 * moves to the front, and a new one evicts the last when five are held. E.g. [A,B,C,D,E] plus
	 * F gives [F,A,B,C,D], then plus C gives [C,F,A,B,D]. Identifiers not in the catalog are
	 * ignored.
	 */
	public static void addRecentLanguage(RecentCategory key, String identifier) {
		LanguageCatalogEntry addThisEntry = LanguageManager.findLanguage(identifier);
		if(addThisEntry == null) return;
		
		if(!recentLanguages.containsKey(key)) {
			List<LanguageCatalogEntry> newList = new ArrayList<LanguageCatalogEntry>();
			recentLanguages.put(key,newList);
		}
		
		List<LanguageCatalogEntry> recent = recentLanguages.get(key);
		
		LanguageCatalogEntry foundEntry = null;
		for(LanguageCatalogEntry recentEntry : recent) {
			if(recentEntry.equals(addThisEntry)) {
				foundEntry = recentEntry;
				break;
			}
		}
		
		if(foundEntry != null) {
			recent.remove(foundEntry);
		} else if(recent.size() >= 5) {
			recent.remove(recent.size()-1);
		}
		recent.add(0, addThisEntry);
	}
	
	/**
	 * Creates the list on first request and returns the stored list itself, so a caller's changes
	 * alter the recent state and what saveRecentLanguages writes.
	 */
	public static List<LanguageCatalogEntry>getRecentLanguages(RecentCategory key) {
		if(!recentLanguages.containsKey(key)) {
			List<LanguageCatalogEntry> newList = new ArrayList<LanguageCatalogEntry>();
			recentLanguages.put(key,newList);
		}
		return (recentLanguages.get(key));
	}

	/**
	 * Until the preference flag shows a catalog saved since the last upgrade, requests "Default"
	 * instead of the given version. The parameter shadows the static version field.
	 */
	public static void fetchCatalog(String version, Context context, ResultCallback callback) {

		String v;
		if(!SayHiPreferences.isLanguageListUpdatedSinceUpgrade()) {
			v = "Default"; //Force the load of latest updates
		} else {
			v = version;
		}

		ApiEndpoints.fetchLanguages(v, new HttpCallback<LanguageListResponse>() {
			@Override
			public void onResponse(HttpResponse<LanguageListResponse> response) {
				// The counts before and after applying the reply detect a catalog that was never
				// loaded (-1) before it, or one that vanished during it, and report these as
				// metrics with the two counters attached.
				if(response.isOk()) {
					boolean nullBefore = (getLanguageCount()<0);
					applyCatalogResponse(response.getRepsonseObject(),context,callback);
					boolean nullAfter = (getLanguageCount()<0);

					Map<String,String> attr = new HashMap<String,String>();
					attr.put("NullSplashEnd",String.valueOf(LanguageManager.getSplashEnd()));
					attr.put("NullMainCreate",String.valueOf(LanguageManager.getMainCreate()));
					if(nullBefore) {
						MetricsLogger.logEventWithAttributes("Language Manager.Bug.NullCatalogBeforeLoad",attr);
					}
					if(!nullBefore && nullAfter) {
						MetricsLogger.logEventWithAttributes("Language Manager.Bug.NullCatalogAfterLoadNotBefore",attr);
					}
				} else {
					Log.e("LanguageManager", String.format("Error getting language list. %d:%s",
							response.getResponseCode(), response.getResponseMessage()));
					// A failed response leaves the current catalog in place.
					callback.onResult(CatalogStatus.RESPONSE_NOT_OK);
				}
				// Runs on both paths after the callback has been given the result, so the callback
				// still sees the preferences as they were before this repair.
				LanguageManager.ensureDefaultLanguages(); //Make sure the selected languages still exist in the catalog
			}
		});
	}

	/**
	 * Loads the catalog from local sources only, the cache first and the bundled backup second,
	 * and returns its version; null means both failed.
	 */
	public static String loadInitialCatalog(Context context) {
		
		String ver = null;
		//First try to parse languages list from internal cache, then fall back to the bundled backup resource
		if(loadCachedCatalog(context) && LanguageManager.getLanguageCount() > 0) {
			ver = LanguageManager.getCatalog().getVersion();
		} else if(loadBackupCatalog(context) && LanguageManager.getLanguageCount() > 0) {
			ver = LanguageManager.getCatalog().getVersion();
		} else {
			Log.e("LanguageManager", "Error loading initial language catalog");
			MetricsLogger.logEvent("Splash.LocalLanguageLoad.Failure");
		}
		
		return ver;
	}
	
	/**
	 * Installs a server catalog only when it reports language data; otherwise the current catalog
	 * stays and NO_LANGUAGE_DATA is reported. On success it installs, persists and timestamps the
	 * catalog, then reports SUCCESS.
	 */
	private static void applyCatalogResponse(LanguageListResponse response, Context context, ResultCallback cb) {
		if(response.getHasLanguageData()) {
			setCatalog(response);
			saveCatalog(context);
			MetricsLogger.logEvent("Language Manager.StoreLanguageData");
			setLastLoadTime(System.currentTimeMillis()); //Flag when we last loaded language data
			cb.onResult(CatalogStatus.SUCCESS);
		} else {
			cb.onResult(CatalogStatus.NO_LANGUAGE_DATA);
		}
	}

}
