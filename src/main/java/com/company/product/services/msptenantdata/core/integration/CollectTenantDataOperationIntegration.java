package com.company.product.services.msptenantdata.core.integration;

import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;

/**
 * Collects one kind of data (events, licences, agenda...) from the tenants for the MSP and saves
 * what was collected: from a local tenant directly, from a remote tenant over its connection.
 */
public interface CollectTenantDataOperationIntegration {

    TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request);

    TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request);

    TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request);
}
