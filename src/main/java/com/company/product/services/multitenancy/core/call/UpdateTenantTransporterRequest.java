package com.company.product.services.multitenancy.core.call;

import lombok.Getter;

/**
 * Brings the tenant's copy of a master transporter up to date.
 */
@Getter
public class UpdateTenantTransporterRequest {
    private final String tenantUuid;
    private final String transporterMasterVid;
    private final boolean generateRefreshAlarm;

    public UpdateTenantTransporterRequest(String tenantUuid, String transporterMasterVid, boolean generateRefreshAlarm) {
        this.tenantUuid = tenantUuid;
        this.transporterMasterVid = transporterMasterVid;
        this.generateRefreshAlarm = generateRefreshAlarm;
    }
}
