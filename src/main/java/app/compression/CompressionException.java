/*
 * Checked exception that wraps the failure raised while compressing data.
 */
package app.compression;

public class CompressionException extends Exception {

    public CompressionException(String message, Exception e) {
        super(message, e);
    }
}
