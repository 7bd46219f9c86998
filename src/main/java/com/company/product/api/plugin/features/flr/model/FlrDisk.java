package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.flr.model.FlrDisk.DISK_TYPE;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrDisk implements NamedRestorableItem {
	private String uuid;
	private Long size;
	private FlrPartition[] partitions;
	private DISK_TYPE type;
	private Map<String, String> mappings;
	private String name;

	public enum DISK_TYPE {
		PHY
	}
}
