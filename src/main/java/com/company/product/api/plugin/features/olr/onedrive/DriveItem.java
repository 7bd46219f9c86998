package com.company.product.api.plugin.features.olr.onedrive;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class DriveItem {
	private String name;
	private String identifier;
	private DateTime modified;
	private String path;
	private Long size;
	private Object type;

	public enum TYPE {
		FILE
	}
}
