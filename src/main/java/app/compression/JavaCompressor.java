/*
 * Deflates the whole input in memory with java.util.zip's Deflater, which produces zlib-format
 * output by default, and drains the output through a 1 KB buffer. Any failure is logged and
 * rethrown as a CompressionException.
 */
package app.compression;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public class JavaCompressor implements Compressor {

    public byte[] compress(byte[] input) throws CompressionException {
        try {
            Deflater compresser = new Deflater();
            compresser.setInput(input);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(input.length);
            compresser.finish();
            byte[] buf = new byte[1024];
            // Because finish() ran first, this loop keeps calling deflate until all output,
            // including the stream trailer, has been drained. Empty input still yields a short,
            // non-empty stream.
            while (!compresser.finished()) {
                int count = compresser.deflate(buf);
                outputStream.write(buf, 0, count);
            }
            outputStream.close();
            // Frees the deflater's native memory now rather than at finalization.
            compresser.end();
            return outputStream.toByteArray();
        } catch (Exception e) {
            Log.e("JavaCompressionAlgo", "Error compression data using java compression type.", e);
            throw new CompressionException("Error doing Java compression", e);
        }
    }
}
