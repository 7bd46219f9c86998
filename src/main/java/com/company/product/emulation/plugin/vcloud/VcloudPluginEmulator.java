package com.company.product.emulation.plugin.vcloud;

import com.company.product.api.plugin.factory.SupportsJobExecution;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.emulation.plugin.vcloud.job.VcloudJobEmulatorService;

/**
 * Emulated VMware Cloud Director plugin. Discovery of emulated organizations is done by the
 * discovery emulator; this plugin holds the services the product sets and runs VM backups through
 * its job service. Each setter stores its service and returns this plugin so calls can be chained.
 */
public class VcloudPluginEmulator implements Plugin, SupportsJobExecution {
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
    public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
        return this;
    }

    @Override
    public Plugin setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }

    @Override
    public JobService getJobService() {
        return new VcloudJobEmulatorService(ls, pms, locs);
    }
}
