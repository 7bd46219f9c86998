package com.company.product.api.plugin.factory.services.metadata;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProductMetadata {
	private String createdByName;
	private String version;
}
