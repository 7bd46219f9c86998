package com.company.product.services.licensing.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Brings the licensing of a tenant into place when it is enabled. The master tenant without an
 * active license gets back its most recent valid one (trial, free, beta and promo licenses are
 * never taken back this way); then the licensing state of the tenant is loaded from the stored
 * license, hive and status, so that licensing checks answer from the first request on.
 */
@Component
public class LicensingServiceDefaults implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private LicenseService licenseService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            restorePreviousLicenseIfNoneActive(request.getTid());
        }

        // The compliance check of the jobs runs after the whole tenant is enabled
        licensingService.reloadTenantState(request.getTid(), false);
    }

    private void restorePreviousLicenseIfNoneActive(String tid) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                if (!licenseService.hasActiveProductLicense()) {
                    var previous = licenseService.findPreviousLicense();
                    if (previous != null) {
                        alerter.l7info("services.licensing.defaults.previous.license", previous.toString());
                        licensingService.installProductLicense(previous);
                    }
                }
                return null;
            }
        }.runAsSystemNoException(tid);
    }
}
