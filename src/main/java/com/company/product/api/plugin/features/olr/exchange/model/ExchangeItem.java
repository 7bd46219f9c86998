package com.company.product.api.plugin.features.olr.exchange.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public abstract class ExchangeItem implements NamedRestorableItem {
	private String name;
}
