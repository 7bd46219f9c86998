package com.company.product.api.plugin.features.olr.o365team;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TeamItem {
	private Object type;
	private String identifier;
	private String name;
}
