/*
 * Emulates the Proxmox plugin for the host product. It keeps the services the host injects through
 * setters that return this, so calls can be chained. It hands out a job emulator built from the
 * log, metadata and localization services, and answers volatile-object removal with a scripted
 * outcome chosen by the request's failure count. The log service must be set before remove is
 * called, and those three services must be set before getJobService, because the job emulator
 * receives whatever the fields hold at that moment.
 */
package com.company.product.emulation.plugin.proxmox;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.proxmox.plugin.ProxmoxPlugin;
import com.company.product.emulation.plugin.proxmox.job.ProxmoxJobEmulatorService;

public class ProxmoxPluginEmulator implements ProxmoxPlugin, SupportsVolatileObjectProcessing {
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
     * Each call builds a new job emulator from the current field values. A service replaced by a
     * later setter call is not seen by an emulator that was already returned.
     */
    public JobService getJobService() {
        return new ProxmoxJobEmulatorService(ls, pms, locs);
    }

    @Override
    public void rollbackVmToSnapshot(Object service, String nodeId, String vmId, String snapshot) throws Exception {
        // emulator no-op
    }

    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {
        ls.getDefaultLogger().info("Emulator: deleting '" + request.getObjectType() + "/" + request.getObjectIdentifier());
        if (request.getFailureCount()==0) {
            throw new GenericException("test fail in emulator");
        } else if (request.getFailureCount()==1) {
            // Both notifications go through the request's own listener with the same string hint,
            // posted in order: error34 first, then error20.
            PluginEventListener listener = request.getPluginEventListener();
            listener.post(listener.create(
                    NotificationService.ID.error34,
                    new Hint[]{StringHint.of("snapshot name")}));
            listener.post(listener.create(
                    NotificationService.ID.error20,
                    new Hint[]{StringHint.of("snapshot name")}));
        }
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
