package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OlrListResult {
	private RestorableItem[] items;
}
