package com.company.product.utils;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.progress.ProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Helpers for streams and for the resources of the class path.
 */
public final class StreamUtils {

	private static final int BUFFER_SIZE = 64 * 1024;

	private StreamUtils() {
	}

	/**
	 * Copies the input to the output, reporting to the listener, when there is one, the share of the size copied so far.
	 */
	public static long copyStream(InputStream in, OutputStream out, long size, ProgressListener progressListener) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long copied = 0;
		int lastReported = -1;
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
			copied += read;
			if (progressListener != null && size > 0) {
				int scale = progressListener.isHighPrecision() ? CommonConstants.PROGRESS_10000 : 100;
				int progress = (int) Math.min(scale, copied * scale / size);
				if (progress != lastReported) {
					progressListener.report(progress);
					lastReported = progress;
				}
			}
		}
		out.flush();
		return copied;
	}

	/**
	 * The resource of the class path at the path, or null when there is none.
	 */
	public static InputStream getResourceAsStream(String path) {
		String resource = path.startsWith("/") ? path.substring(1) : path;
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
	}

	private static InputStream requireResource(String path) throws FileNotFoundException {
		InputStream in = getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException("No resource " + path);
		}
		return in;
	}

	/**
	 * The resource to upload to a host: a file, when the path names one, else the resource of the class path.
	 */
	public static InputStream getUploadResourceStream(String path) throws IOException {
		File file = new File(path);
		return file.isFile() ? Files.newInputStream(file.toPath()) : requireResource(path);
	}

	/**
	 * The text of the resource of the class path, read as UTF-8.
	 */
	public static String readResourceAsString(String path) throws IOException {
		try (InputStream in = requireResource(path)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
