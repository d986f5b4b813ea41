/*
 * Shows short toasts from a string resource or a plain string; show and the int overload of
 * showToast do the same.
 */
package app.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts for messages and errors.
 */
public class Toaster {

    public static void show(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Delegates to show, so both names give the same short toast.
     */
    public static void showToast(Context context, int messageRes) {
        show(context, messageRes);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
