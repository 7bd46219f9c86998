package com.company.product.api.plugin.features.olr.mssql.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RecordExtendedInfo extends ApplicationItemExtendedInfo {
	private String[] values;
	private String[] columnNames;
}
