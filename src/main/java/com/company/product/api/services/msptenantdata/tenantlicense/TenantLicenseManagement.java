package com.company.product.api.services.msptenantdata.tenantlicense;

import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.msptenantdata.tenantlicense.call.CollectTenantLicenseDataResponse;

/**
 * Remote API of the license data collected from tenants.
 */
public interface TenantLicenseManagement {

    CollectTenantLicenseDataResponse collectTenantLicenseData() throws LicensingManagementException;
}
