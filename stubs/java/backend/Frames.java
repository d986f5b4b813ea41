// Stand-in for the app's back end (for tests and local runs): the streaming channel's message
// framing (====START, CRLF header lines, an empty line, boundary-delimited parts, ====END).
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class Frames {
    /** One parsed message: its headers and its last part (JSON text or raw bytes). */
    static final class Message {
        final Map<String, String> headers = new HashMap<>();
        String json;
        byte[] data;

        String header(String name) {
            return headers.getOrDefault(name, "");
        }
    }

    private final byte[] buf;
    private int pos;

    private Frames(byte[] buf) {
        this.buf = buf;
    }

    /** Parses one reassembled message; throws IOException when the framing is broken. */
    static Message parse(byte[] bytes) throws IOException {
        Frames f = new Frames(bytes);
        Message m = new Message();
        String line;
        do {
            line = f.line();
            if (line == null) throw new IOException("no ====START line");
        } while (!line.startsWith("====START"));
        while ((line = f.line()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) m.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String boundary = m.header("boundary");
        if (boundary.isEmpty()) throw new IOException("no boundary header");
        boolean binary = m.header("messagePayloadFormat").equalsIgnoreCase("binary");
        while ((line = f.line()) != null && !line.equalsIgnoreCase("====END")) {
            if (!line.equalsIgnoreCase(boundary)) continue;
            if (binary) {
                int size;
                try {
                    size = Integer.parseInt(m.header("dataSize"));
                } catch (NumberFormatException e) {
                    throw new IOException("binary part without a valid dataSize");
                }
                if (size < 0 || size > f.buf.length - f.pos) throw new IOException("dataSize " + size + " exceeds the message");
                m.data = java.util.Arrays.copyOfRange(f.buf, f.pos, f.pos + size);
                f.pos += size;
                if (!boundaryEnd(f.line(), boundary)) throw new IOException("binary part not closed by " + boundary + "--");
            } else {
                StringBuilder json = new StringBuilder();
                while (!boundaryEnd(line = f.line(), boundary)) {
                    if (line == null) throw new IOException("JSON part not closed by " + boundary + "--");
                    json.append(line).append('\n');
                }
                m.json = json.toString();
            }
        }
        if (line == null) throw new IOException("no ====END line");
        return m;
    }

    private static boolean boundaryEnd(String line, String boundary) {
        return line != null && line.equalsIgnoreCase(boundary + "--");
    }

    /** The next CRLF-terminated line without its CRLF (a lone CR stays), or null at the end. */
    private String line() {
        if (pos >= buf.length) return null;
        int start = pos;
        while (pos < buf.length) {
            if (buf[pos] == '\n' && pos > start && buf[pos - 1] == '\r') {
                pos++;
                return new String(buf, start, pos - 2 - start, StandardCharsets.UTF_8);
            }
            pos++;
        }
        return new String(buf, start, pos - start, StandardCharsets.UTF_8);
    }

    /** A JSON message; the messageType header repeats the body's "messageType". */
    static byte[] json(String messageId, JsonNode body) {
        String boundary = boundary();
        String s = head(messageId, body.path("messageType").asText("error"), "json", -1, boundary)
                + boundary + "\r\n" + body + "\r\n" + boundary + "--\r\n====END\r\n";
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A binary message carrying audio bytes. */
    static byte[] binary(String messageId, byte[] data) {
        String boundary = boundary();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes((head(messageId, "audioData", "binary", data.length, boundary) + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        o.writeBytes(data);
        o.writeBytes((boundary + "--\r\n====END\r\n").getBytes(StandardCharsets.UTF_8));
        return o.toByteArray();
    }

    private static String head(String messageId, String type, String format, int size, String boundary) {
        return "====START\r\nmessageId: " + messageId + "\r\nmessageType: " + type + "\r\nmessagePayloadFormat: " + format
                + "\r\n" + (size >= 0 ? "dataSize: " + size + "\r\n" : "") + "compressionType: None\r\nboundary: " + boundary + "\r\n\r\n";
    }

    private static String boundary() {
        return "------" + UUID.randomUUID().toString().replace("-", "");
    }
}
