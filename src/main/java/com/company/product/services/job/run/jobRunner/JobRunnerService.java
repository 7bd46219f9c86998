/*
 * Runs one job on the calling thread and lets other threads stop it, post messages to it or read
 * its live state. start looks up the JobRunStrategy registered for the job's type and hypervisor
 * type, asks it for main-run and post-run actions, and weighs them to split the progress range. It
 * then runs the main-run actions in order, with stop checks and retries, and after them every
 * post-run action. Pre-run and post-run execution step records track the state and progress of the
 * two phases. The run's JobRunContext is kept in contexts, keyed by the running thread's id, from
 * its creation until start's finally block. stop, postMessage and the live getters find the
 * context by that thread's id and synchronize on contexts, which serializes them with start's own
 * stop checks.
 */
package com.company.product.services.job.run.jobRunner;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.ict.utility.IctJobRunChangeTracker;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.JobProcessExecutionStepService;
import com.company.product.services.job.jobExecution.JobProcessExecutionStepServiceException;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.call.ReportStepProgressRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionPartialStoppingEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionPostingMessageEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppingEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.call.GetTotalWorkflowWeightResponse;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionRequest;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionResponse;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.SetJobProgress;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.events.JobActionFailedEvent;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.RunExecutionSteps;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Runs jobs by executing their main run and post run actions.
 *
 */
@Service
public class JobRunnerService {

    /**
     * A single logger shared by every run: start sets its log prefix and job info, and resets both
     * in its finally block, while stop sets and resets job info around its own logging.
     */
    @Autowired @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Registered by start once the run context exists, and unregistered in start's finally block.
     */
    @Autowired
    private IctJobRunChangeTracker ictJobRunChangeTracker;

    /**
     * Used only by runStopSequence, to cancel the job's waiting transporter load requests,
     * optionally filtered by job object ids.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * stop and postMessage run their work through runAsNoException under the running job's account
     * info from the context.
     */
    @Autowired
    private RunAsService runAsService;

    /**
     * Receives execution progress reports built from the run statistics by
     * reportExecutionProgress.
     */
    @Autowired
    private JobExecutionService jobExecutionService;

    /**
     * Read once per start, for the retry count and the retry interval of main-run actions.
     */
    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Describes the job's type and hypervisor type for the stop, message and schedule-limit
     * events.
     */
    @Autowired
    protected EventRenderingService eventRenderingService;

    /**
     * Creates, updates and finishes the pre-run and post-run execution step records and their
     * logical steps.
     */
    @Autowired
    private JobProcessExecutionStepService jobProcessExecutionStepService;

    /**
     * Unlocks leftover recovery device locks after a run, in releaseRecoveryDeviceLocks.
     */
    @Autowired
    private LockService lockService;

    /**
     * Keyed by createKey(jobType, hvType), with one strategy per key. The map is synchronized, and
     * register also locks it across containsKey and put, so the duplicate check and the insert
     * happen as one step.
     */
    private final Map<String, JobRunStrategy> jobStrategyMap=Collections.synchronizedMap(new HashMap<>());

    /**
     * Uses the same key format as jobStrategyMap and is handed as-is to every action request built
     * in the two invoke methods.
     */
    private final Map<String, JobObjectRunStrategy> jobObjectStrategyMap=Collections.synchronizedMap(new HashMap<>());

    /**
     * Holds one item strategy per site recovery action type; the register overload rejects a
     * second one for the same type.
     */
    private final Map<SiteRecoveryAction.TYPE, SiteRecoveryActionItemRunStrategy> siteRecoveryActionItemStrategyMap=Collections.synchronizedMap(new HashMap<>());

    /**
     * Holds one action strategy per site recovery action type; registerAction rejects a second one
     * for the same type.
     */
    private final Map<SiteRecoveryAction.TYPE, SiteRecoveryActionRunStrategy> siteRecoveryActionStrategyMap=Collections.synchronizedMap(new HashMap<>());

    /**
     * Maps the id of a thread running start to its JobRunContext. Every read-modify sequence on it
     * locks the map itself, which also makes stop, postMessage and the stop checks in start
     * mutually exclusive.
     */
    private final Map<Long, JobRunContext> contexts=Collections.synchronizedMap(new HashMap<>());

    /**
     * Joins the two enum names with an underscore, so job type A and hypervisor type B give the
     * key "A_B". Both register overloads and the lookups in start and postMessage must build keys
     * this way.
     */
    private static String createKey(Job.TYPE jobType, CommonConstants.HvType hvType) {
        return jobType.toString()+"_"+hvType.toString();
    }

    /**
     * Throws FeatureNotSupportedException when a job object strategy is already registered for the
     * key, so the first registration stays in place.
     */
    public void register(Job.TYPE jobType, CommonConstants.HvType hvType, JobObjectRunStrategy strategy) {
        synchronized (jobObjectStrategyMap) {
            String key=createKey(jobType, hvType);

            if (jobObjectStrategyMap.containsKey(key)) {
                throw new FeatureNotSupportedException(); //strategy already defined
            }

            jobObjectStrategyMap.put(key, strategy);
        }
    }

    /**
     * Same duplicate rule as the other registrations, keyed by the action type alone.
     */
    public void register(SiteRecoveryAction.TYPE actionType, SiteRecoveryActionItemRunStrategy strategy) {
        synchronized (siteRecoveryActionItemStrategyMap) {
            if (siteRecoveryActionItemStrategyMap.containsKey(actionType)) {
                throw new FeatureNotSupportedException(); //strategy already defined
            }

            siteRecoveryActionItemStrategyMap.put(actionType, strategy);
        }
    }

    /**
     * Throws FeatureNotSupportedException rather than returning null when no item strategy is
     * registered for the type.
     */
    public SiteRecoveryActionItemRunStrategy getSiteRecoveryActionItemRunStrategy(SiteRecoveryAction.TYPE actionType) {
        synchronized (siteRecoveryActionItemStrategyMap) {
            if (!siteRecoveryActionItemStrategyMap.containsKey(actionType)) {
                throw new FeatureNotSupportedException(); //no such strategy defined
            }

            return siteRecoveryActionItemStrategyMap.get(actionType);
        }
    }

