// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.job;

import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * The last state a job reports: how it ended and how much data it copied.
 */
public class FinishedJobStateInfoImpl implements FinishedJobStateInfo, DataTransferInfo {
    private final Job.JobState state;
    private long totalCopied;
    private long totalCopiedUncompressed;

    public FinishedJobStateInfoImpl(Job.JobState state) {
        this.state = state;
    }

    public Job.JobState getState() {
        return state;
    }

    public Long getTotalCopied() {
        return totalCopied;
    }

    public FinishedJobStateInfoImpl setTotalCopied(long totalCopied) {
        this.totalCopied = totalCopied;
        return this;
    }

    public Long getTotalCopiedUncompressed() {
        return totalCopiedUncompressed;
    }

    public FinishedJobStateInfoImpl setTotalCopiedUncompressed(long totalCopiedUncompressed) {
        this.totalCopiedUncompressed = totalCopiedUncompressed;
        return this;
    }

    /**
     * A finished job leaves no savepoint half-written.
     */
    public boolean isIncompleteSavepoint() {
        return false;
    }
}
