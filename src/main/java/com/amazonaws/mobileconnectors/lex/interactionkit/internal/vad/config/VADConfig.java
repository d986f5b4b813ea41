/*
 * Keeps the start and end point thresholds, set once in the constructor and final afterwards.
 * There is no range check. DnnVADConfig, for example, passes 15 and 60 by default.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.config;

/**
 * Configuration for voice activity detection.
 */

public abstract class VADConfig {
    private final int mStartpointingThreshold;

    private final int mEndpointingThreshold;

    public VADConfig(int startpointingThreshold, int endpointingThreshold) {
        this.mStartpointingThreshold = startpointingThreshold;

        this.mEndpointingThreshold = endpointingThreshold;
    }

    public int getEndpointingThreshold() {
        return mEndpointingThreshold;
    }

    public int getStartpointingThreshold() {
        return mStartpointingThreshold;
    }

}
