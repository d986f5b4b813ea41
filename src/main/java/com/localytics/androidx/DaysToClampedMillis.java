package com.localytics.androidx;

/**
 * Converts a number of days into a non-negative number of milliseconds
 */
class DaysToClampedMillis implements ValueConverter<Object, Object> {
    @Override
    public Object convert(final Object value) {
        final Long days = ((Number)value).longValue();
        // Negative days clamp to 0; 2 days gives 172,800,000 ms.
        return Math.max(0, days * 24 * 60 * 60 * 1000);
    }
}
