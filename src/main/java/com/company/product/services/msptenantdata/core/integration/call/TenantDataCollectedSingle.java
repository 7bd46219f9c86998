package com.company.product.services.msptenantdata.core.integration.call;

/**
 * Marks collected data that a tenant reports as one object (a snapshot), not as a batch of
 * records.
 */
public interface TenantDataCollectedSingle {
}
