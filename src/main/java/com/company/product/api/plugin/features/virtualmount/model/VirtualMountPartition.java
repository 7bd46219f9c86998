package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountPartition implements NamedRestorableItem {
	private String type;
	private String mountPath;
	private String uuid;
	private String driveLetter;
	private String name;
	private Long size;
	private boolean supported;
	private String volumePath;
	private String device;
	private VirtualMountFile[] files;
	private String label;
	private String patchedVolumePath;
	private String originalId;
	private String mountedId;
}
