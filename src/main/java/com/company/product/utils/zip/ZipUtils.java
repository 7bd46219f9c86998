package com.company.product.utils.zip;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Writes files into zip archives and extracts them.
 */
public final class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * A zip stream that writes the file.
	 */
	public static ZipOutputStream create(File zipFile) throws IOException {
		return new ZipOutputStream(Files.newOutputStream(zipFile.toPath()));
	}

	/**
	 * Adds the file, or the directory with all it holds, under the path in the zip (null for the root).
	 *
	 * @param onlyName whether the entries of a directory are named by their file names alone, rather than by their paths inside it
	 */
	public static void addFileToZip(ZipOutputStream zos, File file, String pathInZip, boolean onlyName) throws IOException {
		addFileToZip(zos, file, pathInZip, null, null, onlyName);
	}

	/**
	 * Adds the file, or the directory with all it holds that the filter accepts, under the path in the zip (null for the root), named as
	 * given or, for a null name, by the file's own name.
	 *
	 * @param onlyName whether the entries of a directory are named by their file names alone, rather than by their paths inside it
	 */
	public static void addFileToZip(ZipOutputStream zos, File file, String pathInZip, String nameInZip, FileFilter filter, boolean onlyName)
			throws IOException {
		String name = join(pathInZip, nameInZip == null ? file.getName() : nameInZip);
		if (file.isDirectory()) {
			File[] children = filter == null ? file.listFiles() : file.listFiles(filter);
			if (children == null) {
				return;
			}
			for (File child : children) {
				addFileToZip(zos, child, onlyName ? pathInZip : name, null, filter, onlyName);
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(name));
		Files.copy(file.toPath(), zos);
		zos.closeEntry();
	}

	/**
	 * Adds the files that the filter accepts (all for a null filter) under the path in the zip.
	 *
	 * @param recursive whether directories are added with what they hold, rather than skipped
	 * @param onlyName whether the entries are named by their file names alone
	 */
	public static void addFilesToZip(ZipOutputStream zos, Collection<File> files, String pathInZip, FileFilter filter, boolean recursive,
			boolean onlyName) throws IOException {
		for (File file : files) {
			if ((filter != null && !filter.accept(file)) || (file.isDirectory() && !recursive)) {
				continue;
			}
			addFileToZip(zos, file, pathInZip, null, filter, onlyName);
		}
	}

	/**
	 * Extracts the entry to the target file, replacing it.
	 */
	public static void extractFile(ZipFile zipFile, ZipEntry entry, File target) throws IOException {
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		try (InputStream in = zipFile.getInputStream(entry)) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Extracts the entries under the path in the zip to the folder, keeping their paths below that path. Entries that would land outside
	 * the folder are refused.
	 */
	public static void extractDirectory(ZipFile zipFile, String pathInZip, File folder) throws IOException {
		String prefix = pathInZip.endsWith("/") ? pathInZip : pathInZip + "/";
		File root = folder.getCanonicalFile();
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (!entry.getName().startsWith(prefix) || entry.isDirectory()) {
				continue;
			}
			File target = new File(root, entry.getName().substring(prefix.length())).getCanonicalFile();
			if (!target.toPath().startsWith(root.toPath())) {
				throw new IOException("Zip entry outside the target folder: " + entry.getName());
			}
			extractFile(zipFile, entry, target);
		}
	}

	private static String join(String path, String name) {
		if (path == null || path.isEmpty()) {
			return name;
		}
		return path.endsWith("/") ? path + name : path + "/" + name;
	}
}
