/*
 * Compression schemes a caller can request from the compressor factory.
 */
package app.compression;

public enum CompressionType {
    Java,
    GZip,
    None
}
