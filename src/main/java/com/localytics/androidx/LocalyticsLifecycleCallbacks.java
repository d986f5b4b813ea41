/*
 * Drives session handling from Android activity callbacks. A started-activity count kept on Agent
 * decides when the app goes to foreground (a session is opened and a dispatch runs) or to
 * background (the session is closed and a dispatch runs). Resume hands the activity and its intent
 * to the facade; pause uploads and pauses the session. When disabled, only the count is kept.
 */
package com.localytics.androidx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LocalyticsLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private boolean enabled;

    public LocalyticsLifecycleCallbacks(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        final Agent agent = Agent.getInstance();
        // Checked before incrementing, so this runs only on the move from zero started activities
        // to one.
        if(enabled && !agent.hasStartedActivities()) {
            LocalyticsFacade.openSession();
            LocalyticsFacade.dispatch();
        }
        // Counted even when disabled, keeping start and stop calls balanced.
        agent.incrementStartedActivities();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(enabled) {
            LocalyticsFacade.setCurrentActivity(activity);
            LocalyticsFacade.handlePushIntent(activity.getIntent());
            LocalyticsFacade.handleIntent(activity.getIntent());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if(enabled){
            LocalyticsFacade.upload();
            LocalyticsFacade.pauseSession();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        final Agent agent = Agent.getInstance();
        // Decremented before the check, so closing happens when the last started activity stops.
        agent.decrementStartedActivities();
        if(enabled && !agent.hasStartedActivities()) {
            LocalyticsFacade.closeSession();
            LocalyticsFacade.dispatch();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
