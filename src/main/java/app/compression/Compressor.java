/*
 * Common contract for turning an input byte array into compressed bytes.
 */
package app.compression;

public interface Compressor {

    byte[] compress(byte[] input) throws CompressionException;
}
