package com.company.product.api.services.msptenantdata.shared.dto;

public interface CollectedDtoInterface {
}
