package com.company.product.services.util.configuration.call;

import java.util.Collection;

import lombok.Getter;

/**
 * What the product is configured with: inventory, backup service, transporters, backups, jobs and
 * tape devices, with the details of each transporter, hypervisor and repository.
 */
@Getter
public class ProductConfigurationResponse {

    private final boolean anyHypervisorConfigured;
    private final boolean backupServiceConfigured;
    private final boolean anyValidTransporter;
    private final boolean backups;
    private final boolean jobs;
    private final boolean tapeDevices;
    private final Collection<TransporterInfoResponse> transporterInfos;
    private final Collection<DiscoveryItemInfoResponse> discoveryItemInfos;
    private final Collection<RepositoryInfoResponse> repositoryInfos;

    public ProductConfigurationResponse(boolean anyHypervisorConfigured, boolean backupServiceConfigured, boolean anyValidTransporter,
                                        boolean backups, boolean jobs, boolean tapeDevices,
                                        Collection<TransporterInfoResponse> transporterInfos,
                                        Collection<DiscoveryItemInfoResponse> discoveryItemInfos,
                                        Collection<RepositoryInfoResponse> repositoryInfos) {
        this.anyHypervisorConfigured = anyHypervisorConfigured;
        this.backupServiceConfigured = backupServiceConfigured;
        this.anyValidTransporter = anyValidTransporter;
        this.backups = backups;
        this.jobs = jobs;
        this.tapeDevices = tapeDevices;
        this.transporterInfos = transporterInfos;
        this.discoveryItemInfos = discoveryItemInfos;
        this.repositoryInfos = repositoryInfos;
    }

    /**
     * The product can work: it has inventory, a backup repository and a working transporter.
     */
    public boolean areMandatoryConfigured() {
        return anyHypervisorConfigured && backupServiceConfigured && anyValidTransporter;
    }
}
