package com.company.product.api.services.licensing.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RemoteTenantUsageDto {

    private LicenseInfoDto licenseInfoDto;
    private Integer availableSockets;
    private Integer availableVMs;
    private Integer availableSocketsForRtr;
    private Integer availableVMsForRtr;
    private Integer availablePhysicalServers;
    private Integer availablePhysicalWorkstations;
    private Integer availableOffice365Users;
    private Integer availableOracleDatabases;
    private Integer availableEc2Instances;
    private Long availableTotalNasSize;
    private Long allocatedBackupStorage;
    private Long usedBackupStorage;
    private Boolean localWorkloadLicense;
    private Long availableTotalNasSizeSubscription;
}
