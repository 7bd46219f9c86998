package com.company.product.services.msptenantdata.core.model;

import com.company.product.services.core.model.Identifiable;

/**
 * A stored record of data the MSP collected from a tenant.
 */
public interface TenantDataCollectModel extends Identifiable {
}