    /**
     * Rejects a second action strategy for the same type with FeatureNotSupportedException.
     */
    public void registerAction(SiteRecoveryAction.TYPE actionType, SiteRecoveryActionRunStrategy strategy) {
        synchronized (siteRecoveryActionStrategyMap) {
            if (siteRecoveryActionStrategyMap.containsKey(actionType)) {
                throw new FeatureNotSupportedException(); //strategy already defined
            }

            siteRecoveryActionStrategyMap.put(actionType, strategy);
        }
    }

    /**
     * Throws FeatureNotSupportedException when the type has no registered action strategy.
     */
    public SiteRecoveryActionRunStrategy getSiteRecoveryActionRunStrategy(SiteRecoveryAction.TYPE actionType) {
        synchronized (siteRecoveryActionStrategyMap) {
            if (!siteRecoveryActionStrategyMap.containsKey(actionType)) {
                throw new FeatureNotSupportedException(); //no such strategy defined
            }

            return siteRecoveryActionStrategyMap.get(actionType);
        }
    }

    /**
     * The strategy registered here is the one start and postMessage look up for jobs with this
     * type and hypervisor type.
     */
    public void register(Job.TYPE jobType, CommonConstants.HvType hvType, JobRunStrategy strategy) {
        synchronized (jobStrategyMap) {
            String key=createKey(jobType, hvType);

            if (jobStrategyMap.containsKey(key)) {
                throw new FeatureNotSupportedException(); //strategy already defined
            }

            jobStrategyMap.put(key, strategy);
        }
    }

    /**
     * Returns the data items to update, as collected by the post-run actions on the context. It
     * throws JobRunnerException when the deadline has already passed, before any context is
     * registered.
     */
    public StartJobExecutionResponse start(StartJobExecutionRequest request) throws JobRunnerException {
        // Captured first because the finally block, stop and postMessage all use this id as the
        // contexts key.
        long threadId=Thread.currentThread().threadId();

        try {
            JobExecution jobExecution=gr.reattach(request.getJobExecution());

            Job job=jobExecution.getJob();
            // The log prefix and job info are set before any logging, so every later message of
            // this run carries them until the finally block resets them.
            alerter.setLogPrefix(Options.prefixedBy(job));
            alerter.setJobInfo(EventJobInfo.create(job.getId()).setInitiatedByUserId(request.getInitiatedByUserId()));
            alerter.l7info("services.jobrunner.job.run.start");

            // A deadline equal to now counts as expired, because isAfterNow is false for it; a
            // null deadline skips the check. When this throws, the finally block finds no context
            // for the thread, so releaseRecoveryDeviceLocks returns at once.
            if (request.getDeadline()!=null && !request.getDeadline().isAfterNow()) {
                throw new JobRunnerException(Lang.get("services.jobrunner.job.run.expired.schedule"));
            }

            printJobInfo(job);

            // Schedule properties are loaded only when the request names a schedule id; otherwise
            // the context gets null.
            JobScheduleProperties jobSchedule=request.getJobScheduleId()==null ? null : gr.get(JobScheduleProperties.class, request.getJobScheduleId());
            JobRunContext jobRunContext;

            // The context is built and published under the contexts lock, so a stop or message
            // arriving from another thread sees either no context or a complete one.
            synchronized (contexts) {
                jobRunContext=new JobRunContext(job, jobExecution, DatetimeUtils.getCurrentDatetime(), request.getDeadline(), request.getScheduled(), jobSchedule, BasicAccountInfo.createSystem(), BasicAccountInfo.create(request.getInitiatedByUserId()), alerter);
                contexts.put(threadId, jobRunContext);
            }

            ictJobRunChangeTracker.register();

            // The lookup uses the same key format as register.
            JobRunStrategy jobRunStrategy=jobStrategyMap.get(createKey(job.getType(), job.getHvType()));
            GetJobActionsResponse getJobActionsResponse=jobRunStrategy.getJobActions(jobRunContext);
            List<? extends SupportsMainRun> mainRunActions=getJobActionsResponse.getMainRunActions();
            List<? extends SupportsPostRun> postRunActions=getJobActionsResponse.getPostRunActions();

            int progress=0;
            // A null barrier means every action is weighed, so the spans cover the whole workflow.
            GetTotalWorkflowWeightResponse weightHolder=getTotalWorkflowWeight(mainRunActions, postRunActions, null, jobRunContext);
            printWorkflow(mainRunActions, postRunActions, weightHolder);
            // Reports 0 before any action runs, so the execution shows progress from the start.
            reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);

            //load how many times we are going to retry every job action (given that it can be retried)
            int maxRetryCount=0;
            // Both retry values stay at 0 when the settings service fails, which leaves each
            // main-run action with a single attempt.
            int retryIntervalMinutes=0;
            // Sent as the run count with every pre-run and post-run step report made by this
            // method.
            int runCount=1;

            try {
                // The retry count is clamped to 0..10, so a stored "15" gives 10 and "-3" gives 0.
                // The interval is used as stored, in minutes.
                List<String> settings=settingsService.getValues("system.job.run.retry.count", "system.job.run.retry.interval");
                maxRetryCount=Math.max(0, Math.min(10, Integer.parseInt(settings.get(0))));
                retryIntervalMinutes=Integer.parseInt(settings.get(1));
            } catch (SettingServiceException e) {
                alerter.error(e);
            }

            // For example, an interval of 5 minutes gives 300000 ms between attempts.
            long retryInMs=TimeUnit.MINUTES.toMillis(retryIntervalMinutes);

            //insert a logical record of the execution steps for the pre run
            JobProcessExecutionStep preRun = null;

            // Insert a logical record of the execution steps for the post run
            JobProcessExecutionStep postRun = null;

            try {
                // Both records are created in one call. If it fails, both stay null, and the
                // reporting helpers in this class return early on a null step.
                ImmutablePair<JobProcessExecutionStep, JobProcessExecutionStep> preAndPostJobRun = jobProcessExecutionStepService.createPreAndPostRunJob(jobExecution);
                preRun = preAndPostJobRun.getOne();
                postRun = preAndPostJobRun.getTwo();
            } catch (JobProcessExecutionStepServiceException e) {
                alerter.error(e);
            }

            // Cleared by a FAILED, FAILED_CRITICALLY or STOPPED main-run result, which ends the
            // main-run loop after that action's bookkeeping.
            boolean canContinueJobActionFlow=true;
            // A 1-based position of the current action, passed with the action total to
            // JobUtils.calculateProgress.
            double jobActionIndex=1;
            int preRunActionsTotal=mainRunActions.size();
            // Marks the pre-run step RUNNING and gives it the current time as its start time.
            reportStepProgress(preRun, JobProcessExecutionStep.STATE.RUNNING, null, DatetimeUtils.getCurrentDatetime(), runCount);
            // Starts as SUCCEEDED, and each failure or stop overwrites it, so the last one
            // assigned decides the step's final state.
            JobProcessExecutionStep.STATE preRunState = JobProcessExecutionStep.STATE.SUCCEEDED;
            // Becomes true once the pre-run step has been finished at the RunExecutionSteps
            // action, so it is not finished a second time after the loop.
            boolean isPreRunStepFinished = false;

            for (SupportsMainRun jobAction : mainRunActions) {
                // Checked before each action under the contexts lock. isStopped may itself stop
                // the job when the schedule end time has passed.
                synchronized (contexts) {
                    if (isStopped(jobRunContext)) {
                        preRunState = JobProcessExecutionStep.STATE.STOPPED;
                        jobRunContext.getJobRunStatistics().reportJobMainRunStopped();
                        break;
                    }
                }

                // Progress is kept in hundredths of a percent, as the logging divides it by 100.
                // For example, progress 2500 with a span of 1000 gives maxProgress 3500, which is
                // logged as 35.0.
                int maxProgress=progress+weightHolder.getProgressSpanMainRun(jobAction);

                // This compares the exact class, so subclasses do not match. The pre-run step is
                // closed with the state gathered so far, before RunExecutionSteps itself runs.
                if (jobAction.getClass() == RunExecutionSteps.class) {
                    isPreRunStepFinished = true;
                    jobProcessExecutionStepService.finishJobProcessExecutionStep(preRun, preRunState);
                }

                // Runs the action with retries. Exceptions come back as a FAILED response rather
                // than being thrown.
                RunJobActionResponse response=invokeJobMainRunAction(jobAction, jobRunContext, jobExecution, progress, maxProgress, maxRetryCount, retryInMs, preRun);
                // Progress moves to the planned end of the action's span, whatever the action
                // itself reported.
                progress=maxProgress;
                reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);
                JobProcessLogicalStep.STATE finalLogicalState;

                // In the main run, FAILED and FAILED_CRITICALLY both record a job failure, raise
                // an alarm and end the flow. FAILED_AND_CONTINUE only marks the step and the
                // logical step failed, then goes on to the next action.
                switch (response.getResult()) {
                    case OK -> finalLogicalState = JobProcessLogicalStep.STATE.SUCCEEDED;
                    case SKIPPED -> finalLogicalState = JobProcessLogicalStep.STATE.SKIPPED;
                    case FAILED, FAILED_CRITICALLY -> {
                        preRunState = JobProcessExecutionStep.STATE.FAILED;
                        reportFailedJobAction(job, jobRunContext, jobAction, response.getReason(), true);
                        canContinueJobActionFlow=false;
                        finalLogicalState = JobProcessLogicalStep.STATE.FAILED;
                    }
                    case FAILED_AND_CONTINUE -> {
                        preRunState = JobProcessExecutionStep.STATE.FAILED;
                        finalLogicalState = JobProcessLogicalStep.STATE.FAILED;
                    }
                    // A stop returned by the action is recorded in the statistics under the
                    // action's simple class name and ends the flow.
                    case STOPPED -> {
                        preRunState = JobProcessExecutionStep.STATE.STOPPED;
                        jobRunContext.getJobRunStatistics().reportJobActionStop(CommonUtils.resolveClass(jobAction).getSimpleName());
                        canContinueJobActionFlow = false;
                        finalLogicalState = JobProcessLogicalStep.STATE.STOPPED;
                    }
                    default -> throw new FeatureNotSupportedException("unsupported job action result: "+response.getResult());
                }

                // The logical step is closed with the mapped state, even for the action that ended
                // the flow.
                finishLogicalStepRun(jobAction.getMainJobProcessLogicalStep(), finalLogicalState, preRun);

                // A SetJobProgress action replaces the accumulated progress with its own value;
                // later spans are added on top of that value.
                if (jobAction.getClass() == SetJobProgress.class) {
                    progress=((SetJobProgress)jobAction).getNewProgress();
                    setJobProgress(jobExecution, jobRunContext, mainRunActions, postRunActions, (SetJobProgress)jobAction);
                }

                // For example, after the 2nd of 4 actions this sends calculateProgress(2, 4), and
                // the index then moves to 3.
                reportStepProgress(preRun, JobUtils.calculateProgress(jobActionIndex, preRunActionsTotal), runCount);
                jobActionIndex++;

                // The break comes after the state, progress and logical-step updates, so the
                // action that ended the flow is still fully reported.
                if (!canContinueJobActionFlow) { break; }
            }

