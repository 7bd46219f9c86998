package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Folder implements NamedRestorableItem {
	private String name;
	private String uuid;
}
