package com.company.product.utils.sevenZip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Reads 7-Zip archives.
 */
public final class SevenZipUtils {

	private static final byte[] SIGNATURE = { '7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C };

	private SevenZipUtils() {
	}

	/**
	 * Works on one entry of an archive, which it may read through the archive.
	 */
	@FunctionalInterface
	public interface EntryProcessor {
		void process(SevenZFile archive, SevenZArchiveEntry entry) throws Exception;
	}

	/**
	 * Whether the file starts with the signature of 7-Zip archives.
	 */
	public static boolean is7Zip(File file) throws IOException {
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] start = in.readNBytes(SIGNATURE.length);
			return java.util.Arrays.equals(start, SIGNATURE);
		}
	}

	private static SevenZFile open(File file) throws IOException {
		return SevenZFile.builder().setFile(file).get();
	}

	/**
	 * Hands each entry of the archive, in order, to the processor.
	 */
	public static void processAllEntries(File file, EntryProcessor processor) throws Exception {
		try (SevenZFile archive = open(file)) {
			for (SevenZArchiveEntry entry : archive.getEntries()) {
				processor.process(archive, entry);
			}
		}
	}

	/**
	 * The content of the entry of that name, or null when the archive has none.
	 */
	public static byte[] extractEntry(File file, String entryName) throws IOException {
		try (SevenZFile archive = open(file)) {
			for (SevenZArchiveEntry entry : archive.getEntries()) {
				if (!entry.isDirectory() && entry.getName().replace('\\', '/').equals(entryName)) {
					try (InputStream in = archive.getInputStream(entry)) {
						return in.readAllBytes();
					}
				}
			}
			return null;
		}
	}

	/**
	 * The content of the entry of that name as UTF-8 text, trimmed, or null when the archive has none.
	 */
	public static String extractEntryContentAsString(File file, String entryName) throws IOException {
		byte[] content = extractEntry(file, entryName);
		return content == null ? null : new String(content, StandardCharsets.UTF_8).trim();
	}
}
