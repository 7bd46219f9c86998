package com.company.product.api.plugin.features.itemrestore.model;

public interface PathableRestorableItem extends NamedRestorableItem {
	String getPath();

}
