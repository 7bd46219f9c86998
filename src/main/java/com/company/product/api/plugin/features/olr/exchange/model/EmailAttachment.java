package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EmailAttachment {
	private boolean inline;
	private Object content;
	private Object contentType;
	private String contentId;
	private Long size;
	private String name;
	private String uuid;
}
