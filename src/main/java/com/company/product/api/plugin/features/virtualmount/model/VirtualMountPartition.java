package com.company.product.api.plugin.features.virtualmount.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountPartition {
	private String type;
	private String mountPath;
	private String uuid;
	private String driveLetter;
	private String name;
	private Long size;
	private boolean supported;
	private String volumePath;
	private String device;
	private Object files;
	private String label;
	private String patchedVolumePath;
	private String originalId;
	private String mountedId;
}
