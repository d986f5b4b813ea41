package com.renlevik.android.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * confidence, maxEnergy and minEnergy are static and shared by all instances; only confidence is
 * reset, by each new instance.
 */
public class AudioEnergyTracker {
    public static double confidence = 0.0;

    private double noiseFloor = 50;

    private static double maxEnergy;
    private static double minEnergy;

    public AudioEnergyTracker() {
        confidence = 0.0;
    }

    public void update(byte[] audioData, int byteCount, SpeechEndpointer.EndpointState state){
        // calculate the RMS level of the data in dB; byteCount bytes of 16-bit samples in native
        // byte order, as DnnVadAdapter reads them
        ShortBuffer samples = ByteBuffer.wrap(audioData, 0, byteCount).order(ByteOrder.nativeOrder()).asShortBuffer();
        double sumOfSquares = 0.0;
        for(int i = 0; i < samples.limit(); i++){
            double ratio = samples.get(i)/32768.0;
            sumOfSquares += ratio*ratio;
        }
        // All-zero input gives positive infinity after abs(); an empty buffer gives NaN.
        double dB = Math.abs(Math.log10(Math.sqrt(sumOfSquares / (samples.limit())) / 0.775) * 20);

        if(state == SpeechEndpointer.EndpointState.STARTPOINTED || state == SpeechEndpointer.EndpointState.ENDPOINTED) {
            // update the confidence level
            if(dB > maxEnergy || maxEnergy == 0){
                maxEnergy = dB;
            }
            if(dB < minEnergy || minEnergy == 0){
                minEnergy = dB;
            }

            double proximityToMax = 0.4;
            if(minEnergy != 0 && maxEnergy != 0 && maxEnergy != minEnergy) {
                // Example: max 60, min 40, dB 55 gives 0.25; with a floor of 50, confidence is
                // 0.25 - 0.1 = 0.15.
                proximityToMax = Math.min((maxEnergy - dB) / (maxEnergy - minEnergy), 0.40);
            }

            // the closer it is to the max, the lower its confidence
            // the closer it is to the min, the higher its variance from the noisy floor, the higher its confidence
            confidence = proximityToMax + ((noiseFloor - dB) / noiseFloor);
        } else {
            // update the noise floor
            if(!Double.isInfinite(dB) && dB > noiseFloor) {
                // The floor only rises from 50, and infinite values never enter it.
                noiseFloor = dB;
            }

            // reset the confidence and receive more noise
            confidence = 0.0;
        }

    }
}
