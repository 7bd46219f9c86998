package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Calendar extends ExchangeItem {

	public enum IMPORTANCE {
		LOW, NORMAL, HIGH
	}

	private IMPORTANCE importance;
	private String subject;
	private String identifier;
	private Long size;
	private Long flags;
	private String parentFolderPath;
	private String categories;
	private String attendees;
	private String location;
	private Long end;
	private Long start;
	private boolean reminder;
	private boolean flagged;
	private boolean attachments;
	private Long timestamp;
	private String organizer;
}
