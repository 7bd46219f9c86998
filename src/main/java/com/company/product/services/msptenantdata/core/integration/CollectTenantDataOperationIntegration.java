package com.company.product.services.msptenantdata.core.integration;

public interface CollectTenantDataOperationIntegration {
}
