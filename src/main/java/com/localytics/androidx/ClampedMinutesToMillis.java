package com.localytics.androidx;

/**
 * Converts a number of minutes into a non-negative number of milliseconds
 */
class ClampedMinutesToMillis implements ValueConverter<Object, Object> {
    @Override
    public Object convert(final Object value) {
        final Long minutes = ((Number)value).longValue();
        // Negative minutes clamp to 0; 5 minutes gives 300,000 ms.
        return Long.valueOf( Math.max(0, minutes * 60 * 1000));
    }
}
