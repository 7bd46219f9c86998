package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;

/**
 * Records in the master tenant that an item (by master VID) is assigned to a tenant under the
 * given parent.
 */
@Getter
public class UpdateAssignedVidRequest {
    private final String masterVid;
    private final String parentMasterVid;
    private final String tenantUuid;
    private final CommonConstants.HvType hvType;

    public UpdateAssignedVidRequest(String masterVid, String parentMasterVid, String tenantUuid, CommonConstants.HvType hvType) {
        this.masterVid = masterVid;
        this.parentMasterVid = parentMasterVid;
        this.tenantUuid = tenantUuid;
        this.hvType = hvType;
    }
}
