package com.company.product.api.plugin.features.virtualmount.model;

import org.joda.time.DateTime;

import lombok.Getter;

/**
 * A folder found in a backup, with the files it holds. Listed like a file; its size is the size of
 * what it holds.
 */
@Getter
public class VirtualMountFolder extends VirtualMountFile {
	private final VirtualMountFile[] files;

	/**
	 * @param modified seconds since the epoch
	 */
	public VirtualMountFolder(String name, Long size, long modified, VirtualMountFile[] files) {
		this.files = files;
		setName(name);
		setPath(name);
		setIdentifier(name);
		setSize(size);
		setModified(new DateTime(modified * 1000L));
	}
}
