package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DefaultItem extends ExchangeItem {

	public enum IMPORTANCE {
		LOW, NORMAL, HIGH
	}

	private Long size;
	private String identifier;
	private String parentFolderPath;
	private Long timestamp;
	private IMPORTANCE importance;
	private boolean outgoing;
	private boolean attachments;
	private String subject;
}
