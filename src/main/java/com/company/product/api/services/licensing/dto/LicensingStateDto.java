package com.company.product.api.services.licensing.dto;

import com.company.product.api.licensing.LicensingConstants;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class LicensingStateDto {

    private boolean installed;
    private String identifier;
    private Long expiresIn;
    private Long gracePeriodEndsIn;
    private boolean hasExpiration;
    private boolean hasMaintenanceEnd;
    private Long maintenanceEndsIn;
    private boolean invalidMed;
    private boolean perpetualWithSubscriptionLimitedMode;
    private boolean limitedMode;
    private LicensingConstants.TYPE type;
    private boolean mspAllocatedLicenseActive;
    private boolean mspLicenseInfoRestricted;
    private Integer allocated;
    private Integer allocatedEc2Instances;
    private Integer allocatedPhysicalServers;
    private Integer allocatedPhysicalWorkstations;
    private Integer allocatedOffice365Users;
    private Integer allocatedOracleDatabases;
    private Long allocatedTotalNasSize;
    private Long allocatedTotalNasSizeSubscription;
    private Integer globalSocketLimit;
    private Integer globalSocketLimitForRtr;
    private Integer allocatedForRtr;
    private Map<String, String> properties;
}
