package com.company.product.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Helpers for files, including the files of a folder that is on the class path, inside a jar or not.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * A file found by {@link #listFiles(URL, FilenameFilter, boolean)}: a file of the file system, with its absolute path, or an entry of
	 * a jar, with its path on the class path.
	 */
	public static class ResultingFile {
		private final String localPath;
		private final String absPath;

		ResultingFile(String localPath, String absPath) {
			this.localPath = localPath;
			this.absPath = absPath;
		}

		/**
		 * The path on the class path of a jar entry, or null for a file of the file system.
		 */
		public String getLocalPath() {
			return localPath;
		}

		/**
		 * The absolute path of a file of the file system, or null for a jar entry.
		 */
		public String getAbsPath() {
			return absPath;
		}

		@Override
		public String toString() {
			return localPath != null ? localPath : absPath;
		}
	}

	/**
	 * The files of the folder that the URL names (a file: or jar: URL) that the filter accepts, sorted by name; with those of its
	 * subfolders when recursive. A null URL has no files.
	 */
	public static List<ResultingFile> listFiles(URL folder, FilenameFilter filter, boolean recursive) throws IOException {
		List<ResultingFile> result = new ArrayList<>();
		if (folder == null) {
			return result;
		}
		if ("jar".equals(folder.getProtocol())) {
			JarURLConnection connection = (JarURLConnection) folder.openConnection();
			connection.setUseCaches(false);
			String prefix = connection.getEntryName() == null ? "" : connection.getEntryName().replaceFirst("/?$", "/");
			try (JarFile jar = connection.getJarFile()) {
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					String name = entry.getName();
					if (entry.isDirectory() || !name.startsWith(prefix)) {
						continue;
					}
					String relative = name.substring(prefix.length());
					if (!recursive && relative.contains("/")) {
						continue;
					}
					String fileName = relative.substring(relative.lastIndexOf('/') + 1);
					if (filter == null || filter.accept(null, fileName)) {
						result.add(new ResultingFile(name, null));
					}
				}
			}
		} else {
			File dir;
			try {
				dir = new File(folder.toURI());
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
			collect(dir, filter, recursive, result);
		}
		result.sort((one, two) -> one.toString().compareTo(two.toString()));
		return result;
	}

	private static void collect(File dir, FilenameFilter filter, boolean recursive, List<ResultingFile> result) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					collect(file, filter, true, result);
				}
			} else if (filter == null || filter.accept(dir, file.getName())) {
				result.add(new ResultingFile(null, file.getAbsolutePath()));
			}
		}
	}

	/**
	 * The names of the entries of the folder, sorted; none when it cannot be read.
	 */
	public static List<String> listFileNames(Path folder) {
		try (Stream<Path> entries = Files.list(folder)) {
			return entries.map(path -> path.getFileName().toString()).sorted().toList();
		} catch (IOException e) {
			return List.of();
		}
	}

	/**
	 * Deletes the file or folder, ignoring failures.
	 */
	public static void deleteQuietly(File file) {
		org.apache.commons.io.FileUtils.deleteQuietly(file);
	}

	/**
	 * Deletes the files or folders, ignoring failures.
	 */
	public static void deleteFiles(Collection<File> files) {
		if (files != null) {
			files.forEach(FileUtils::deleteQuietly);
		}
	}
}
