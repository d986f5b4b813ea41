/*
 * Stand-in for the Amazon Lex Android SDK's AbstractVAD, which no registry serves and which
 * loads a native library: the same detection in plain Java. Each 10 ms frame counts as speech
 * when its energy, mapped from -60..-10 dBFS onto 0..1, reaches the threshold; the config's
 * startpointing threshold is the run of speech frames that starts speech, its endpointing
 * threshold the run of non-speech frames after that which ends it.
 */
package com.amazon.blueshift.bluefront.android.vad;

import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.VADException;
import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.VoiceActivityDetector;
import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.config.VADConfig;

import java.nio.ByteBuffer;

public abstract class AbstractVAD<T extends VADConfig> implements VoiceActivityDetector {

    private static final float DEFAULT_THRESHOLD = 0.5f;

    private final T config;
    private final int frameSize;
    /** The detector's handle, as setupVAD returns it: holds the threshold; null once closed. */
    private ByteBuffer vad;
    private VADState state = VADState.NOT_STARTPOINTED;
    private int run;
    private int filled;
    private double energy;

    protected AbstractVAD(int sampleRate, T config) {
        this.config = config;
        this.frameSize = sampleRate / 100;
        this.vad = setupVAD(config);
    }

    protected abstract ByteBuffer setupVAD(T config);

    /** A new detector with the default threshold; there is only the energy detector here. */
    protected ByteBuffer createVAD(boolean useDnn) {
        return ByteBuffer.allocate(4).putFloat(0, DEFAULT_THRESHOLD);
    }

    protected int setDNNThreshold(ByteBuffer vad, float threshold) {
        vad.putFloat(0, threshold);
        return 0;
    }

    /** Feeds samples (a frame may span calls) and returns the state after the last whole frame. */
    public VADState processSamples(short[] samples, int count) throws VADException {
        if (vad == null) {
            throw new VADException("The VAD is closed.");
        }
        for (int i = 0; i < count; i++) {
            energy += (double) samples[i] * samples[i];
            if (++filled == frameSize) {
                double dbfs = 10 * Math.log10(energy / frameSize / (32768.0 * 32768.0));
                boolean speech = (dbfs + 60) / 50 >= vad.getFloat(0);
                if (state == VADState.NOT_STARTPOINTED) {
                    run = speech ? run + 1 : 0;
                    if (run >= config.getStartpointingThreshold()) {
                        state = VADState.STARTPOINTED;
                        run = 0;
                    }
                } else if (state == VADState.STARTPOINTED) {
                    run = speech ? 0 : run + 1;
                    if (run >= config.getEndpointingThreshold()) {
                        state = VADState.ENDPOINTED;
                    }
                }
                filled = 0;
                energy = 0;
            }
        }
        return state;
    }

    @Override
    public void close() {
        vad = null;
    }
}
