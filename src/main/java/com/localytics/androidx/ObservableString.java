/*
 * Keeps the last non-null string and calls every listener, in the order they were added, each time
 * set receives a different value.
 */
package com.localytics.androidx;

import java.util.ArrayList;

/** Holds a string value and notifies listeners when it changes. */
public class ObservableString {
    /**
     * Duplicates are kept, so a listener added twice is called twice for each change.
     */
    private final ArrayList<StringChangeListener> listeners = new ArrayList<>();
    private String value;

    public ObservableString() {
    }

    /** Subscribes a listener to later changes of the value. */
    public void addListener(StringChangeListener listener) {
        listeners.add(listener);
    }

    public void set(String value) {
        // Null and unchanged values are dropped, so listeners only hear real changes.
        if (value == null || value.equals(this.value)) {
            return; // No change
        }

        // The new value is stored before listeners run, so they see it in place.
        this.value = value;
        notifyListeners();
    }

    private void notifyListeners() {
        // Listeners run synchronously, in list order.
        for (StringChangeListener l : listeners) {
            l.onChanged(value);
        }
    }
}
