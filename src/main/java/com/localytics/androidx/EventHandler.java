/*
 * Declares four no-argument, no-result callbacks (start, stop, pause, resume) that implementers
 * must provide.
 */
package com.localytics.androidx;

interface EventHandler {

    void onStart();

    void onStop();

    void onPause();

    void onResume();
}
