package com.company.product.api.services.productusage;

import com.company.product.api.services.productusage.dto.EncodedProductUsageBundleDto;

/**
 * Remote API of product usage.
 */
public interface ProductUsageManagement {

    void markSendProductUsageBundleCompleted() throws ProductUsageManagementException;

    EncodedProductUsageBundleDto createEncodedProductUsageBundle() throws ProductUsageManagementException;
}
