package com.company.product.services.job.management.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Removes a job: its schedules and runs' state go with it, and unless the physical items are kept,
 * the targets it made are removed in a task of their own.
 */
@Component
public class RemoveJobOperation extends AbstractJobManagementOperation {

    @Autowired
    @Lazy
    private JobExecutionService jobExecutionService;

    @Autowired
    @Lazy
    private JobSchedulingService jobSchedulingService;

    @Autowired
    @Lazy
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;

    @Autowired
    @Lazy
    private JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    @Lazy
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Lazy
    private LicensingService licensingService;

    public JobService.REMOVE_JOB_RESULT run(Job job, boolean keepPhysicalItems) throws JobServiceException {
        try {
            if (jobExecutionService.isRunningNow(job)) {
                throw new JobServiceException(Lang.get("services.job.remove.running", job.getName()));
            }
            TaskClosure removeTargets = keepPhysicalItems ? null
                    : jobOperationUtilityService.createRemovalTaskForJobTargets(job, BackupObject.REMOVE_ACTION.REMOVE_JOB);
            TaskClosure removeCustomStates = jobOperationUtilityService.createRemovalTaskForJobCustomStates(job);
            String jobName = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    Job local = gr.reattach(job);
                    jobSchedulingService.remove(local, new ArrayList<>(local.getJobSchedules()));
                    // The details of its site recovery actions go as they go with a removed action (a send-email action's files).
                    for (SiteRecoveryAction action : local.getActions()) {
                        integrationLocatorService.get(JobManagementIntegration.class, action.getHvType())
                                .removeSiteRecoveryActionDetails(action, keepPhysicalItems);
                    }
                    // The history of the job's runs goes with it.
                    gr.getMultipleByAttribute(JobExecutionStep.class, null, "job", local).forEach(gr::remove);
                    for (JobExecution execution : gr.getMultipleByAttribute(JobExecution.class, null, "job", local)) {
                        gr.getMultipleByAttribute(JobProcessExecutionStep.class, null, "jobExecution", execution).forEach(gr::remove);
                        siteRecoveryActionExecutionService.removeByJobExecution(execution);
                        gr.remove(execution);
                    }
                    gr.remove(local);
                    return (T) local.getName();
                }
            });
            // the licensed units that the job used are released
            licensingService.checkJobLicenseCompliance(job.getId());
            if (removeCustomStates != null) {
                taskExecutorService.queue(Lang.get("services.job.remove.custom.states.task", jobName), BasicAccountInfo.createSystem(), removeCustomStates);
            }
            if (removeTargets != null) {
                taskExecutorService.queue(Lang.get("services.job.remove.targets.task", jobName), BasicAccountInfo.createSystem(), removeTargets);
            }
            return JobService.REMOVE_JOB_RESULT.OK;
        } catch (JobServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }
}
