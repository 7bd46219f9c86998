package com.company.product.api.services.licensing.dto;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class LicenseInfoDto {

    private int mspAllocatedRemoteTenantUsedWorkloads;
    private int totalUsedWorkloads;
    private Integer usedSockets;
    private Integer usedVms;
    private Integer usedSocketsForRtr;
    private Integer usedVmsForRtr;
    private Integer usedOffice365Users;
    private Integer usedOracleDatabases;
    private Integer usedEc2Instances;
    private Integer usedPhysicalServers;
    private Integer usedPhysicalWorkstations;
    private Long usedTotalNasSize;
    private LicensingConstants.TYPE type;
    private int mspAllocatedRemoteTenantUsedVms;
    private int mspAllocatedRemoteTenantUsedSockets;
    private int mspAllocatedRemoteTenantUsedWorkloadsForRtr;
    private int mspAllocatedRemoteTenantUsedVmsForRtr;
    private int mspAllocatedRemoteTenantUsedSocketsForRtr;
    private long usedTotalNasSizeSubscription;
    /**
     * The licence shown is the one the MSP allocated to this remote tenant.
     */
    private boolean mspAllocatedLicenseActive;
    /**
     * The MSP restricts what this tenant may see of the licence.
     */
    private boolean mspLicenseInfoRestricted;
}
