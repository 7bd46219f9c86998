package com.company.product.services.msptenantdata.core.operation;

import com.company.product.services.core.service.MasterTenantPeriodicUpdateService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Collects the data of the tenants for the MSP periodically, from the master tenant and only in
 * multitenancy mode. The frequency setting, when set, decides the period; otherwise the data is
 * collected every DEFAULT_PERIOD_SECONDS.
 */
@Service
public class MtDataCollectEventHandlingService extends MasterTenantPeriodicUpdateService {

    static final int DEFAULT_PERIOD_SECONDS = 5 * 60;

    private static final int STOPPED = -1;

    @Autowired
    private MtDataCollectService mtDataCollectService;

    @Override
    public void runPeriodicDiscovery() {
        mtDataCollectService.collectAll();
    }

    /**
     * Outside multitenancy mode there is nothing to collect.
     */
    @Override
    protected int getPeriodSeconds() {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return STOPPED;
        }
        int configured = settingsService.getIntegerValue(getKeyFreq(), STOPPED);
        return configured > 0 ? configured : DEFAULT_PERIOD_SECONDS;
    }

    @Override
    protected String getKeyDescription() {
        return "services.mt.tenant.data.collect.task";
    }

    @Override
    protected String getKeyFreq() {
        return "system.mt.tenant.data.collect.frequency";
    }

    @Override
    protected String getActionName() {
        return Lang.get("services.mt.tenant.data.collect.task");
    }
}
