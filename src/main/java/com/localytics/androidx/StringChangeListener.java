/*
 * Callback that ObservableString calls with each new value.
 */
package com.localytics.androidx;

public interface StringChangeListener {
    /**
     * Receives the new value, which is never null and always differs from the previous one.
     */
    void onChanged(String value);
}
