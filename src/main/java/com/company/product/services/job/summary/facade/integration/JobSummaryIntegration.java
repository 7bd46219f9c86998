package com.company.product.services.job.summary.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.summary.dto.JobInfoDto;
import com.company.product.api.services.job.summary.dto.ListJobSavepointsResponse;
import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.summary.facade.JobSummaryServiceException;
import com.company.product.services.job.summary.facade.integration.dto.SourceObjectCountDto;
import com.company.product.services.job.summary.facade.util.GetMarkedComponentsInfoResponse;
import com.company.product.services.job.summary.facade.util.SummaryContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What the job summary needs to know from a platform about its jobs.
 */
public interface JobSummaryIntegration {

    /**
     * Fills the platform's part of the job's summary.
     */
    void collect(Job job, JobInfoDto dto, SummaryContext context) throws JobSummaryServiceException;

    /**
     * The summary of a container, a resource or an execution step, as the platform shows it.
     */
    Object getSummaryInfo(String containerVid, String resourceVid, String jeStepVid) throws JobSummaryServiceException;

    ListJobSavepointsResponse.JobObjectInfo collectJobObjectInfo(Identifiable sourceItem);

    SourceObjectCountDto getSourceObjectCount(Job job);

    /**
     * Records in the context the transporters the job used (those of the run when given).
     */
    void collectUsedTransporters(Job job, SummaryContext context, JobExecution run) throws JobSummaryServiceException;

    /**
     * Whether the job's targets have a size allocated apart from the data stored.
     */
    boolean hasAllocatedSize(Job job);

    /**
     * Storages the jobs use that are not backup repositories.
     */
    Collection<StorageInfoDto> collectCustomStorages(List<Job> jobs) throws JobSummaryServiceException;

    /**
     * Backups the jobs make that the repositories do not count, by source type.
     */
    Map<ApiConstants.BACKUP_OBJECT_SOURCE_TYPE, Integer> countCustomBackups(List<Job> jobs) throws JobSummaryServiceException;

    /**
     * The kind of the object's source item, as the summary names it.
     */
    String getSourceType(SourceObject sourceObject);

    boolean supportsJobSpeedForReplicationJob();

    /**
     * Whether the target transporters of the two jobs allow merging them.
     */
    boolean canMergeTargetTransporters(Job sourceJob, Job targetJob);

    /**
     * The disks of the item (or of its savepoint) and their size.
     */
    GetMarkedComponentsInfoResponse collectComponentsInfo(String vid, String sourceVid, String targetVid, String savepointVid, Job.TYPE jobType,
                                                          BackupObject.SOURCE_TYPE sourceType);
}
