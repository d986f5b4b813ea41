package com.localytics.androidx.a3;

import java.util.ArrayList;

/** Holds a string value and notifies listeners when it changes. */
public class a_2 {
    private final ArrayList<b_2> b = new ArrayList<>();
    private String a;

    public a_2() {
    }

    /** Subscribes a listener to later changes of the value. */
    public void a(b_2 listener) {
        b.add(listener);
    }

    public void a(String value) {
        // Null and unchanged values are dropped, so listeners only hear real changes.
        if (value == null || value.equals(this.a)) {
            return; // No change
        }

        this.a = value;
        a();
    }

    private void a() {
        // Listeners run synchronously, in list order.
        for (b_2 l : b) {
            l.a(a);
        }
    }
}
