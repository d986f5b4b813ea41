// Stand-in for the app's back end (for tests and local runs): translation, speech synthesis and
// speech recognition handed to Debian's apertium, espeak-ng + lame and pocketsphinx, each run as a
// time-bound subprocess on temp files.
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

final class Tools {
    private static final Set<Integer> MP3_RATES = Set.of(8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000);
    private final Data data;
    private volatile Set<String> modes;

    Tools(Data data) {
        this.data = data;
    }

    /** The apertium mode for a pair, "" when both map to the same language, null when unsupported. */
    String mode(String from, String to) throws IOException {
        if (!data.supports(from, "translation") || !data.supports(to, "translation")) return null;
        String s = data.engine(from).path("apertium").asText(), t = data.engine(to).path("apertium").asText();
        if (s.equals(t)) return "";
        String variant = data.engine(to).path("apertiumVariant").asText(t);
        for (String m : List.of(s + "-" + variant, s + "-" + t)) {
            if (installedModes().contains(m)) return m;
        }
        return null;
    }

    private Set<String> installedModes() throws IOException {
        if (modes == null) {
            Set<String> found = new TreeSet<>();
            for (String line : text(run(30, null, "apertium", "-l")).split("\n")) {
                if (!line.isBlank()) found.add(line.trim());
            }
            modes = found;
        }
        return modes;
    }

    /** Translates text; null when the pair is unsupported. */
    String translate(String from, String to, String text) throws IOException {
        String mode = mode(from, to);
        if (mode == null) return null;
        if (mode.isEmpty() || text.isBlank()) return text;
        // Drop apertium's marks for unknown (*), ungenerated (#) and untranslated (@) words.
        return apertium(mode, text).replaceAll("[*#@](?=[\\p{L}\\p{N}])", "").trim();
    }

    /**
     * The language of a text ("auto" as source language): the first catalog language with
     * translation whose apertium analyser leaves the fewest of its words unknown; null when none
     * can be tried.
     */
    String detect(String text) throws IOException {
        String best = null;
        long fewest = Long.MAX_VALUE;
        for (JsonNode l : data.catalog.path("languages")) {
            String ident = l.path("ident").asText(), code = data.engine(ident) == null ? "" : data.engine(ident).path("apertium").asText();
            String mode = installedModes().stream().filter(m -> m.startsWith(code + "-")).findFirst().orElse(null);
            if (!data.supports(ident, "translation") || mode == null) continue;
            long unknown = apertium(mode, text).chars().filter(c -> c == '*').count();
            if (unknown < fewest) {
                best = ident;
                fewest = unknown;
            }
        }
        return best;
    }

    private static String apertium(String mode, String text) throws IOException {
        Path dir = Files.createTempDirectory("backend-mt");
        try {
            Path in = Files.writeString(dir.resolve("in.txt"), text, StandardCharsets.UTF_8);
            return text(run(30, in.toFile(), "apertium", "-u", mode));
        } finally {
            delete(dir);
        }
    }

    /** MP3 of text spoken in the language; null when the catalog has no TTS for it. */
    byte[] speak(String ident, String text, boolean female, double rate, int sampleRate) throws IOException {
        if (!data.supports(ident, "tts") || !data.supports(ident, female ? "ttsFemale" : "ttsMale")) return null;
        String voice = data.engine(ident).path("voice").asText() + (female ? "+f3" : "+m3");
        int wpm = (int) Math.round(175 * (rate > 0 ? rate : 1.0));
        wpm = Math.max(80, Math.min(450, wpm));
        Path dir = Files.createTempDirectory("backend-tts");
        try {
            Path in = Files.writeString(dir.resolve("in.txt"), text, StandardCharsets.UTF_8);
            Path wav = dir.resolve("out.wav"), mp3 = dir.resolve("out.mp3");
            run(30, null, "espeak-ng", "-b", "1", "-v", voice, "-s", String.valueOf(wpm), "-w", wav.toString(), "-f", in.toString());
            List<String> lame = new ArrayList<>(List.of("lame", "--quiet", "-b", "64"));
            if (MP3_RATES.contains(sampleRate)) lame.addAll(List.of("--resample", String.valueOf(sampleRate / 1000.0)));
            lame.addAll(List.of(wav.toString(), mp3.toString()));
            run(30, null, lame.toArray(new String[0]));
            return Files.readAllBytes(mp3);
        } finally {
            delete(dir);
        }
    }

    /** Text recognised in 16-bit mono little-endian PCM; null when the language has no ASR model. */
    String recognize(String ident, byte[] pcm, int sampleRate) throws IOException {
        if (!data.supports(ident, "asr") || !data.engine(ident).has("asr")) return null;
        JsonNode asr = data.engine(ident).path("asr");
        Path dir = Files.createTempDirectory("backend-asr");
        try {
            Path wav = dir.resolve("in.wav");
            // 0.3 s of silence on each side lets the recogniser's voice activity detection settle.
            byte[] pad = new byte[sampleRate * 3 / 10 * 2];
            Files.write(wav, wav(concat(pad, pcm, pad), sampleRate));
            byte[] out = run(60, null, "pocketsphinx_continuous", "-infile", wav.toString(),
                    "-hmm", asr.path("hmm").asText(), "-lm", asr.path("lm").asText(), "-dict", asr.path("dict").asText(),
                    "-samprate", String.valueOf(sampleRate), "-logfn", "/dev/null");
            return text(out).replaceAll("\\s+", " ").trim(); // one line per utterance
        } finally {
            delete(dir);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) b.put(p);
        return b.array();
    }

    static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return b.array();
    }

    /** Runs a command with stdin from a file (or none), returning stdout; fails on timeout or non-zero exit. */
    static byte[] run(long timeoutSeconds, File stdin, String... cmd) throws IOException {
        File out = File.createTempFile("backend-out", ".bin"), err = File.createTempFile("backend-err", ".txt");
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd)
                    .redirectInput(stdin != null ? ProcessBuilder.Redirect.from(stdin) : ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectOutput(out).redirectError(err);
            pb.environment().put("LC_ALL", "C.UTF-8");
            Process p = pb.start();
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                p.descendants().forEach(ProcessHandle::destroyForcibly);
                p.destroyForcibly();
                throw new IOException(cmd[0] + " timed out after " + timeoutSeconds + " s");
            }
            if (p.exitValue() != 0) {
                String msg = Files.readString(err.toPath(), StandardCharsets.UTF_8);
                throw new IOException(cmd[0] + " exited " + p.exitValue() + ": " + msg.substring(0, Math.min(300, msg.length())));
            }
            return Files.readAllBytes(out.toPath());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running " + Arrays.toString(cmd), e);
        } finally {
            out.delete();
            err.delete();
        }
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void delete(Path dir) {
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // temp files only
        }
    }
}
