package com.company.product.services.licensing.core.model;

import lombok.Getter;

/**
 * What support reports are told about licensing: a copy of the licensing state of the tenant,
 * the licensed unit usage and the licensing statuses of the jobs.
 */
@Getter
public class SupportData {

    private final LicensingState state;
    private final com.company.product.services.licensing.allocation.model.SupportData lumSupportData;
    private final com.company.product.services.licensing.jobStatus.model.SupportData jobSupportData;

    public SupportData(LicensingState state, com.company.product.services.licensing.allocation.model.SupportData lumSupportData,
            com.company.product.services.licensing.jobStatus.model.SupportData jobSupportData) {
        this.state = state;
        this.lumSupportData = lumSupportData;
        this.jobSupportData = jobSupportData;
    }
}