            // This runs only when no RunExecutionSteps action was reached. On failure, the
            // remaining non-terminal logical steps are skipped before the step is finished.
            if (!isPreRunStepFinished) {
                if (preRunState == JobProcessExecutionStep.STATE.FAILED) {
                    jobProcessExecutionStepService.skipNonTerminalLogicalSteps(preRun);
                }

                jobProcessExecutionStepService.finishJobProcessExecutionStep(preRun, preRunState);
            }

            // Both flags are read once, after the main run, so post-run results do not change
            // them. jobFailed is true when the statistics hold any failed action, such as those
            // recorded with failJob true in the main run.
            boolean jobStopped=jobRunContext.isStopped();
            boolean jobFailed=!jobRunContext.getJobRunStatistics().getFailedJobActions().isEmpty();
            jobActionIndex = 1; //reset for the second cycle
            JobProcessExecutionStep.STATE postRunState = JobProcessExecutionStep.STATE.SUCCEEDED;
            int postRunActionsTotal=postRunActions.size();
            // The post-run step is marked RUNNING even when the job was stopped or failed, because
            // every post-run action still runs.
            reportStepProgress(postRun, JobProcessExecutionStep.STATE.RUNNING, null, DatetimeUtils.getCurrentDatetime(), runCount);

            // This loop has no stop check or break, so every post-run action is invoked, each
            // exactly once.
            for (SupportsPostRun jobAction : postRunActions) {
                int maxProgress=progress+weightHolder.getProgressSpanPostRun(jobAction);
                RunJobActionResponse response=invokeJobPostRunAction(jobAction, jobRunContext, jobExecution, progress, maxProgress, postRun);
                progress=maxProgress;
                reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);
                JobProcessLogicalStep.STATE finalLogicalState;

