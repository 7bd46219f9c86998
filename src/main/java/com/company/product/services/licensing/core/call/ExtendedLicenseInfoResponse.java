package com.company.product.services.licensing.core.call;

import com.company.product.api.licensing.LicensingConstants.PROPERTY;

import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ExtendedLicenseInfoResponse {
    private Integer globalSocketLimit;
    private Integer globalSocketLimitForRtr;
    private HashMap<PROPERTY,Object> licenseProperties;
    private Integer totalAllocatedEc2InstanceUnits;
    private Long totalAllocatedNasSizeSubscriptionUnits;
    private Long totalAllocatedNasSizeUnits;
    private Integer totalAllocatedOffice365UserUnits;
    private Integer totalAllocatedOracleDatabaseUnits;
    private Integer totalAllocatedPhysicalServerUnits;
    private Integer totalAllocatedPhysicalWorkstationUnits;
    private Integer totalAllocatedUnits;
    private Integer totalAllocatedUnitsForRtr;
}
