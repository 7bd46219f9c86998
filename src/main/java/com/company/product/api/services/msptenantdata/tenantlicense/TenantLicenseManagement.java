package com.company.product.api.services.msptenantdata.tenantlicense;

import com.company.product.api.services.msptenantdata.tenantlicense.call.CollectTenantLicenseDataResponse;

public interface TenantLicenseManagement {

    CollectTenantLicenseDataResponse collectTenantLicenseData();
}
