package com.company.product.api.services.multitenancy.remotetenant.call;

public class GetRemoteTenantAllocatedLicenseResponse {
}
