package com.company.product.api.plugin.features.itemrestore.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NamedRestorableItem {
	private String name;
}
