package com.company.product.services.job.run.processing.action.job.plugin;

import com.company.product.api.plugin.features.transporter.TransporterService;

/**
 * Action state holding the universal plugin's transporter service for the job run.
 */
public class TransporterPluginServiceHolder {
    private final TransporterService transporterService;

    public TransporterPluginServiceHolder(TransporterService transporterService) {
        this.transporterService = transporterService;
    }

    public TransporterService getTransporterService() {
        return transporterService;
    }
}
