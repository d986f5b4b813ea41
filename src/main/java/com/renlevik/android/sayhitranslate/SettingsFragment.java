/*
 * Shows the preference screen inflated from R.xml.settings and, once its view exists, installs the
 * fragment's own toolbar as the hosting activity's action bar, sets the title and logs the screen
 * to metrics. The host activity is captured in onAttach and cleared in onDetach, so onViewCreated
 * relies on running between those two calls.
 */
package com.renlevik.android.sayhitranslate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;

import app.metrics.MetricsLogger;

import java.util.concurrent.atomic.AtomicReference;

public class SettingsFragment extends PreferenceFragmentCompat
{
    /**
     * Holds the host activity only between onAttach and onDetach and is empty otherwise.
     */
    private AtomicReference<Activity> activityRef = new AtomicReference<>();

    @Override // in AndroidX package
    public void onViewCreated(View containerView, Bundle savedInstanceState) {
        super.onViewCreated(containerView, savedInstanceState);

        containerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.backgroundColor));

        // The host must be a MainActivity whose view contains settings_toolbar, or the cast and
        // calls below throw.
        Log.d("SettingsFragment","in onViewCreated()");
        // Give the activity access to our settings Toolbar
        MainActivity ma = (MainActivity) activityRef.get();

        Toolbar toolbar = containerView.findViewById(R.id.settings_toolbar);
        // setSupportActionBar must run first so that getSupportActionBar returns this toolbar's
        // action bar for the up arrow.
        ma.setSupportActionBar(toolbar);
        ma.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // set the fragment's toolbar title
        ma.setTitle(ma.getString(R.string.settings_fragment_title));

        // set the current screen name in metrics
        MetricsLogger.logScreen("Settings Fragment");
    }

    @Override // in AndroidX package
    public void onDetach()
    {
        Log.d("SettingsFragment","entering onDetach()");
        super.onDetach();
        // Cleared after super.onDetach so the fragment no longer holds the activity once detached.
        activityRef.set(null);
    }

    @Override // in AndroidX package
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        Log.d("SettingsFragment","Now in onCreatePreferences(), rootKey = [" + rootKey + "]");
        // rootKey selects a nested screen of R.xml.settings, or the root screen when null.
        setPreferencesFromResource(R.xml.settings, rootKey);
    }

    @Override
    public void onAttach(Context context) {
        Log.d("SettingsFragment","entering onAttach()");
        super.onAttach(context);
        // Keep a reference to the hosting activity; cleared in onDetach()
        activityRef.compareAndSet(null, getActivity());
    }
}
