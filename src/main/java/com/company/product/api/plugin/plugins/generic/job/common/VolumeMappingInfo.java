package com.company.product.api.plugin.plugins.generic.job.common;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * A volume of a machine to back up: where it is, whether to process it, and the disks it lies on
 * (a volume may span several disks).
 */
@Getter
@ToString
public class VolumeMappingInfo {
	private final String volumeIdentifier;
	private final String volumePath;
	private final boolean process;
	private final Boolean snapshotReadSupport;
	private final boolean clusterDisk;
	private final List<String> diskIds;

	public VolumeMappingInfo(String volumeIdentifier, String volumePath, boolean process, Boolean snapshotReadSupport,
			boolean clusterDisk, List<String> diskIds) {
		this.volumeIdentifier = volumeIdentifier;
		this.volumePath = volumePath;
		this.process = process;
		this.snapshotReadSupport = snapshotReadSupport;
		this.clusterDisk = clusterDisk;
		this.diskIds = diskIds != null ? new ArrayList<>(diskIds) : new ArrayList<>();
	}

	public VolumeMappingInfo addDiskId(String diskId) {
		diskIds.add(diskId);
		return this;
	}
}
