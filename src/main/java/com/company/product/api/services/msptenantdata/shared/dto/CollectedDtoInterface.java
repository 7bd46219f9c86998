package com.company.product.api.services.msptenantdata.shared.dto;

/**
 * Marks the data collected from a tenant for the MSP.
 */
public interface CollectedDtoInterface {
}
