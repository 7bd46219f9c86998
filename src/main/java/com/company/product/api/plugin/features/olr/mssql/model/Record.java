package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class Record implements RestorableItem {
	private String[] values;
	private String uuid;
}
