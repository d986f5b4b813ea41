/*
 * Makes a DNN voice activity detector on top of AbstractVAD. The constructor passes the sample
 * rate and config to AbstractVAD. setupVAD builds the native buffer with createVAD(true) and
 * applies the config's threshold only if one was given.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad;

import com.google.common.base.Preconditions;

import com.amazon.blueshift.bluefront.android.vad.AbstractVAD;
import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.config.DnnVADConfig;

import java.nio.ByteBuffer;

public class DnnVAD extends AbstractVAD<DnnVADConfig> {

    public DnnVAD(int sampleRate, DnnVADConfig config) {
        super(sampleRate, config);
    }

    @Override
    protected ByteBuffer setupVAD(DnnVADConfig config) {
        // A null config fails at once with a NullPointerException carrying this message.
        Preconditions.checkNotNull(config, "DnnVadConfig cannot be null.");
        ByteBuffer vad = createVAD(true);

        // When isPresent() is false, the threshold from createVAD(true) stays as it is.
        if (config.getThreshold().isPresent()) {
            setDNNThreshold(vad, config.getThreshold().get());
        }

        return vad;
    }
}
