package com.localytics.androidx;

/**
 * Converts a number of minutes into a number of milliseconds with a 10 minute default
 */
class MinutesWithDefault10ToMillis implements ValueConverter {
    @Override
    public Object convert(final Object value) {
        final Long minutes = ((Number)value).longValue();
        // Zero or negative minutes fall back to 10, giving 600,000 ms.
        return Long.valueOf((minutes > 0 ? minutes : 10) * 1000 * 60);
    }
}
