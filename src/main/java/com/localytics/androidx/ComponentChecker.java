package com.localytics.androidx;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

/**
 * Static helpers that inspect this app's own manifest through PackageManager; every lookup failure
 * becomes false, null or an empty name instead of an exception.
 */
class ComponentChecker {

    /**
     * Checks if an activity is defined in the manifest and enabled.
     * @param context the context to check
     * @param canonicalName the activity name to verify
     * @param logger the logger
     * @return true if defined and enabled, false otherwise
     */
    static boolean isActivityEnabled(final Context context, final String canonicalName, final Logger logger) {
        // GET_DISABLED_COMPONENTS keeps components disabled in the manifest in the array, so
        // isComponentEnabled can weigh any runtime setting against the manifest value.
        final PackageInfo packageInfo = getOwnPackageInfo(context, PackageManager.GET_ACTIVITIES | PackageManager.GET_DISABLED_COMPONENTS, logger);
        return packageInfo != null && hasEnabledComponent(context, packageInfo.activities, canonicalName, logger);
    }

    /**
     * Checks if a given permission has been declared in the app manifest, let it be a custom declared permission,
     * part of common library android.permission.* or other android google like com.google.* or others.
     *
     * @param context is the application context.
     * @param permissionName is the name of the permission to check.
     * @param logger for logging.
     * @return true if the permission was found in the manifest. false otherwise.
     */
    static boolean hasPermission(final Context context, final String permissionName, final Logger logger) {
        // GET_PERMISSIONS fills both arrays, so a permission counts whether the app declares it
        // with <permission> or requests it with <uses-permission>.
        final PackageInfo packageInfo = getOwnPackageInfo(context, PackageManager.GET_PERMISSIONS, logger);
        if (packageInfo != null) {
            // Null when the manifest declares no permissions of its own.
            final PermissionInfo[] permissions = packageInfo.permissions;
            if (permissions != null) {
                for (final PermissionInfo permission : permissions) {
                    // The match ignores case, so "ANDROID.PERMISSION.INTERNET" matches
                    // "android.permission.INTERNET".
                    if (permissionName.equalsIgnoreCase(permission.name)) {
                        return true;
                    }
                }
            }
            final String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (final String permission : requestedPermissions) {
                    if (permissionName.equalsIgnoreCase(permission)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if a broadcast receiver is defined in the manifest and enabled.
     * @param context the context to check
     * @param canonicalName the receiver name to check
     * @param logger the logger
     * @return true if the receiver is defined and enabled
     */
    static boolean isReceiverEnabled(final Context context, final String canonicalName, final Logger logger) {
        // Same lookup as isActivityEnabled, reading receivers instead of activities.
        final PackageInfo packageInfo = getOwnPackageInfo(context, PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS, logger);
        return packageInfo != null && hasEnabledComponent(context, packageInfo.receivers, canonicalName, logger);
    }

    /**
     * Checks if a broadcast receiver which extends the given class is defined in the manifest and enabled.
     * @param context the context to check
     * @param canonicalName the receiver name to check
     * @param logger the logger
     * @return true if such a receiver is defined and enabled
     */
    static boolean isReceiverSubclassEnabled(final Context context, final String canonicalName, final Logger logger) {
        // Same lookup as isReceiverEnabled; only the match differs: a strict subclass of
        // canonicalName, not the class itself.
        final PackageInfo packageInfo = getOwnPackageInfo(context, PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS, logger);
        return packageInfo != null && hasEnabledSubclass(context, packageInfo.receivers, canonicalName, logger);
    }

    /**
     * Checks if a given permission has been requested in the app manifest, let it be a custom declared permission,
     * part of common library android.permission.* or other android google like com.google.* or others.
     *
     * @param context is the application context.
     * @param permissionName  is the name of the permission to check.
     * @param logger for logging.
     * @return true if the permission was found in the manifest. false otherwise.
     */
    static boolean hasRequestedPermission(final Context context, final String permissionName, final Logger logger) {
        // Unlike hasPermission, only requested permissions count; a permission the app declares
        // but does not request gives false.
        final PackageInfo packageInfo = getOwnPackageInfo(context, PackageManager.GET_PERMISSIONS, logger);
        if (packageInfo != null) {
            final String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                for (final String permission : requestedPermissions) {
                    if (permissionName.equalsIgnoreCase(permission)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks if a service is defined in the manifest and enabled.
     * @param context the context to check
     * @param canonicalName the service name to verify
     * @param logger the logger
     * @return true if defined and enabled, false otherwise
     */
    static boolean isServiceEnabled(final Context context, final String canonicalName, final Logger logger) {
        // Same lookup as isActivityEnabled, reading services instead of activities.
        final PackageInfo packageInfo = getOwnPackageInfo(context, PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS, logger);
        return packageInfo != null && hasEnabledComponent(context, packageInfo.services, canonicalName, logger);
    }

    /**
     * Checks if a service which extends the given class is defined in the manifest and enabled.
     * @param context the context to check
     * @param canonicalName the service name to verify
     * @param logger the logger
     * @return true if such a service is defined and enabled, false otherwise
     */
    static boolean isServiceSubclassEnabled(final Context context, final String canonicalName, final Logger logger) {
        // Same lookup as isServiceEnabled; a strict subclass of canonicalName must be found.
        final PackageInfo packageInfo = getOwnPackageInfo(context, PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS, logger);
        return packageInfo != null && hasEnabledSubclass(context, packageInfo.services, canonicalName, logger);
    }

    /**
     * Checks if a given package is installed in the Android device.
     * @param context is the application context
     * @param packageName to check
     * @return true if the package is installed, false otherwise.
     */
    static boolean isPackageInstalled(final Context context, final String packageName) {
        // Any failure, including NameNotFoundException for an absent package, counts as not
        // installed; flags 0 asks only for basic info.
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Gets the application name. This is a best attempt no guarantees are made.
     * @param context is the application context
     * @param logger for logging
     * @return the application name or empty string if no luck
     */
    static CharSequence getApplicationName(final Context context, final Logger logger) {
        // On any failure the warning is logged and callers get an empty string, never an
        // exception.
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return context.getPackageManager().getApplicationLabel(applicationInfo);
        } catch (final Throwable exception) {
            logger.logWithException(Logger.LogLevel.WARN, "Failed to get application name", exception);
            return "";
        }
    }

    /**
     * Checks if the manifest has an enabled component that is a subclass of the given class.
     * @param context is the application context
     * @param components which represents the components to search
     * @param canonicalName of the name of the component
     * @param logger for logging
     * @return true if a subclass is found and is enabled. false otherwise
     */
    private static boolean hasEnabledSubclass(final Context context, final ComponentInfo[] components, final String canonicalName, final Logger logger) {
        try {
            // The base class must be loadable here; if it is not, the result is false without
            // inspecting any component.
            final Class<?> clazz = Class.forName(canonicalName);
            if (components != null) {
                for (final ComponentInfo component : components) {
                    try {
                        // isAssignableFrom is also true for the class itself, so the name check
                        // below keeps only strict subclasses.
                        if (clazz.isAssignableFrom(Class.forName(component.name))) {
                            if (!component.name.equals(canonicalName)) {
                                // The first strict subclass found decides the result; later
                                // components are not examined.
                                return isComponentEnabled(context, component);
                            }
                        }
                    } catch (final ClassNotFoundException | NoClassDefFoundError ex) {
                        // The component class cannot be loaded; skip it.
                    }
                }
            }
        } catch (final ClassNotFoundException | NoClassDefFoundError ex) {
            // The base class cannot be loaded.
        }
        return false;
    }

    /**
     * Checks if the manifest has an enabled component that matches the class name.
     * @param context is the application context
     * @param components which represents the components to search
     * @param canonicalName of the name of the component
     * @param logger for logging
     * @return true if matches name and is enabled. false otherwise
     */
    private static boolean hasEnabledComponent(final Context context, final ComponentInfo[] components, final String canonicalName, final Logger logger) {
        if (components != null) {
            for (final ComponentInfo component : components) {
                // Only the first name match, ignoring case, decides the result.
                if (canonicalName.equalsIgnoreCase(component.name)) {
                    return isComponentEnabled(context, component);
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the component is enabled, falling back to the manifest value where no explicit state is set.
     * @param context is the application context
     * @param component to be analyzed
     * @return true if its enabled considering the state
     */
    private static boolean isComponentEnabled(final Context context, final ComponentInfo component) {
        // Built with this app's package, so the state read is that of this app's own component.
        final ComponentName componentName = new ComponentName(context, component.name);
        final int state = context.getPackageManager().getComponentEnabledSetting(componentName);
        // An explicit runtime ENABLED or DISABLED setting overrides whatever the manifest says.
        switch (state) {
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return false;
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
            default:
                // The item has the default setting or it has some weird state, we use the default
                // value the manifest file assigned to the component
                return component.isEnabled();
        }
    }

    /**
     * Gets package information, the caller can use flags to indicate what information is needed.
     * @param context is the application context
     * @param flags to decide what to retrieve
     * @param logger for logging
     * @return package info otherwise null
     */
    private static PackageInfo getOwnPackageInfo(final Context context, final int flags, final Logger logger) {
        try {
            // Always this app's own package; arrays not requested through flags are left null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (final Throwable throwable) {
            // Throwable is caught so callers only need a null check after the warning is logged.
            logger.logWithException(Logger.LogLevel.WARN, "Failed to retrieve package info.", throwable);
        }
        return null;
    }
}
