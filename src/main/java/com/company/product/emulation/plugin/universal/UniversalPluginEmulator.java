package com.company.product.emulation.plugin.universal;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.TapeServiceEmulator;
import com.company.product.emulation.plugin.universal.transporter.UniversalTransporterServiceEmulator;

/**
 * Emulated universal plugin: backup repositories on the local file system and emulated
 * transporters. Each setter stores its service and returns this plugin so calls can be chained.
 */
public class UniversalPluginEmulator implements Plugin, UniversalPlugin {
    private LogService ls;
    private ProductMetadataService pms;
    private LocalizationService locs;
    private JvmArgumentsProvider jvmArgumentsProvider;
    private SettingsService settingsService;

    @Override
    public Plugin setLogService(LogService ls) {
        this.ls = ls;
        return this;
    }

    @Override
    public Plugin setLocalizationService(LocalizationService ls) {
        this.locs = ls;
        return this;
    }

    @Override
    public Plugin setProductMetadataService(ProductMetadataService pms) {
        this.pms = pms;
        return this;
    }

    @Override
    public RepositoryService getBackupRepositoryService() {
        // Built on every call from the services held at that moment, so the setters must run first.
        return new UniversalRepositoryServiceEmulator(ls, pms, locs);
    }

    @Override
    public TransporterService getTransporterService() {
        return new UniversalTransporterServiceEmulator(ls, pms, locs);
    }

    @Override
    public TapeService getTapeService() {
        return new TapeServiceEmulator();
    }

    @Override
    public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
        return this;
    }

    @Override
    public Plugin setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }
}
