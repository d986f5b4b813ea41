package com.localytics.androidx;

/**
 * Converts a number of minutes into a number of milliseconds; non-positive values become -1
 */
class MinutesOrUnlimitedToMillis implements ValueConverter {
    @Override
    public Object convert(final Object value) {
        final Long minutes = ((Number)value).longValue();
        // Zero or negative minutes return -1 unscaled; 3 minutes gives 180,000.
        return Long.valueOf(minutes > 0 ? (minutes * 1000 * 60) : -1);
    }
}
