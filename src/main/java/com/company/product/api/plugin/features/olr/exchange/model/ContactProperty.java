package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ContactProperty {
	private Object value;
	private Object type;
}
