package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

import java.io.Serializable;

/**
 * A detached description of one job object's source: its vid, name, id and hypervisor type, and
 * whether it is a child of another job object.
 */
public class SourceObjectInfo implements Identifiable, Serializable {
    private final String vid;
    private final String name;
    private final Long id;
    private final CommonConstants.HvType hvType;
    private final boolean isChild;

    public SourceObjectInfo(String vid, String name, Long id, CommonConstants.HvType hvType, boolean isChild) {
        this.vid = vid;
        this.name = name;
        this.id = id;
        this.hvType = hvType;
        this.isChild = isChild;
    }

    public String getVid() {
        return vid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getId() {
        return id;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public boolean getIsChild() {
        return isChild;
    }

    @Override
    public String toString() {
        return name + " (" + vid + ")";
    }
}
