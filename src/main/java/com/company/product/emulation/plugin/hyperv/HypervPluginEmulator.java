package com.company.product.emulation.plugin.hyperv;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.emulation.plugin.hyperv.job.HypervJobEmulatorService;

/**
 * Emulated Hyper-V plugin: its jobs run on the emulated job service. Each setter stores its service
 * and returns this plugin so calls can be chained.
 */
public class HypervPluginEmulator implements Plugin, SupportsJobExecution {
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
    public JobService getJobService() {
        // Builds a new job service on every call from the log, metadata and localization services
        // held at that moment, so the setters must run first.
        return new HypervJobEmulatorService(ls, pms, locs);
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
