/*
 * Immutable rectangle whose four edges and value format are set once through the constructor;
 * nothing converts between pixels and ratios or checks the edges' order.
 */
package com.renlevik.android.networking.image;

import java.io.Serializable;

/**
 * A block's rectangle, in pixels or as ratios of the picture's size.
 */
public class BoundingBox implements Serializable {

    public enum ValueFormat { Ratio, Pixel }

    private final float top;
    private final float left;
    private final float bottom;
    private final float right;
    private final ValueFormat valueFormat;

    /**
     * The argument order is top, left, bottom, right; swapping two of them compiles without error.
     */
    public BoundingBox(float top, float left, float bottom, float right, ValueFormat valueFormat) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.valueFormat = valueFormat;
    }

    public float getTop() { return top; }
    public float getLeft() { return left; }
    public float getBottom() { return bottom; }
    public float getRight() { return right; }
    /**
     * Callers read this before using the edges, since the same floats mean pixels in one format
     * and fractions in the other.
     */
    public ValueFormat getValueFormat() { return valueFormat; }
}
