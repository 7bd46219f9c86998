package com.company.product.hypervisors.nutanix.job.management;

import com.company.product.services.job.management.core.integration.AbstractNoSiteRecoveryJobManagementIntegration;

import org.springframework.stereotype.Component;

/**
 * Nutanix AHV job management hooks. Nutanix jobs run as backups (and backup copies) into
 * repositories, so job types with container targets and every site recovery action are rejected
 * with FeatureNotSupportedException; target storage, original location and child job object
 * updates do nothing.
 */
@Component
public class NutanixJobManagementIntegration extends AbstractNoSiteRecoveryJobManagementIntegration {

    public NutanixJobManagementIntegration() {
        super("nutanix");
    }
}
