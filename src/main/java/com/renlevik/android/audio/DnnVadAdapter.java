/*
 * Adapts a DNN voice activity detector to the SpeechEndpointer interface. init builds the detector
 * at 16 kHz from the current config and runs it once on a short silent frame. classify turns raw
 * bytes into 16-bit samples, maps the detector's state to an EndpointState and passes the same
 * bytes and state to an energy tracker. classify builds the detector on first use if init was not
 * called, and withConfig only affects detectors built by a later init.
 */
package com.renlevik.android.audio;

import android.util.Log;

import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.DnnVAD;
import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.VADException;
import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.VoiceActivityDetector;
import com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad.config.DnnVADConfig;

import com.renlevik.android.sayhitranslate.SayHiPreferences;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DnnVadAdapter implements SpeechEndpointer {
    /**
     * Same values as withConfig(getVadThreshold(), 15, 100): the detection threshold, then start
     * and end windows in frames.
     */
    private DnnVADConfig config = new DnnVADConfig(SayHiPreferences.getVadThreshold(), 15,100);
    /**
     * Null until init builds a detector; classify checks this to build one on first use.
     */
    private DnnVAD vad = null;
    private AudioEnergyTracker energyTracker = new AudioEnergyTracker();

    /**
     * Reads 16-bit samples in native byte order. The count comes from byteCount:
     * 640 bytes give 320 samples, 20 ms at 16 kHz, and an odd last byte is dropped.
     */
    private short[] toShortSamples(byte[] raw, int byteCount) {
        short[] samples = new short[byteCount/2];
        if(samples.length > 0){
            // Reads from the start of raw, filling exactly byteCount/2 shorts.
            ByteBuffer.wrap(raw).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
        }
        return samples;
    }

    /**
     * Replaces the config used by the next init; a detector already built keeps its old settings.
     */
    public DnnVadAdapter withConfig(float threshold,
                                       int startOfSpeechWindowInFrames,
                                       int endOfSpeechWindowInFrames) {
        config = new DnnVADConfig(threshold, startOfSpeechWindowInFrames,endOfSpeechWindowInFrames);
        return this;
    }

    @Override
    public boolean init() throws SpeechEndpointerException {
        try {
            vad = new DnnVAD(16000, config);
            // Ten zero samples are run once to check that the detector accepts input; a failure
            // here returns false instead of throwing.
            short[] warmupSamples = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            try {
                vad.processSamples(warmupSamples, warmupSamples.length);
            }catch (VADException e){
                Log.e("DnnVADAdapter", "Failed to initialize DNN VAD!");
                return false;
            }

            Log.i("DnnVADAdapter", "Successfully initialized DNN VAD!");

            return true;
        }
        catch (Exception e) {
            Log.e("UNCHECKED_EXCEPTION", "Unchecked exception thrown");
            throw new SpeechEndpointerException("call to destroy() failed!", e);
        }
    }

    @Override
    public boolean destroy() throws SpeechEndpointerException {
        try {
            // Closing is skipped when no detector was built, so destroy on a fresh adapter still
            // returns true.
            if (vad != null) {
                vad.close();
            }

            return true;
        }
        catch (Exception e) {
            Log.e("UNCHECKED_EXCEPTION", "Unchecked exception thrown");
            throw new SpeechEndpointerException("call to destroy() failed!", e);
        }
    }

    @Override
    public EndpointState classify(byte[] samples, int byteCount) throws SpeechEndpointerException {
        if(vad == null) {
            // Builds the detector on first use when init has not been called.
            init();
        }

        short[] rawSamples = toShortSamples(samples, byteCount);

        try {
            EndpointState state =  toEndpointState(vad.processSamples(rawSamples, rawSamples.length));
            // The tracker gets the original bytes and the mapped state, so its noise floor can
            // only rise on NOT_STARTPOINTED frames.
            energyTracker.update(samples, byteCount, state);
            return state;
        }catch(VADException e){
            Log.e("DnnVADAdapter", "Couldn't process audio sample!");
            throw new SpeechEndpointerException("processSamples() failed!", e);
        }
    }

    private EndpointState toEndpointState(VoiceActivityDetector.VADState state){
        switch (state){
            case NOT_STARTPOINTED:
                return EndpointState.NOT_STARTPOINTED;
            case STARTPOINTED:
                return EndpointState.STARTPOINTED;
            case ENDPOINTED:
                return EndpointState.ENDPOINTED;
            // A detector state with no case here counts as no speech yet.
            default: return EndpointState.NOT_STARTPOINTED;
        }
    }
}
