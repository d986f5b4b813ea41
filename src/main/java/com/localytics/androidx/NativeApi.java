/*
 * Declares the native actions that WebViewJsBridge forwards from campaign web pages: event
 * tagging, custom dimensions, scoped profile attribute edits, deep links, location prompts,
 * opt-out flags, customer name and email, navigation and closing.
 */
package com.localytics.androidx;

/**
 * Methods declared within an interface are implicitly public and abstract.
 */
interface NativeApi {
    /**
     * customerValueIncrease arrives as text: the bridge sends "0" when the page gives none, or the
     * decimal form of a long.
     */
    void tagEvent(String event, String jsonAttributes, String customerValueIncrease);

    void setCustomDimension(long dimension, String value);

    void addProfileAttributesToSet(String attribute, String value, String scope);

    void decrementProfileAttribute(String attribute, String value, String scope);

    /**
     * uri may be null; WebViewJsBridge passes true from its notification-settings deep link and
     * false from the general one.
     */
    void deeplink(String uri, boolean notificationSettings);

    void deleteProfileAttribute(String attribute, String scope);

    void incrementProfileAttribute(String attribute, String value, String scope);

    void promptForLocationPermissions(String options);

    void promptForLocationWhenInUsePermissions(String options);

    void removeProfileAttributesFromSet(String attribute, String value, String scope);

    void setProfileAttribute(String attribute, String value, String scope);

    void tagClickEvent(String callToAction);

    /**
     * proxyUnsuppressPushToken is a boxed Boolean so that callers can pass null, which the
     * bridge's one-argument opt-out methods do.
     */
    void setOptedOut(boolean optedOut, Boolean proxyUnsuppressPushToken);

    void setPrivacyOptedOut(boolean privacyOptedOut, Boolean proxyUnsuppressPushToken);

    void setCustomerEmail(String email);

    void setCustomerFirstName(String firstName);

    void setCustomerFullName(String fullName);

    void setCustomerLastName(String lastName);

    void navigate(String destination);

    void close();
}
