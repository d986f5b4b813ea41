/*
 * Writes a message to the Android log at a chosen level, also sends error-level messages to
 * Crashlytics, and forwards exceptions to Crashlytics.
 */
package app.logging;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class CrashLogger {

    public static void log(int level, String tag, String message) {
        switch (level) {
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                // Failures inside Crashlytics are caught and logged, so such a failure does not
                // reach the caller.
                try {
                    //Put message in crashlytics
                    Crashlytics.log(message);
                } catch (Throwable t) {
                    Log.e("AppCrash", "Error reporting crash, not good", t);
                }
                break;
            // An unknown level produces a warning, and the message is still written at debug
            // level.
            default:
                Log.w("AppCrash", "Crash reporting received an invalid log level. Downgrading to debug.");
                Log.d(tag, message);
        }
    }

    public static void logException(Throwable e) {
        Crashlytics.logException(e);
    }
}
