package com.company.product.api.services.job.summary.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Summary of a child group shown inside its parent group: counters summed over its jobs.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SubgroupInfoDto {

    private Long id;
    private String name;
    private int jobCount;
    private int vmCount;
    private int jobRunningCount;
    private int jobFailedCount;
    private int jobStoppedCount;
    private int jobSkippedCount;
    private boolean hasLastRun;
    private GroupInfoDto.STATUS status;

    public SubgroupInfoDto incVmCount(Integer count) {
        vmCount += count == null ? 0 : count;
        return this;
    }

    public SubgroupInfoDto incJobRunningCount(int count) {
        jobRunningCount += count;
        return this;
    }

    public SubgroupInfoDto incJobFailedCount(int count) {
        jobFailedCount += count;
        return this;
    }

    public SubgroupInfoDto incJobStoppedCount(int count) {
        jobStoppedCount += count;
        return this;
    }

    public SubgroupInfoDto incJobSkippedCount(int count) {
        jobSkippedCount += count;
        return this;
    }
}
