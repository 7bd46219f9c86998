package com.company.product.api.services.licensing.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SecondLicenseInfoDto {

    private boolean installed;
    private boolean hasExpiration;
    private long expiresIn;
    private boolean hasMaintenanceEnd;
    private long maintenanceEndsIn;
    /**
     * Millis since the epoch, null when the maintenance does not end.
     */
    private Long maintenanceEndDate;
    private boolean limitedMode;
    private boolean perpetualWithSubscriptionLimitedMode;
}
