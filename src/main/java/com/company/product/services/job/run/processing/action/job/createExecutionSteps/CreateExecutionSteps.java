/*
 * Builds one waiting execution step for each source object of the running job that still exists in
 * inventory, in the job's resolved execution order, and hands the per-step metadata to later
 * actions. run loads the job execution, clears old source-not-found alarms, then walks the ordered
 * sources. Missing sources raise an alarm or a warning and get no step. For the rest,
 * determineRunType picks RUN, FAIL or SKIP, sometimes by looking at the previous execution's step
 * through getLastExecutionStepWithoutSkipped. The metadata map and step ids are stored in the
 * shared JobRunContext only when at least one source was not counted as deleted.
 */
package com.company.product.services.job.run.processing.action.job.createExecutionSteps;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.events.SourceItemNotFoundRunAlarm;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Create execution steps. For each source object we create its own step.
 */
@Component(CreateExecutionSteps.BEAN_NAME)
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CreateExecutionSteps extends AbstractJobAction implements SupportsMainRun {

    /**
     * Registered under this name with prototype scope, so each lookup of the bean yields a new
     * action instance.
     */
    public static final String BEAN_NAME = "CreateExecutionSteps";

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobService jobService;

    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * All work runs in one writable transaction; any Throwable is caught at the end of the method
     * and returned as a failed response rather than thrown.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext context = request.getContext();
            JobExecution jobExecution = gr.get(JobExecution.class, context.getJobExecutionId());
            Job job = jobExecution.getJob();
            // The count including children is used only as the initial capacity of the map and
            // list below.
            int sourceSize = jobService.getSourceObjectsIncludeChildren(job).size();
            Map<String, ExecutionStepMetadata> jobObjectToStep = new HashMap<>(sourceSize);
            List<Long> executionStepIdList = new ArrayList<>(sourceSize);
            List<SourceObject> orderedList = jobService.resolveExecutionOrder(job);
            // Steps get a WAITING verification state only when the job's verification type is not
            // NONE; otherwise the verification state is null.
            boolean vmVerificationEnabled = job.getJobOptions()
                    .getVmVerificationType() != JobOptions.VM_VERIFICATION_TYPE.NONE;
            String[] sourceVids = jobExecution.getSourceVids();
            // A null set means the execution names no specific sources; determineRunType throws if
            // the run type is SPECIFIC and this is null.
            Set<String> sourceVidsToProcess = (sourceVids == null) ? null : CollectionUtils.set(sourceVids);
            int sourceEmptyCount = 0;

            // Alarms about missing sources from earlier runs are dismissed first, so only sources
            // missing in this run raise a new alarm.
            if (alerter.existNotDismissed(job, SourceItemNotFoundRunAlarm.class)) {
                alerter.dismissAlarmsWithName(SourceItemNotFoundRunAlarm.class);
            }

            for (int i = 0; i < orderedList.size(); i++) {
                SourceObject jo = orderedList.get(i);

                // A null result means the source vid no longer resolves in inventory.
                Identifiable sourceObject = InventoryUtils.get(gr, jo.getSourceVid());

                if (sourceObject == null) {
                    Job.TYPE jobType = job.getType();
                    // Only a source with a removal timestamp, in a recovery, backup copy or
                    // replication job, raises an error alarm and is counted in sourceEmptyCount.
                    // Any other missing source only logs a warning and is not counted.
                    boolean sourceObjectsWasDeletedByUser = jo.getRemoveBoDatetime() != null;

                    if (sourceObjectsWasDeletedByUser && showAlarmWhenSourceIsEmpty(jobType)) {
                        EventConstants.ACTIVITY activity = JobUtils.toEventActivity(jobType, job.getTargetStorageType());
                        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType());
                        alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotFoundRunAlarm(job, jo, descriptor));
                        sourceEmptyCount++;
                    } else {
                        alerter.l7warn(Lang.get("services.jobrunner.job.action.source.not.found", jo.getSourceVid()));
                    }
                    // Missing sources get no step and no metadata entry.
                    continue;
                }

                ExecutionStepMetadata.RUN_TYPE runType = determineRunType(jo, jobExecution.getRunType(), context, sourceVidsToProcess);

                // The step records the job start time from the run statistics and the schedule id,
                // or null when the run has no schedule.
                JobExecutionStep step = jobExecutionStepService.create(job, jobExecution, jo, JobExecutionStep.STATE.WAITING,
                        vmVerificationEnabled ? JobExecutionStep.VERIFICATION_STATE.WAITING : null,
                        request.getContext().getJobRunStatistics().getJobStarted(),
                        context.getJobSchedule() != null ? context.getJobSchedule().getId() : null);

                CommonConstants.HvType sourceHvType;

                // Backup vids take their hypervisor type from the stored backup object; other vids
                // derive it from the type info encoded in the vid.
                if (InventoryTypeService.isBackup(jo.getSourceVid())) {
                    BackupObject backupObject = InventoryUtils.getExisting(gr, jo.getSourceVid());
                    sourceHvType = backupObject.getHvType();
                } else {
                    sourceHvType = InventoryTypeService.getTypeInfoFromVid(jo.getSourceVid()).getHvType();
                }

                // Index i is the position in the full ordered list, including skipped missing
                // sources. If the source at position 1 is missing, the next stored step still gets
                // 2.
                ExecutionStepMetadata metadata = new ExecutionStepMetadata(step.getId(),
                        new SourceObjectInfo(jo.getSourceVid(), sourceObject.getName(), sourceObject.getId(),
                                sourceHvType, jo instanceof ChildJobObject), runType, i);
                jobObjectToStep.put(InventoryTypeService.toVid(jo), metadata);

                executionStepIdList.add(step.getId());
            }

            // Example: three sources, all deleted and alarmed, gives 3 == 3 and a non-retryable
            // failure. If one was only warned about, the count is 2 and the run continues. An
            // empty ordered list also matches, since 0 == 0.
            if (sourceEmptyCount == orderedList.size()) {
                alerter.l7info(Options.prefixedBy(job), "services.jobrunner.job.action.all.source.not.found");
                return RunJobActionResponse.failed(Lang.toKey("services.jobrunner.job.action.all.source.not.found"))
                        .setCanRetry(false);
            }

            // Later actions read the step metadata, keyed by source vid, from this action state.
            context.addActionState(new ExecutionStepState(jobObjectToStep));
            context.getJobRunStatistics().registerSteps(executionStepIdList, JobExecutionStep.STATE.WAITING);

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);

            return RunJobActionResponse.failed(t);
        }
    }

    /**
     * Determines how should be source object processed.
     *
     * @param jo               job source object
     * @param runType          job run type
     * @param context          job context
     * @param sourceVidsToProcess only (<code>null</code> means all)
     * @return run type of the step
     */
    private ExecutionStepMetadata.RUN_TYPE determineRunType(SourceObject jo, JobExecution.RUN_TYPE runType,
                                                            JobRunContext context, @N Set<String> sourceVidsToProcess) throws JobExecutionServiceException {

        // RUN is the default when no rule below applies.
        ExecutionStepMetadata.RUN_TYPE stepRunType = ExecutionStepMetadata.RUN_TYPE.RUN;
        String sourceVid = jo.getSourceVid();

        if (context.isInInitiallyFailedSourceVids(sourceVid)) {
            stepRunType = ExecutionStepMetadata.RUN_TYPE.FAIL;
        }

        // A stopped source is always skipped and the run type switch is not consulted, even if the
        // source also failed initially.
        if (context.isInStoppedSourceVids(sourceVid)) {
            stepRunType = ExecutionStepMetadata.RUN_TYPE.SKIP;
        }
        else {
            switch (runType) {
                // With ALL, the default RUN or the FAIL from an initially failed source is
                // returned as it is.
                case ALL:
                    // keep the run type determined above
                    break;

                case NOT_PROCESSED_ON_LAST_RUN:
                    JobExecutionStep lastStep = getLastExecutionStepWithoutSkipped(jo);

                    // Skips the source when its step in the previous non-skipped execution
                    // succeeded or was skipped. With no such step, the earlier RUN or FAIL
                    // remains.
                    if (lastStep != null && (lastStep.isSucceeded() ||
                            lastStep.getState() == JobExecutionStep.STATE.SKIPPED)) {
                        stepRunType = ExecutionStepMetadata.RUN_TYPE.SKIP;
                    }
                    break;

                case SPECIFIC:
                    if (sourceVidsToProcess == null) {
                        throw new FeatureNotSupportedException("unsupported condition: empty VMs to run");
                    }

                    // Replaces any earlier FAIL. With sources {"a"}, vid "a" gets RUN and vid "b"
                    // gets SKIP.
                    stepRunType = sourceVidsToProcess.contains(sourceVid) ?
                            ExecutionStepMetadata.RUN_TYPE.RUN : ExecutionStepMetadata.RUN_TYPE.SKIP;
                    break;

                default:
                    // Reaches run's catch block and becomes a failed response.
                    throw new FeatureNotSupportedException("unsupported run type: " + runType);
            }
        }

        return stepRunType;
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Constant weight, whatever the context.
        return 1;
    }

    /**
     * Get last execution step that was not skipped.
     *
     * @param sourceObject for which we need last execution step
     * @return step
     */
    private JobExecutionStep getLastExecutionStepWithoutSkipped(SourceObject sourceObject) throws JobExecutionServiceException {
        // The job is reattached before it is used in the queries below.
        Job job = gr.reattach(sourceObject.getJob());

        List<JobExecution> jobExecutions = jobExecutionService.getTwoLastExecutionsWithoutSkipped(job);

        // Fewer or more than two executions means there is no previous run to compare, so the
        // caller keeps its default run type.
        if (jobExecutions.size() != 2) {
            return null;
        }

        // The second of the two returned executions is treated as the previous run.
        JobExecution lastRun = jobExecutions.get(1);

        // Looks up steps of that execution for this source vid; only the first match is used.
        List<JobExecutionStep> steps = gr
                .getMultipleByAttribute(JobExecutionStep.class, null, "sourceVid", sourceObject.getSourceVid(),
                        "jobExecution", lastRun);

        if (steps.isEmpty()) {
            return null;
        }

        return steps.get(0);
    }

    /**
     * Show alarms for special job types only.
     *
     * @param jobType job type
     * @return true if the alarm should be received.
     */
    private boolean showAlarmWhenSourceIsEmpty(Job.TYPE jobType) {
        // Only these three job types raise an alarm for a deleted source; the other types log a
        // warning instead.
        return jobType == Job.TYPE.RECOVERY_VMS || jobType == Job.TYPE.BACKUP_COPY || jobType == Job.TYPE.REPLICATION;
    }

    @Override
    public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
        // Ties this action to the logical step for creating job execution steps.
        return JobProcessLogicalStep.STEP.CREATE_JOB_EXECUTION_STEPS;
    }

}
