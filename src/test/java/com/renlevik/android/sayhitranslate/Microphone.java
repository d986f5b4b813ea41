/*
 * Makes the device microphone under Robolectric play synthesized speech followed by endless
 * silence, for tests that drive recording. say turns words into 16 kHz 16-bit mono PCM through
 * speech, then feed installs a ShadowAudioRecord source that hands the PCM out slice by slice.
 * Each read zero-pads past the end and counts itself in reads. It also sleeps for as long as a
 * real microphone would take to fill the buffer. The static heard and reads are written by whoever
 * reads the AudioRecord and polled by the test thread through heard, reads and awaitRecording.
 */
package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertEquals;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's microphone under Robolectric: words spoken by espeak-ng, then silence, delivered at
 * the pace of speech.
 */
public final class Microphone {

    /**
     * Volatile because it is set inside readInByteArray, which may run on a recording thread, and
     * read by the test thread.
     */
    private static volatile boolean heard;
    private static final AtomicInteger reads = new AtomicInteger();

    /** From now on the microphone hears the words (US English), then silence. */
    public static void say(String words) {
        // Null gives empty PCM, so every read is all zeros and heard turns true on the first read.
        feed(words == null ? new byte[0] : speech(words));
    }

    /** From now on the microphone hears only silence. */
    static void silence() {
        say(null);
    }

    /** True once the microphone has been read past the words. */
    public static boolean heard() {
        return heard;
    }

    /** How often the app has read the microphone: it grows while a recording is under way. */
    static int reads() {
        return reads.get();
    }

    /** Waits until the app is reading the microphone, that is, a recording is under way. */
    static void awaitRecording() {
        int before = reads();
        // Needs at least two reads after the call, so one read that was already under way does not
        // count as a recording; fails after 10 seconds.
        TestBackend.await(() -> reads() > before + 1, 10);
    }

    private static void feed(byte[] pcm) {
        // Each feed gets its own position and clears heard, so a new say starts from the first
        // byte of its own speech.
        AtomicInteger position = new AtomicInteger();
        heard = false;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // The position runs past the end and is clamped here. For 1000 bytes of PCM and
                // 640-byte reads: the first read copies 640 bytes, and the second copies 360 and
                // pads 280 zeros. Each later read starts at 1000 and copies nothing.
                int from = Math.min(position.getAndAdd(size), pcm.length);
                int n = Math.min(size, pcm.length - from);
                System.arraycopy(pcm, from, buffer, offset, n);
                Arrays.fill(buffer, offset + n, offset + size, (byte) 0);
                // Turns true on the first short read and stays true, because of the |=.
                heard |= n < size;
                reads.incrementAndGet();
                try {
                    // 16000 samples a second at 2 bytes is 32 bytes a millisecond, so a 640-byte
                    // buffer takes 20 ms.
                    Thread.sleep(size / 32); // 16 kHz 16-bit: as fast as a microphone fills the buffer
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Always reports a full buffer, so the app sees an endless stream and never an end
                // of input.
                return size;
            }
        });
    }

    /** The words spoken by espeak-ng into a WAV, turned into 16 kHz 16-bit mono PCM by sox. */
    public static byte[] speech(String words) {
        try {
            File dir = Files.createTempDirectory("utterance").toFile();
            File wav = new File(dir, "utterance.wav"), pcm = new File(dir, "utterance.pcm");
            run("espeak-ng", "-v", "en-us", "-w", wav.getPath(), words);
            // Raw little-endian signed 16-bit mono at 16 kHz, the format the sleep in feed
            // assumes.
            run("sox", wav.getPath(), "-t", "raw", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", pcm.getPath());
            byte[] bytes = Files.readAllBytes(pcm.toPath());
            wav.delete();
            pcm.delete();
            dir.delete();
            return bytes;
        } catch (Exception e) {
            // Any failure, a missing espeak-ng or sox included, fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Drains the merged output before waiting, so a full pipe cannot block the child process.
        process.getInputStream().readAllBytes();
        assertEquals(Arrays.toString(command), 0, process.waitFor());
    }
}
