package com.company.product.services.support.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Turns the live chat with support on or off for the product ({@value #LIVE_CHAT_ENABLE}, read by
 * the web pages): it is on while the license of the master tenant allows live chat and the build
 * names a support chat address. It is set when the master tenant is enabled and again whenever a
 * license is installed or the product enters limited mode.
 */
@Service
public class LiveChatEventHandlingService implements TenantLifecycleAware {

    static final String LIVE_CHAT_ENABLE = "system.live.chat.enable";

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (request.isMasterTenant()) {
            applyLiveChatAvailability();
        }
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        if (MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            applyLiveChatAvailability();
        }
    }

    @EventListener
    private void onLimitedModeEnter(LimitedModeEnter event) {
        applyLiveChatAvailability();
    }

    private void applyLiveChatAvailability() {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                boolean available = StringUtils.isNotBlank(VersionService.getProductVersion().getSupportChatUrl())
                        && !licensingService.isLimitedMode()
                        && licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_LIVE_CHAT, false);
                String value = String.valueOf(available);
                if (!Objects.equals(settingsService.getValue(LIVE_CHAT_ENABLE), value)) {
                    settingsService.setValue(LIVE_CHAT_ENABLE, value);
                    alerter.l7info(available ? "services.support.live.chat.enabled" : "services.support.live.chat.disabled");
                }
            }
        }.runAsMasterSystemNoException();
    }
}
