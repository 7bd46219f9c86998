package com.company.product.api.plugin.factory.services.plugin;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

/**
 * A hypervisor plugin. The product hands it its services before use; each setter returns the
 * plugin so that the calls can be chained.
 */
public interface Plugin {

	Plugin setLogService(LogService ls);

	Plugin setLocalizationService(LocalizationService ls);

	Plugin setProductMetadataService(ProductMetadataService pms);

	Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider);

	Plugin setSettingsService(SettingsService settingsService);
}
