package com.company.product.api.plugin.features.flr.model;

import java.util.Map;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FlrDisk {
	private String uuid;
	private Long size;
	private FlrPartition[] partitions;
	private Object type;
	private Map<String, String> mappings;

	public enum DISK_TYPE {
		PHY
	}
}
