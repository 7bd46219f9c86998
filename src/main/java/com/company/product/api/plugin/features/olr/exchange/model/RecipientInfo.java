package com.company.product.api.plugin.features.olr.exchange.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RecipientInfo {
	private Object type;
	private String address;
	private String name;
}
