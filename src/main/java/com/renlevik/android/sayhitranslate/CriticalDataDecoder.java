/*
 * Returns UTF-8 text decoded from a Base64 string built from two literals plus two appended '='
 * pad characters, or throws IllegalStateException.
 */
package com.renlevik.android.sayhitranslate;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class CriticalDataDecoder {

    public static String decodeCriticalData() throws IllegalStateException {
        try {
            StringBuilder sb = new StringBuilder("ODY5ZWZhMjc4ZDVjNDU4ZQ");
            for (int i = 0; i < 2; i++) {
                sb.append("=");
            }

            byte[] data1 = Base64.decode("ZTZmN2U2YTc5OTNjNDk1YWFlMjc5ZTQ3YTJhZGFhNWQ4OWEyOWQ4ZDFlZDY0Y2Zh" + sb.toString(), Base64.DEFAULT);
            return new String(data1, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Service", "Error decoding");
        }
        // Reached only when the UTF-8 conversion threw, because a successful decode returns from
        // inside the try.
        throw new IllegalStateException("Invalid Critical Data");
    }
}
