package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.flr.model.FlrDisk.DISK_TYPE;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FlrDisk {
	private String uuid;
	private Long size;
	private FlrPartition[] partitions;
	private DISK_TYPE type;
	private Map<String, String> mappings;

	public enum DISK_TYPE {
		PHY
	}
}
