package com.company.product.api.plugin.features.olr.sharepoint.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SharePointItemExtendedInfo {
	private boolean attachments;
	private Object type;
	private Object fields;
	private Long size;
	private String path;
	private String name;
	private String id;
}
