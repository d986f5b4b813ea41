package com.localytics.androidx;

/**
 * Converts a number of seconds into a non-negative number of milliseconds
 */
class ClampedSecondsToMillis implements ValueConverter<Object, Object> {
    @Override
    public Object convert(final Object value) {
        final Long seconds = ((Number)value).longValue();
        // Negative seconds clamp to 0; 7 seconds gives 7,000 ms.
        return Long.valueOf(Math.max(0, seconds * 1000));
    }
}
