package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Email extends ExchangeItem {

	public enum IMPORTANCE {
		LOW, NORMAL, HIGH
	}

	private IMPORTANCE importance;
	private String subject;
	private String identifier;
	private Long size;
	private String parentFolderPath;
	private boolean flagged;
	private String from;
	private String to;
	private Long timestamp;
	private boolean outgoing;
	private boolean attachments;
	private boolean read;
}
