package com.company.product.api.services.msptenantdata.tenantlicense.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class TenantLicenseBasicInfoDto {

    private boolean invalid;
    private long durationSinceLastDataCollection;
    private Long id;
    private String tenantUuid;
    private String tenantName;
    private boolean disabled;
    private Boolean inaccessible;
    private boolean connected;
    private ApiConstants.TENANT_CONNECT_TYPE type;
    private Long tenantLicenseId;
    private Integer usedWorkloads;
    private Integer usedM365Users;
    private Integer usedSockets;
    private Integer usedVms;
    private Integer usedEc2Instances;
    private Integer usedPhysicalServers;
    private Integer usedPhysicalWorkstations;
    private Integer usedOracleDatabases;
    private Long usedTotalNasSize;
    private Integer usedSocketsForRtr;
    private Integer usedVmsForRtr;
    private int allocatedWorkloads;
    private Integer allocatedM365Users;
    private Integer allocated;
    private Integer allocatedProtectedVms;
    private Integer allocatedEc2Instances;
    private Integer allocatedPhysicalServers;
    private Integer allocatedPhysicalWorkstations;
    private Integer allocatedOracleDatabases;
    private Long allocatedTotalNasSize;
    private Long allocatedTotalNasSizeSubscription;
    private Integer allocatedWorkloadsForRtr;
    private Integer allocatedProtectedVmsForRtr;
    private Boolean unlimitedM365Users;
    private Boolean unlimitedNasSizeSubscription;
    private LicensingConstants.LIMIT_MODE licensingLimitMode;
    private DateTime updatedTime;
    private boolean trialLicense;
}
