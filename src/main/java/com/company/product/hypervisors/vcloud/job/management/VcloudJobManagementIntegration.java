package com.company.product.hypervisors.vcloud.job.management;

import com.company.product.services.job.management.core.integration.AbstractNoSiteRecoveryJobManagementIntegration;

import org.springframework.stereotype.Component;

/**
 * VMware Cloud Director job management hooks. vCloud jobs back vApps up into repositories, so job
 * types with container targets and every site recovery action are rejected with
 * FeatureNotSupportedException; target storage, original location and child job object updates do
 * nothing.
 */
@Component
public class VcloudJobManagementIntegration extends AbstractNoSiteRecoveryJobManagementIntegration {

    public VcloudJobManagementIntegration() {
        super("vcloud");
    }
}
