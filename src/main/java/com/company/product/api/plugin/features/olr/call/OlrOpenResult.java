package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OlrOpenResult {
	private Object error;
	private RestorableItem[] items;
}
