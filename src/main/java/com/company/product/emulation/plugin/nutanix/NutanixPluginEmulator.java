package com.company.product.emulation.plugin.nutanix;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.emulation.plugin.nutanix.job.NutanixJobEmulatorService;

/**
 * Emulated Nutanix AHV plugin. Discovery of emulated clusters is done by the discovery emulator,
 * jobs by the job emulator; this plugin holds the services the product sets. Each setter stores its
 * service and returns this plugin so calls can be chained.
 */
public class NutanixPluginEmulator implements Plugin, SupportsJobExecution {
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

    /**
     * A new job service on every call, from the services set at that moment.
     */
    @Override
    public JobService getJobService() {
        return new NutanixJobEmulatorService(ls, pms, locs);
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
