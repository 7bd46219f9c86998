package com.company.product.services.util.expert.localization.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.expert.localization.core.operation.ImportLocalizationBundlesFromUserdata;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Localization side of the master tenant's lifecycle: when the product starts (or was updated or
 * imported), the localization bundles dropped into the userdata folder are imported as modules, so
 * that an installer or an administrator can ship translations without the web interface. A bundle
 * that cannot be imported stays in the folder for the next start.
 */
@Service
public class ExpertLocalizationEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private ImportLocalizationBundlesFromUserdata importLocalizationBundlesFromUserdata;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant() || !(request.isStartup() || request.isImport() || request.isProductUpdate())) {
            return;
        }
        try {
            importLocalizationBundlesFromUserdata.run();
        } catch (ExpertLocalizationServiceException e) {
            alerter.error(e);
        }
    }
}
