package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Table implements NamedRestorableItem {
	private String name;
	private String uuid;
	private String value;
	private String value1;

	public Table(String value, String value1) {
		this.value = value;
		this.value1 = value1;
	}
}
