/*
 * Maps a compression type to a compressor: only Java yields one, and every other value, including
 * null, throws an unchecked RuntimeException.
 */
package app.compression;

public class CompressorFactory {

    public static Compressor getCompressor(CompressionType type) {
        if (type == CompressionType.Java) {
            return new JavaCompressor();
        }
        throw new RuntimeException("CompressionT type " + type + " is not supported");
    }
}
