package com.company.product.api.services.msptenantdata.tenantlicense.call;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TenantLicenseInfo {

    private Integer usedWorkloads;
    private Integer usedMicrosoft365Users;
    private Integer usedSockets;
    private Integer usedVms;
    private Integer usedEC2Instances;
    private Integer usedPhysicalServers;
    private Integer usedPhysicalWorkstations;
    private Integer usedOracleDatabases;
    private Long usedTotalNasSize;
    private Integer usedVmsForRtr;
    private Integer usedSocketsForRtr;
    private Integer allocatedWorkloads;
    private Integer allocatedOffice365Users;
    private Integer allocated;
    private Integer allocatedProtectedVms;
    private Integer allocatedEc2Instances;
    private Integer allocatedPhysicalServers;
    private Integer allocatedPhysicalWorkstations;
    private Integer allocatedOracleDatabases;
    private Integer allocatedMonitoring;
    private Long allocatedTotalNasSize;
    private Long allocatedTotalNasSizeSubscription;
    private Integer allocatedWorkloadsForRtr;
    private Integer allocatedProtectedVmsForRtr;
    private Boolean unlimitedMicrosoft365Users;
    private Boolean unlimitedNasSizeSubscription;
    private LicensingConstants.LIMIT_MODE limitMode;
    private LicensingConstants.TYPE licenseType;
}