                // In the post run, FAILED only raises an alarm, while FAILED_CRITICALLY also
                // records a job failure in the statistics. Both mark the post-run step failed.
                switch (response.getResult()) {
                    case OK -> finalLogicalState = JobProcessLogicalStep.STATE.SUCCEEDED;
                    case SKIPPED -> finalLogicalState = JobProcessLogicalStep.STATE.SKIPPED;
                    case FAILED -> {
                        finalLogicalState = JobProcessLogicalStep.STATE.FAILED;
                        reportFailedJobAction(job, jobRunContext, jobAction, response.getReason(), false);
                        postRunState = JobProcessExecutionStep.STATE.FAILED;
                    }
                    case FAILED_CRITICALLY -> {
                        finalLogicalState = JobProcessLogicalStep.STATE.FAILED;
                        reportFailedJobAction(job, jobRunContext, jobAction, response.getReason(), true);
                        postRunState = JobProcessExecutionStep.STATE.FAILED;
                    }
                    case FAILED_AND_CONTINUE -> {
                        finalLogicalState = JobProcessLogicalStep.STATE.FAILED;
                        postRunState = JobProcessExecutionStep.STATE.FAILED;
                    }
                    case STOPPED -> {
                        finalLogicalState = JobProcessLogicalStep.STATE.STOPPED;
                        postRunState = JobProcessExecutionStep.STATE.STOPPED;
                    }
                    default -> throw new FeatureNotSupportedException("unsupported job action result: "+response.getResult());
                }

                //override the action result if the job has failed or was stopped
                if (jobFailed) {
                    // A failed main run takes precedence over a stop. For example, an OK post-run
                    // result after a failed main run is recorded as SKIPPED, and the post-run step
                    // ends SKIPPED.
                    finalLogicalState = JobProcessLogicalStep.STATE.SKIPPED;
                    postRunState = JobProcessExecutionStep.STATE.SKIPPED;
                } else if (jobStopped) {
                    finalLogicalState = JobProcessLogicalStep.STATE.STOPPED;
                    postRunState = JobProcessExecutionStep.STATE.STOPPED;
                }

                // A post-run SetJobProgress action overrides the accumulated progress in the same
                // way as in the main run.
                if (jobAction.getClass() == SetJobProgress.class) {
                    progress=((SetJobProgress)jobAction).getNewProgress();
                    setJobProgress(jobExecution, jobRunContext, mainRunActions, postRunActions, (SetJobProgress)jobAction);
                }

