package com.company.product.services.util.volatiles.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reports that a temporary object reported before is gone, so it is no longer tracked.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportObjectRemovedRequest {

    private CommonConstants.HvType hvType;
    private String integrationObjectType;
    private HasTypeId objectType;
    private String objectIdentifier;
    private HasTypeId parentType;
    private String parentIdentifier;
    private Job job;

    public ReportObjectRemovedRequest setObjectIdentifier(Object objectIdentifier) {
        this.objectIdentifier = objectIdentifier == null ? null : String.valueOf(objectIdentifier);
        return this;
    }

    public ReportObjectRemovedRequest setParentIdentifier(Object parentIdentifier) {
        this.parentIdentifier = parentIdentifier == null ? null : String.valueOf(parentIdentifier);
        return this;
    }
}
