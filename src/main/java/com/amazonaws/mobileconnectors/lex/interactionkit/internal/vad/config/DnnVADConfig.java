/*
 * Adds an optional DNN threshold to the start and end point thresholds kept by VADConfig; DnnVAD
 * sets it only when it is present.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.config;

import com.google.common.base.Optional;

public final class DnnVADConfig extends VADConfig {

    /**
     * Startpointing threshold 15 and endpointing threshold 60; mThreshold keeps its initial absent()
     * value.
     */
    public DnnVADConfig() {
        super(15, 60);
    }

    /**
     * Field initializers run before the constructor body, so the three-argument constructor
     * replaces absent(); passing null still gives absent().
     */
    private Optional<Float> mThreshold = Optional.absent();

    public Optional<Float> getThreshold() {
        return mThreshold;
    }

    public DnnVADConfig(final Float threshold, final int startpointingThreshold,
                                final int endpointingThreshold) {
        super(startpointingThreshold, endpointingThreshold);
        mThreshold = Optional.fromNullable(threshold);
    }
}
