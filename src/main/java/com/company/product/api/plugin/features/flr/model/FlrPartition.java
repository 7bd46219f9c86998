package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrPartition implements RestorableItem {
	private String uuid;
	private String driveLetter;
	private String type;
	private String mountError;
	private Long size;
	private boolean supported;
	private String mountPath;
	private String devicePath;
	private FlrFile[] files;
	private Long offset;
	private String volumePath;
	private String patchedVolumePath;
}
