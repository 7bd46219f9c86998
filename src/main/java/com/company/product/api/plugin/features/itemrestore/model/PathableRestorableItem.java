package com.company.product.api.plugin.features.itemrestore.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PathableRestorableItem {
	private String path;
}
