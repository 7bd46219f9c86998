package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class EmailAttachment {
	private boolean inline;
	private String content;
	private String contentType;
	private String contentId;
	private Long size;
	private String name;
	private String uuid;
}
