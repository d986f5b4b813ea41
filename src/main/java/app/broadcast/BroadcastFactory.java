/*
 * Sends intents through the local broadcast manager using a statically stored context, so
 * setContext must run before sendBroadcast or sendAction; sendAction wraps a bare action string in
 * a new Intent.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BroadcastFactory {

    protected static Context appContext;

    public static void setContext(Context context) {
        appContext = context;
    }

    public static void sendBroadcast(Intent intent) {
        Log.d("BroadcastFactory", "Sending broadcast");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    public static void sendAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }
}
