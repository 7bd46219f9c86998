package com.company.product.api.plugin.features.olr.mssql.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Record {
	private String values;
	private String uuid;
}
