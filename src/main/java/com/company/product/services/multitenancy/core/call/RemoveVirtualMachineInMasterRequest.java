package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;

/**
 * Removes from the master tenant the copy of a VM that a tenant no longer has.
 */
@Getter
public class RemoveVirtualMachineInMasterRequest {
    private final String masterVid;
    private final String tenantUuid;
    private final CommonConstants.HvType hvType;

    public RemoveVirtualMachineInMasterRequest(String masterVid, String tenantUuid, CommonConstants.HvType hvType) {
        this.masterVid = masterVid;
        this.tenantUuid = tenantUuid;
        this.hvType = hvType;
    }
}
