/*
 * Holds one circular region (place id, identifier, optional name, center, radius in whole units,
 * enter/exit analytics flags and a string attribute map) and moves it into and out of SQLite. New
 * instances come from Builder.build, which validates and returns null on bad input, or from
 * fromCursor, which reads the next row without validation and with no attributes. bindValues fills
 * the statement compiled from insertGeofenceSql, so its parameter numbers must follow that column
 * list. Attributes go through a separate statement from insertAttributesSql, with place_id linking
 * each pair to its geofence.
 */
package com.localytics.androidx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class Geofence {
    private long placeId;
    private String identifier;
    private String name;
    private double latitude;
    private double longitude;
    private int radius;
    private boolean enterAnalyticsEnabled;
    private boolean exitAnalyticsEnabled;
    /**
     * Null for instances read by fromCursor, and the Builder's empty map by default otherwise, so
     * callers of getAttributes must handle both; the constructor stores the caller's map reference
     * as given.
     */
    private Map<String, String> attributes;

    String getIdentifier() {
        return identifier;
    }

    long getPlaceId() {
        return placeId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Geofence geofence = (Geofence) o;
        // Attributes are left out, so two geofences that differ only in attributes are equal;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
        return placeId == geofence.placeId && Double.compare(geofence.latitude, latitude) == 0 && Double.compare(geofence.longitude, longitude) == 0 && radius == geofence.radius && enterAnalyticsEnabled == geofence.enterAnalyticsEnabled && exitAnalyticsEnabled == geofence.exitAnalyticsEnabled && identifier.equals(geofence.identifier) && Objects.equals(name, geofence.name);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, which keeps equal objects at equal hash
        // codes; the primitives are boxed into the array.
        return Arrays.hashCode( new Object[]{placeId, identifier, name, latitude, longitude, radius, enterAnalyticsEnabled, exitAnalyticsEnabled});
    }

    @Override
    public String toString() {
        return "Geofence" +
                "{placeId=" + placeId +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius=" + radius +
                ", enterAnalytics=" + enterAnalyticsEnabled +
                ", exitAnalytics=" + exitAnalyticsEnabled +
                ", attributes=" + attributes +
                '}';
    }

    private Geofence(long placeId, String identifier, String name, double latitude, double longitude, int radius, boolean enterAnalyticsEnabled, boolean exitAnalyticsEnabled, Map<String, String> attributes) {
        this.placeId = placeId;
        this.identifier = identifier;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.enterAnalyticsEnabled = enterAnalyticsEnabled;
        this.exitAnalyticsEnabled = exitAnalyticsEnabled;
        this.attributes = attributes;
    }

    /**
     * Fills parameters 1 through 13 in order. cached holds the previously stored row, so
     * monitoring and active state and entered/exited times carry over instead of being reset.
     */
    void bindValues(SQLiteStatement statement, int schemaVersion, ContentValues cached) {
        // Index order matches the column list in insertGeofenceSql: place_id, identifier, name,
        // radius, latitude, longitude, the two analytics flags, schema_version, is_monitored,
        // is_active, entered_time, exited_time.
        statement.bindLong(1, placeId);
        statement.bindString(2, identifier);

        if (name == null) {
            statement.bindNull(3);
        } else {
            statement.bindString(3, name);
        }
        statement.bindLong(4, radius);
        statement.bindDouble(5, latitude);
        statement.bindDouble(6, longitude);
        // Booleans are stored as 1 or 0; fromCursor reads them back by comparing with 1.
        statement.bindLong(7, enterAnalyticsEnabled ? 1 : 0);
        statement.bindLong(8, exitAnalyticsEnabled ? 1 : 0);
        statement.bindLong(9, schemaVersion);

        // state carried over from a previously stored row, if any
        Integer isMonitored = 0;
        Integer isActive = 0;
        // With no cached row the times stay null and are bound as SQL NULL rather than 0, keeping
        // "never entered/exited" apart from a real time.
        Integer enteredTime = null;
        Integer exitedTime = null;

        if (cached != null) {
            isMonitored = cached.getAsInteger("is_monitored");
            isActive = cached.getAsInteger("is_active");
            enteredTime = cached.getAsInteger("entered_time");
            exitedTime = cached.getAsInteger("exited_time");
        }
        // A cached row may lack is_monitored or is_active or hold null there. getAsInteger then
        // yields null, which falls back to 0.
        statement.bindLong(10, isMonitored != null ? isMonitored : 0);
        statement.bindLong(11, isActive != null ? isActive : 0);
        if (enteredTime == null) {
            statement.bindNull(12);
        } else {
            statement.bindLong(12, enteredTime);
        }
        if (exitedTime == null) {
            statement.bindNull(13);
        } else {
            statement.bindLong(13, exitedTime);
        }
    }

    static String insertAttributesSql() {
        // One plain insert per attribute pair, bound as place_id, key, value.
        return String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)", "geofences_attributes", "place_id", "key", "value");
    }

    static String insertGeofenceSql() {
        // INSERT OR REPLACE overwrites a row that conflicts on a unique constraint, which is why
        // bindValues copies the old monitoring state from cached instead of letting a replacement
        // reset it.
        return String.format("INSERT OR REPLACE INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "geofences", "place_id", "identifier", "name", "radius", "latitude", "longitude", "enter_analytics_enabled", "exit_analytics_enabled", "schema_version", "is_monitored", "is_active", "entered_time", "exited_time");
    }

    static Geofence fromCursor(Cursor cursor) {
        // Advances the cursor itself, so repeated calls walk the rows and the first call after the
        // last row returns null; getColumnIndexOrThrow throws IllegalArgumentException if a column
        // is missing.
        if (!cursor.moveToNext()) {
            return null;
        }
        final long placeId = cursor.getLong(cursor.getColumnIndexOrThrow("place_id"));
        final String identifier = cursor.getString(cursor.getColumnIndexOrThrow("identifier"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        final int radius = cursor.getInt(cursor.getColumnIndexOrThrow("radius"));
        final double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
        final double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
        // A stored 1 gives true; 0 or any other value gives false.
        final boolean enterAnalyticsEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("enter_analytics_enabled")) == 1;
        final boolean exitAnalyticsEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("exit_analytics_enabled")) == 1;
        // Skips the Builder, so stored rows are not range-checked, and attributes are left null
        // here.
        return new Geofence(placeId, identifier, name, latitude, longitude, radius, enterAnalyticsEnabled, exitAnalyticsEnabled, null );
    }

    Map<String, String> getAttributes() {
        return attributes;
    }

    static final class Builder {
        private long placeId;
        private String identifier;
        private String name;
        private double latitude;
        private double longitude;
        private int radius;
        /**
         * Defaults mean an unset flag disables that analytics event; numeric fields default to 0,
         * which build rejects for placeId and radius.
         */
        private boolean enterAnalyticsEnabled = false;
        private boolean exitAnalyticsEnabled = false;
        private Map<String, String> attributes = new HashMap<>();

        Builder setPlaceId(long placeId) {
            this.placeId = placeId;
            return this;
        }

        Builder setName(final String name) {
            this.name = name;
            return this;
        }

        @Override
        public String toString() {
            return "Geofence.Builder" +
                    "{placeId=" + placeId +
                    ", identifier='" + identifier + '\'' +
                    ", name='" + name + '\'' +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", radius=" + radius +
                    ", enterAnalytics=" + enterAnalyticsEnabled +
                    ", exitAnalytics=" + exitAnalyticsEnabled +
                    ", attributes=" + attributes +
                    '}';
        }

        Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        Builder setExitAnalyticsEnabled(boolean exitAnalyticsEnabled) {
            this.exitAnalyticsEnabled = exitAnalyticsEnabled;
            return this;
        }

        Builder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        Builder setEnterAnalyticsEnabled(boolean enterAnalyticsEnabled) {
            this.enterAnalyticsEnabled = enterAnalyticsEnabled;
            return this;
        }

        /**
         * Passing null replaces the default empty map, and build then passes the null through.
         */
        Builder setAttributes(Map<String, String> attributes) {
            this.attributes = attributes;
            return this;
        }

        Geofence build() {
            // Bounds are inclusive: latitude 90.0 and longitude -180.0 pass, while placeId 0,
            // radius 0, or a null or empty identifier fail; name is not checked and may be null.
            final boolean valid = placeId > 0 && !TextUtils.isEmpty(identifier) && (latitude >= -90.0 && latitude <= 90.0) && (longitude >= -180.0 && longitude <= 180.0) && radius > 0;
            if (!valid) {
                // Logs the whole builder state through toString, then returns null instead of
                // throwing, so callers must check the result.
                Logger.getInstance().log(Logger.LogLevel.WARN, String.format("geofence data is invalid:\n%s", toString()));
                return null;
            }
            return new Geofence(placeId, identifier, name, latitude, longitude, radius, enterAnalyticsEnabled, exitAnalyticsEnabled, attributes);
        }
    }
}
