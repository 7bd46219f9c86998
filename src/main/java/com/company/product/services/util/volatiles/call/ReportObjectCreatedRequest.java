package com.company.product.services.util.volatiles.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Reports a temporary object (a snapshot, an agent, an uncommitted recovery point and the like)
 * that was made on a system and must be removed later: its type and identifier, its parent, the
 * job that made it, and the data the integration needs to remove it. A linked object names the
 * volatile object this one belongs to.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReportObjectCreatedRequest {

    private CommonConstants.HvType hvType;
    private String integrationObjectType;
    private HasTypeId objectType;
    private String objectIdentifier;
    private String objectName;
    private HasTypeId parentType;
    private String parentIdentifier;
    private Job job;
    private VolatileObjectInfo objectInfo;
    private boolean obsoleteImmediately;
    private HasTypeId linkedObjectType;
    private String linkedObjectIdentifier;
    private HasTypeId linkedParentType;
    private String linkedParentIdentifier;

    /**
     * The identifier as text; ids and uuids are both accepted.
     */
    public ReportObjectCreatedRequest setObjectIdentifier(Object objectIdentifier) {
        this.objectIdentifier = objectIdentifier == null ? null : String.valueOf(objectIdentifier);
        return this;
    }

    public ReportObjectCreatedRequest setParentIdentifier(Object parentIdentifier) {
        this.parentIdentifier = parentIdentifier == null ? null : String.valueOf(parentIdentifier);
        return this;
    }

    public boolean hasLinkedInfo() {
        return linkedObjectType != null && linkedObjectIdentifier != null;
    }
}
