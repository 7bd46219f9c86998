// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

/**
 * Base of the stand-ins for the maker's hypervisor plugins, which reach real hosts and are not part
 * of this build: every call fails, naming the plugin, so that the program is run on the emulated
 * plugins (com.company.product.emulation.factory.PluginEmulatorFactory).
 */
public abstract class AbstractPluginImpl implements Plugin {
    private final String name;

    protected AbstractPluginImpl(String name) {
        this.name = name;
    }

    private UnsupportedOperationException unavailable() {
        return new UnsupportedOperationException("The " + name + " plugin is not part of this build;"
                + " the program runs its jobs on the emulated plugins");
    }

    @Override
    public Plugin setLogService(LogService logService) {
        throw unavailable();
    }

    @Override
    public Plugin setLocalizationService(LocalizationService localizationService) {
        throw unavailable();
    }

    @Override
    public Plugin setProductMetadataService(ProductMetadataService productMetadataService) {
        throw unavailable();
    }

    @Override
    public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        throw unavailable();
    }

    @Override
    public Plugin setSettingsService(SettingsService settingsService) {
        throw unavailable();
    }
}
