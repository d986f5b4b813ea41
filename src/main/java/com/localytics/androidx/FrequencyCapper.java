/*
 * Stores frequency-capping rules for one campaign type in SQLite tables and uses them to split
 * campaigns into capped and uncapped ones. Rules arrive as maps, or as JSON converted to maps, and
 * saveRules validates them. It then writes them, or falls back to a default campaign rule; the
 * global rule uses campaign id -1 and never gets a default. A save runs in one transaction: the
 * rule row replaces any earlier row for the same id and type, then display frequencies and
 * blackout groups are inserted under the new row id. recordCampaignDisplayed logs displays, and
 * splitCappedCampaigns checks each campaign's own rules before the global rule; setDatabase must
 * be called before any of this.
 */
package com.localytics.androidx;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class FrequencyCapper {

    /**
     * Keys validateCappingRule requires: a global rule must have display_frequencies, while a
     * campaign rule must have both max_display_count and ignore_global.
     */
    private static final String[] globalRuleKeys = {"display_frequencies"};
    private static final String[] campaignRuleKeys = {"max_display_count", "ignore_global"};
    /**
     * Both formats are made non-lenient in the static block below, so a value such as hour 25 or
     * month 13 fails to parse instead of rolling over; they are used only to validate blackout
     * times and dates.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Whole-day times given to a blackout rule that has dates or weekdays but no times; once saved
     * they cover seconds 0 through 86399, because saveBlackoutTimes adds 59 to the end minute
     * 23:59 (86340).
     */
    private static final List<Map<String, String>> defaultTimeRules= new ArrayList<>();

    /**
     * Weekday numbers 0 to 6, matching Calendar.DAY_OF_WEEK minus one as used in the blackout
     * queries, so 0 is Sunday.
     */
    private static final List<Integer> allWeekdays = Arrays.asList(0,1,2,3,4,5,6);

    static {
        Map<String, String> defaultRule = new HashMap<>();
        defaultRule.put("start", "00:00");
        defaultRule.put("end", "23:59");
        defaultTimeRules.add(defaultRule);
    }

    /**
     * Fallback campaign rule: at most one display, and ignore_global set to 1 so global rules do
     * not apply to that campaign.
     */
    private static final Map<String, Integer> defaultCappingRule= new HashMap<>();
    static {
        defaultCappingRule.put("max_display_count", 1);
        defaultCappingRule.put("ignore_global", 1);
    }

    /**
     * splitCappedCampaigns walks these values in declaration order, so max count is checked first
     * and blackout last.
     */
    enum CappingType{
        MAX_COUNT,
        FREQUENCY,
        BLACKOUT,
    }

    static {
        timeFormat.setLenient(false);
        dateFormat.setLenient(false);
    }

    /**
     * Key under which saveGlobalRules looks up the global rule map.
     */
    private String ruleKey;
    private Campaign.CampaignType campaignType;
    /**
     * Supplies the current timestamp string used in SQL and the Calendar used for weekday and
     * time-of-day checks.
     */
    private AppContext clock;
    private Logger logger;
    /**
     * Must be set through setDatabase before any save, record or query call, since every one of
     * them goes through it.
     */
    Database database;

    FrequencyCapper(AppContext clock, Campaign.CampaignType campaignType, String ruleKey, Logger logger) {
        this.clock = clock;
        this.campaignType = campaignType;
        this.ruleKey = ruleKey;
        this.logger = logger;
    }

    /**
     * Null means no weekdays were given and passes. Otherwise the list needs 1 to 7 entries, each
     * from 0 to 6; duplicates pass as long as the size stays within 7.
     */
    private boolean validateWeekdays(List<Integer> weekdays){
        if (weekdays == null) {
            return true;
        }

        if (weekdays.size() == 0 || weekdays.size() > 7){
            logger.log(Logger.LogLevel.ERROR,"Blackout weekday rules list cannot be empty or have length greater than 7: " + weekdays);
            return false;
        }

        for (Integer weekday: weekdays){
            if (weekday < 0 || weekday > 6){
                logger.log(Logger.LogLevel.ERROR,"Invalid blackout weekday rules. Weekday values must be between 0 and 6 (inclusive): " + weekdays);
                return false;
            }
        }

        return true;
    }

    /**
     * Null passes because a rule may omit frequencies, but an empty list fails. Each entry needs
     * both days and count of at least 1, so {days: 7, count: 3} passes and {days: 0, count: 1}
     * fails.
     */
    private boolean validateDisplayFrequencies(List<Map<String, Integer>> frequencies) {
        if (frequencies == null) {
            return true;
        }

        if (frequencies.size() == 0) {
            logger.log(Logger.LogLevel.ERROR, "Display frequencies list cannot be empty: " + frequencies);
            return false;
        }

        for (Map<String, Integer> displayFrequency: frequencies) {
            Integer dayCount = displayFrequency.get("days");
            Integer maxCount = displayFrequency.get("count");

            if (dayCount == null || maxCount == null) {
                logger.log(Logger.LogLevel.ERROR, String.format("Invalid display frequency. '%s' and '%s' values must be non-null: ", "days", "count") + displayFrequency);

                return false;
            }

            if (dayCount < 1 || maxCount < 1) {
                logger.log(Logger.LogLevel.ERROR, String.format("Invalid display frequency. '%s' and '%s' values must be greater than 0: ", "days", "count") + displayFrequency);

                return false;
            }
        }
        return true;
    }
    /**
     * Null or invalid rules go to saveDefaultRules. For a campaign that stores the default rule;
     * for the global id -1 it returns false without touching the database, so an earlier global
     * rule stays in place.
     */
    private boolean saveRules(Map<String, Object> rules, long campaignId){
        if (rules == null){
            return saveDefaultRules(campaignId);
        }

        // The id -1 marks the global rule and selects which set of required keys is checked.
        if (!validateCappingRule(rules, campaignId == -1)){
            return saveDefaultRules(campaignId);
        }

        return  saveFrequencyCappingRule(rules, campaignId);

    }
    void setDatabase(Database database){
        this.database = database;
    }

    /**
     * Required keys are checked first. Then display_frequencies and blackout_rules are validated
     * if present, for both rule kinds. The first failure logs and returns false.
     */
    boolean validateCappingRule(Map<String, Object> frequencyCappingRule, boolean isGlobal){
        String[] keys;
        if (isGlobal){
            keys = globalRuleKeys;
        } else {
            keys = campaignRuleKeys;
        }

        for (String key: keys){
            if (!frequencyCappingRule.containsKey(key)){
                String errorMessage = "Invalid frequency capping rule. Rule must contain key '%s': ";
                logger.log(Logger.LogLevel.ERROR, String.format(errorMessage, key) + frequencyCappingRule);
                return false;
            }
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Integer>> displayFrequencies = (List<Map<String, Integer>>)frequencyCappingRule.get("display_frequencies");
        if (!validateDisplayFrequencies(displayFrequencies)){
            logger.log(Logger.LogLevel.ERROR, "Invalid frequency capping rule. Display frequencies is invalid: " + displayFrequencies);
            return false;
        }

        @SuppressWarnings("unchecked")
        List<Map> blackoutRules = (List<Map>)frequencyCappingRule.get("blackout_rules");
        if (!validateBlackoutRules(blackoutRules)){
            logger.log(Logger.LogLevel.ERROR, "Invalid frequency capping rule. Blackout rules are invalid: " + blackoutRules);
            return false;
        }

        return true;
    }

    /**
     * A missing ruleKey entry yields null, which saveRules turns into false with nothing written.
     */
    boolean saveGlobalRules(Map<String, Object> attributes ) {
        Map<String, Object> globalRule = (Map<String, Object>) attributes.get(ruleKey);
        return saveRules(globalRule, -1);
    }

    /**
     * Replaces any earlier rule row for the same campaign id and type, then inserts and returns
     * the new row id, which becomes frequency_id for the child rows. For the global id both
     * per-campaign columns are stored as null. For a campaign, the values must be Integer objects
     * or the casts fail.
     */
    long insertFrequencyCappingRule(Map<String, ?> attributes, long campaignId){
        ContentValues cappingRule = new ContentValues();
        cappingRule.put("campaign_id_non_unique", campaignId);
        cappingRule.put("campaign_type", campaignType.toString());
        if (campaignId != -1) {
            cappingRule.put("max_display_count", (Integer)attributes.get("max_display_count"));
            cappingRule.put("ignore_global", (Integer)attributes.get("ignore_global"));
        } else {
            cappingRule.putNull("max_display_count");
            cappingRule.putNull("ignore_global");
        }

        // Deleting first keeps this path from leaving two rule rows for one campaign id and type.
        database.delete("frequency_capping_rules",
                String.format("%s = ? AND %s = ?", "campaign_id_non_unique", "campaign_type"),
                new String[] {String.valueOf(campaignId), campaignType.toString() });

        // saveFrequencyCappingRule treats a returned id of 0 or less as failure.
        return database.insert("frequency_capping_rules", cappingRule);
    }

    /**
     * A campaign's rule is read from "frequency_capping"; if that key is absent, the campaign gets
     * the default rule.
     */
    boolean saveCampaignRules(Map<String, Object> attributes , long campaignId){
        @SuppressWarnings("unchecked")
        Map<String, Object> frequencyCapping = (Map<String, Object>) attributes.get("frequency_capping");
        return saveRules(frequencyCapping, campaignId);
    }

    /**
     * A copy of the defaults is passed so the shared static map itself is never handed to the save
     * path.
     */
    private boolean saveDefaultRules(long campaignId) {
        if (campaignId != -1){ // Don't save default rules for the default global rule
            return saveFrequencyCappingRule(new HashMap<>(defaultCappingRule), campaignId);

        }
        return false;
    }

    /**
     * Writes one row per weekday, each tagged with the group id so the blackout queries pair it
     * only with times from the same group. Stops at the first failed insert.
     */
    boolean saveBlackoutWeekdays(List<Integer> weekdays, long ruleId, int groupId){
        if (weekdays == null){
            return true;
        }

        for (Integer weekday: weekdays){
            ContentValues blackoutWeekdaysRule = new ContentValues();
            blackoutWeekdaysRule.put("frequency_id", ruleId);
            blackoutWeekdaysRule.put("rule_group_id", groupId);
            blackoutWeekdaysRule.put("day", weekday);

            long result = database.insert("frequency_capping_blackout_weekdays", blackoutWeekdaysRule);
            if (result <= 0){
                logger.log(Logger.LogLevel.ERROR, String.format("Failed to save blackout weekday '%s' for rules: ", weekday) + weekdays);
                return false;
            }
        }

        return true;
    }

    /**
     * Each rule needs at least one of times, dates or weekdays, and may not have both dates and
     * weekdays. Every list present is validated with the matching check, and the first failure
     * ends the loop.
     */
    private boolean validateBlackoutRules(List<Map> blackoutRules){
        if (blackoutRules == null){
            return true;
        }

        if (blackoutRules.size() == 0 ){
            logger.log(Logger.LogLevel.ERROR,"Blackout rules list cannot be empty: " + blackoutRules);
            return false;
        }

        for (Map rule: blackoutRules){
            if (!rule.containsKey("times") && !rule.containsKey("dates") && !rule.containsKey("weekdays")){
                logger.log(Logger.LogLevel.ERROR, String.format("Blackout rule must contain '%s', '%s', or '%s' key: ", "times", "dates", "weekdays") + rule);
                return false;
            }

            // A group is matched either by a date range or by a weekday, so the two keys cannot be
            // combined in one rule.
            if (rule.containsKey("dates") && rule.containsKey("weekdays")){
                logger.log(Logger.LogLevel.ERROR, String.format("Blackout rule can't contain both '%s' and '%s' keys: ", "dates", "weekdays") + rule);
                return false;
            }

            @SuppressWarnings("unchecked")
            List<Map<String, String>> times = (List<Map<String, String>>)rule.get("times");
            if (!validateTimeRules(times, timeFormat)){
                logger.log(Logger.LogLevel.ERROR, "Invalid blackout times rules: " + times);
                return false;
            }

            @SuppressWarnings("unchecked")
            List<Map<String, String>> dates = (List<Map<String, String>>)rule.get("dates");
            if (!validateTimeRules(dates, dateFormat)){
                logger.log(Logger.LogLevel.ERROR, "Invalid blackout dates rules: " + dates);
                return false;
            }

            @SuppressWarnings("unchecked")
            List<Integer> weekdays = (List<Integer>)rule.get("weekdays");
            if (!validateWeekdays(weekdays)){
                logger.log(Logger.LogLevel.ERROR, "Invalid blackout weekdays rules: " + weekdays);
                return false;
            }
        }

        return true;
    }

    /**
     * groupId numbers the rules from 0 so all rows of one rule share an id. Defaults are filled in
     * first so every group has both a day condition and times, which the blackout joins need. For
     * example, {times: [{start: "22:00", end: "23:00"}]} becomes group 0 with weekdays 0 to 6 and
     * one time row from 79200 to 82859, a blackout every evening.
     */
    private boolean saveBlackoutRules(List<Map<String, Object>> blackoutRules, long ruleId){
        int groupId = 0;
        if (blackoutRules != null){
            for (Map<String, Object> blackoutRule : blackoutRules) {
                Map<String, Object> blackoutRuleCopy = withDefaultTimesAndWeekdays(blackoutRule);

                List<Map<String, String>> dates = (List<Map<String, String>>) blackoutRuleCopy.get("dates");
                boolean datesResult = saveBlackoutDates(dates, ruleId, groupId);
                if (!datesResult) {
                    logger.log(Logger.LogLevel.ERROR, "Failed to save blackout rules: " + dates);
                    return false;
                }

                List<Integer> weekdays = (List<Integer>) blackoutRuleCopy.get("weekdays");
                boolean daysResult = saveBlackoutWeekdays(weekdays, ruleId, groupId);
                if (!daysResult) {
                    logger.log(Logger.LogLevel.ERROR, "Failed to save blackout weekday rules: " + weekdays);
                    return false;
                }

                List<Map<String, String>> times = (List<Map<String, String>>) blackoutRuleCopy.get("times");
                boolean timesResult = saveBlackoutTimes(times, ruleId, groupId);
                if (!timesResult) {
                    logger.log(Logger.LogLevel.ERROR, "Failed to save blackout times rules: " + times);
                    return false;
                }
                groupId++;
            }
        }
        return true;
    }

    /**
     * The format parameter hides the static dateFormat, so the same check serves both HH:mm times
     * and yyyy-MM-dd dates. Null passes, an empty list fails, and each entry needs start and end
     * with start not after end.
     */
    private boolean validateTimeRules(List<Map<String, String>> timeRules, SimpleDateFormat dateFormat) {
        if (timeRules == null) {
            return true;
        }

        if (timeRules.size() == 0) {
            logger.log(Logger.LogLevel.ERROR, "Rules list cannot be empty: " + timeRules);
            return false;
        }

        for (Map<String, String> rule: timeRules) {
            String start = rule.get("start");
            String end = rule.get("end");

            if (start == null || end == null) {
                logger.log(Logger.LogLevel.ERROR, String.format("Invalid rule. '%s' and '%s' values must be non-null: ", "start", "end") + rule);
                return false;
            }

            try {
                Date startDate = dateFormat.parse(start);
                Date endDate = dateFormat.parse(end);


                // Equal start and end pass, giving a one-minute or one-day window.
                if (startDate.after(endDate)) {
                    logger.log(Logger.LogLevel.ERROR, "Invalid rule. start cannot be before end: " + rule);
                    return false;
                }
            } catch (Exception e) {
                logger.logWithException(Logger.LogLevel.ERROR, "Failed to parse date for rule: " + rule, e);
                return false;
            }
        }

        return true;
    }

    /**
     * Times are stored as seconds since midnight, and the end gets 59 added so the whole end
     * minute is included. For example, 09:00 to 17:30 is stored as 32400 to 63059.
     */
    boolean saveBlackoutTimes(List<Map<String, String>> times, long ruleId, int groupId) {
        if (times != null){
            for (Map<String, String> time: times){
                Integer start = timeToSeconds(time.get("start"));
                Integer end = timeToSeconds(time.get("end"));

                // timeToSeconds returns -1 for a string it cannot parse, which stops the save
                // here.
                if (start == -1 || end == -1){
                    logger.log(Logger.LogLevel.ERROR, "Failed to convert start or end time string to seconds: " + time);
                    return false;
                }
                ContentValues blackoutTimesRule = new ContentValues();
                blackoutTimesRule.put("frequency_id", ruleId);
                blackoutTimesRule.put("rule_group_id", groupId);
                blackoutTimesRule.put("start", start);
                blackoutTimesRule.put("end", end + 59);

                long result = database.insert("frequency_capping_blackout_times", blackoutTimesRule);
                if (result <=0) {
                    logger.log(Logger.LogLevel.ERROR, "Failed to save blackout rule: " + time);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A display is recorded only when the campaign has a rule row; otherwise it returns false and
     * writes nothing. The rule's ignore_global is copied onto the display row so the global
     * frequency check can leave out displays of campaigns that ignore global rules.
     */
    boolean recordCampaignDisplayed (long campaignId){
        Cursor cursor = null;
        try {
            cursor = database.query("frequency_capping_rules", new String[] { "ignore_global" }, String.format("%s = ? AND %s = ?", "campaign_id_non_unique", "campaign_type"), new String[] { String.valueOf(campaignId), campaignType.toString() }, null);
            if (cursor.moveToFirst()) {
                int ignoreGlobal = cursor.getInt(cursor.getColumnIndex("ignore_global"));

                String query = String.format("INSERT INTO %s(%s,%s,%s,%s) VALUES (?, ?, datetime(?), ?)", "campaigns_displayed", "campaign_id", "campaign_type", "date", "ignore_global");
                // SQLite's datetime() normalizes the clock's timestamp before storing, so the
                // window comparisons in the frequency queries compare like with like.
                database.db.execSQL(query, new Object[]{campaignId, campaignType.toString(), clock.currentTimestamp(), ignoreGlobal});
            } else {
                return false;
            }

            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null JSON object ends in saveRules(null, -1), which returns false without writing.
     */
    boolean saveGlobalRulesFromJson(JSONObject globalFrequencyCappingRules) throws JSONException {
        if (globalFrequencyCappingRules == null) {
            return saveRules(null, -1);
        }

        Map<String, Object> globalFrequencyCapping = JsonConverter.toMap(globalFrequencyCappingRules);
        return saveRules(globalFrequencyCapping, -1);

    }

    /**
     * A null JSON object makes the campaign fall back to the default rule.
     */
    boolean saveCampaignRulesFromJson(JSONObject campaignFrequencyCappingRules, long campaignId) throws JSONException {
        if (campaignFrequencyCappingRules == null) {
            return saveRules(null, campaignId);
        }

        Map<String, Object> campaignFrequencyCapping = JsonConverter.toMap(campaignFrequencyCappingRules);
        return saveRules(campaignFrequencyCapping, campaignId);
    }

    /**
     * The delete and every insert share one transaction, which is committed only if the rule row,
     * all frequencies and all blackout rows succeed. Otherwise endTransaction rolls everything
     * back, including removal of the previous rule row. The long row id is narrowed to int.
     */
    boolean saveFrequencyCappingRule(Map<String, Object> campaignFrequencyCappingRule, long campaignId) {
        boolean result = true;
        try {
            database.db.beginTransaction();

            int ruleId = (int)insertFrequencyCappingRule(campaignFrequencyCappingRule, campaignId);

            @SuppressWarnings("unchecked")
            List<Map<String, Integer>> displayFrequencies = (List<Map<String, Integer>>)campaignFrequencyCappingRule.get("display_frequencies");
            // If the rule row failed, ruleId is not positive and the short-circuit skips both
            // frequencies and blackout rules.
            result = ruleId > 0 && saveDisplayFrequencies(displayFrequencies, ruleId);

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> blackoutRules = (List<Map<String, Object>>)campaignFrequencyCappingRule.get("blackout_rules");
            result = result && saveBlackoutRules(blackoutRules, ruleId);

            if (result){
                database.db.setTransactionSuccessful();
            }

        } finally {
            database.db.endTransaction();
        }

        if (!result) {
            logger.log(Logger.LogLevel.ERROR, "Failed to save frequency capping rule: " + campaignFrequencyCappingRule);
        }
        return result;
    }

    /**
     * Applies the global rule (campaign id -1) as a whole. If it is currently capping, every given
     * campaign whose rule has ignore_global 0 is returned; otherwise the result is empty.
     */
    Set<Long> findCappedCampaignIds(CappingType type, Set<Long> campaignIds) {
        Cursor cursor = null;
        switch (type) {
            // The global rule stores max_display_count as null, so this case leaves the cursor
            // null and falls through to the empty result.
            case MAX_COUNT:
                cursor = null;
                break;
            case FREQUENCY:
                try {
                    // For each global display frequency, counts displays within its last days days
                    // that were recorded with ignore_global 0. Any frequency whose count reaches
                    // its limit returns a row; for example days 1 and count 2, with two such
                    // displays in the past day, caps.
                    String query = String.format("SELECT df.%s AS fc FROM %s AS fc JOIN %s AS df ON fc.%s = df.%s JOIN %s AS cd WHERE cd.%s = 0 AND fc.%s = ? AND fc.%s = ? AND cd.%s = ? AND (cd.%s BETWEEN datetime(?, '-'||df.%s||' days') AND datetime(?)) GROUP BY df.%s HAVING count(cd.%s) >= df.%s;", "_id", "frequency_capping_rules", "frequency_capping_display_frequencies", "_id", "frequency_id", "campaigns_displayed", "ignore_global", "campaign_id_non_unique", "campaign_type", "campaign_type", "date", "days", "_id", "date", "count");
                    cursor = database.db.rawQuery(query, new String[]{String.valueOf(-1L), campaignType.toString(), campaignType.toString(), clock.currentTimestamp(), clock.currentTimestamp()});
                    if (cursor.getCount() > 0) {
                        return queryCampaignIdsByGlobalFlag(false, campaignIds);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case BLACKOUT:
                int days;
                int seconds;
                try {
                    Calendar calendar = clock.calendar();
                    // DAY_OF_WEEK is 1 for Sunday, so subtracting one gives the stored 0 to 6
                    // numbering. Seconds since midnight at 14:05:30 are (14*60+5)*60+30 = 50730.
                    days = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    seconds = ((calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE)) * 60 + calendar.get(Calendar.SECOND);

                    // Matches a date group whose range holds the current local time and whose
                    // times in the same group hold the current second of the day.
                    String blackoutDateQuery = String.format("SELECT * FROM %s AS fc, %s AS d, %s AS t WHERE (fc.%s=d.%s AND fc.%s=t.%s) AND fc.%s = ? AND fc.%s = ? AND (d.%s=t.%s) AND (datetime(?,'localtime') BETWEEN d.%s and d.%s) AND (? BETWEEN t.%s AND t.%s);", "frequency_capping_rules", "frequency_capping_blackout_dates", "frequency_capping_blackout_times", "_id", "frequency_id", "_id", "frequency_id", "campaign_id_non_unique", "campaign_type", "rule_group_id", "rule_group_id", "start", "end", "start", "end");

                    cursor = database.db.rawQuery(blackoutDateQuery, new String[]{String.valueOf(-1L), campaignType.toString(), clock.currentTimestamp(), String.valueOf(seconds)});
                    int dateCount = cursor.getCount();

                    // Closed here because the cursor variable is reused next; the finally block
                    // only closes the second cursor.
                    cursor.close();

                    // Same test for weekday groups, matching today's weekday number instead of a
                    // date range.
                    String blackoutDayQuery = String.format("SELECT * FROM %s AS fc, %s AS w, %s AS t WHERE (fc.%s=w.%s AND fc.%s=t.%s) AND fc.%s = ? AND fc.%s = ? AND (w.%s=t.%s) AND (w.%s=?) AND (? BETWEEN t.%s AND t.%s);", "frequency_capping_rules", "frequency_capping_blackout_weekdays", "frequency_capping_blackout_times", "_id", "frequency_id", "_id", "frequency_id", "campaign_id_non_unique", "campaign_type", "rule_group_id", "rule_group_id", "day", "start", "end");

                    cursor = database.db.rawQuery(blackoutDayQuery, new String[]{String.valueOf(-1L), campaignType.toString(), String.valueOf(days), String.valueOf(seconds)});

                    if (dateCount + cursor.getCount() > 0) {
                        return queryCampaignIdsByGlobalFlag(false, campaignIds);
                    }

                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
        }
        return new HashSet<>();
    }



    /**
     * Removes only the rule row for this id and type; any exception is logged and reported as
     * false.
     */
    boolean deleteFrequencyCappingRule(long campaignId) {
        try {
            database.delete("frequency_capping_rules",
                    String.format("%s = ? AND %s = ?", "campaign_id_non_unique", "campaign_type"),
                    new String[] {String.valueOf(campaignId), campaignType.toString() });
            return true;
        } catch (Exception e) {
            logger.logWithException(Logger.LogLevel.ERROR, "Failed to delete frequency capping rule with id: " + campaignId, e);
            return false;
        }
    }

    /**
     * Clears the recorded display history of one campaign of this type, which resets its max count
     * and frequency checks.
     */
    void deleteCampaignDisplays(int campaignId) {
        database.delete("campaigns_displayed",
                String.format("%s = ? AND %s = ?", "campaign_id", "campaign_type"),
                new String[] {String.valueOf(campaignId), campaignType.toString() });
    }

    /**
     * Inserts one row per frequency under the rule id. A null list writes nothing and succeeds,
     * and the first failed insert returns false.
     */
    boolean saveDisplayFrequencies(List<Map<String, Integer>> displayFrequencies, long frequencyRuleId) {
        if (displayFrequencies != null){
            for (Map<String, Integer> displayFrequency: displayFrequencies){
                ContentValues displayFrequencyRule = new ContentValues();
                displayFrequencyRule.put("frequency_id", frequencyRuleId);
                displayFrequencyRule.put("count", displayFrequency.get("count"));
                displayFrequencyRule.put("days", displayFrequency.get("days"));

                long result = database.insert("frequency_capping_display_frequencies", displayFrequencyRule);
                if (result <=0) {
                    logger.log(Logger.LogLevel.ERROR, "Failed to save display frequency: " + displayFrequency);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Works on a copy so the caller's map is untouched. Dates or weekdays without times get the
     * whole-day time, and times without a day condition get all seven weekdays. A rule with both
     * kinds is returned unchanged; default lists are copied before being added.
     */
    Map<String, Object> withDefaultTimesAndWeekdays(Map<String, Object> blackoutRule){
        HashMap<String, Object> blackoutRuleCopy = new HashMap<>(blackoutRule);
        boolean containsDaysOrDates = blackoutRule.containsKey("dates") || blackoutRule.containsKey("weekdays");
        boolean containsTimes = blackoutRule.containsKey("times");

        if (containsDaysOrDates && !containsTimes){
            blackoutRuleCopy.put("times", new ArrayList<>(defaultTimeRules));
        } else if (containsTimes && !containsDaysOrDates) {
            blackoutRuleCopy.put("weekdays", new ArrayList<>(allWeekdays));
        }

        return blackoutRuleCopy;
    }

    /**
     * Each range is stored from the start of its start day to the last second of its end day, so
     * equal start and end cover one full day. The insert gives values by position, so they follow
     * the table's column order.
     */
    boolean saveBlackoutDates(List<Map<String, String>> blackoutDates, long ruleId, int groupId) {
        if (blackoutDates != null){
            for (Map<String, String> blackoutDate: blackoutDates) {
                try {
                    String blackoutDateRuleQuery = String.format("INSERT INTO %s VALUES (?, ?, datetime(?,'start of day'), datetime(?,'start of day','1 day','-1 second'));", "frequency_capping_blackout_dates");
                    database.db.execSQL(blackoutDateRuleQuery, new Object[]{ruleId, groupId, blackoutDate.get("start"), blackoutDate.get("end")});
                } catch (Exception e) {
                    logger.logWithException(Logger.LogLevel.ERROR, String.format("Failed to save frequency capping rule for frequency id: %s and group id: %s ", ruleId, groupId), e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs two passes over the ids. The first uses each campaign's own rules in enum order; the
     * second applies global rules to those still left. Duplicate input ids collapse into the set.
     * The callback receives the capped list before the uncapped ids are returned, and their order
     * follows the HashSet.
     */
    List<Long> splitCappedCampaigns(List<Long> campaignIds, ResultCallback<List<Long>> resultCallback) {
        Set<Long> remainingCampaignIds = new HashSet<>(campaignIds);
        List<Long> cappedCampaignIds = new ArrayList<>();
        for (CappingType defaultCappingType : CappingType.values()) {
            if (remainingCampaignIds.size() > 0) {
                cappedCampaignIds.addAll(queryCampaignIdsForType(defaultCappingType, remainingCampaignIds));
                // Removing the cumulative capped list keeps a campaign caught by one type out of
                // the later checks.
                remainingCampaignIds.removeAll(cappedCampaignIds);
            }
        }
        for (CappingType cappingType : CappingType.values()) {
            if (remainingCampaignIds.size() > 0) {
                Set<Long> cappedIds = findCappedCampaignIds(cappingType, remainingCampaignIds);
                cappedCampaignIds.addAll(cappedIds);
                remainingCampaignIds.removeAll(cappedIds);
            }
        }

        resultCallback.onResult(cappedCampaignIds);

        return new ArrayList<>(remainingCampaignIds);
    }

    /**
     * Checks each campaign's own rule row. The ids are joined into the SQL IN list and callers
     * pass a non-empty set. For max count, a campaign with max_display_count 1 and one recorded
     * display is capped.
     */
    Set<Long> queryCampaignIdsForType(CappingType type, Set<Long> campaignIds) {
        switch (type) {
            case MAX_COUNT:
                return queryCampaignIds(String.format("SELECT fc.%s FROM %s AS fc JOIN %s AS cd ON fc.%s=cd.%s WHERE cd.%s in (%s) AND fc.%s = ? AND cd.%s = ? GROUP BY fc.%s HAVING count(*) >= fc.%s;", "campaign_id_non_unique", "frequency_capping_rules", "campaigns_displayed", "campaign_id_non_unique", "campaign_id", "campaign_id", TextUtils.join(",", campaignIds), "campaign_type", "campaign_type", "campaign_id_non_unique", "max_display_count"), new String[]{campaignType.toString(), campaignType.toString()});
            case FREQUENCY:
                // The current timestamp is written into the SQL text, and each display frequency
                // of a campaign is checked over its own window of days.
                String query = String.format("SELECT DISTINCT fc.%s FROM %s AS fc JOIN %s AS df ON fc.%s=df.%s JOIN %s AS cd ON fc.%s=cd.%s WHERE (cd.%s BETWEEN datetime('%s','-'||df.%s||' days') AND datetime('%s')) AND fc.%s = ? AND cd.%s = ? AND fc.%s in (%s) GROUP BY df.%s HAVING count(cd.%s) >= df.%s;", "campaign_id_non_unique", "frequency_capping_rules", "frequency_capping_display_frequencies", "_id", "frequency_id", "campaigns_displayed", "campaign_id_non_unique", "campaign_id", "date", clock.currentTimestamp(), "days", clock.currentTimestamp(), "campaign_type", "campaign_type", "campaign_id_non_unique", TextUtils.join(",", campaignIds), "_id", "date", "count");

                return queryCampaignIds(query, new String[]{campaignType.toString(), campaignType.toString()});
            case BLACKOUT:
                Calendar calendar = clock.calendar();
                // Same weekday and seconds-since-midnight values as in the global blackout check.
                int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                int seconds = ((calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE)) * 60 + calendar.get(Calendar.SECOND);

                String blackoutDateQuery = String.format("SELECT fc.%s FROM %s AS fc, %s AS d, %s AS t WHERE (fc.%s=t.%s AND fc.%s=d.%s) AND (d.%s=t.%s) AND (datetime('%s','localtime') BETWEEN d.%s and d.%s) AND (? BETWEEN t.%s AND t.%s) AND fc.%s = ? AND fc.%s IN (%s);", "campaign_id_non_unique", "frequency_capping_rules", "frequency_capping_blackout_dates", "frequency_capping_blackout_times", "_id", "frequency_id", "_id", "frequency_id", "rule_group_id", "rule_group_id", clock.currentTimestamp(), "start", "end", "start", "end", "campaign_type", "campaign_id_non_unique", TextUtils.join(",", campaignIds));

                // The result is the union of campaigns blacked out by a date group and by a
                // weekday group.
                Set<Long> blackoutCampaignIds = queryCampaignIds(blackoutDateQuery, new String[]{String.valueOf(seconds), campaignType.toString()});

                String blackoutDayQuery = String.format("SELECT fc.%s FROM %s AS fc, %s AS w, %s AS t WHERE (fc.%s=t.%s AND fc.%s=w.%s) AND (w.%s=t.%s) AND (w.%s=?)  AND (? BETWEEN t.%s AND t.%s) AND fc.%s = ? AND fc.%s IN (%s);", "campaign_id_non_unique", "frequency_capping_rules", "frequency_capping_blackout_weekdays", "frequency_capping_blackout_times", "_id", "frequency_id", "_id", "frequency_id", "rule_group_id", "rule_group_id", "day", "start", "end", "campaign_type", "campaign_id_non_unique", TextUtils.join(",", campaignIds));

                blackoutCampaignIds.addAll(queryCampaignIds(blackoutDayQuery, new String[]{String.valueOf(day), String.valueOf(seconds), campaignType.toString()}));
                return blackoutCampaignIds;
            default:
                return new HashSet<>();
        }
    }

    /**
     * Returns those given campaigns of this type whose rule row has the requested ignore_global
     * value, 1 for true and 0 for false.
     */
    Set<Long> queryCampaignIdsByGlobalFlag(boolean ignoreGlobal, Set<Long> campaignIds){
        String query = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ? AND %s in (%s);", "campaign_id_non_unique", "frequency_capping_rules", "ignore_global", "campaign_type", "campaign_id_non_unique", TextUtils.join(",", campaignIds));
        return queryCampaignIds(query, new String[]{Integer.toString(ignoreGlobal ? 1 : 0), campaignType.toString()});
    }

    /**
     * Reads the campaign_id_non_unique column of each result row into a set; an empty query string
     * yields an empty set.
     */
    private Set<Long> queryCampaignIds(String query, String[] queryParams){
        Cursor cursor = null;
        Set<Long> campaignIds = new HashSet<>();
        if (!TextUtils.isEmpty(query)) {
            try {
                cursor = database.db.rawQuery(query, queryParams);
                while (cursor.moveToNext()) {
                    long campaignId = cursor.getLong(cursor.getColumnIndexOrThrow("campaign_id_non_unique"));
                    campaignIds.add(campaignId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return campaignIds;
    }
    /**
     * Turns "HH:mm" into seconds since midnight, ignoring any seconds part; "07:15" gives 26100. A
     * null, colon-less or non-numeric string is logged and gives -1.
     */
    private int timeToSeconds(String time){
        try {
            int seconds = 0;
            String[] components = time.split(":");
            seconds += Integer.valueOf(components[0]) * 60 * 60;
            seconds += Integer.valueOf(components[1]) * 60;

            return seconds;
        } catch (Exception e){
            logger.logWithException(Logger.LogLevel.ERROR, "Failed to convert time string to seconds: " + time, e);
        }
        return -1;
    }
}
