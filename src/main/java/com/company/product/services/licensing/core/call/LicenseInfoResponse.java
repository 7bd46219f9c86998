package com.company.product.services.licensing.core.call;

import com.company.product.api.licensing.LicensingConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class LicenseInfoResponse {
    private String client;
    private long expiresIn;
    private long gracePeriodEndsIn;
    private Long maintenanceEndDate;
    private long maintenanceEndsIn;
    private LicensingConstants.MAINTENANCE_MODE maintenanceMode;
    private String serial;
    private LicensingConstants.TYPE type;
    private boolean hasExpiration;
    private boolean hasMaintenanceEnd;
    private boolean installed;
    private boolean invalidMed;
    private boolean limitedMode;
    private boolean perpetualWithSubscriptionLimitedMode;
    private boolean workloadLicense;
    private String purpose;
    private String vendor;
}
