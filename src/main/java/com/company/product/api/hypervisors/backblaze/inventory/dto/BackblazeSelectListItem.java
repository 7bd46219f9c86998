package com.company.product.api.hypervisors.backblaze.inventory.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class BackblazeSelectListItem {
	private String name;
	private String value;

	public BackblazeSelectListItem(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
