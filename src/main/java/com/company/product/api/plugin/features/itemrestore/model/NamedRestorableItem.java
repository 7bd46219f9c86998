package com.company.product.api.plugin.features.itemrestore.model;

public interface NamedRestorableItem extends RestorableItem {
	String getName();

}
