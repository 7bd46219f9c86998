package com.company.product.api.services.configuration.dto;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ProductConfigurationResponseDto {

    private boolean anyHypervisorConfigured;
    private boolean backupServiceConfigured;
    private boolean anyValidTransporter;
    private boolean backups;
    private boolean jobs;
    private boolean tapeDevices;
    /**
     * Inventory, a backup repository and a working transporter are all configured.
     */
    private boolean mandatoryConfigured;
    private Collection<TransporterInfoDto> transporterInfos;
    private Collection<DiscoveryItemInfoDto> discoveryItemInfos;
    private Collection<RepositoryInfoDto> repositoryInfos;
    private boolean saasDeprecated;
}
