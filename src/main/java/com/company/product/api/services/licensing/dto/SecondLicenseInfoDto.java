package com.company.product.api.services.licensing.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class SecondLicenseInfoDto {

    private boolean installed;
    private boolean hasExpiration;
    private Integer expiresIn;
    private boolean hasMaintenanceEnd;
    private Integer maintenanceEndsIn;
    private DateTime maintenanceEndDate;
    private boolean limitedMode;
    private boolean perpetualWithSubscriptionLimitedMode;
}
