package com.localytics.androidx;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple JSON parser
 * Reads JSON data including objects, arrays and value data but does not perform any object de-serialization
 * Folds each of the JSON values read into native Java types, so:
 *
 * { => HashMap (Object/Map)
 * } => HashMap (Object/Map)
 * [ => ArrayList (Array/List)
 * ] => ArrayList (Array/List)
 * : => compacted inline into key-value pair (Object/Map)
 * , => ignored
 * Numbers => Double
 * true => true
 * false => false
 * null => null
 * Strings => String
 */
final class JsonReader {
    /**
     * The sentinel value returned when a value could not be parsed
     */
    static final Object MISSING = new Object();
    /**
     * The buffer
     */
    private final char[] buffer = new char[5];
    /**
     * The tokeniser reads text into a buffer to improve efficiency
     */
    private final StringBuilder textBuffer = new StringBuilder();
    /**
     * The reader
     */
    private final InputStreamReader reader;
    /**
     * A helper set of structural chars
     */
    private final Set<Character> structuralChars;
    /**
     * A set to detect number like characters
     */
    private final Set<Character> numberChars;
    /**
     * The number characters that cannot start a number
     */
    private final Set<Character> numberExponentChars;
    /**
     * The type of token just parsed
     */
    private JsonToken token;
    /**
     * The value associated with the {@link #token}
     */
    private Object tokenValue;
    /**
     * The pushed character
     */
    private char pushedChar = (char) -1;

