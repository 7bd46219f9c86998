package com.company.product.services.tape.backup.core.response;

import com.company.product.services.job.management.core.model.Job;

import java.util.List;

/**
 * Whether a cartridge may be erased or marked as free, and the jobs whose backups keep it
 * from being so.
 */
public class CheckEraseCartridgeResponse {

    private final boolean canErase;
    private final boolean canMarkAsFree;
    private final List<Job> blockingJobs;

    public CheckEraseCartridgeResponse(boolean canErase, boolean canMarkAsFree, List<Job> blockingJobs) {
        this.canErase = canErase;
        this.canMarkAsFree = canMarkAsFree;
        this.blockingJobs = blockingJobs;
    }

    public boolean isCanErase() {
        return canErase;
    }

    public boolean isCanMarkAsFree() {
        return canMarkAsFree;
    }

    public List<Job> getBlockingJobs() {
        return blockingJobs;
    }
}
