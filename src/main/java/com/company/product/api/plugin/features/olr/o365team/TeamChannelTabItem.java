package com.company.product.api.plugin.features.olr.o365team;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TeamChannelTabItem {
	private Object tabType;
	private String url;
	private String identifier;
	private String name;
}
