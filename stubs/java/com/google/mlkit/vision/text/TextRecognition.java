/*
 * Stand-in for ML Kit's text recognition, which runs native code that cannot run on the JVM
 * host: the picture is handed to Debian's tesseract-ocr instead.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextRecognition {

    // hOCR elements: a block (ocr_carea), a paragraph with its language, a word with its own
    // language when it differs from the paragraph's
    private static final Pattern ELEMENT = Pattern.compile("class='(ocr_carea|ocr_par|ocrx_word)' id='\\w+_(\\d+)'([^>]*)>");
    private static final Pattern LANGUAGE = Pattern.compile("lang='(\\w+)'");

    /**
     * The options are never read. Every image goes to tesseract with its English and Spanish
     * models, whereas ML Kit's Latin recognizer reads Latin-script text on the device.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                final TaskCompletionSource<Text> source = new TaskCompletionSource<>();
                // The image's rotation is never applied before recognition, whereas ML Kit turns
                // the image by its rotation first.
                new Thread(() -> {
                    File dir = null;
                    try {
                        dir = Files.createTempDirectory("ocr").toFile();
                        File png = new File(dir, "image.png");
                        try (OutputStream out = new FileOutputStream(png)) {
                            if (!image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out)) {
                                throw new IOException("Could not write the image as PNG");
                            }
                        }
                        source.setResult(recognize(png));
                    } catch (Exception e) {
                        source.setException(e);
                    } finally {
                        if (dir != null) {
                            for (File file : dir.listFiles()) {
                                file.delete();
                            }
                            dir.delete();
                        }
                    }
                }, "TextRecognition").start();
                return source.getTask();
            }

            // This close does nothing. ML Kit's close releases the recognizer's resources.
            @Override
            public void close() {
            }
        };
    }

    // Runs tesseract once for both outputs: TSV for the boxes and words, hOCR for the languages
    static Text recognize(File png) throws IOException, InterruptedException {
        String base = new File(png.getParentFile(), "out").getPath();
        ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), base, "-l", "eng+spa", "tsv", "hocr");
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        Process process = builder.redirectErrorStream(true).start();
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("tesseract failed: " + log.trim());
        }
        return parse(Files.readAllLines(new File(base + ".tsv").toPath()),
                languages(Files.readString(new File(base + ".hocr").toPath())));
    }

    // A block's language is the one most of its words were read in: "en", "es", or "und" on a tie
    static Map<Integer, String> languages(String hocr) {
        Map<Integer, Integer> votes = new HashMap<>();
        int block = 0;
        String paragraphLanguage = "";
        Matcher element = ELEMENT.matcher(hocr);
        while (element.find()) {
            Matcher language = LANGUAGE.matcher(element.group(3));
            String code = language.find() ? language.group(1) : paragraphLanguage;
            if (element.group(1).equals("ocr_carea")) {
                block = Integer.parseInt(element.group(2));
            } else if (element.group(1).equals("ocr_par")) {
                paragraphLanguage = code;
            } else {
                votes.merge(block, code.equals("eng") ? 1 : code.equals("spa") ? -1 : 0, Integer::sum);
            }
        }
        Map<Integer, String> languages = new HashMap<>();
        for (Map.Entry<Integer, Integer> vote : votes.entrySet()) {
            languages.put(vote.getKey(), vote.getValue() > 0 ? "en" : vote.getValue() < 0 ? "es" : "und");
        }
        return languages;
    }

    // TSV columns: level page block par line word left top width height conf text; level 2 is a
    // block, 4 a line, 5 a word (conf -1 marks rows that are not words)
    static Text parse(List<String> rows, Map<Integer, String> languages) {
        Text text = new Text();
        Text.TextBlock block = null;
        Text.Line line = null;
        for (String row : rows) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !f[0].matches("\\d+")) {
                continue;
            }
            int left = Integer.parseInt(f[6]);
            int top = Integer.parseInt(f[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(f[8]), top + Integer.parseInt(f[9]));
            if (f[0].equals("2")) {
                block = new Text.TextBlock(box, languages.getOrDefault(Integer.parseInt(f[2]), "und"));
                text.textBlocks.add(block);
            } else if (f[0].equals("4") && block != null) {
                line = new Text.Line(box);
                block.lines.add(line);
            } else if (f[0].equals("5") && line != null && Float.parseFloat(f[10]) >= 0 && !f[11].isBlank()) {
                line.words.add(f[11].trim());
            }
        }
        for (Text.TextBlock each : text.textBlocks) {
            each.lines.removeIf(l -> l.words.isEmpty());
        }
        text.textBlocks.removeIf(b -> b.lines.isEmpty());
        return text;
    }
}
