package com.localytics.androidx;

/**
 * Converts a number of seconds into a number of milliseconds
 */
class SecondsToMillis2 implements ValueConverter<Object, Object> {
    @Override
    public Object convert(final Object value) {
        // Narrowed to int first; 1000L makes 3,000,000 s give 3,000,000,000 ms.
        return Long.valueOf(((Number)value).intValue() * 1000L);
    }
}
