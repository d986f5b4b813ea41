/*
 * Names two kinds of range. Through @JsonValue, Jackson writes each constant as its string value,
 * and toString returns the same string.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonValue;

public enum RangeType {
    DISCRETE_RANGE("DiscreteRange"),
        OPEN_ENDED("OpenEnded");

    private final String value;

    RangeType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getStr() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.value;
    }
}
