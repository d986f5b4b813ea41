// Stand-in for the app's back end (for tests and local runs): the server's own small data,
// read from the class path under /backend/.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

final class Data {
    static final ObjectMapper JSON = new ObjectMapper();

    final JsonNode catalog;   // LanguageListResponse shape
    final JsonNode engines;   // ident -> {apertium, apertiumVariant?, voice, asrModel?}
    final JsonNode versions;  // {minimum, latest}
    final JsonNode banners;   // BannerListResponse shape
    final JsonNode feedback;  // feedback rules and labels

    Data() throws IOException {
        catalog = load("languages.json");
        engines = load("engines.json");
        versions = load("versions.json");
        banners = load("banners.json");
        feedback = load("feedback.json");
    }

    private static JsonNode load(String name) throws IOException {
        try (InputStream in = Data.class.getResourceAsStream("/backend/" + name)) {
            if (in == null) throw new IOException("missing class path resource /backend/" + name);
            return JSON.readTree(in);
        }
    }

    String catalogVersion() {
        return catalog.path("version").asText();
    }

    /** The catalog entry whose ident matches (ignoring case), or null. */
    JsonNode language(String ident) {
        if (ident == null) return null;
        for (JsonNode l : catalog.path("languages")) {
            if (l.path("ident").asText().equalsIgnoreCase(ident)) return l;
        }
        return null;
    }

    /** The engine entry of a catalog language, or null when the language is not listed. */
    JsonNode engine(String ident) {
        JsonNode l = language(ident);
        return l == null ? null : engines.get(l.path("ident").asText());
    }

    /** True when the catalog says the language has the given feature (asr, translation, tts). */
    boolean supports(String ident, String feature) {
        JsonNode l = language(ident);
        return l != null && l.path(feature).asBoolean(false) && engine(ident) != null;
    }

    /** Compares dotted versions part by part as numbers; missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int num(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1"); // leading digits, e.g. "20-beta" -> 20
        return digits.isEmpty() ? 0 : Integer.parseInt(digits.length() > 9 ? digits.substring(0, 9) : digits);
    }
}
