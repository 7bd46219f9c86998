package com.company.product.services.job.run.jobRunner.call;

import java.util.Set;

/**
 * Outcome of a job run: the vids of the discovery items that job objects asked to refresh once the
 * run is over.
 */
public class StartJobExecutionResponse {
    private final Set<String> diToUpdate;

    public StartJobExecutionResponse(Set<String> diToUpdate) {
        this.diToUpdate = diToUpdate;
    }

    public Set<String> getDiToUpdate() {
        return diToUpdate;
    }
}
