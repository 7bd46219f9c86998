package com.company.product.api.plugin.factory.services.metadata;

public interface ProductMetadataService {
	ProductMetadata getProductMetadata();

}
