package com.company.product.services.settings.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the product configuration stored in the settings of each tenant in line with the running
 * product once the tenant is enabled: the product version and the multitenancy mode. The updater
 * writes them only into the database of a single-tenant installation, so the databases of the
 * tenants learn them here; an export or a self-backup of the tenant then carries the right values.
 */
@Service
public class SettingsEventHandlingService implements TenantLifecycleAware {

	static final String PRODUCT_VERSION = "system.product.version";

	static final String MULTITENANCY_MODE = "system.mt";

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Override
	public void tenantAfterEnable(TenantLifecycleRequest request) {
		new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				storeProductConfiguration();
				return null;
			}
		}.runAsSystemNoException(request.getTid());
	}

	private void storeProductConfiguration() throws SettingServiceException {
		String version = VersionService.getProductVersion().getVersion();
		String multitenancy = String.valueOf(MultitenancyInfoService.isMultitenancyModeEnabled());

		if (!Objects.equals(settingsService.getValue(PRODUCT_VERSION), version)) {
			settingsService.setValueSilent(PRODUCT_VERSION, version);
			alerter.l7info("services.settings.product.version.stored", version);
		}
		if (!Objects.equals(settingsService.getValue(MULTITENANCY_MODE), multitenancy)) {
			settingsService.setValueSilent(MULTITENANCY_MODE, multitenancy);
		}
	}
}
