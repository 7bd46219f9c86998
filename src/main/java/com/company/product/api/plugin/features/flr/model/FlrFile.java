package com.company.product.api.plugin.features.flr.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class FlrFile {
	private String name;
	private String identifier;
	private DateTime modified;
	private Long size;
	private String path;
}
