package com.company.product.api.services.msptenantdata.tenantlicense.call;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CollectTenantLicenseDataResponse {

    private TenantLicenseInfo tenantLicenseInfo;
}
