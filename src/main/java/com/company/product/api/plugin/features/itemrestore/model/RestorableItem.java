package com.company.product.api.plugin.features.itemrestore.model;

public interface RestorableItem {
	String getType();

}
