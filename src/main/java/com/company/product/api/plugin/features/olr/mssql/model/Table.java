package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.ToString;

/**
 * A table of a SQL Server database backup.
 */
@Getter
@ToString
public class Table implements NamedRestorableItem {
	private final String uuid;
	private final String name;

	public Table(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}
}
