package com.company.product.services.multitenancy.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Gives a tenant of the master tenant its defaults at its first enable: the regional settings
 * (clock, date formats, first day of week, decimal symbol and time zone) are taken over from the
 * master tenant, so that a new tenant shows times and numbers like the provider that created it.
 * A tenant marked as initialized keeps its own values from then on.
 */
@Service
public class TenantDefaultsService implements TenantLifecycleAware {

    static final String DEFAULTS_APPLIED = "system.tenant.defaults.applied";

    /**
     * The settings a tenant takes over from the master tenant.
     */
    static final String[] INHERITED_SETTINGS = {
            "system.clock.format",
            "system.short.date.format",
            "system.long.date.format",
            "system.first.day.of.week",
            "system.decimal.symbol",
            "system.default.timezone"
    };

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant() || !MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        boolean applied = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) settingsService.getBooleanValue(DEFAULTS_APPLIED, false);
            }
        }.runAsSystem(request.getTid());
        if (applied) {
            return;
        }

        List<String> masterValues = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) settingsService.getValues(INHERITED_SETTINGS);
            }
        }.runAsMasterSystem();

        List<String> namesAndValues = new ArrayList<>();
        for (int i = 0; i < INHERITED_SETTINGS.length; i++) {
            if (masterValues.get(i) != null) {
                namesAndValues.add(INHERITED_SETTINGS[i]);
                namesAndValues.add(masterValues.get(i));
            }
        }
        namesAndValues.add(DEFAULTS_APPLIED);
        namesAndValues.add(Boolean.TRUE.toString());

        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                settingsService.setValues(namesAndValues.toArray(new String[0]));
                return null;
            }
        }.runAsSystem(request.getTid());

        alerter.l7info("services.mt.tenant.defaults.applied", request.getName(), request.getTid());
    }
}
