package com.company.product.hypervisors.oraclerman.job.management;

import com.company.product.services.job.management.core.integration.AbstractNoSiteRecoveryJobManagementIntegration;

import org.springframework.stereotype.Component;

/**
 * Oracle RMAN job management hooks. Oracle RMAN jobs back databases up with RMAN into the storage
 * of the database's own host, so job types with container targets and every site recovery action
 * are rejected with FeatureNotSupportedException; target storage, original location and child job
 * object updates do nothing.
 */
@Component
public class OracleRmanJobManagementIntegration extends AbstractNoSiteRecoveryJobManagementIntegration {

    public OracleRmanJobManagementIntegration() {
        super("oraclerman");
    }
}
