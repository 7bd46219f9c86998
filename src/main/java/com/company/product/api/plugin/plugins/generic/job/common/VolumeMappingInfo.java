package com.company.product.api.plugin.plugins.generic.job.common;

import java.util.HashMap;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VolumeMappingInfo {
	private String volumeIdentifier;
	private String volumePath;
	private boolean process;
	private Boolean snapshotReadSupport;
	private boolean clusterDisk;
	private HashMap<String,String> hashMap;

	public VolumeMappingInfo(String volumeIdentifier, String volumePath, boolean process, Boolean snapshotReadSupport, boolean clusterDisk, HashMap<String,String> hashMap) {
		this.volumeIdentifier = volumeIdentifier;
		this.volumePath = volumePath;
		this.process = process;
		this.snapshotReadSupport = snapshotReadSupport;
		this.clusterDisk = clusterDisk;
		this.hashMap = hashMap;
	}
}
