package com.company.product.services.licensing.core.operations;

import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.model.LicensingState;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the operations that install a licence and load the licensing state from it.
 */
public abstract class AbstractInstallLicenseOperation extends AbstractLicensingOperation {

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected LoadStateOperation loadStateOperation;

    /**
     * Saves the state in the tenant's licensing status (and the hive for the master tenant);
     * failures are reported, not thrown.
     */
    protected void persistLicenseInfo(LicensingState state) {
        persistState(state);
    }
}