    /**
     * Instantiates a new Json reader.
     *
     * @param reader the reader
     */
    JsonReader(final InputStreamReader reader) {
        this.reader = reader;
        // These characters become tokens by themselves, without reading further input.
        structuralChars = new HashSet<>(Arrays
                .asList('{', '}', '[', ']', ':', ','));
        numberChars = new HashSet<>(Arrays
                .asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-',
                        '.', 'e', 'E'));
        // These may appear inside a number but cannot start one; a leading '.' is not read as a
        // number.
        numberExponentChars = new HashSet<>(Arrays.asList('.', 'e', 'E'));
    }

    /**
     * Reads a number
     *
     * @return the number
     * @throws IOException if a parser/IO error occurs
     */
    private double readNumber() throws IOException {
        // we expect reader.read(buffer, 0, 1); to store the next char to be read into buffer[0]
        textBuffer.append(buffer[0]);
        // Gathers characters until the first one outside numberChars. For "-3.5e2," the text
        // "-3.5e2" gives -350.0 and ',' goes to pushedChar for the next advanceToToken. Only set
        // membership is checked, so a run like "1-2" makes Double.parseDouble throw
        // NumberFormatException.
        while (reader.read(buffer, 0, 1) != -1) {
            char ch = buffer[0];
            if (numberChars.contains(ch)) {
                textBuffer.append(ch);
                continue;
            }
            final double d = Double.parseDouble(textBuffer.toString());
            textBuffer.setLength(0);
            pushedChar = ch;
            return d;
        }
        // The stream ended right after the number, so nothing is pushed back.
        final double d = Double.parseDouble(textBuffer.toString());
        textBuffer.setLength(0);
        return d;
    }

    /**
     * Reads a string
     *
     * @return the string, or null if the stream ends before the closing quote
     * @throws IOException if a parser/IO error occurs
     */
    private String readString() throws IOException {
        // Starting with the opening quote lets "" close at the first character and return an empty
        // string.
        char lastCh = '"';
        // we expect reader.read(buffer, 0, 1); to store the next char to be read into buffer[0]
        // we use textBuffer since we do not know how long the string will be and we minimise string memory access
        while (reader.read(buffer, 0, 1) != -1) {
            char ch = buffer[0];
            // A quote after a backslash does not end the string; escapes are kept verbatim, so
            // input a\"b yields the four characters a\"b. An escaped backslash escapes nothing, so
            // a\\" ends after a\\.
            if (ch == '"' && lastCh != '\\') {
                final String s = textBuffer.toString();
                textBuffer.setLength(0);
                return s;
            }
            textBuffer.append(ch);
            lastCh = (ch == '\\' && lastCh == '\\') ? ' ' : ch;
        }
        // advanceToToken still reports a STRING token, with this null as its value.
        return null;
    }

    /**
     * Checks {@link #token} to see if it is of a given type
     *
     * @param token the token to check
     * @return true if the token type is the same
     */
    boolean matchesToken(final JsonToken token) {
        return this.token == token;
    }

    /**
     * Reads an array returning the list
     * <p/>
     * Should be called after {@link #advanceToToken()} and {@link #matchesToken(JsonToken)} with token == '['
     *
     * @return the array or null
     * @throws IOException if a problem occurs
     */
    List<Object> readArray() throws IOException {
        final List<Object> l = new ArrayList<>();
        Object v = null;
        boolean success = true;
        boolean more = true;
        while (more) {
            // Each pass reads one element and then requires ',' or ']'; "[1,2]" yields [1.0, 2.0].
            success = success && advanceToToken();
            // An immediate ']' ends the loop, so "[]" yields an empty list.
            if (!success || (success && matchesToken(JsonToken.END_ARRAY))) {
                break;
            }
            success = success && (v = readValue()) != MISSING;
            if (!success) {
                break;
            }
            l.add(v);
            success = success && advanceToToken();
            more = atComma();
            success = success && (more || matchesToken(JsonToken.END_ARRAY));
        }
        // Any failure drops the partial list; readValue turns this null into MISSING.
        if (!success) {
            return null;
        }
        return l;
    }

    /**
     * Reads an object returning the map
     * <p/>
     * Should be called after {@link #advanceToToken()} and {@link #matchesToken(JsonToken)} with token == '{'
     *
     * @return the object map or null
     * @throws IOException if a problem occurs
     */
    Map<String, Object> readObject() throws IOException {
        final Map<String, Object> map = new HashMap<>();
        boolean success = true;
        boolean more = true;
        String key = null;
        while (more && success) {
            success = success && advanceToToken();
            // Keys must be STRING tokens; any other token except '}' fails the object.
            if (matchesToken(JsonToken.STRING)) {
                key = (String) tokenValue;
            } else if (matchesToken(JsonToken.END_OBJECT)) {
                break;
            } else {
                success = false;
            }
            success = success && advanceToToken();
            success = success && matchesToken(JsonToken.COLON);
            success = success && advanceToToken();
            final Object v = readValue();
            // a value that could not be parsed fails the object, as in readArray
            success = success && v != MISSING;
            if (success) {
                map.put(key, v);
                success = advanceToToken();
                more = atComma();
                success = success && (more || matchesToken(JsonToken.END_OBJECT));
            }
        }
        // Any failure drops the partial map; readValue turns this null into MISSING.
        if (!success) {
            return null;
        }
        return map;
    }

    /**
     * Attempts to parse the next token in the stream
     *
     * @return true if the token was parsed without error
     * @throws IOException if a problem occurs
     */
    boolean advanceToToken() throws IOException {
        // we expect reader.read(buffer, 0, 1); to store the next char to be read into buffer[0]
        while (pushedChar != ((char) -1) || reader.read(buffer, 0, 1) != -1) {
            char ch;
            // The character pushed back by readNumber is used before reading anything new, so the
            // delimiter after a number is not lost. (char) -1 marks "nothing pushed".
            if (pushedChar != ((char) -1)) {
                ch = pushedChar;
                pushedChar = (char) -1;
            } else {
                ch = buffer[0];
            }
            // skip whitespace
            if (Character.isWhitespace(ch)) {
                continue;
            }
            // detect a structural char
            if (structuralChars.contains(ch)) {
                token = JsonToken.tokenForChar(ch);
                tokenValue = null;
                return true;
            }
            // a string
            if (ch == '"') {
                token = JsonToken.STRING;
                tokenValue = readString();
                return true;
            }
            // Only a digit or '-' starts a number.
            if (numberChars.contains(ch) && !numberExponentChars.contains(ch)) {
                // a number starting with a digit or a minus sign
                token = JsonToken.NUMBER;
                tokenValue = readNumber();
                return true;
            }

            // n, t, f - we need to read the next 3 chars into the buffer starting at the 2nd position (1) via the offset
            if (reader.read(buffer, 1, (4 - 1)) == -1) {
                return false;
            }
            final String s = new String(buffer, 0, 4);
            if ("null".equals(s)) {
                token = JsonToken.NULL;
                tokenValue = null;
                return true;
            } else if ("true".equals(s)) {
                token = JsonToken.TRUE;
                tokenValue = true;
                return true;
            }
            // read the fifth character
            if (reader.read(buffer, 4, 1) == -1) {
                return false;
            }
            //  the last char
            if ("false".equals(new String(buffer))) {
                token = JsonToken.FALSE;
                tokenValue = false;
                return true;
            }
        }
        // End of stream before any token.
        return false;
    }

    /**
     * Reads a value from the reader
     *
     * @return the value, null or a {@link #MISSING}
     * @throws IOException if a problem occurs
     */
    Object readValue() throws IOException {
        Object v;
        // Acts on the token set by the last advanceToToken; for '{' and '[' the nested structure
        // is parsed through its closing bracket.
        switch (token) {
            case START_OBJECT:
                v = readObject(); // former token consumed by this parse {
                return v == null ? MISSING : v;
            case START_ARRAY:
                v = readArray(); // former token consumed by this parse [
                return v == null ? MISSING : v;
            case NULL:
            case TRUE:
            case FALSE:
            case NUMBER:
            case STRING:
                return tokenValue;
        }
        // Structural tokens such as ',' or ':' are not values.
        return MISSING;
    }

    /**
     * A predicate to check the token type and value
     *
     * @param token the token
     * @param value the value
     * @return true if equal in type and value
     */
    boolean matchesTokenWithValue(final JsonToken token, final Object value) {
        // Both null: only the token type is compared.
        if (value == null && tokenValue == null) {
            return this.token == token;
        } else if (value == null || tokenValue == null) {
            return false;
        }
        // Values are compared only for strings; any other non-null value checks just the type, so
        // (NUMBER, 5.0) matches every number token.
        if (value instanceof String) {
            return this.token == token && tokenValue.equals(value);
        }
        return this.token == token;
    }

    /**
     * A predicate to indicate if a comma is under the cursor
     *
     * @return true if a comma is the current parsed token
     */
    boolean atComma() {
        return matchesToken(JsonToken.COMMA);
    }

    /**
     * An enum to represent each of the tokens the parser/tokeniser can handle
     */
    enum JsonToken {
        NULL, TRUE, FALSE, STRING, NUMBER, START_ARRAY, END_ARRAY, START_OBJECT, END_OBJECT, COLON, COMMA;

        /**
         * Converts a char value into its {@link JsonToken} value
         *
         * @param objCh the obj ch
         * @return the token. Returns null if the char cannot be converted
         */
        static JsonToken tokenForChar(final char objCh) {
            // Called only after the char passed the structuralChars check, so every caller's char
            // has a case here.
            switch (objCh) {
                case '[':
                    return START_ARRAY;
                case ']':
                    return END_ARRAY;
                case '{':
                    return START_OBJECT;
                case '}':
                    return END_OBJECT;
                case ':':
                    return COLON;
                case ',':
                    return COMMA;
            }
            return null;
        }

    }

}
