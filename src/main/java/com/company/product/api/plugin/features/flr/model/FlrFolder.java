package com.company.product.api.plugin.features.flr.model;

import org.joda.time.DateTime;

import lombok.Getter;

/**
 * A folder found in a backup, with the files it holds. Listed like a file; its size is the size of
 * what it holds.
 */
@Getter
public class FlrFolder extends FlrFile {
	private final FlrFile[] files;

	/**
	 * @param modified seconds since the epoch
	 */
	public FlrFolder(String name, Long size, long modified, FlrFile[] files) {
		this.files = files;
		setName(name);
		setPath(name);
		setIdentifier(name);
		setSize(size);
		setModified(new DateTime(modified * 1000L));
	}

	/**
	 * @param modified seconds since the epoch
	 */
	public FlrFolder(String name, int size, long modified, FlrFile[] files) {
		this(name, Long.valueOf(size), modified, files);
	}
}
