package com.company.product.services.msptenantdata.core.integration.call;

public interface TenantDataCollectedSingle {
}
