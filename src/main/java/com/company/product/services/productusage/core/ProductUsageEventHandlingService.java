package com.company.product.services.productusage.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Product usage side of the tenant lifecycle. An enabled tenant gets its usage counters started
 * (zeroed once, at the first enable) and their yearly reset scheduled, anchored at the last reset;
 * a disabled or removed tenant drops its sending state.
 */
@Service
public class ProductUsageEventHandlingService implements TenantLifecycleAware {

    static final String LAST_RESET_COUNTER_TIME = "system.product.usage.last.reset.counter.time";

    @Autowired
    private ProductUsageService productUsageService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                if (settingsService.getValue(LAST_RESET_COUNTER_TIME) == null) {
                    productUsageService.resetProductUsageCounter();
                }
                productUsageService.scheduleResetProductUsageCounterAfterOneYear();
            }
        }.runAsSystemNoException(request.getTid());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        productUsageService.removeTenantData(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        productUsageService.removeTenantData(request.getTid());
    }
}
