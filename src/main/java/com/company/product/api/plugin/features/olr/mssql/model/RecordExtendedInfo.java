package com.company.product.api.plugin.features.olr.mssql.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RecordExtendedInfo {
	private Object values;
	private Object columnNames;
}
