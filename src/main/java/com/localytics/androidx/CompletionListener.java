/*
 * Declares a single no-argument callback for signalling that some work has finished.
 */
package com.localytics.androidx;

 interface CompletionListener {
    void notifyComplete();
}
