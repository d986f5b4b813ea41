/*
 * Converts a session timeout given in seconds into milliseconds, using the 15-second default for
 * negative input and logging the chosen timeout at debug level.
 */
package com.localytics.androidx;

/**
 * Converts a session timeout duration in seconds to milliseconds, falling back to the default of
 * 15 seconds for negative values.
 */
class SessionTimeoutSecondsToMillis implements ValueConverter<Object, Object> {
    @Override
    public Object convert(final Object value) {
        // Any Number is accepted; longValue drops a fractional part, so 20.7 becomes 20.
        final long sessionTimeoutDuration = ((Number)value).longValue();
        long clampedTimeout;
        final long SESSION_TIMEOUT_DURATION_IN_SECONDS_DEFAULT = 15;

        // Zero is not negative, so it passes through as 0 ms.
        if (sessionTimeoutDuration < 0) {
            GeofenceSettings.logger.log(Logger.LogLevel.DEBUG,
                    String.format("Attempted to set invalid custom session timeout duration " +
                            "of: %d seconds. Reverting to default value of %d seconds",
                            sessionTimeoutDuration, SESSION_TIMEOUT_DURATION_IN_SECONDS_DEFAULT));
            clampedTimeout = SESSION_TIMEOUT_DURATION_IN_SECONDS_DEFAULT * 1000;
        } else if (sessionTimeoutDuration == 15) {
            // An input of exactly 15 gives the same 15000 ms as the default; only the log text
            // differs.
            GeofenceSettings.logger.log(Logger.LogLevel.DEBUG,
                    String.format("Session timeout set to default value of %d seconds"
                            , SESSION_TIMEOUT_DURATION_IN_SECONDS_DEFAULT));
            clampedTimeout = SESSION_TIMEOUT_DURATION_IN_SECONDS_DEFAULT * 1000;
        } else {
            GeofenceSettings.logger.log(Logger.LogLevel.DEBUG, String.format("Session timeout set to: %d seconds", sessionTimeoutDuration));
            // Long arithmetic, so 30 becomes 30000.
            clampedTimeout = 1000L * sessionTimeoutDuration;
        }

        return clampedTimeout;
    }
}
