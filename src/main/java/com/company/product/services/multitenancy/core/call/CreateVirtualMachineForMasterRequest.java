package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates in the master tenant the copy of a VM that a tenant discovered on an assigned host or
 * datastore.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateVirtualMachineForMasterRequest {
    private final CommonConstants.HvType hvType;
    private final Long vmLocalId;
    private final String tenantUuid;
    private boolean replica;
    private boolean realtimeReplica;

    public CreateVirtualMachineForMasterRequest(CommonConstants.HvType hvType, Long vmLocalId, String tenantUuid) {
        this.hvType = hvType;
        this.vmLocalId = vmLocalId;
        this.tenantUuid = tenantUuid;
    }
}
