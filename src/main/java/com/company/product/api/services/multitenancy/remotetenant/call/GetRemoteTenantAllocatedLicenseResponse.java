package com.company.product.api.services.multitenancy.remotetenant.call;

import com.company.product.api.licensing.model.ProductLicense;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetRemoteTenantAllocatedLicenseResponse extends AbstractConnectionResponse {

    private boolean allocationActive;
    private ProductLicense productLicense;
    private String tenantUuid;
    private String productLicenseSignature;
    private Integer allocationRetentionHours;
}
