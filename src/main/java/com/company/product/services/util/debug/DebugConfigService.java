package com.company.product.services.util.debug;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.debug.event.DebugConfigChangedEvent;
import com.company.product.services.util.debug.model.DebugConfig;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The debug configuration of the server, kept as JSON in the master tenant's setting
 * system.debug.config. Sections missing from the JSON take their defaults. A change of the setting
 * is announced with a {@link DebugConfigChangedEvent}.
 */
@Service
public class DebugConfigService implements TenantLifecycleAware {

    public static final String DEBUG_CONFIG_SETTING = "system.debug.config";

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private volatile DebugConfig debugConfig = DebugConfig.defaultConfig();

    @PostConstruct
    private void init() {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                debugConfig = DebugConfig.fromJsonWithDefaults(settingsService.getStringValue(DEBUG_CONFIG_SETTING, ""));
            }
        }.runAsMasterSystemNoException();
        alerter.addListenersForInstance(this);
    }

    /**
     * Reads the configuration again once the master tenant's database is open; the read at
     * construction may come before it.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            debugConfig = DebugConfig.fromJsonWithDefaults(settingsService.getStringValue(DEBUG_CONFIG_SETTING, ""));
        }
    }

    public DebugConfig getDebugConfig() {
        return debugConfig;
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!MultitenancyInfoService.isMasterTenant() || !event.is(DEBUG_CONFIG_SETTING)) {
            return;
        }
        debugConfig = DebugConfig.fromJsonWithDefaults(event.getNewValue());
        alerter.l7info("services.debug.config.changed", debugConfig);
        alerter.eventInfo(EventConstants.SOURCE.DEFAULT, new DebugConfigChangedEvent(debugConfig));
    }
}
