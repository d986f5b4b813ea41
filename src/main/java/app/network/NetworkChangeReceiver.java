/*
 * Tracks connectivity from broadcast intents by keeping a last-known connected flag and reporting
 * only transitions. Each onReceive compares the active network with that flag. On a change it
 * updates the flag, notifies the optional listener and logs a Network Reachability event through
 * MetricsLogger. The flag starts false, so the first broadcast that finds a connected network
 * counts as a change.
 */
package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import app.metrics.MetricsLogger;

import java.util.HashMap;
import java.util.Map;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    boolean connected = false;

    public NetworkChangeReceiver(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is discarded, so connected stays false until the first broadcast arrives.
        cm.getActiveNetworkInfo();
    }

    public boolean isConnected()
    {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo netInfo = cm.getActiveNetworkInfo();

        Log.d("Netwrk...ChangeReceiver", "Received network changed intent: " + intent.toString());

        // 2 cases: Network is up or down (netInfo == null means network is down)
        // Only want to notify on a change or on startup
        if ((netInfo == null && connected) || (netInfo != null && connected != netInfo.isConnected()))
        {
            Log.d("Netwrk...ChangeReceiver", "Network connectivity has changed. connectedState is " + connected + ". Updating to " + !connected);
            // For example, a true flag with a null netInfo becomes false, and a false flag with a
            // connected network becomes true.
            connected = ((netInfo != null) && (netInfo.isConnected()));

            // The listener is optional; without one, only the metrics event records the change.
            if(listener != null) {
                listener.onConnectivityChanged(connected);
            }

            Map<String, String> attrs = new HashMap<>();
            attrs.put("status", String.valueOf(connected));
            MetricsLogger.logEventWithAttributes("Network Reachability", attrs);

        }
    }

    public interface ConnectivityListener {
        public void onConnectivityChanged(boolean connected);
    }

    /**
     * Set through setListener; a new listener replaces the previous one.
     */
    ConnectivityListener listener = null;

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

}
