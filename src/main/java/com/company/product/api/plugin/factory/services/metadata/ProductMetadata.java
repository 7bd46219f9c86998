package com.company.product.api.plugin.factory.services.metadata;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProductMetadata {
	private String createdByName;
	private String version;
}
