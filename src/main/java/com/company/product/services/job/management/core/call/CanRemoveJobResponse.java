package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Whether a job can be removed, and the jobs that stand in the way or depend on it.
 */
@RequiredArgsConstructor
public class CanRemoveJobResponse {

    private final boolean canRemove;
    @Getter
    private final List<Job> blockingJobs;

    public boolean canRemove() {
        return canRemove;
    }
}
