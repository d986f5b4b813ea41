package com.localytics.androidx;

/**
 * Converts a number of minutes into a number of milliseconds with a 6 minute default
 */
class MinutesWithDefault6ToMillis implements ValueConverter {
    @Override
    public Object convert(final Object value) {
        final Long minutes = ((Number)value).longValue();
        // Zero or negative minutes fall back to 6, giving 360,000 ms.
        return Long.valueOf((minutes > 0 ? minutes : 6) * 1000 * 60);
    }
}
