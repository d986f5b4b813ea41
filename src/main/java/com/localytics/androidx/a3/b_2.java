package com.localytics.androidx.a3;

public interface b_2 {
    /**
     * Receives the new value, which is never null and always differs from the previous one.
     */
    void a(String value);
}
