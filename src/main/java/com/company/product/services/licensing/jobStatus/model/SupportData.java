package com.company.product.services.licensing.jobStatus.model;

import java.util.List;

import lombok.Getter;

/**
 * A snapshot of the licensing statuses of the jobs for support reports.
 */
@Getter
public class SupportData {

    private final List<LicensingJobStatus> jobStatuses;

    public SupportData(List<LicensingJobStatus> jobStatuses) {
        this.jobStatuses = jobStatuses;
    }
}
