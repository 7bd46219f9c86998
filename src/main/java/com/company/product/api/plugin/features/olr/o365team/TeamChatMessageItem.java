package com.company.product.api.plugin.features.olr.o365team;

import lombok.Getter;
import lombok.Setter;
import org.joda.time.DateTime;

@Getter
@Setter
public class TeamChatMessageItem {
	private Object author;
	private DateTime created;
	private String identifier;
	private String name;
	private DateTime modified;
}
