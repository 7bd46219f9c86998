/*
 * After a job run, starts a ransomware scan of the backup objects whose savepoints came from this
 * run's execution steps. postRun goes through a series of gates in turn: a stopped run, scanning
 * not enabled for the job's hv type and job type, no malware-detection licence, no execution
 * steps, and no backup objects each end in skipped. After those gates it collects step ids, loads
 * the savepoints that reference them, maps their distinct backup-object ids to vids and sends one
 * request flagged async. Any error is logged and still reported as succeeded, and the weight is
 * always 0.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.ransomware.configuration.core.RansomwareScanConfigurationService;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.run.core.RansomwareScanRunService;
import com.company.product.services.ransomware.run.core.call.RunRansomwareScanRequest;
import com.company.product.services.ransomware.run.core.dto.ShortBackupObjectInfo;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RunRansomwareScanAfterJobRun.BEAN_NAME)
@Scope("prototype")
public class RunRansomwareScanAfterJobRun extends AbstractJobAction
        implements SupportsPostRun {

    public static final String BEAN_NAME = "RunRansomwareScanAfterJobRun";

    @Autowired
    private RansomwareScanRunService ransomwareScanRunService;
    @Autowired
    private RansomwareScanConfigurationService ransomwareScanConfigurationService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Override
    public RunJobActionResponse postRun(final RunJobActionRequest request) {
        try {
            // A stopped run is skipped before any configuration or database lookup.
            if (request.getJobRunListener().getProgressListener().isStopped()) {
                return RunJobActionResponse.skipped();
            }

            final JobRunContext jobRunContext = request.getContext();
            final Job job = jobRunContext.getJob();
            if ((!this.ransomwareScanConfigurationService.isRansomwareScanAfterBackupEnabled(job.getHvType(), job.getType()))) {
                return RunJobActionResponse.skipped();
            }

            // An unlicensed run logs an info message with the job name and skips without error.
            if (!this.ransomwareScanRunService.isMalwareDetectionLicensed()) {
                this.alerter.l7info("services.ransomware.scan.after.backup.skipped.not.licensed", job.getName());
                return RunJobActionResponse.skipped();
            }

            // The execution is loaded by the id held in the run context.
            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            final List<Long> jobExecutionStepIdList = this.jobExecutionStepService
                    .getByJobExecution(jobExecution)
                    .stream()
                    .map(JobExecutionStep::getId)
                    .collect(Collectors.toList());
            // With no steps there are no savepoints to find, and skipping here also avoids
            // building an IN filter over an empty list.
            if (jobExecutionStepIdList.isEmpty()) {
                return RunJobActionResponse.skipped();
            }
            final List<Savepoint> savepointList = getSavepointsByJobExecutionStepIds(jobExecutionStepIdList);
            // Null backup-object ids are dropped and duplicates merged; savepoints with ids 7,
            // null and 7, for example, yield a single entry whose vid is built from 7.
            final List<ShortBackupObjectInfo> shortBackupObjectList = savepointList
                    .stream()
                    .map(Savepoint::getBackupObjectSavepointId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .map(id -> new ShortBackupObjectInfo()
                            .setSourceVid(InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_OBJECT, id)))
                    .collect(Collectors.toList());

            if (shortBackupObjectList.isEmpty()) {
                return RunJobActionResponse.skipped();
            }

            // The savepoint id list is built from every loaded savepoint, including those whose
            // backup-object id was null, so it can be longer than the backup-object list.
            final RunRansomwareScanRequest runRansomwareScanRequest = new RunRansomwareScanRequest()
                    .setScanType(RansomwareScanConfiguration.SCAN_TRIGGER_TYPE.SCAN_AFTER_BACKUP)
                    .setAsync(true)
                    .setJobId(job.getId())
                    .setShortBackupObjectList(shortBackupObjectList)
                    .setSavepointIdsCreatedFromJobRun(savepointList.stream().map(Savepoint::getId).collect(Collectors.toList()));

            ransomwareScanRunService.run(runRansomwareScanRequest);
            return RunJobActionResponse.succeeded();

        } catch (Throwable t) {
            this.alerter.error(t);
            //Do not stop job for scan run errors
            return RunJobActionResponse.succeeded();
        }
    }

    /**
     * Loads every Savepoint whose jobExecutionStepId is in the given list, using a single IN
     * criterion.
     */
    private List<Savepoint> getSavepointsByJobExecutionStepIds(List<Long> jobExecutionStepIdList) {
        final List<FilterCriterion> criteriaList = new ArrayList<>();
        criteriaList.add(FilterCriterion.create("jobExecutionStepId", FilterCriterion.TYPE.IN, jobExecutionStepIdList));
        final ListResult list = gr.getList(Savepoint.class, Filter.create(criteriaList));
        return list.getList();
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        // A weight of 0 is returned whether or not a scan will run.
        return 0;
    }
}
