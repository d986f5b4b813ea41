/*
 * Persists text with one write method and two read methods that share readText, which drains any
 * stream into memory and decodes it as UTF-8. Writing goes through Context.openFileOutput, while
 * reading takes a File. Callers must therefore build the path into the same files directory
 * themselves.
 */
package com.renlevik.android.utils;

import android.content.Context;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads and writes the saved conversation: a JSON array of messages as UTF-8 text in the app's
 * private files directory.
 */
public class ConversationFileUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Writes the array to filesDir/name, replacing any earlier content.
     */
    public static void writeOutputStringToFile(JSONArray json, String name, Context context) throws IOException {
        // MODE_PRIVATE truncates an existing file instead of appending to it.
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by writeOutputStringToFile.
     */
    public static String readMessagesFile(File file) throws FileNotFoundException, IOException {
        return readText(new FileInputStream(file));
    }

    /**
     * Reads the older messages.json. It holds the same JSON array text.
     */
    public static String readLegacyMessagesFile(File file) throws FileNotFoundException, IOException {
        return readText(new FileInputStream(file));
    }

    /**
     * Closes the stream it is given, so callers hand over ownership of it.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decodes only after all bytes are collected, so a multi-byte character split across
            // two 8192-byte reads stays intact.
            return new String(bytes.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }
}
