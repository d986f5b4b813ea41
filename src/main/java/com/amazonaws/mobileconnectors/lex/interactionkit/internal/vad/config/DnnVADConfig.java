package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.config;

import c.b.c.a.c_2;

public final class DnnVADConfig extends VADConfig {

    /**
     * Startpointing threshold 15 and endpointing threshold 60; mThreshold keeps its initial c()
     * value.
     */
    public DnnVADConfig() {
        super(15, 60);
    }

    private c_2<Float> mThreshold = c_2.c();

    public c_2<Float> getThreshold() {
        return mThreshold;
    }

    public DnnVADConfig(final Float threshold, final int startpointingThreshold,
                                final int endpointingThreshold) {
        super(startpointingThreshold, endpointingThreshold);
        // This runs after the field initializer, so it replaces the default.
        mThreshold = c_2.a(threshold);
    }
}
