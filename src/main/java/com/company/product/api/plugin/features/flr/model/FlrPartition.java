package com.company.product.api.plugin.features.flr.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrPartition {
	private String uuid;
	private String driveLetter;
	private String type;
	private String mountError;
	private Long size;
	private boolean supported;
	private String mountPath;
	private String devicePath;
	private Object files;
	private Long offset;
	private String volumePath;
	private String patchedVolumePath;
}
