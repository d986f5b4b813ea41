/*
 * Lists the two HTTP request methods, GET and POST, as enum constants.
 */
package com.renlevik.android.dataobjects;

public enum HttpMethod {
        GET,
        POST
}
