package com.company.product.api.plugin.features.olr.sharepoint;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SharePointItem {
	private Object type;
	private boolean attachments;
	private String name;
	private String identifier;
	private Long size;
	private Object fields;
}
