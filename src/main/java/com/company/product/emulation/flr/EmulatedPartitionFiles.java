package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.misc.GenericException;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;

/**
 * The files of the partition of an emulated file-level recovery session, by their path in it, with
 * their contents. The sessions list, search and download them from here; a path of a session is
 * the partition's path ("/disk/partition") followed by the path in the partition.
 */
public class EmulatedPartitionFiles {

	private static final long MODIFIED = 1643897516;

	private final String partitionPath;
	private final Map<String, byte[]> files = new TreeMap<>();

	/**
	 * @param contents the path in the partition and the text of each file, in pairs
	 */
	public EmulatedPartitionFiles(String partitionPath, String... contents) {
		this.partitionPath = partitionPath;
		for (int i = 0; i < contents.length; i += 2) {
			files.put(contents[i], contents[i + 1].getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The files and folders directly in the folder at the path of the session; none for a path
	 * outside the partition.
	 */
	public FlrFile[] list(String path) {
		String folder = relative(path);
		List<FlrFile> children = new ArrayList<>();
		if (folder != null) {
			String prefix = folder.isEmpty() ? "" : folder + "/";
			for (String file : files.keySet()) {
				if (file.startsWith(prefix)) {
					String name = file.substring(prefix.length()).split("/")[0];
					if (children.stream().noneMatch(child -> child.getName().equals(name))) {
						children.add(item(prefix + name, name));
					}
				}
			}
		}
		return children.toArray(new FlrFile[0]);
	}

	/**
	 * The files and folders below the path (the whole partition for a path above it) whose names hold
	 * one of the terms, whatever their case; each one's path is that of its folder in the session,
	 * relative to the searched path.
	 */
	public FlrFsObject[] search(String path, Collection<?> terms) {
		String base = partitionPath.startsWith(path) ? "" : relative(path);
		List<FlrFsObject> found = new ArrayList<>();
		if (base != null && terms != null) {
			String prefix = base.isEmpty() ? "" : base + "/";
			List<String> seen = new ArrayList<>();
			for (String file : files.keySet()) {
				if (!file.startsWith(prefix)) {
					continue;
				}
				// The file and each folder between it and the searched folder.
				String[] names = file.substring(prefix.length()).split("/");
				String parent = "";
				for (String name : names) {
					String entry = parent.isEmpty() ? name : parent + "/" + name;
					if (!seen.contains(entry) && terms.stream().anyMatch(term -> name.toLowerCase().contains(String.valueOf(term).toLowerCase()))) {
						seen.add(entry);
						String folder = (partitionPath + "/" + prefix + parent).replaceAll("/+$", "");
						found.add(item(prefix + entry, folder.substring(Math.min(path.length(), folder.length())).replaceAll("^/+", "")));
					}
					parent = entry;
				}
			}
		}
		return found.toArray(new FlrFsObject[0]);
	}

	/**
	 * Writes the items at the paths of the session into the stream and closes it: in raw mode as
	 * they are (a single file's bytes; the files of a folder one after the other), else as a ZIP
	 * with the comment.
	 */
	public void write(Collection<String> paths, boolean rawMode, String comment, OutputStream stream, BooleanSupplier stop)
			throws GenericException {
		Map<String, byte[]> entries = entries(paths, stop);
		try (OutputStream out = rawMode ? stream : new ZipOutputStream(stream)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				if (out instanceof ZipOutputStream zip) {
					zip.putNextEntry(new ZipEntry(entry.getKey()));
				}
				out.write(entry.getValue());
			}
			if (out instanceof ZipOutputStream zip) {
				zip.setComment(comment);
			}
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Writes the files of the items at the paths of the session into the folder, each under its
	 * entry name.
	 */
	public void copy(Collection<String> paths, Path folder, BooleanSupplier stop) throws GenericException {
		try {
			for (Map.Entry<String, byte[]> entry : entries(paths, stop).entrySet()) {
				Path file = folder.resolve(entry.getKey());
				Files.createDirectories(file.getParent());
				Files.write(file, entry.getValue());
			}
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	/**
	 * The files of the items at the paths of the session, by entry name: a file under its own name,
	 * the files of a folder under the folder's name. An unknown item fails; a stop ends the reading
	 * with a StoppedActionException.
	 */
	private Map<String, byte[]> entries(Collection<String> paths, BooleanSupplier stop) throws GenericException {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		for (String path : paths) {
			String item = relative(path);
			if (item == null || item.isEmpty() || list(path).length == 0 && !files.containsKey(item)) {
				throw new GenericException("No such item: " + path);
			}
			int nameStart = item.lastIndexOf('/') + 1;
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				if (stop.getAsBoolean()) {
					throw new GenericException(new StoppedActionException());
				}
				if (file.getKey().equals(item) || file.getKey().startsWith(item + "/")) {
					entries.put(file.getKey().substring(nameStart), file.getValue());
				}
			}
		}
		return entries;
	}

	/**
	 * The path in the partition of a path of the session ("" for the partition itself), or null
	 * for a path outside it.
	 */
	private String relative(String path) {
		if (path == null || !(path + "/").startsWith(partitionPath + "/")) {
			return null;
		}
		String rest = path.substring(partitionPath.length());
		return rest.replaceAll("^/+|/+$", "");
	}

	/**
	 * The file or folder at the path in the partition, with the given path.
	 */
	private FlrFile item(String file, String path) {
		String name = file.substring(file.lastIndexOf('/') + 1);
		long size = files.entrySet().stream().filter(entry -> entry.getKey().equals(file) || entry.getKey().startsWith(file + "/"))
				.mapToLong(entry -> entry.getValue().length).sum();
		FlrFile item = files.containsKey(file) ? new FlrFile() : new FlrFolder(name, size, MODIFIED, list(partitionPath + "/" + file));
		item.setName(name).setPath(path).setIdentifier(file).setSize(size).setModified(new DateTime(MODIFIED * 1000L));
		return item;
	}
}
