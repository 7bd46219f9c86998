/*
 * Marks a job execution as started in the main run. In the post run it works out the final state
 * (failed, stopped or succeeded) and a reason text, raises alarms, saves the outcome and sends a
 * finish event. postRun calls analyzeJobExecution, which computes the state inside gr.read, raises
 * item and conversion alarms, writes the finished execution, statistics and job status inside
 * gr.write, and then builds the event from the state just saved. The JobRunContext carries the
 * execution id, run statistics, stop flag and collected action state between these steps. Failures
 * are reported through alerter, so run and postRun never throw.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.job.run.action.jobObject.dataCopy.FullActiveConversionTracker;
import com.company.product.hypervisors.office365.job.run.action.jobObject.events.EventError3131;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.events.JobExecutionFailedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppedEvent;
import com.company.product.services.job.jobExecution.events.JobExecutionSucceededEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.jobStatistics.JobStatisticsService;
import com.company.product.services.job.jobStatistics.call.AddJobRunInfoRequest;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.events.JobEventRestriction;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError433;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A Spring component with prototype scope, so each lookup of the bean gets a new instance. It
 * takes part in both the main run and the post run of a job.
 */
@Component(DeclareJobState.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DeclareJobState extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "DeclareJobState";

    @Autowired
    private JobService jobService;
    @Autowired
    private JobStatisticsService jobStatisticsService;
    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private SiteRecoveryActionExecutionService siteRecoveryActionExecutionService;
    @Autowired
    protected EventRenderingService eventRenderingService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {

            // Loads the execution by its id from the context. Inside one gr.write it starts that
            // execution and sets the job status to RUNNING.
            JobRunContext jobRunContext = request.getContext();

            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            gr.write(() -> {
                jobExecutionService.startExecution(jobExecution);
                jobService.updateStatus(jobRunContext.getJob(), Job.STATUS.RUNNING);
            });

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // Both run and postRun report a fixed weight of 1.
        return 1;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            // All the final-state work happens in analyzeJobExecution, which catches its own
            // failures. In practice this path returns succeeded even when that analysis failed;
            // the failure is only reported.
            analyzeJobExecution(request.getContext());
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobActionResponse.failed(t);

        }
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }


    /**
     * Analyze job execution results and set execution final state
     */
    private void analyzeJobExecution(JobRunContext context) {
        try {

            // The state is computed before any write. It reads persisted data inside gr.read
            // together with the in-memory run statistics and the stop flag.
            Pair<JobExecution.STATE, String> finalStateHolder = calculateFinalJobExecutionState(context.getJobExecutionId(), context.getJobRunStatistics(), context.isStopped());

            // The restriction state may be absent from the context, so the per-item alarm block
            // runs only when it exists and has collected source ids under error313.
            JobEventRestriction actionState = context.getActionState(JobEventRestriction.class);
            if (Objects.nonNull(actionState)) {
                Set<String> sourceVids = actionState.getCollectedSourceVids(NotificationService.ID.error313);

                if (!sourceVids.isEmpty()) {

                    // Resolves the collected ids to inventory objects. It keeps only those that
                    // carry a discovery item and groups those items by id. For example, three
                    // objects that point at discovery items 7, 7 and 9 give the map {7: [a, b], 9:
                    // [c]}.
                    Map<Long, List<DiscoveryItem>> map = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        public <T> T execute() {
                            Collection<Object> objects = InventoryUtils.getCollection(gr, sourceVids);
                            Map<Long, List<DiscoveryItem>> discoveryItems = objects.stream().filter(n -> n instanceof DiscoveryItemAware).map(n -> ((DiscoveryItemAware) n).getDiscoveryItem()).collect(Collectors.groupingBy(Identifiable::getId));

                            // Calls getDisplayName on every grouped item inside the closure and
                            // discards the result. The loop below reads the first item's display
                            // name again after the closure has returned.
                            discoveryItems.values().forEach(n -> n.forEach(Identifiable::getDisplayName));
                            // Unchecked cast. The caller assigns the result to Map<Long,
                            // List<DiscoveryItem>>, which matches the map built here.
                            return (T) discoveryItems;
                        }
                    });

                    // Raises one EventError3131 alarm per discovery item id. It names the first
                    // item of the group and passes the group size, so {7: [a, b]} gives one alarm
                    // with a's name and the count 2.
                    for (List<DiscoveryItem> discoveryItems : map.values()) {
                        if (discoveryItems.isEmpty()) {
                            continue;
                        }

                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError3131(context.getJob(), discoveryItems.get(0).getDisplayName(), discoveryItems.size()));
                    }

                }
            }

            // Runs before the writes below, and its own try/catch keeps a failure here from
            // skipping the state update.
            notifyFullActiveConversions(context);

            // Writes the computed state. It must come before sendJobFinishNotifications, which
            // reads the execution state back from storage to choose the event type. If this
            // throws, the outer catch also skips the notification.
            updateJobExecutionStructures(context.getJobExecutionId(), context.getJobRunStatistics(), finalStateHolder.getOne(), context.isScheduledRun(), context.getStoppedByInfo());

            sendJobFinishNotifications(context.getJobExecutionId(), finalStateHolder.getTwo(), context.getStopReason());

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Raises an EventError433 warning with the tracked count only when the tracker exists and the
     * count is above zero. Any failure is reported and swallowed, so analyzeJobExecution goes on.
     */
    void notifyFullActiveConversions(JobRunContext context) {
        try {
            FullActiveConversionTracker conversions = context.getActionState(FullActiveConversionTracker.class);
            if (Objects.nonNull(conversions) && conversions.getCount() > 0) {
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError433(context.getJob(), conversions.getCount()));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    private Pair<JobExecution.STATE, String> calculateFinalJobExecutionState(Long jobExecutionId,
                                                                             JobRunStatistics jobRunStatistics,
                                                                             boolean stopped) throws Exception {
        // A one-slot array carries the result out of the lambda, because locals captured by a
        // lambda must be effectively final.
        final ImmutablePair[] pair = new ImmutablePair[1];

        gr.read(() -> {

            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            Job job = jobExecution.getJob();
            JobExecution.STATE finalState = null;
            String reason = "";

            // Failed and stopped action lists from the run statistics take priority over step
            // counts. Only when neither decides the state does the code fall through to the
            // site-recovery or step-based rules.
            List<String> failedJobActionList = jobRunStatistics.getFailedJobActions();
            List<String> stoppedJobActionList = jobRunStatistics.getStoppedJobActions();
            if (!failedJobActionList.isEmpty()) {
                // some job actions had failed
                finalState = JobExecution.STATE.FAILED;
                // With failed actions ["A","B"], the reason is the failed3 text with "A,B".
                reason = Lang.get("services.jobrunner.job.action.execution.reason.failed3", StringUtils.join(failedJobActionList, ","));
            } else if ((!stoppedJobActionList.isEmpty() && !stoppedJobActionList.contains("WaitForFlashBootStop")) || jobRunStatistics.isMainRunWasStopped()) {
                // stopped job actions other than the Flash Boot wait, or a stopped main run
                finalState = JobExecution.STATE.STOPPED;
                // A stopped main run gives the stop5 reason. Otherwise the stop4 reason lists the
                // stopped actions. Any list that contains WaitForFlashBootStop, even alongside
                // other names, fails the list test, so such a list alone never yields STOPPED
                // here.
                reason = jobRunStatistics.isMainRunWasStopped() ?
                        Lang.get("services.jobrunner.job.action.execution.reason.stop5")
                        :
                        Lang.get("services.jobrunner.job.action.execution.reason.stop4", StringUtils.join(stoppedJobActionList, ","));
            }

            if (finalState == null) {
                Pair<JobExecution.STATE, String> result;
                // Site recovery jobs are judged by their recorded action executions. Other jobs
                // are judged by the per-state step counts in the run statistics.
                if (job.isSiteRecovery()) {
                    result = resolveFinalStateForSiteRecovery(jobExecution, job.getActions(), stopped);
                } else {
                    result = resolveFinalState(jobRunStatistics.getStepStates(), jobRunStatistics.getPlannedJobObjectCount(), stopped);
                }

                finalState = result.getOne();
                reason = result.getTwo();
            }
            pair[0] = new ImmutablePair<>(finalState, reason);
        });

        return pair[0];
    }

    /**
     * Computes start and end times in the job time zone. Then, inside one gr.write, it finishes
     * the execution, aligns the statistics, updates the summary and the run history, and sets the
     * job status. The live bottleneck flush comes after the write block.
     */
    private void updateJobExecutionStructures(Long jobExecutionId, JobRunStatistics jobRunStatistics, JobExecution.STATE finalState, boolean scheduledRun, BasicAccountInfo stoppedByInfo) throws Exception {
        gr.write(() -> {

            JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
            Job job = jobExecution.getJob();
            DateTime nowTz = job.getCurrentTimeInJobTz();
            DateTime now = DatetimeUtils.getCurrentDatetime();
            DateTime started = jobExecution.getStarted();
            // With no recorded start time, the current time stands in for the start, so the
            // duration comes out at about zero and a warning is logged.
            DateTime startTz = DatetimeUtils.toTimezone(started == null ? now : started, job.resolveTimezone());
            Interval runDuration = new Interval(startTz, nowTz);
            if (started == null) {
                alerter.l7warn("services.jobrunner.job.action.execution.start.read.fail");
            }


            FinishJobExecutionRequest finishExecutionRequest = new FinishJobExecutionRequest()
                    .setJobExecution(jobExecution)
                    .setState(finalState)
                    .setStoppedByInfo(stoppedByInfo);
            // The execution returned by finishExecution replaces the loaded one, and the steps
            // below use that returned object.
            jobExecution = jobExecutionService.finishExecution(finishExecutionRequest);

            // Runs only for FAILED or STOPPED. It must come before the run info below, which reads
            // the step states from the same statistics.
            synchronizeJobRunStatisticsWithJobExecution(jobExecution, jobRunStatistics, finalState);

            JobDataCopyReport finalJobDataCopyReport = jobRunStatistics.getFinalJobDataCopyReport();
            // The speed is 0 when no final data copy report exists. The same value goes into both
            // the summary and the run info.
            long speed = finalJobDataCopyReport == null ? 0L : finalJobDataCopyReport.getAverageSpeed();

            UpdateSummaryStatisticsRequest updateSummaryStatisticsRequest = new UpdateSummaryStatisticsRequest()
                    .setJobExecution(jobExecution)
                    .setDuration(runDuration.toDurationMillis())
                    .setSpeed(speed);
            // The data-transferred figures for the run info come from this updated summary, so the
            // summary update must come first.
            JobExecutionSummary jobExecutionSummary = jobExecutionService.updateSummaryStatistics(updateSummaryStatisticsRequest);
            AddJobRunInfoRequest addJobRunInfoRequest = new AddJobRunInfoRequest()
                    .setJob(job)
                    .setStarted(startTz)
                    .setFinished(nowTz)
                    .setScheduledRun(scheduledRun)
                    .setStepStates(jobRunStatistics.getStepStates())
                    .setPlannedCount(jobRunStatistics.getPlannedJobObjectCount())
                    .setSpeed(speed)
                    .setDuration(runDuration.toDurationMillis())
                    .setDataTransferred(jobExecutionSummary.getDataTransferred())
                    .setDataTransferredUncompressed(jobExecutionSummary.getDataTransferredUncompressed())
                    .setLiveData(jobRunStatistics.getJobLiveDataCopyReports());
            jobStatisticsService.addJobRunInfo(addJobRunInfoRequest);


            Job.STATUS jobStatus;
            // Maps the execution state to a job status. FAILED and STOPPED carry over, and every
            // other state, SUCCEEDED included, becomes OK.
            switch (finalState) {
                case FAILED:
                    jobStatus = Job.STATUS.FAILED;
                    break;
                case STOPPED:
                    jobStatus = Job.STATUS.STOPPED;
                    break;
                default:
                    jobStatus = Job.STATUS.OK;
                    break;
            }
            jobService.updateStatus(job, jobStatus);
        });


        try {
            // Runs outside the write block with its own catch, so a failed flush is only reported
            // and leaves the state already written unchanged.
            jobExecutionStepService.flushLiveBottleneckToDb(jobRunStatistics.getLiveBottleneckByStep());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * If the job finished as FAILED or STOPPED, reports the persisted state of every step
     * to jobRunStatistics and finishes the logical step run of each step.
     */
    private void synchronizeJobRunStatisticsWithJobExecution(JobExecution jobExecution, JobRunStatistics jobRunStatistics, JobExecution.STATE finalState) throws JobExecutionStepServiceException {
        if (JobExecution.STATE.FAILED.equals(finalState) || JobExecution.STATE.STOPPED.equals(finalState)) {
            // Steps are read from storage, so their persisted states overwrite what the statistics
            // recorded for the same step ids.
            List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(jobExecution);
            for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
                jobRunStatistics.reportJobObjectState(jobExecutionStep.getId(), jobExecutionStep.getState());
                jobExecutionStepService.finishLogicalStepRun(jobExecutionStep);
            }
        }
    }

    /**
     * Checks rules in order: any failed step, then any stopped step, then no succeeded step, then
     * steps still waiting or running, else success. Each of the six state keys must be present in
     * stepStates, because every count is unboxed in a comparison.
     */
    private Pair<JobExecution.STATE, String> resolveFinalState(Map<JobExecutionStep.STATE, Integer> stepStates, int plannedCount, boolean stopFlagIsSet) {
        JobExecution.STATE finalState;
        String reason;
        Integer failedCount = stepStates.get(JobExecutionStep.STATE.FAILED);
        Integer stoppedCount = stepStates.get(JobExecutionStep.STATE.STOPPED);
        Integer succeededCount = stepStates.get(JobExecutionStep.STATE.SUCCEEDED);
        Integer waitingCount = stepStates.get(JobExecutionStep.STATE.WAITING);
        Integer runningCount = stepStates.get(JobExecutionStep.STATE.RUNNING);
        Integer skippedCount = stepStates.get(JobExecutionStep.STATE.SKIPPED);
        // Logs the full state-count map before the decision, which shows the input behind the
        // chosen state.
        alerter.l7info("services.jobrunner.job.action.execution.dump", new SerializationUtils.PrettyPrintingMap(stepStates).toString());

        if (failedCount > 0) {
            finalState = JobExecution.STATE.FAILED;
            reason = Lang.get("services.jobrunner.job.action.execution.reason.failed1", failedCount);
        } else if (stoppedCount > 0) {
            finalState = JobExecution.STATE.STOPPED;
            reason = Lang.get("services.jobrunner.job.action.execution.reason.stop1", stoppedCount);
        } else if (succeededCount == 0) {
            if (stopFlagIsSet) {
                // Job was stopped before any step succeeded
                finalState = JobExecution.STATE.STOPPED;
                reason = Lang.get("services.jobrunner.job.action.execution.reason.stop2");
            } else {
                // With no successes and no stop flag, the job still succeeds when every planned
                // object was skipped. For example, skipped 5 with planned 5 gives SUCCEEDED, and
                // skipped 4 with planned 5 gives FAILED with the failed2 reason.
                if (skippedCount == plannedCount) {
                    // all planned job objects were skipped, so there was nothing to do - mark job as successful
                    finalState = JobExecution.STATE.SUCCEEDED;
                    reason = Lang.get("services.jobrunner.job.action.execution.reason.success2");
                } else {
                    finalState = JobExecution.STATE.FAILED;
                    reason = Lang.get("services.jobrunner.job.action.execution.reason.failed2");
                }
            }
        } else if (waitingCount > 0 || runningCount > 0) {
            if (stopFlagIsSet) {
                finalState = JobExecution.STATE.STOPPED;
                reason = Lang.get("services.jobrunner.job.action.execution.reason.stop3");
            } else {
                finalState = JobExecution.STATE.FAILED;
                reason = Lang.get("services.jobrunner.job.action.execution.reason.failed4");
            }
        } else {
            finalState = JobExecution.STATE.SUCCEEDED;
            reason = Lang.get("services.jobrunner.job.action.execution.reason.success1");
        }

        return new ImmutablePair<>(finalState, reason);
    }

    /**
     * Decides by the last recorded site recovery action execution. With none recorded, the stop
     * flag picks STOPPED over FAILED.
     */
    private Pair<JobExecution.STATE, String> resolveFinalStateForSiteRecovery(JobExecution jobExecution, List<SiteRecoveryAction> actions, boolean stopFlagIsSet) throws SiteRecoveryActionExecutionServiceException {
        JobExecution.STATE finalState;
        String reason;
        SiteRecoveryActionExecution lastSiteRecoveryActionExecution = siteRecoveryActionExecutionService.getLastExecution(jobExecution);
        if (lastSiteRecoveryActionExecution != null) {
            List<SiteRecoveryActionExecution> siteRecoveryActionExecutions = siteRecoveryActionExecutionService.getByJobExecution(jobExecution);
            boolean hasStoppedAction = false;
            // A STOPPED state on any execution of this job run, not just the last one, makes the
            // whole run STOPPED.
            for (SiteRecoveryActionExecution siteRecoveryActionExecution : siteRecoveryActionExecutions) {
                if (siteRecoveryActionExecution.getState().equals(SiteRecoveryActionExecution.STATE.STOPPED)) {
                    hasStoppedAction = true;
                    break;
                }
            }
            if (hasStoppedAction) {
                finalState = JobExecution.STATE.STOPPED;
                reason = Lang.get("services.jobrunner.job.action.site.recovery.execution.reason.stop2");
            } else {
                SiteRecoveryActionExecution.STATE lastState = lastSiteRecoveryActionExecution.getState();
                // the action is taken from the job's action list by its position
                SiteRecoveryAction lastAction = actions.get(lastSiteRecoveryActionExecution.getActionPosition());
                // A failed last action fails the run only when its error mode is STOP. Under any
                // other mode the run counts as succeeded with the success1 reason.
                if (SiteRecoveryActionExecution.STATE.FAILED.equals(lastState) && SiteRecoveryAction.ERROR_HANDLING_MODE.STOP.equals(lastAction.getErrorHandlingMode())) {
                    finalState = JobExecution.STATE.FAILED;
                    reason = Lang.get("services.jobrunner.job.action.site.recovery.execution.reason.failed2");
                } else {
                    finalState = JobExecution.STATE.SUCCEEDED;
                    // A skipped last action gets the success2 reason; any other non-failing last
                    // state gets success1.
                    reason = Lang.get(lastState == SiteRecoveryActionExecution.STATE.SKIPPED ? "services.jobrunner.job.action.site.recovery.execution.reason.success2" : "services.jobrunner.job.action.site.recovery.execution.reason.success1");
                }
            }
        } else if (stopFlagIsSet) {
            // Job was stopped before any SiteRecovery action was executed
            finalState = JobExecution.STATE.STOPPED;
            reason = Lang.get("services.jobrunner.job.action.site.recovery.execution.reason.stop1");
        } else {
            // No SiteRecovery action was executed
            finalState = JobExecution.STATE.FAILED;
            reason = Lang.get("services.jobrunner.job.action.site.recovery.execution.reason.failed1");
        }

        return new ImmutablePair<>(finalState, reason);
    }

    /**
     * Builds the finish event from the state stored by finishExecution, not from the computed
     * state. It sends the event after the read block and reports any failure instead of throwing.
     */
    private void sendJobFinishNotifications(Long jobExecutionId, String reason, @N JobRunTask.STOP_REASON stopReason) {
        try {
            // A one-slot array carries the event out of the read lambda.
            AbstractJobEvent[] event = new AbstractJobEvent[1];

            gr.read(() -> {
                JobExecution jobExecution = gr.get(JobExecution.class, jobExecutionId);
                Job job = jobExecution.getJob();

                DateTime nowTz = job.getCurrentTimeInJobTz();
                DateTime now = DatetimeUtils.getCurrentDatetime();
                DateTime started = jobExecution.getStarted();
                DateTime startTz = DatetimeUtils.toTimezone(started == null ? now : started, job.resolveTimezone());
                // Elapsed whole seconds from the start in the job time zone to now. A missing
                // start time falls back to now, giving about 0.
                int timeSpent = Seconds.secondsBetween(startTz, nowTz).getSeconds();

                JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());

                switch (jobExecution.getState()) {
                    case FAILED:
                        event[0] = new JobExecutionFailedEvent(job, reason, timeSpent, jobExecution.getId(), descriptor);
                        break;
                    case STOPPED:
                        // Only the stopped event carries the stop reason passed in from the
                        // context.
                        event[0] = new JobExecutionStoppedEvent(job, reason, stopReason, timeSpent, jobExecution.getId(), descriptor);
                        break;
                    case SUCCEEDED:
                        event[0] = new JobExecutionSucceededEvent(job, reason, timeSpent, jobExecution.getId(), descriptor);
                        break;
                    default:
                        // Any state other than FAILED, STOPPED or SUCCEEDED throws here. The catch
                        // below reports it, and no event is sent.
                        throw new FeatureNotSupportedException("unsupported job execution state" + jobExecution.getState());
                }
            });

            alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, event[0]);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
        // The main run of this action belongs to the PRE_DETECT_JOB_STATE logical step, and the
        // post run below to POST_DETECT_JOB_STATE.
        return JobProcessLogicalStep.STEP.PRE_DETECT_JOB_STATE;
    }

    @Override
    public JobProcessLogicalStep.STEP getPostJobProcessLogicalStep() {
        return JobProcessLogicalStep.STEP.POST_DETECT_JOB_STATE;
    }
}
