package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VirtualMountDisk implements NamedRestorableItem {
	private String uuid;
	private VirtualMountDisk.DISK_TYPE type;
	private String name;
	private VirtualMountPartition[] partitions;
	private Long size;
	private Map<String, String> mappings;
	private String targetName;
	private String diskId;
	private String mountedDiskId;

	public enum DISK_TYPE {
		PHY, LVM, LDM
	}
}
