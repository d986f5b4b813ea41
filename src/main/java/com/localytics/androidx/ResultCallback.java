/*
 * Generic single-method callback that delivers one result of type T.
 */
package com.localytics.androidx;

interface ResultCallback<T>
{
    void onResult(T result);
}
