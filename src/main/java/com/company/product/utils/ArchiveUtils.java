package com.company.product.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Reads tar archives.
 */
public final class ArchiveUtils {

	private ArchiveUtils() {
	}

	/**
	 * The content, as UTF-8 text, of the entry of the gzipped tar archive, or null when it has none.
	 *
	 * @param byFileName whether the entry is matched by its file name alone, in whatever folder of the archive
	 */
	public static String extractTarGzEntryContentAsString(File archive, String entryName, boolean byFileName) throws IOException {
		try (InputStream file = new BufferedInputStream(Files.newInputStream(archive.toPath()));
				TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(file))) {
			for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
				String name = entry.getName();
				if (name.startsWith("./")) {
					name = name.substring(2);
				}
				boolean matches = byFileName ? new File(name).getName().equals(new File(entryName).getName()) : name.equals(entryName);
				if (entry.isFile() && matches) {
					return new String(tar.readAllBytes(), StandardCharsets.UTF_8).trim();
				}
			}
			return null;
		}
	}
}
