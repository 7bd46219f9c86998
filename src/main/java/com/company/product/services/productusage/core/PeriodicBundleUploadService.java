package com.company.product.services.productusage.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Uploads the product usage bundles periodically. Once the master tenant is enabled, every enabled
 * tenant sends the bundle that fell due while the product was down and gets its periodic sending
 * scheduled again; a tenant enabled later does the same for itself. Nothing is sent while data
 * collection is off.
 */
@Service
public class PeriodicBundleUploadService implements TenantLifecycleAware {

    @Autowired
    private ProductUsageService productUsageService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (request.isMasterTenant()) {
            productUsageService.resumeSendProductUsageBundleForEnabledTenants();
            return;
        }

        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                if (!productUsageService.isDisableDataCollection()) {
                    productUsageService.resumeSendProductUsageBundle();
                }
            }
        }.runAsSystemNoException(request.getTid());
    }
}
