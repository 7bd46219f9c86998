package com.company.product.services.msptenantdata.core.model;

public interface TenantDataCollectModel {
}
