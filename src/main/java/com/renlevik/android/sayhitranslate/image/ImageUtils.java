/*
 * Loads and stores images through Glide and the Android content resolver. loadBitmap blocks the
 * calling thread until Glide delivers the bitmap. saveToGallery copies the bytes behind a URI into
 * a new MediaStore image entry by way of copyStream. createTempImageFile makes a uniquely named
 * .jpg file in a directory, creating the directory first if it is missing.
 */
package com.renlevik.android.sayhitranslate.image;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

/**
 * Utility functions for loading and saving images.
 */
public class ImageUtils {

	// Synchronously load image Bitmap
	public static Bitmap loadBitmap(Uri uri, Context context) throws ExecutionException, InterruptedException {
		RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap();
		builder.load(uri);
		// Without a size, submit() asks for the image at its original size. get() waits for it and
		// rethrows a load failure as ExecutionException.
		return builder.submit().get();
	}

	// Save image Uri to gallery (return path of saved image)
	public static String saveToGallery(Uri uri, Context context) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		// DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, which is why only the first
		// value is divided by 1000.
		values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		ContentResolver contentResolver = context.getContentResolver();
		InputStream inputStream = contentResolver.openInputStream(uri);

		try {
			// The insert creates the gallery row and returns its URI; the image bytes are then
			// written into that row's output stream.
			Uri uriOutput = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream outputStream = contentResolver.openOutputStream(uriOutput);
			// copyStream closes both streams, also when the copy fails.
			copyStream(inputStream, outputStream);

			// This is the path part of the new content URI, not a file-system path.
			return uriOutput.getPath();
		} finally {
			// Closes the input when the insert or opening the output fails first.
			inputStream.close();
		}
	}

	public static File createTempImageFile(String kind, File imageDir) throws IOException {
		if (imageDir.exists() == false) {imageDir.mkdir();}
		// kind becomes the file-name prefix, followed by a unique random part; File.createTempFile
		// throws IllegalArgumentException if the prefix is shorter than three characters.
		return File.createTempFile(kind, ".jpg", imageDir);
	}

	/**
	 * Copies every byte with reads of up to 2048 bytes and returns the total. Example: a 5000-byte
	 * input delivered in full chunks is read as 2048 + 2048 + 904 and returns 5000.
	 */
	public static int copyStream(InputStream input, OutputStream output) throws Exception, IOException {
		byte[] buffer = new byte[2048];
		final BufferedInputStream in = new BufferedInputStream(input, 2048);
		final BufferedOutputStream out = new BufferedOutputStream(output, 2048);
		int n = 0;
		int count = 0;
		try {
			while ((n = in.read(buffer, 0, 2048)) != -1) {
				out.write(buffer, 0, n);
				count += n;
			}
			// Pushes the last partial chunk through to the output before the streams are closed.
			out.flush();
		} finally {
			// Closing the buffered wrappers also closes the streams they wrap.
			out.close();
			in.close();
		}

		return count;
	}
}
