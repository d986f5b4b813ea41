/*
 * Normalizes a numeric status code: 100, 104 and 105 pass through and any other code becomes 102.
 */
package com.localytics.androidx;

/**
 * Keeps the codes 100, 104 and 105 and maps any other code to 102
 */
class StatusCodeMapper implements ValueConverter {
    @Override
    public Object convert(Object input) {
        // intValue truncates, so 104.9 maps to 104.
        final int statusCode = ((Number)input).intValue();
        switch (statusCode) {
            case 100:
                return Integer.valueOf(100);

            case 104:
                return Integer.valueOf(104);

            case 105:
                return Integer.valueOf(105);

            default:
                return Integer.valueOf(102);
        }
    }
}
