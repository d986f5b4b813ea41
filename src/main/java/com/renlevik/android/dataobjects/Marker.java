/*
 * Declares an empty interface with no members, usable only as a type tag.
 */
package com.renlevik.android.dataobjects;

public interface Marker {}
