package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad;

import c.b.c.a.f_2;

import com.amazon.blueshift.bluefront.android.vad.AbstractVAD;
import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.config.DnnVADConfig;

import java.nio.ByteBuffer;

public class DnnVAD extends AbstractVAD<DnnVADConfig> {

    public DnnVAD(int sampleRate, DnnVADConfig config) {
        super(sampleRate, config);
    }

    /**
     * Builds the native VAD with createVAD(true), then applies the config threshold if one is
     * given.
     */
    @Override
    protected ByteBuffer setupVAD(DnnVADConfig config) {
        f_2.a(config, "DnnVadConfig cannot be null.");
        ByteBuffer vad = createVAD(true);

        // When b() is false, the threshold from createVAD(true) stays as it is.
        if (config.getThreshold().b()) {
            setDNNThreshold(vad, config.getThreshold().a());
        }

        return vad;
    }
}
