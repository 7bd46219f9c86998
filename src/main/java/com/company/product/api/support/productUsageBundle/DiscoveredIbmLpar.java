package com.company.product.api.support.productUsageBundle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DiscoveredIbmLpar {
	private Object value;

	public DiscoveredIbmLpar() {
	}

	public DiscoveredIbmLpar(Object value) {
		this.value = value;
	}
}
