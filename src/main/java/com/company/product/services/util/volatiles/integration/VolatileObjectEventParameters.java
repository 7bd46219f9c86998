package com.company.product.services.util.volatiles.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.plugin.core.integration.call.EventParameters;

import lombok.Getter;

/**
 * What the events about removing a tracked object refer to: the job, the hypervisor, the source
 * item and the activity the object was made for.
 */
@Getter
public class VolatileObjectEventParameters implements EventParameters {

    private final Job job;
    private final CommonConstants.HvType hvType;
    private final String sourceItemVid;
    private final EventConstants.ACTIVITY activity;

    public VolatileObjectEventParameters(Job job, CommonConstants.HvType hvType, String sourceItemVid, EventConstants.ACTIVITY activity) {
        this.job = job;
        this.hvType = hvType;
        this.sourceItemVid = sourceItemVid;
        this.activity = activity;
    }
}
