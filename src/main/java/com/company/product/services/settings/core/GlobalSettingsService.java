package com.company.product.services.settings.core;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * The settings of the master tenant that hold for the whole product, kept at hand for static callers. They are read when the master tenant
 * is enabled and follow its changes.
 */
@Service("globalSettingsService")
public class GlobalSettingsService implements TenantLifecycleAware {

	private static final String DEBUG_MODE = "system.debug.mode";

	private static volatile boolean debugMode;

	@Autowired
	private SettingsService settingsService;

	/**
	 * Whether the product runs in debug mode, logging more.
	 */
	public static boolean isDebugMode() {
		return debugMode;
	}

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		if (request.isMasterTenant()) {
			debugMode = settingsService.getBooleanValue(DEBUG_MODE, false);
		}
	}

	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {
		if (event.is(DEBUG_MODE) && MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
			debugMode = Boolean.parseBoolean(event.getNewValue());
		}
	}
}
