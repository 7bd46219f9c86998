package com.company.product.api.services.msptenantdata.tenantlicense.call;

public class CollectTenantLicenseDataResponse {
}
