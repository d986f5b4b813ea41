/*
 * Builds a DNN endpointer with the preference threshold and 15 and 100 frame windows, then
 * initializes it. The adapter is returned even when init reports failure; only an exception thrown
 * by init leads to the IllegalStateException.
 */
package com.renlevik.android.audio;

import android.util.Log;

import com.renlevik.android.sayhitranslate.SayHiPreferences;

public class SpeechEndpointerFactory implements SpeechEndpointerProvider {
    @Override
    public SpeechEndpointer create() {
        Log.i("SpeechEndpointerService", "Attempting to initialize DNN VAD...");
        DnnVadAdapter vad = new DnnVadAdapter();
        vad.withConfig(SayHiPreferences.getVadThreshold(), 15, 100);

        try{
            if(!vad.init()){
                Log.i("SpeechEndpointerService", "Failed to initialize DNN VAD!");
            }
            else{
                Log.i("SpeechEndpointerService", "Returning DNN VAD...");
            }

            return vad;
        }
        catch(Exception e){
            Log.e("SpeechEndpointerService", "Unable to initialize VAD!");
        }

        throw new IllegalStateException("How did this happen?!");
    }
}
