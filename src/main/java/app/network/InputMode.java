/*
 * Distinguishes TEXT input from VOICE input.
 */
package app.network;

public enum InputMode {
    TEXT,
    VOICE
}
