/*
 * Callback pair reporting whether a prioritized task failed or succeeded.
 */
package com.localytics.androidx;

interface InAppListener2 {
    public void onError(final PrioritizedTask prioritizedTask);
    public void onSuccess(PrioritizedTask prioritizedTask);
}
