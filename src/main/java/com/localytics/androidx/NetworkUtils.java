/*
 * Reports the cellular generation of the data connection and whether Wi-Fi is connected, using
 * TelephonyManager and ConnectivityManager. getConnectionSpeed maps the telephony network type
 * code to a NetworkGeneration. isNetworkAvailable and isNetworkConnected share getWifiNetworkInfo,
 * which returns null when the ACCESS_NETWORK_STATE permission is missing or the lookup throws, and
 * both treat null as false.
 */
package com.localytics.androidx;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Network utils class that determines the network speed and connectivity.
 */
public class NetworkUtils {

    /**
     * List of network generation types.
     */
    enum NetworkGeneration {
        FIVE_G, FOUR_G, THREE_G, TWO_G, UNKNOWN
    }

    /**
     * Checks the network type and provides the generation.
     *
     * @param context the application context.
     * @return a network generation elem.
     */
    static NetworkGeneration getConnectionSpeed (Context context) {
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int network;
        // Above API 29, getDataNetworkType is used and requires READ_PHONE_STATE; without that
        // permission the result is TWO_G rather than UNKNOWN, so callers see the slowest class. On
        // API 29 and below, getNetworkType is called without a permission check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (context.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, context.getPackageName()) != PackageManager.PERMISSION_GRANTED)
                return NetworkGeneration.TWO_G;

            network = mTelephonyManager.getDataNetworkType();
        } else {
            network = mTelephonyManager.getNetworkType();
        }
        switch (network) {
            // The GSM and CDMA families, together with EDGE, GPRS and iDEN, count as 2G.
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkGeneration.TWO_G;

            // The UMTS and HSPA variants, the EVDO revisions, eHRPD and TD-SCDMA count as 3G.
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkGeneration.THREE_G;

            // Only LTE maps to 4G and only NR maps to 5G.
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkGeneration.FOUR_G;

            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkGeneration.FIVE_G;

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return NetworkGeneration.UNKNOWN;
            // Every type not listed above, for example NETWORK_TYPE_IWLAN, maps to UNKNOWN.
            default:
                return NetworkGeneration.UNKNOWN;
        }
    }

    /**
     * Determines whether Wi-Fi is connected or connecting.
     *
     * @return true if Wi-Fi is connected or connecting, otherwise false.
     */
    static boolean isNetworkAvailable(Context context, Logger logger) {
        final NetworkInfo networkInfo = getWifiNetworkInfo(context, logger);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Stricter than isNetworkAvailable: it is true only once Wi-Fi is fully connected, not while
     * it is still connecting, so during setup the two methods can disagree.
     */
    static boolean isNetworkConnected(Context context, Logger logger) {
        final NetworkInfo networkInfo = getWifiNetworkInfo(context, logger);
        return networkInfo != null && networkInfo.isConnected();
    }

    private static NetworkInfo getWifiNetworkInfo(Context context, Logger logger) {
        try {
            // The permission is checked first so the usual case avoids a SecurityException; the
            // catch below still covers a call that throws after the check passes.
            if (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                final ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // Asks only about the Wi-Fi network type, so a cellular connection yields a Wi-Fi
                // NetworkInfo that is not connected; the platform returns null when the device
                // does not support Wi-Fi.
                return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            } else {
                logger.log(Logger.LogLevel.WARN, "Application does not have one more more of the following permissions: ACCESS_WIFI_STATE. Determining Wi-Fi connectivity is unavailable");
                return null;
            }
        } catch (SecurityException e) {
            logger.logWithException(Logger.LogLevel.WARN, "Application does not have the permission ACCESS_NETWORK_STATE. Determining Wi-Fi connectivity is unavailable", e);
            return null;
        } catch (Throwable throwable) {
            logger.logWithException(Logger.LogLevel.WARN, "Exception in getNetworkType()", throwable);
            return null;
        }
    }
}
