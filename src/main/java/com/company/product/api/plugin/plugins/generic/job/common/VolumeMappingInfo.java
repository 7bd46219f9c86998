package com.company.product.api.plugin.plugins.generic.job.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * A volume of a machine to back up: where it is, whether to process it, the disks it lies on (a
 * volume may span several disks) and, for a file-level backup, the folders on it to back up.
 */
@Getter
@ToString
public class VolumeMappingInfo {
	private final String volumeIdentifier;
	private final String volumePath;
	private final boolean process;
	private final Boolean snapshotReadSupport;
	private final boolean clusterDisk;
	private final List<String> diskIds = new ArrayList<>();
	/**
	 * For a file-level backup, the folders to back up on the volume: each folder as the job names
	 * it, to its path within the volume. Null when the whole volume is processed.
	 */
	private final Map<String, String> folders;

	public VolumeMappingInfo(String volumeIdentifier, String volumePath, boolean process, Boolean snapshotReadSupport,
			boolean clusterDisk, Map<String, String> folders) {
		this.volumeIdentifier = volumeIdentifier;
		this.volumePath = volumePath;
		this.process = process;
		this.snapshotReadSupport = snapshotReadSupport;
		this.clusterDisk = clusterDisk;
		this.folders = folders != null ? new HashMap<>(folders) : null;
	}

	public VolumeMappingInfo addDiskId(String diskId) {
		diskIds.add(diskId);
		return this;
	}
}
