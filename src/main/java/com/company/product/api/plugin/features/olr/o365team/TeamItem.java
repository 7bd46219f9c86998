package com.company.product.api.plugin.features.olr.o365team;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TeamItem {
	private Object type;
	private String identifier;
	private String name;
}
