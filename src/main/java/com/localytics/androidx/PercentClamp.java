package com.localytics.androidx;

/**
 * Clamps a value to a valid percent (0 - 100 inclusive)
 */
class PercentClamp implements ValueConverter<Object, Object> {
    @Override
    public Object convert(final Object object) {
        // 150 becomes 100 and -5 becomes 0; fractions truncate first.
        return Integer.valueOf(Math.max(0, Math.min(100, ((Number)object).intValue())));
    }
}
