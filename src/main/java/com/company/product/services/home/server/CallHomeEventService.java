package com.company.product.services.home.server;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.productusage.core.ProductUsageService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.version.VersionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Calls home on the events that change what the product is: its first start, a product update
 * and a new license. On each, the product usage bundle is sent at once (at the pace for trials
 * that ProductUsageService keeps) instead of waiting for the periodic sending. Nothing is sent
 * while data collection is off.
 */
@Service
public class CallHomeEventService implements TenantLifecycleAware {

    static final String LAST_SENT_TIME = "system.product.usage.last.sent.time";

    @Autowired
    private ProductUsageService productUsageService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant() || !request.isStartup()) {
            return;
        }
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                boolean firstStart = settingsService.getValue(LAST_SENT_TIME) == null;
                if (firstStart || VersionService.isProductUpdated()) {
                    productUsageService.sendProductUsageBundlesForEnabledTenants(false);
                }
            }
        }.runAsMasterSystemNoException();
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                productUsageService.sendProductUsageBundle(false);
            }
        }.runAsSystemNoException(event.getTenantIdentifier());
    }
}
