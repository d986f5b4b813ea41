/*
 * Compresses a byte array in one call by asking the factory for the requested type's compressor.
 */
package app.compression;

public class CompressionUtil {

    public static byte[] compress(byte[] input, CompressionType type) throws CompressionException {
        Compressor compressor = CompressorFactory.getCompressor(type);
        return compressor.compress(input);
    }
}
