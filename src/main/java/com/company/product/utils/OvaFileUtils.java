package com.company.product.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Reads OVA appliances: tar archives whose first .ovf entry describes the appliance.
 */
public final class OvaFileUtils {

	private static final Pattern VERSION = Pattern.compile("<(?:\\w+:)?Version>\\s*([^<]+?)\\s*</(?:\\w+:)?Version>");

	private OvaFileUtils() {
	}

	/**
	 * The OVF descriptor of the appliance, or null when it has none.
	 */
	public static String readOvfDescriptor(File ova) throws IOException {
		try (InputStream file = new BufferedInputStream(Files.newInputStream(ova.toPath()));
				TarArchiveInputStream tar = new TarArchiveInputStream(file)) {
			for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
				if (entry.isFile() && entry.getName().toLowerCase().endsWith(".ovf")) {
					return new String(tar.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			return null;
		}
	}

	/**
	 * The version of the product of the descriptor, or null.
	 */
	public static String readOvfVersion(String descriptor) {
		if (descriptor == null) {
			return null;
		}
		Matcher matcher = VERSION.matcher(descriptor);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * The version of the product of the appliance, or null.
	 */
	public static String readOvfVersion(File ova) throws IOException {
		return readOvfVersion(readOvfDescriptor(ova));
	}
}
