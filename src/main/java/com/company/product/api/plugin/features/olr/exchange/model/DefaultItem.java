package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DefaultItem {
	private Long size;
	private String identifier;
	private String parentFolderPath;
	private Long timestamp;
	private Object importance;
	private boolean outgoing;
	private boolean attachments;
	private Object subject;
}