                jobActionIndex++;
                // Closes the action's post-run logical step with the state chosen after the
                // override.
                finishLogicalStepRun(jobAction.getPostJobProcessLogicalStep(), finalLogicalState, postRun);
                reportStepProgress(postRun, JobUtils.calculateProgress(jobActionIndex, postRunActionsTotal), runCount);
            }

            // After a failed main run, any post-run logical steps still not terminal are skipped
            // before the step is closed.
            if (jobFailed) {
                jobProcessExecutionStepService.skipNonTerminalLogicalSteps(postRun);
            }

            // The post-run step gets the last state assigned in the loop, or SUCCEEDED when there
            // were no post-run actions.
            jobProcessExecutionStepService.finishJobProcessExecutionStep(postRun, postRunState);
            // The items to update come from the context's post-run action state, filled by the
            // actions during the run.
            return new StartJobExecutionResponse(jobRunContext.getPostRunActions().getDiToUpdate());
        } finally {
            // always release leftover recovery device locks and clear recovery eject targets
            releaseRecoveryDeviceLocks(contexts.get(threadId));

            // Called in every case, including when start threw before its register call.
            ictJobRunChangeTracker.unregister();

            // Once the entry is removed, stop and postMessage for this thread log that no job is
            // running and return false.
            synchronized (contexts) {
                contexts.remove(threadId);
            }

            // Resetting the prefix and job info keeps later log messages from other work on this
            // thread free of this job's tags.
            alerter.l7info("services.jobrunner.job.run.done");
            alerter.resetLogPrefix();
            alerter.resetJobInfo();
        }
    }

    /**
     * Does nothing when there is no context or no tape cartridge state. Any error from unlocking
     * is only logged, so the rest of start's finally block still runs, and the eject targets are
     * cleared even when unlocking fails.
     */
    private void releaseRecoveryDeviceLocks(JobRunContext context) {
        if (context==null) {
            return;
        }

        // The state is present only if some action stored it in the context during the run.
        TapeCartridgeExecutionOrderState state=context.getActionState(TapeCartridgeExecutionOrderState.class);

        if (state==null) {
            return;
        }

        try {
            // release any leftover recovery device locks
            List<LockResult> recoveryLocks=state.drainRecoveryDeviceLocks();

            // Draining empties the state's lock list, so these locks are handed to the lock
            // service at most once; an empty list skips the call.
            if (!recoveryLocks.isEmpty()) {
                lockService.unlock(recoveryLocks);
            }
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            state.clearRecoveryEjectTargets();
        }
    }

    /**
     * failJob decides whether the failure is counted in the statistics, which start later reads to
     * set jobFailed. The JobActionFailedEvent alarm is raised either way.
     */
    private void reportFailedJobAction(Job job, JobRunContext jobRunContext, Object jobAction, Object reason, boolean failJob) {
        String actionName=CommonUtils.resolveClass(jobAction).getSimpleName();

        if (failJob) {
            jobRunContext.getJobRunStatistics().reportJobActionFailure(actionName);
        }

        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobActionFailedEvent(job, actionName, reason));
    }

    /**
     * Reports the new progress and weighs the actions that follow this one again, with it as the
     * barrier. It logs the override as a percentage, so 5000 is logged as 50.0.
     */
    private void setJobProgress(JobExecution jobExecution, JobRunContext jobRunContext, List<? extends SupportsMainRun> mainRunActions, List<? extends SupportsPostRun> postRunActions, SetJobProgress jobAction) {
        int progress=jobAction.getNewProgress();
        reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), progress);
        getTotalWorkflowWeight(mainRunActions, postRunActions, jobAction, jobRunContext);
        alerter.l7info("services.jobrunner.job.run.progress.override", progress/100f);
    }

    /**
     * Logs the job options and, for site recovery jobs, the site recovery actions.
     */
    private void printJobInfo(Job job) {
        // Any exception while reading or logging the job is only logged, so a failing dump never
        // stops the run.
        try {
            gr.read(() -> {
                Job localJob=gr.reattach(job);
                alerter.l7info("services.jobrunner.job.run.options.dump", localJob.getJobOptions().toString());

                if (localJob.isSiteRecovery()) {
                    alerter.l7info("services.jobrunner.job.run.site.recovery.actions.dump", RenderingUtils.prettyList(localJob.getActions()));
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Sums run weights in main-run order, then post-run order. With a barrier, every action up to
     * and including it is skipped across both lists. For example, main [A=10, B=20, C=30] and post
     * [D=5] give 65 without a barrier and 35 with barrier B. An action that is weighed and then
     * met again throws FeatureNotSupportedException; repeats among the skipped actions are not
     * detected.
     */
    private GetTotalWorkflowWeightResponse getTotalWorkflowWeight(List<? extends SupportsMainRun> mainRunActions, List<? extends SupportsPostRun> postRunActions, @N JobAction barrierAction, JobRunContext jobRunContext) {
        int totalWeight=0;
        Map<SupportsMainRun, Integer> mainRunActionWeight=new HashMap<>(mainRunActions.size());
        Map<SupportsPostRun, Integer> postRunActionWeight=new HashMap<>(postRunActions.size());
        boolean barrierActionFound=barrierAction==null;

        for (SupportsMainRun action : mainRunActions) {
            if (mainRunActionWeight.containsKey(action)) {
                throw new FeatureNotSupportedException("the action can only be present once in the workflow");
            }

            if (!barrierActionFound) {
                if (barrierAction==action) {
                    barrierActionFound=true;
                }

                continue;
            }

            int weight=action.getRunWeight(jobRunContext);
            mainRunActionWeight.put(action, weight);
            totalWeight+=weight;
        }

        for (SupportsPostRun action : postRunActions) {
            if (postRunActionWeight.containsKey(action)) {
                throw new FeatureNotSupportedException("the action can only be present once in the workflow");
            }

            if (!barrierActionFound) {
                if (barrierAction==action) {
                    barrierActionFound=true;
                }

                continue;
            }

            int weight=action.getPostRunWeight(jobRunContext);
            postRunActionWeight.put(action, weight);
            totalWeight+=weight;
        }

        return new GetTotalWorkflowWeightResponse(totalWeight, mainRunActionWeight, postRunActionWeight);
    }

    /**
     * Builds a snapshot of the statistics and sends it with the given progress. Any exception is
     * only logged, since this also runs from action progress listeners in the middle of an action.
     */
    private void reportExecutionProgress(JobExecution jobExecution, JobRunStatistics jobRunStatistics, int progress) {
        try {
            Map<JobExecutionStep.STATE, Integer> states = jobRunStatistics.getStepStates();
            Set<Long> usedSourceTransporters = jobRunStatistics.getUsedSourceTransporters();
            Set<Long> usedTargetTransporters = jobRunStatistics.getUsedTargetTransporters();

            ReportExecutionProgressRequest requestExecution = new ReportExecutionProgressRequest()
                .setJobExecution(jobExecution)
                .setPlannedJobObjects(jobRunStatistics.getPlannedJobObjectCount())
                .setDataTransferred(jobRunStatistics.getTotalDataCopied())
                .setDataTransferredUncompressed(jobRunStatistics.getTotalDataCopiedUncompressed())
                .setStates(states)
                .setUsedSourceTransporters(usedSourceTransporters)
                .setUsedTargetTransporters(usedTargetTransporters)
                .setProgress(progress);

            jobExecutionService.reportExecutionProgress(requestExecution);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Returns true when the given thread has a running job. It records who stopped it, with null
     * when the current account cannot be resolved. A repeated stop only logs, with no new event,
     * but still runs the stop sequence, so SPECIFIC stops keep adding source VIDs. The whole call
     * holds the contexts lock.
     */
    public boolean stop(Thread thread, JobRunTask.STOP_TYPE stopType, @N String[] sourceVids, JobRunTask.STOP_REASON reason, I18nKey reasonDescription) {
        boolean result=false;

        synchronized (contexts) {
            long threadId=thread.threadId();
            JobRunContext context=contexts.get(threadId);

            if (context!=null) {
                Job job = context.getJob();
                BasicAccountInfo initiatedByInfo = context.getInitiatedByInfo();
                // The initiator may be absent, in which case the event job info carries a null
                // user id.
                Long initiatedByUserId = initiatedByInfo != null ? initiatedByInfo.getUserId() : null;

                BasicAccountInfo currentAccountInfo=null;
                try {
                    currentAccountInfo=BasicAccountInfo.createCurrent();
                } catch (Exception e) {
                    alerter.error(e);
                }
                context.setStoppedByInfo(currentAccountInfo);

                // The stop is logged and carried out under the running job's own account, taken
                // from the context.
                runAsService.runAsNoException(() -> {
                    try {
                        alerter.setJobInfo(EventJobInfo.create(job.getId()).setInitiatedByUserId(initiatedByUserId));

                        if (context.isStopped()) {
                            alerter.l7info(Options.prefixedBy(context.getJob()), "services.jobrunner.job.run.stop.received1", stopType, StringUtils.join(sourceVids, ","));
                        } else {
                            alerter.l7info(Options.prefixedBy(context.getJob()), "services.jobrunner.job.run.stop.received2", stopType, reason, StringUtils.join(sourceVids, ","));
                            createEventOnStopSignal(stopType, context, reason, reasonDescription);
                        }

                        // A stop request reaches runStopSequence whether or not the job was
                        // already stopped, unlike the event, which is raised only on the first
                        // one.
                        runStopSequence(context, stopType, sourceVids, reason);
                    } finally {
                        alerter.resetJobInfo();
                    }
                }, context.getAccountInfo());

                result=true;
            } else {
                // No context means the thread is not inside start, for example because the run has
                // already finished; the caller then gets false.
                alerter.l7info("services.jobrunner.job.run.stop.received3", threadId);
            }
        }

        return result;
    }

    /**
     * An ALL stop raises a JobExecutionStoppingEvent, and a SPECIFIC stop a
     * JobExecutionPartialStoppingEvent. Both carry the reason description and the job type
     * descriptor.
     */
    private void createEventOnStopSignal(JobRunTask.STOP_TYPE stopType, JobRunContext context, JobRunTask.STOP_REASON reason, I18nKey reasonDescription) {
        Job job=context.getJob();

        JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
        AbstractJobEvent event = switch (stopType) {
            case ALL -> new JobExecutionStoppingEvent(job, reasonDescription, descriptor);
            case SPECIFIC -> new JobExecutionPartialStoppingEvent(job, reasonDescription, descriptor);
        };

        alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, event);
    }

    /**
     * Returns true when the thread has a running job. The message is logged and raised as an
     * event, then passed first to the job's strategy and then to the current action, if there is
     * one. This holds the contexts lock, like stop.
     */
    public boolean postMessage(Thread thread, CommonConstants.JOB_MESSAGE message) {
        boolean result=false;

        synchronized (contexts) {
            long threadId=thread.threadId();
            JobRunContext context=contexts.get(threadId);

            if (context!=null) {
                runAsService.runAsNoException(() -> {
                    Job job=context.getJob();
                    alerter.l7info(Options.prefixedBy(job), "services.jobrunner.job.run.message.received", message);

                    JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
                    alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionPostingMessageEvent(job, String.valueOf(message), descriptor));

                    String jobKey=createKey(job.getType(), job.getHvType());
                    JobRunStrategy jobRunStrategy=jobStrategyMap.get(jobKey);
                    jobRunStrategy.postMessage(context, message);

                    // Between actions the current action is null, so only the strategy receives
                    // the message.
                    JobAction jobAction=context.getCurrentAction();

                    if (jobAction!=null) {
                        jobAction.post(context, message);
                    }
                }, context.getAccountInfo());

                result=true;
            } else {
                alerter.l7info("services.jobrunner.job.run.message.received2", threadId, String.valueOf(message));
            }
        }

        return result;
    }

    /**
     * Returns null when the thread is not running a job; otherwise it returns the statistics
     * object held by the context.
     */
    public JobRunStatistics getLiveJobRunStatistics(Thread thread) {
        synchronized (contexts) {
            long threadId=thread.threadId();
            JobRunContext context=contexts.get(threadId);
            return context!=null ? context.getJobRunStatistics() : null;
        }
    }

    /**
     * Returns the simple class name of the action now running, or null when the thread has no job
     * or is between actions.
     */
    public String getCurrentActionName(Thread thread) {
        synchronized (contexts) {
            long threadId=thread.threadId();
            JobRunContext context=contexts.get(threadId);
            return context!=null && context.getCurrentAction()!=null ? CommonUtils.resolveClass(context.getCurrentAction()).getSimpleName() : null;
        }
    }

    /**
     * Each attempt reports the logical step RUNNING, sets the 0-based run count on the context and
     * runs the action. Only a retryable FAILED result is retried, after waiting retryInMs on the
     * context's sleep lock. A stop seen before or after the wait, or an interrupt, turns the
     * result into STOPPED.
     */
    private RunJobActionResponse invokeJobMainRunAction(SupportsMainRun action, JobRunContext jobRunContext, JobExecution jobExecution, Integer progress, Integer maxProgress, int maxRetryCount, long retryInMs, JobProcessExecutionStep preRun) {
        // The listener forwards every value it reports to reportExecutionProgress for this
        // execution.
        ProgressListener progressListener=ProgressListener.createHighPrecision(progress, maxProgress, reported -> {
            reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), reported);
        });
        RunJobActionRequest request=new RunJobActionRequest()
            .setContext(jobRunContext)
            .setJobObjectStrategyMap(jobObjectStrategyMap)
            .setJobRunListener(new JobRunListener(jobRunContext.getJobExecutionId(), progressListener));

        DateTime start=DatetimeUtils.getCurrentDatetime();

        String targetName=CommonUtils.resolveClass(action).getSimpleName();
        alerter.l7info("services.jobrunner.job.action.run", targetName, progress/100f, maxProgress/100f);
        // Published on the context so stop and postMessage can reach the running action; it is
        // cleared once the action returns.
        jobRunContext.setCurrentAction((JobAction) action);
        RunJobActionResponse response;

        try {
            int runCount = 0; // Initialize retry attempt counter

            // Retry loop: re-runs a retryable failed action up to maxRetryCount times
            do {
                reportJobProcessLogicalStep(preRun, action.getMainJobProcessLogicalStep(), JobProcessLogicalStep.STATE.RUNNING);
                jobRunContext.setCurrentRunCount(runCount);
                response=action.run(request);
                runCount++; // Increment for potential next iteration

                // Stop retrying unless the action failed, may be retried and retries remain
                if (response.getResult()!=JobObjectRunStrategy.ACTION_RESULT.FAILED || !response.getCanRetry() || runCount>maxRetryCount) {
                    // With maxRetryCount 2, attempts run with run counts 0, 1 and 2; after the
                    // third, runCount is 3, which exceeds 2. So at most maxRetryCount+1 attempts
                    // run, and FAILED_CRITICALLY or a non-retryable failure ends after one.
                    break;
                }

                // Don't retry if the job has been stopped
                synchronized (contexts) {
                    // isStopped may also stop the job here when the schedule end time has passed,
                    // which prevents a retry.
                    if (isStopped(jobRunContext)) {
                        response=RunJobActionResponse.stopped();
                        break;
                    }
                }

                // The alarm carries a retry flag and the delay, so the failure is reported as one
                // that will be retried.
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobActionFailedEvent(jobRunContext.getJob(), targetName, response.getReason(), true, retryInMs));

                // The delay is logged in seconds, so 300000 ms is logged as 300, together with the
                // attempts made so far and the maximum.
                alerter.l7info("services.jobrunner.job.run.sleep", retryInMs/1000L, runCount, maxRetryCount);

                // Wait before the next attempt; a global stop wakes up the sleep lock
                try {
                    synchronized (jobRunContext.getSleepLock()) {
                        // wait releases the sleep lock while waiting. A global stop in
                        // runStopSequence calls notifyAll on the same lock, so the wait can end
                        // before retryInMs has passed.
                        jobRunContext.getSleepLock().wait(retryInMs);
                    }
                } catch (InterruptedException e) {
                    // Treat an interrupt as a stop
                    response=RunJobActionResponse.stopped();
                    break;
                }

                // Check again for a stop that arrived during the wait
                synchronized (contexts) {
                    if (isStopped(jobRunContext)) {
                        response=RunJobActionResponse.stopped();
                        break;
                    }
                }
            } while (true);
        } catch (Throwable t) {
            alerter.error(t);
            response=RunJobActionResponse.failed(t);
        }

        // Runs after both the normal and the exception path, so no finished action stays visible
        // to stop, postMessage or getCurrentActionName.
        jobRunContext.setCurrentAction(null);
        DateTime end=DatetimeUtils.getCurrentDatetime();

        // The reason, when present, is rendered through Lang.get; otherwise an empty string is
        // logged.
        alerter.l7info("services.jobrunner.job.action.done", targetName, response.getResult(), Seconds.secondsBetween(start, end).getSeconds(), response.getReason()==null ? "" : Lang.get("common.reason", response.getReason()));
        return response;
    }

    /**
     * A null execution step means step tracking could not be created, and nothing is updated.
     * updateLogicalStep checks again for logical steps and a non-null step, so a FAILED state
     * without them also makes no update.
     */
    private void finishLogicalStepRun(final JobProcessLogicalStep.STEP step, final JobProcessLogicalStep.STATE state, final JobProcessExecutionStep jobExecutionStep) {
        if (jobExecutionStep==null)
        {
            return;
        }

        if ((jobExecutionStep.hasLogicalSteps() && step != null) || state == JobProcessLogicalStep.STATE.FAILED) {
            updateLogicalStep(step, state, jobExecutionStep);
        }
    }

    /**
     * Sends only the progress, with null state and start time.
     */
    private void reportStepProgress(final JobProcessExecutionStep step,  final Integer progress, final int runCount) {
        reportStepProgress(step, null, progress, null, runCount);
    }

    /**
     * Sends only the state, with null progress and start time.
     */
    private void reportStepProgress(final JobProcessExecutionStep step,  final JobProcessExecutionStep.STATE state, final int runCount) {
        reportStepProgress(step, state, null, null, runCount);
    }

    /**
     * Errors from the step service are only logged, so progress reporting never interrupts the
     * run.
     */
    private void reportStepProgress(final JobProcessExecutionStep step, @N final JobProcessExecutionStep.STATE state, @N final Integer progress, @N final DateTime started, final int runCount) {
        if (step == null) {
            return;
        }

        try {
            ReportStepProgressRequest stepRequest = new ReportStepProgressRequest().setJobExecutionStep(step).setProgress(progress).setStarted(started).setState(state).setRunCount(runCount);
            jobProcessExecutionStepService.reportStepProgress(stepRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Unlike the main run, a post-run action gets a single attempt, with no retry and no stop
     * check. Its reason is rendered with Lang.getEnglish.
     */
    private RunJobActionResponse invokeJobPostRunAction(SupportsPostRun action, JobRunContext jobRunContext, JobExecution jobExecution, int progress, int maxProgress, JobProcessExecutionStep postRun) {
        ProgressListener progressListener=ProgressListener.createHighPrecision(progress, maxProgress, reported -> {
            reportExecutionProgress(jobExecution, jobRunContext.getJobRunStatistics(), reported);
        });
        RunJobActionRequest request=new RunJobActionRequest()
            .setContext(jobRunContext)
            .setJobObjectStrategyMap(jobObjectStrategyMap)
            .setJobRunListener(new JobRunListener(jobExecution.getId(), progressListener));

        DateTime start=DatetimeUtils.getCurrentDatetime();

        String targetName=CommonUtils.resolveClass(action).getSimpleName();
        alerter.l7info("services.jobrunner.job.action.cleanup", targetName, progress/100f, maxProgress/100f);
        jobRunContext.setCurrentAction((JobAction) action);
        RunJobActionResponse response;

        try {
            // The logical step is set to RUNNING inside the try, so a failure there is also turned
            // into a FAILED response.
            reportJobProcessLogicalStep(postRun, action.getPostJobProcessLogicalStep(), JobProcessLogicalStep.STATE.RUNNING);
            response=action.postRun(request);
        } catch (Throwable t) {
            alerter.error(t);
            response=RunJobActionResponse.failed(t);
        }

        jobRunContext.setCurrentAction(null);
        DateTime end=DatetimeUtils.getCurrentDatetime();

        alerter.l7info("services.jobrunner.job.action.cleanup.done", targetName, response.getResult(), Seconds.secondsBetween(start, end).getSeconds(), response.getReason()==null ? "" : Lang.getEnglish("common.reason", response.getReason()));
        return response;
    }

    /**
     * ALL stops the whole job. SPECIFIC adds the source VIDs to the context and finds the job
     * objects they cover. If those cover every known execution step, the stop is escalated to a
     * global one. The current action is told the effective stop type, and a global stop wakes a
     * sleeping retry.
     */
    private void runStopSequence(JobRunContext context, JobRunTask.STOP_TYPE stopType, @N String[] sourceVids, JobRunTask.STOP_REASON reason) {
        Set<String> stoppedSourceVids=Collections.emptySet();
        Collection<Long> jobObjectIdList=null;
        boolean runGlobalStop=false;

        switch (stopType) {
            case ALL -> runGlobalStop=true;
            case SPECIFIC -> {
                // The VIDs are added first, so collectStoppedJobObjects matches against this
                // request's VIDs together with earlier ones.
                context.addToStoppedSourceVids(sourceVids);
                stoppedSourceVids=context.getStoppedSourceVids();
                ExecutionStepState executionSteps = context.getActionState(ExecutionStepState.class);

                if (executionSteps == null) {
                    // Without execution step state, no job objects are matched, and the
                    // transporter cancel gets an empty collection rather than null.
                    jobObjectIdList=Collections.emptyList();
                } else {
                    Map<String, ExecutionStepMetadata> liveSteps=executionSteps.getJobObjectToStep();
                    Map<String, ExecutionStepMetadata> steps;
                    // The live map is copied under its own lock, so iteration does not run while
                    // other threads change it.
                    synchronized (liveSteps) { steps=new HashMap<>(liveSteps); }
                    int stepCount=steps.size();
                    StoppedJobObjects stopped=collectStoppedJobObjects(context, steps);
                    jobObjectIdList = stopped.jobObjectIds();

                    // For example, with 3 steps all covered, the stop becomes global. With no
                    // steps at all, a SPECIFIC stop is never escalated.
                    if (stepCount>0 && stopped.coveredStepCount()==stepCount) {
                        runGlobalStop=true;
                        jobObjectIdList=null; // full stop, no filtering needed
                    }
                }
            }
            default -> throw new FeatureNotSupportedException("unsupported stop type: "+stopType);
        }

        if (runGlobalStop) {
            // The stopped flag is set before the action is stopped and the sleeper is woken, so a
            // retry loop that wakes up sees isStopped as true.
            context.setStopped(true, reason);
        }

        JobAction jobAction=context.getCurrentAction();

        if (jobAction!=null) {
            // The action gets ALL when the stop was escalated. The VID set is empty for a direct
            // ALL stop and holds the accumulated VIDs for a SPECIFIC one.
            jobAction.stop(runGlobalStop ? JobRunTask.STOP_TYPE.ALL : JobRunTask.STOP_TYPE.SPECIFIC, stoppedSourceVids);
        }

        if (runGlobalStop) {
            synchronized (context.getSleepLock()) {
                // Wakes any retry wait in invokeJobMainRunAction, which then sees the stop and
                // returns STOPPED.
                context.getSleepLock().notifyAll();
            }
        }

        // A null id collection after a global stop means no filtering by job object.
        transporterService.cancelAllWaitingTransporterLoadRequests(context.getJob(), jobObjectIdList);
    }

    /**
     * Collects the ids of the job objects whose source VM is among the stopped VIDs of the context
     * and counts how many steps they cover. Callers compare coveredStepCount against the step count
     * to decide whether the stop is a full job stop. Does not mark the context as stopped.
     */
    private StoppedJobObjects collectStoppedJobObjects(JobRunContext context, Map<String, ExecutionStepMetadata> jobObjectToStep) {
        Set<String> stoppedSourceVids=context.getStoppedSourceVids();
        Set<Long> jobObjectIdList=new HashSet<>();
        int coveredStepCount=0;

        // Each key is a job object VID, and its id comes from InventoryTypeService.getIdFromVid. A
        // step matches when its source VID, or the initial VID mapped from it, is among the
        // stopped VIDs.
        for (String soVid : jobObjectToStep.keySet()) {
            if (stoppedSourceVids.contains(jobObjectToStep.get(soVid).getSrcInfo().getVid())) {
                jobObjectIdList.add(InventoryTypeService.getIdFromVid(soVid));
                coveredStepCount++;
            } else {
                // The source VM may have a new vid; match it by its initial vid
                String initialSourceVm = context.getNewSourceVidToInitialSourceVidMapping().get(jobObjectToStep.get(soVid).getSrcInfo().getVid());

                // An empty or missing mapping means the source VM kept its VID, so there is
                // nothing more to match.
                if (StringUtils.isNotEmpty(initialSourceVm) && stoppedSourceVids.contains(initialSourceVm)) {
                    jobObjectIdList.add(InventoryTypeService.getIdFromVid(soVid));
                    coveredStepCount++;
                    // Replace the stopped initial vid with the current one
                    context.findAndReplacedStoppedSourceVid(initialSourceVm, jobObjectToStep.get(soVid).getSrcInfo().getVid());
                }
            }
        }

        return new StoppedJobObjects(coveredStepCount, jobObjectIdList);
    }

    /**
     * Holds the number of matched steps and the distinct ids of their job objects.
     */
    private record StoppedJobObjects(int coveredStepCount, Set<Long> jobObjectIds) {}

    /**
     * Returns whether the job is stopped, stopping it first if the schedule end time has been exceeded.
     */
    private boolean isStopped(JobRunContext context) {
        // The schedule limit is checked only while the job is still running, so the schedule stop
        // event is raised at most once.
        if (!context.isStopped()) {
            if (!context.isScheduleEndTimeInLimits()) {
                Job job=context.getJob();
                JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, new JobExecutionStoppingEvent(job, Lang.toKey("services.jobrunner.job.run.schedule"), descriptor));
                // Runs as a global stop with no VIDs and the JOB_SCHEDULE_LIMIT reason.
                runStopSequence(context, JobRunTask.STOP_TYPE.ALL, null, JobRunTask.STOP_REASON.JOB_SCHEDULE_LIMIT);
            }
        }

        return context.isStopped();
    }

    /**
     * Logs one line per action in the form "Name, 12.5%", where a span of 1250 prints as 12.5,
     * with the main-run and post-run lists as separate arguments.
     */
    private void printWorkflow(List<? extends SupportsMainRun> mainRunActions, List<? extends SupportsPostRun> postRunActions, GetTotalWorkflowWeightResponse weightHolder) {
        String mainRun="";
        String postRun="";

        // Log main run actions
        for (SupportsMainRun action : mainRunActions) {
            String targetName=CommonUtils.resolveClass(action).getSimpleName();
            mainRun+=targetName+", "+weightHolder.getProgressSpanMainRun(action)/100f+"%\n";
        }

        // Log post run actions
        for (SupportsPostRun action : postRunActions) {
            String targetName=CommonUtils.resolveClass(action).getSimpleName();
            postRun+=targetName+", "+weightHolder.getProgressSpanPostRun(action)/100f+"%\n";
        }

        // Alert with both main and post run actions
        alerter.l7info("services.jobrunner.job.run.workflow.dump", mainRun, postRun);
    }

    /**
     * Updates the state of a logical step if the execution step has logical steps.
     */
    private void updateLogicalStep(final JobProcessLogicalStep.STEP step, final JobProcessLogicalStep.STATE state, final JobProcessExecutionStep jobExecutionStep) {
        // A null step, a missing record or a record without logical steps leaves nothing to
        // update.
        if (jobExecutionStep == null|| !jobExecutionStep.hasLogicalSteps() || step == null) {
            return;
        }

        jobProcessExecutionStepService.updateLogicalStep(jobExecutionStep, step, state);
    }

    /**
     * Updates the state of a logical step of the given execution step.
     */
    public void reportJobProcessLogicalStep(final JobProcessExecutionStep jobProcessExecutionStep, final JobProcessLogicalStep.STEP step, final JobProcessLogicalStep.STATE state) {
        // Only a null record is skipped. It does not check for logical steps or a null step,
        // unlike updateLogicalStep, and both invoke methods call it at the start of each attempt.
        if (jobProcessExecutionStep == null) {
            return;
        }

        jobProcessExecutionStepService.updateLogicalStep(jobProcessExecutionStep, step, state);
    }
}
