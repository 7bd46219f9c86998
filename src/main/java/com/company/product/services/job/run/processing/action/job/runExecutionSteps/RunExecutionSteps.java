/*
 * Runs each source object's execution step of a job, once for the main run and once for the post
 * run, giving every object its own thread and polling until all threads end. Parent objects with
 * child objects are taken out of the step map and started after the other threads; each parent
 * thread first waits on the runner thread manager for its children. Each object thread gets its
 * main, cleanup and post actions from the job type's strategy. It runs the main actions in order,
 * with retries, then their cleanups in reverse order, then the post actions once, and finally
 * reports the object's state and events. A runner map guarded by LOCK lets stop() and post() reach
 * the action each thread is running. An optional processing gate limits how many objects hold a
 * slot at once, and a transient database pool failure re-runs a whole step.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.FailureReasonLocalizer;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.events.JobExecutionStoppingEvent;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.reporting.StepRuntimeInfo;
import com.company.product.services.job.run.jobRunner.reporting.StepStateListener;
import com.company.product.services.job.run.jobRunner.reporting.StepTransportModeListener;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.call.GetTotalWorkflowWeightResponse;
import com.company.product.services.job.run.processing.action.job.runExecutionSteps.progress.ProgressCalculator;
import com.company.product.services.job.run.processing.action.job.tape.TapeMultiDriveCoordinatorState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyAction;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobObjectStopListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError363;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectActionFailedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingFailedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingSkippedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingStartedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingStoppedEvent;
import com.company.product.services.job.run.processing.action.jobObject.events.processing.JobObjectProcessingSucceededEvent;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.action.jobObject.federated.SelectTargetBackupRepository;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.BackupCopyRepositoryToTapeJobService;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.multitenancy.database.ApplicationDatasourceProvider;
import com.company.product.services.multitenancy.database.JobDbLoadMarker;
import com.company.product.services.multitenancy.database.WebReservedDataSource;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.util.federated.FederatedErrorHandingService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RunnerThreadManager;
import com.company.product.utils.Utils;

import java.sql.SQLTransientConnectionException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This job action executes execution steps - VMs/files/objects. Each job object is processed in a separate thread and each job object
 * action inside is executed sequentially (see {@link JobObjectRunStrategy#getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE,
 * SourceObject, JobRunContext)})
 */
@Component(RunExecutionSteps.BEAN_NAME)
@Scope("prototype")
public class RunExecutionSteps extends AbstractJobAction implements RunExecutionStepsAction {

    /**
     * Prototype scope gives each bean lookup a new instance, so the runner map, gate, run mode and
     * progress fields below are not shared between lookups; run and postRun on one instance do
     * share them.
     */
    public static final String BEAN_NAME = "RunExecutionSteps";

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private BackupCopyRepositoryToTapeJobService backupCopyToTapeService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    @Autowired
    private EventRenderingService eventRenderingService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Builds the reason text for the repository error alarm raised before a retry on another
     * federated repository member.
     */
    @Autowired
    private FederatedErrorHandingService federatedErrorHandingService;

    /**
     * Supplies the tenant pool view whose job-side limit can shrink the gate size in
     * runJobExecutionSteps.
     */
    @Autowired
    private ApplicationDatasourceProvider applicationDatasourceProvider;

    /**
     * Handed to the deferred alarm tracker when getAlarmDeliveryTracker creates it.
     */
    @Autowired
    private EventService eventService;

    /**
     * Maximum wait (ms) for re-taking a gate slot after it was yielded.
     */
    private static final long OBJECT_GATE_REACQUIRE_TIMEOUT = 600000L;

    /**
     * Chosen by run() or postRun() before execute and read by every later stop check, stop
     * listener and progress report. In POST_RUN the isStopped overloads always answer false,
     * stop() returns at once and progress reports carry only the progress value, so post-run steps
     * always run to their end.
     */
    private enum RUN_MODE {

        MAIN_RUN,

        POST_RUN

    }

    /**
     * Result of getFailedRetryType for a failed main action. NONE ends the object's workflow,
     * NORMAL repeats it after the regular interval, and FEDERATED repeats it after the federated
     * interval with the item run count reset to 1.
     */
    private enum RETRY_TYPE {
        NONE, // will not retry
        NORMAL,
        FEDERATED;
        public boolean willRetry() {
            return !NONE.equals(this);
        }
        public boolean willRetryFederated() {
            return FEDERATED.equals(this);
        }
    }

    /**
     * Failure text of one action, with a flag that tells declareJobObjectState to use the text as
     * is instead of wrapping it with the action name. The text is null when the response gave no
     * reason.
     */
    private record FailedActionReason(String text, boolean preformatted) {
    }

    /**
     * Guards runnerInfo and the add and reset calls on runnerThreadManager. stop(), post(),
     * getRunnerInfo and the object threads take it whenever they read or change the map.
     */
    private final Object LOCK = new Object();

    /**
     * Runner state per source object vid. Each entry is put before its thread starts, and the map
     * is cleared at the start and end of every run. A thread finds its own entry by vid; stop()
     * and post() walk all entries.
     */
    private final Map<String, JoRunnerInfo> runnerInfo = new HashMap<>(20);

    private RUN_MODE runMode = RUN_MODE.MAIN_RUN;

    /**
     * Rebuilt in every runJobExecutionSteps call from the max concurrent objects setting; null
     * means no limit, and acquireObjectGate then always succeeds. reacquireObjectGateAfterYield
     * dereferences it with no null check, so it needs a non-null gate.
     */
    JobObjectProcessingGate objectGate;
    /**
     * Counts the times a runner went on without a slot: either a cleanup acquire that ignores
     * stops failed, or a re-acquire after a yield timed out. Nothing shown resets it, and each
     * warning logs the running total.
     */
    private final AtomicInteger ungatedObjectEscapes = new AtomicInteger();

    private JobRunStatistics jobRunStatistics;
    /**
     * Created on first use by getAlarmDeliveryTracker and kept for later runs of this instance.
     */
    private DeferredAlarmDeliveryTracker alarmDeliveryTracker;
    private ProgressListener progressListener;
    private ProgressCalculator progressCalculator;

    /**
     * Tracks live object threads for the polling loop. A child runner is added and removed under
     * its parent's vid, and each parent thread calls waitForRunners with its own vid before it
     * starts work.
     */
    private final RunnerThreadManager runnerThreadManager = new RunnerThreadManager();

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        // The mode must be set before execute, because every stop check, stop listener and
        // progress report that follows reads it.
        runMode = RUN_MODE.MAIN_RUN;
        return execute(request);
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        // The post run goes through the same execute path. Only the mode differs: stops are
        // ignored and step reports send only progress.
        runMode = RUN_MODE.POST_RUN;
        return execute(request);
    }

    /**
     * Executer job action logic
     *
     * @param request by now source object is ready
     * @return job run response where Execution steps are executed
     */
    private RunJobActionResponse execute(RunJobActionRequest request) {

        JobRunContext jobRunContext = request.getContext();

        // get main context
        ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);

        // Maps each source object vid to its step metadata. After parents are removed below, these
        // keys decide which objects get a thread in the first loop.
        Map<String, ExecutionStepMetadata> jobObjectToStep = executionSteps.getJobObjectToStep();

        Job job = jobRunContext.getJob();

        // look up the object action processor strategy for the type of job
        JobObjectRunStrategy jobObjectRunStrategy = request.getJobObjectStrategyMap().get(createKey(job.getType(), job.getHvType()));

        // clean variables from previous run
        synchronized (LOCK) {
            // Entries left from an earlier run or postRun call on this instance are dropped before
            // new runners register.
            runnerInfo.clear();
            runnerThreadManager.resetRunner();
        }

        jobRunStatistics = jobRunContext.getJobRunStatistics();
        progressListener = request.getJobRunListener().getProgressListener();
        // Built from the step values as they are before parent objects are removed below.
        progressCalculator = new ProgressCalculator(jobObjectToStep.values());

        try {
            Map<String, List<String>> parentSourceObjectMap = new HashMap<>();
            Map<String, ExecutionStepMetadata> parentSourceObjectToStep = new HashMap<>();

            // An object counts as a parent only if it is a JobObject with at least one child. The
            // child vids are recorded so that a child runner can find its parent and register
            // under the parent's vid.
            for (String soVid : jobObjectToStep.keySet()) {
                SourceObject sourceObject = InventoryUtils.get(gr, soVid);
                if (sourceObject instanceof JobObject) {
                    List<? extends SourceObject> childSos = jobService.getChildrenFromParentSourceObject(sourceObject);
                    if (!childSos.isEmpty()) {
                        parentSourceObjectToStep.put(soVid, jobObjectToStep.get(soVid));

                        List<String> childSoVids = new ArrayList<>();
                        for (SourceObject childSo : childSos) {
                            childSoVids.add(InventoryTypeService.toVid(childSo));
                        }

                        parentSourceObjectMap.put(soVid, childSoVids);
                    }
                }
            }

            // Removes parents under the map's own monitor. Without this removal, a parent would
            // also start in the first loop, without waiting for its children.
            synchronized (jobObjectToStep) {
                // Parent source objects are run separately, after their children
                for (String soVid : parentSourceObjectToStep.keySet()) {
                    jobObjectToStep.remove(soVid);
                }
            }

            return runJobExecutionSteps(jobRunContext, jobObjectRunStrategy, jobObjectToStep, parentSourceObjectToStep, parentSourceObjectMap);
        } catch (Exception e) {
            // Any exception before or during thread start-up, including a bad setting value, is
            // logged and becomes a failed response. Threads that already started are not stopped
            // here.
            alerter.error(e);

            return RunJobActionResponse.failed(e);
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // The weight is fixed and does not depend on the context; getPostRunWeight returns the
        // same value.
        return 100;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 100;
    }

    private static String createKey(Job.TYPE jobType, CommonConstants.HvType hvType) {
        // Example: type BACKUP_COPY with hv type PHYSICAL gives the key BACKUP_COPY_PHYSICAL. A
        // key missing from the strategy map gives a null strategy in execute.
        return jobType.toString() + "_" + hvType.toString();
    }

    /**
     * Stop all job object actions
     */
    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
        // Stops are ignored in the post run, which matches the isStopped overloads always
        // answering false in that mode.
        if (runMode != RUN_MODE.MAIN_RUN) {
            return;
        }

        synchronized (LOCK) {
            Collection<JoRunnerInfo> runners = runnerInfo.values();
            for (JoRunnerInfo runnerInfo : runners) {
                JobObjectAction action = runnerInfo.getCurrentAction();
                if (action != null) {
                    // A SPECIFIC stop only reaches runners whose source vid is in sourceVids. ALL
                    // reaches every runner that has a current action. The action's progress
                    // listener is stopped as well, so its reports end together with the action.
                    if (stopType == JobRunTask.STOP_TYPE.SPECIFIC) {
                        String sourceVid = runnerInfo.getStepMetadata().getSrcInfo().getVid();

                        if (!sourceVids.contains(sourceVid)) {
                            continue;
                        }
                    }

                    action.stop();

                    ProgressListener currentProgressListener = runnerInfo.getCurrentProgressListener();
                    if (currentProgressListener != null) {
                        currentProgressListener.stop();
                    }
                }

                // Runners with no current action, such as those sleeping between retries, reach
                // this wake-up whatever the stop type; a runner skipped by the SPECIFIC filter
                // does not. notifyAll on the sleep lock ends sleepTillNextRetry or the transient
                // DB wait early.
                synchronized (runnerInfo.getSleepLock()) {
                    // if the thread is sleeping, wake it up
                    runnerInfo.getSleepLock().notifyAll();
                }
            }
        }
    }

    /**
     * Pass a message to all the job object actions
     */
    @Override
    public void post(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
        synchronized (LOCK) {
            Collection<JoRunnerInfo> runners = runnerInfo.values();
            // send the message to all job object actions
            for (JoRunnerInfo runnerInfo : runners) {
                // Only runners inside an action get the message, together with their own object
                // context. A runner that is between actions, sleeping or not yet started misses
                // it.
                JobObjectAction action = runnerInfo.getCurrentAction();
                if (action != null) {
                    action.post(runnerInfo.getJobObjectRunContext(), message);
                }
            }
        }
    }

    /**
     * First starts one thread per runnable object, for children and plain objects and then for
     * parents. Then it polls until the runner count is zero, stopping all objects when the
     * schedule window ends and pushing progress as it goes. SKIP and FAIL steps are settled on the
     * calling thread with no runner. The response is success even when objects fail, because each
     * object thread reports its own step state.
     */
    private RunJobActionResponse runJobExecutionSteps(final JobRunContext jobRunContext,
                                                      final JobObjectRunStrategy jobObjectRunStrategy,
                                                      Map<String, ExecutionStepMetadata> jobObjectToStep,
                                                      Map<String, ExecutionStepMetadata> parentObjectToStep,
                                                      Map<String, List<String>> parentSourceObjectMap) throws SettingServiceException {
        alerter.l7info("services.jobrunner.job.action.run.execution.steps.start", runMode);

        Job job = jobRunContext.getJob();

        JobOptions jobOptions = job.getJobOptions();

        BasicAccountInfo accountInfo = jobRunContext.getAccountInfo();
        EventJobInfo parentJobInfo = alerter.getJobInfo();
        // Set only in the main run of a backup copy to tape job. When it is set, each runner's
        // final cleanup goes through finishBackupCopyTapeRunner instead of the plain tracker close
        // and gate release.
        TapeMultiDriveCoordinatorState tapeCoordinator =
                runMode == RUN_MODE.MAIN_RUN && job.isBackupCopyToTape() ?
                        jobRunContext.getActionState(TapeMultiDriveCoordinatorState.class) : null;

        // -1 is the run count for reports made outside an attempt. runJobExecutionStepActions
        // keeps its own count, which starts at 1 for the first attempt.
        int runCount = -1;

        // The gets below read the values by position in this key order, index 0 being retry count
        // and index 6 dismiss on successful retry. A key added in the middle would shift every
        // index.
        List<String> settings = settingsService.getValues("system.job.run.retry.count",
                "system.job.run.retry.interval",
                "system.job.run.lock.source.vm",
                "system.job.run.retry.critical.errors",
                "system.job.run.max.concurrent.objects",
                "system.job.notification.suppress.until.last.retry",
                "system.job.notification.dismiss.on.successful.retry");
        // parseInt throws on a missing or non-numeric value. execute then returns a failed
        // response before any thread starts, since these two values have no null guard.
        int maxRetryCount = Integer.parseInt(settings.get(0));
        int retryIntervalMinutes = Integer.parseInt(settings.get(1));
        // Physical jobs always lock their source exclusively, whatever the setting says.
        boolean lockSourceExclusively = Boolean.parseBoolean(settings.get(2)) || job.getHvType().equals(CommonConstants.HvType.PHYSICAL);
        boolean skipSwap = jobOptions.getSkipSwapFilesPartitions() == JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED;
        boolean skipUnusedBlocks = jobOptions.getSkipUnusedBlocks() == JobOptions.SKIP_UNUSED_BLOCKS.ENABLED;
        // A missing value leaves critical errors unretried.
        boolean retryCriticalErrors = settings.get(3) != null && Boolean.parseBoolean(settings.get(3));
        // Deferred alarm delivery applies only to the main run.
        boolean deferAlarmDelivery = Boolean.parseBoolean(settings.get(5))
                && runMode == RUN_MODE.MAIN_RUN && maxRetryCount > 0 && parentJobInfo != null;
        // Dismissal needs the main run and a parent job info, but unlike deferral it does not need
        // a retry count above zero. When neither flag holds, every thread uses parentJobInfo
        // directly and tracker.open is never called.
        boolean dismissRetriedAlarms = Boolean.parseBoolean(settings.get(6)) && runMode == RUN_MODE.MAIN_RUN && parentJobInfo != null;
        // Created here on the coordinating thread, before any object thread starts, so every
        // thread sees the same tracker instance.
        DeferredAlarmDeliveryTracker tracker = getAlarmDeliveryTracker();
        // A missing setting gives 0, which means no gate.
        int objectGateSize = settings.get(4) != null ? Integer.parseInt(settings.get(4)) : 0;
        WebReservedDataSource poolView = applicationDatasourceProvider.getCurrentTenantDatasourceView();
        // When a job-side pool limit is known, the gate admits at most half of it.
        int jobSideLimit = poolView != null ? poolView.getJobSideLimit() : 0;
        // Example: setting 20 with a job-side limit of 30 gives min(20, 15) = 15. A limit of 1
        // gives min(20, 0) = 0, which max lifts to 1. With no known limit, the setting is used as
        // is. A setting of 0 or less stays unchanged, so no gate is built.
        int effectiveGateSize = objectGateSize > 0 && jobSideLimit > 0
                ? Math.max(1, Math.min(objectGateSize, jobSideLimit / 2)) : objectGateSize;
        objectGate = effectiveGateSize > 0 ? new JobObjectProcessingGate(effectiveGateSize) : null;
        if (objectGate != null) {
            alerter.l7info("services.jobrunner.job.action.jo.gate.limits", poolView != null ? poolView.getMaximumPoolSize() : 0,
                    jobSideLimit, effectiveGateSize, objectGateSize);
        }

        // Stops starting new threads once the job is stopped or the schedule window has ended.
        // Objects not yet reached get no thread and no state report here.
        for (String soVid : jobObjectToStep.keySet()) {
            // should be executed from this point since main context is not closed yet
            if (isStopped(jobRunContext)) {
                break;
            }

            ExecutionStepMetadata stepMetadata = jobObjectToStep.get(soVid);

            // SKIP and FAIL steps are settled on this thread: the step state and logical step run
            // are written and the strategy is told, and no runner is registered. Any other non-RUN
            // type throws out of the method, and execute then returns a failed response while
            // threads already started keep running.
            if (ExecutionStepMetadata.RUN_TYPE.RUN != stepMetadata.getRunType()) {
                JobExecutionStep.STATE newStepState;
                LogicalStep.STATE logicalState;

                switch (stepMetadata.getRunType()) {
                    case SKIP:
                        newStepState = JobExecutionStep.STATE.SKIPPED;
                        logicalState = LogicalStep.STATE.SKIPPED;
                        break;
                    case FAIL:
                        newStepState = JobExecutionStep.STATE.FAILED;
                        logicalState = LogicalStep.STATE.FAILED;
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported run type: " + stepMetadata.getRunType());
                }

                JobExecutionStep step = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                reportStepProgress(step, newStepState, null, null, false, runCount);
                finishLogicalStepRun(logicalState, step);

                jobObjectRunStrategy.onProcessingSkipped(jobRunContext, soVid, stepMetadata.getSrcInfo(), newStepState);

                continue;
            }

            // A child finds its parent by scanning every parent's child list and taking the first
            // match. The result is copied into finalParentSoVid because the lambda can only
            // capture an effectively final local.
            String parentSoVid = null;
            if (!parentSourceObjectMap.containsKey(soVid)) {
                for (String key : parentSourceObjectMap.keySet()) {
                    if (parentSourceObjectMap.get(key).contains(soVid)) {
                        parentSoVid = key;
                        break;
                    }
                }
            }

            // Tape jobs pass the gate itself to the tape helpers, which release it together with
            // the tape resources. For other jobs the gate is released through releaseObjectGate in
            // the finally block.
            JobObjectProcessingGate tapeWorkerGate = tapeCoordinator == null ? null : objectGate;
            String finalParentSoVid = parentSoVid;
            // The body runs as the job's account. Its finally block always removes the runner,
            // which lets the polling loop see the count fall to zero.
            Runnable runnable = () -> runAsService.runAsNoException(() -> {
                // Mark this thread as a job DB user until the runner finishes.
                JobDbLoadMarker.enter();
                // The entry is put into runnerInfo under LOCK before t.start(), so it is present
                // when the thread reads it.
                JoRunnerInfo ownRunner = getRunnerInfo(soVid);
                try {

                    // Java groups this as (!defer && !dismiss) || id == null. When both flags are
                    // off or there is no step id, the parent job info is used. Otherwise the
                    // tracker opens a per-step record for this runner, which can hold back or
                    // later dismiss its alarms.
                    alerter.setJobInfo(!deferAlarmDelivery && !dismissRetriedAlarms || stepMetadata.getExecutionStepId() == null ? parentJobInfo :
                            tracker.open(ownRunner, parentJobInfo, stepMetadata.getExecutionStepId().longValue(), deferAlarmDelivery, dismissRetriedAlarms));
                    alerter.setLogPrefix(Options.prefixedBy(job, stepMetadata.getSrcInfo()));
                    // Waits for a gate slot. If the job stops during the wait, the work is
                    // skipped, and the finally block still closes the tracker, runs the gate
                    // release and removes the runner.
                    if (!admitObject(getRunnerInfo(soVid), jobRunContext)) {
                        return;
                    }

                    // Re-run the whole step, a bounded number of times, when the DB pool is transiently exhausted.
                    int dbRetry = 0;
                    // Each pass is one whole attempt of the step. Success, a stop, used-up retries
                    // and a non-transient failure end it with break; only a successful transient
                    // DB sleep continues it.
                    while (true) {
                        try {
                            alerter.l7info("services.jobrunner.job.action.jo.starting");

                            // The step is read again for each attempt, because an earlier attempt
                            // may have changed it.
                            JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
                            reportStepProgress(step, JobExecutionStep.STATE.RUNNING, null, DatetimeUtils.getCurrentDatetime(), false, runCount);

                            try {
                                // The supersede mark armed before a retry is cleared when the
                                // attempt ends, whether it returned or threw.
                                runJobExecutionStepActions(soVid, jobObjectRunStrategy, jobRunContext);
                            } finally {
                                tracker.clearSupersede(ownRunner);
                            }
                            break;
                        }
                        catch (Throwable t) {
                            // Only transient DB pool pressure is retried here; other failures fail the step below.
                            if (isTransientDbPressure(t)) {
                                // Run pending cleanup before waiting for the retry.
                                runPendingCleanupActions(getRunnerInfo(soVid));
                                // Tape resources kept by the failed attempt are released before
                                // the wait. The release takes a gate slot first if it has to.
                                if (tapeCoordinator != null) {
                                    releaseRetainedBackupCopyTapeResources(ownRunner, tapeWorkerGate);
                                }
                                // A stop seen before the wait ends the runner without marking the
                                // step failed.
                                if (isStopped(jobRunContext)) {
                                    break;
                                }
                                // dbRetry counts only these DB pressure re-runs, and they share
                                // the job's retry limit. With a limit of 3, the step runs at most
                                // 4 times for this cause, and with 0 it never re-runs. A false
                                // result from the sleep falls through to the failure handling
                                // unless the job is stopped.
                                if (dbRetry < maxRetryCount
                                        && sleepBeforeTransientDbRetry(getRunnerInfo(soVid), jobRunContext, t, dbRetry + 1,
                                        maxRetryCount, retryIntervalMinutes)) {
                                    // Marks the next attempt as a retry of this one for the alarm
                                    // tracker.
                                    tracker.armSupersede(ownRunner);
                                    dbRetry++;
                                    continue;
                                }
                                // A stop found during or after the wait ends the runner quietly,
                                // and the step keeps its WAITING state.
                                if (isStopped(jobRunContext)) {
                                    break;
                                }
                            }
                            // Reached for non-transient failures and for transient ones whose
                            // retries are used up. The step and its logical step run are marked
                            // FAILED. Errors while reporting are only logged, so the transporter
                            // cancel still runs.
                            alerter.error(t);

                            try {
                                JobExecutionStep step = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                                reportStepProgress(step, JobExecutionStep.STATE.FAILED, runCount);
                                finishLogicalStepRun(LogicalStep.STATE.FAILED, step);
                            }
                            catch (Throwable t1) {
                                alerter.error(t1);
                            }

                            // cancel all jobs waiting for the same transporter
                            transporterService.cancelAllWaitingTransporterLoadRequests(jobRunContext.getJob(), CollectionUtils.arl(stepMetadata.getSrcInfo().getId()));
                            break;
                        }
                    }
                } finally {
                    // The tape path releases kept tape resources, marks the object completed,
                    // closes the tracker and releases the gate. The other path only closes the
                    // tracker and releases the gate. Both read the step state when closing, to
                    // tell the tracker whether the object succeeded.
                    if (tapeCoordinator != null) {
                        finishBackupCopyTapeRunner(tapeCoordinator, ownRunner, tapeWorkerGate, stepMetadata, tracker);
                    }
                    else {
                        tracker.close(ownRunner, () -> isStepSucceeded(stepMetadata.getExecutionStepId()));
                        releaseObjectGate(getRunnerInfo(soVid));
                    }
                    // Removal uses the same key as the addRunner call below, so the count that the
                    // parent waits on drops.
                    if (finalParentSoVid != null) {
                        runnerThreadManager.removeRunner(finalParentSoVid);
                    }
                    else {
                        runnerThreadManager.removeRunner();
                    }
                    alerter.resetLogPrefix();
                    alerter.resetJobInfo();

                    // Pairs with the enter call at the start and runs last, after all other
                    // cleanup.
                    JobDbLoadMarker.exit();
                }
            }, accountInfo);

            alerter.l7info("services.jobrunner.job.action.jo.preparing", stepMetadata.getSrcInfo().getName());

            // The runner entry copies the job-wide settings, so each object thread reads retry
            // limits and source options from its own entry.
            Thread t = new Thread(runnable);
            JoRunnerInfo jobRunnerInfo = new JoRunnerInfo()
                    .setThread(t)
                    .setMaxRetryCount(maxRetryCount)
                    .setRetryIntervalMinutes(retryIntervalMinutes)
                    .setRetryCriticalErrors(retryCriticalErrors)
                    .setLockSourceExclusively(lockSourceExclusively)
                    .setSkipSwap(skipSwap)
                    .setSkipUnusedBlocks(skipUnusedBlocks)
                    .setHasDataCopy(jobObjectRunStrategy.hasDataCopy())
                    .setStepMetadata(stepMetadata);

            // The job and object names are cut to 30 and 20 characters to keep thread names short.
            t.setName(Lang.get("services.jobrunner.job.action.jo.thread.name", StringUtils.left(job.getName(), 30), job.getId(), StringUtils.left(stepMetadata.getSrcInfo().getName(), 20)));

            // Registration shares LOCK with stop(), so a stop either sees this runner or keeps it
            // from starting. When the stop check breaks here, the thread is never started or
            // registered.
            synchronized (LOCK) {
                // should be executed from this point since main context is not closed yet
                if (isStopped(jobRunContext)) {
                    break;
                }

                runnerInfo.put(soVid, jobRunnerInfo);
                if (finalParentSoVid != null) {
                    runnerThreadManager.addRunner(finalParentSoVid);
                }
                else {
                    runnerThreadManager.addRunner();
                }
            }

            // The thread starts only after registration, since the thread's first reads look up
            // its own entry and the polling loop counts it.
            t.start();
        }

        // Parents start only after every child thread is registered, and each parent first waits
        // in waitForRunners on its own vid. A stop here leaves the remaining parents without a
        // thread.
        for (String soVid : parentObjectToStep.keySet()) {
            // should be executed from this point since main context is not closed yet
            if (isStopped(jobRunContext)) {
                break;
            }

            ExecutionStepMetadata stepMetadata = parentObjectToStep.get(soVid);

            // The same SKIP and FAIL handling as for plain objects, reported through the
            // three-argument form.
            if (ExecutionStepMetadata.RUN_TYPE.RUN != stepMetadata.getRunType()) {
                JobExecutionStep.STATE newStepState;
                LogicalStep.STATE logicalState;

                switch (stepMetadata.getRunType()) {
                    case SKIP:
                        newStepState = JobExecutionStep.STATE.SKIPPED;
                        logicalState = LogicalStep.STATE.SKIPPED;
                        break;
                    case FAIL:
                        newStepState = JobExecutionStep.STATE.FAILED;
                        logicalState = LogicalStep.STATE.FAILED;
                        break;
                    default:
                        throw new FeatureNotSupportedException("unsupported run type: " + stepMetadata.getRunType());
                }

                JobExecutionStep step = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                reportStepProgress(step, newStepState, runCount);
                finishLogicalStepRun(logicalState, step);

                jobObjectRunStrategy.onProcessingSkipped(jobRunContext, soVid, stepMetadata.getSrcInfo(), newStepState);

                continue;
            }

            JobObjectProcessingGate tapeWorkerGate = tapeCoordinator == null ? null : objectGate;
            Runnable runnable = () -> runAsService.runAsNoException(() -> {
                // Mark this thread as a job DB user until the runner finishes.
                JobDbLoadMarker.enter();
                JoRunnerInfo ownRunner = getRunnerInfo(soVid);
                try {
                    // Blocks until the child runners registered under this parent's vid have
                    // finished.
                    runnerThreadManager.waitForRunners(soVid);

                    alerter.setJobInfo(!deferAlarmDelivery && !dismissRetriedAlarms || stepMetadata.getExecutionStepId() == null ? parentJobInfo :
                            tracker.open(ownRunner, parentJobInfo, stepMetadata.getExecutionStepId().longValue(), deferAlarmDelivery, dismissRetriedAlarms));
                    alerter.setLogPrefix(Options.prefixedBy(job, stepMetadata.getSrcInfo()));
                    alerter.l7info("services.jobrunner.job.action.jo.starting");

                    JobExecutionStep step = gr.get(JobExecutionStep.class, stepMetadata.getExecutionStepId());
                    reportStepProgress(step, JobExecutionStep.STATE.RUNNING, null, DatetimeUtils.getCurrentDatetime(), false, runCount);

                    try {
                        runJobExecutionStepActions(soVid, jobObjectRunStrategy, jobRunContext);
                    } finally {
                        tracker.clearSupersede(ownRunner);
                    }
                }
                catch (Throwable t) {
                    // Parents have no admitObject call and no transient DB retry. Any throwable
                    // marks the step and its logical step run FAILED at once.
                    alerter.error(t);

                    JobExecutionStep step = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());

                    reportStepProgress(step, JobExecutionStep.STATE.FAILED, runCount);
                    finishLogicalStepRun(LogicalStep.STATE.FAILED, step);
                }
                finally {
                    // Parents are gate-exempt and took no slot, so the non-tape branch only closes
                    // the tracker.
                    if (tapeCoordinator != null) {
                        finishBackupCopyTapeRunner(tapeCoordinator, ownRunner, tapeWorkerGate, stepMetadata, tracker);
                    }
                    else {
                        tracker.close(ownRunner, () -> isStepSucceeded(stepMetadata.getExecutionStepId()));
                    }
                    // Parents were added with the plain addRunner, so they are removed from the
                    // plain count.
                    runnerThreadManager.removeRunner();
                    alerter.resetLogPrefix();
                    alerter.resetJobInfo();

                    JobDbLoadMarker.exit();
                }
            }, accountInfo);

            alerter.l7info("services.jobrunner.job.action.jo.preparing", stepMetadata.getSrcInfo().getName());

            Thread t = new Thread(runnable);
            JoRunnerInfo jobRunnerInfo = new JoRunnerInfo()
                .setThread(t)
                .setMaxRetryCount(maxRetryCount)
                .setRetryIntervalMinutes(retryIntervalMinutes)
                .setRetryCriticalErrors(retryCriticalErrors)
                .setLockSourceExclusively(lockSourceExclusively)
                .setSkipSwap(skipSwap)
                .setSkipUnusedBlocks(skipUnusedBlocks)
                .setHasDataCopy(jobObjectRunStrategy.hasDataCopy())
                .setStepMetadata(stepMetadata)
                // Parent steps wait for their children and do not take a gate slot.
                .setObjectGateExempt(true);

            t.setName(Lang.get("services.jobrunner.job.action.jo.thread.name", StringUtils.left(job.getName(), 30), job.getId(), StringUtils.left(stepMetadata.getSrcInfo().getName(), 20)));

            synchronized (LOCK) {
                // should be executed from this point since main context is not closed yet
                if (isStopped(jobRunContext)) {
                    break;
                }

                runnerInfo.put(soVid, jobRunnerInfo);
                runnerThreadManager.addRunner();
            }

            t.start();
        }

        // Both counters hold the milliseconds slept since the last progress push and the last data
        // copy report.
        int sleptWithoutDumpingStats = 0;
        int sleptWithoutReportDataCopy = 0;
        // With one runner left, progress is pushed every 500 ms; with more, every 5000 ms. The
        // rate is worked out again after each push.
        int dumpStatsRate = (runnerThreadManager.getRunner() == 1 ? 500 : 5000);
        while (true) {
            // stop the job once the schedule window has ended
            if (!jobRunContext.isStopped() && (runMode == RUN_MODE.MAIN_RUN && !jobRunContext.isScheduleEndTimeInLimits())) {
                // Raised on each pass while the job is not yet stopped. runStopSequenceForAllVms
                // then marks the context stopped, so the alarm and the stop sequence fire only
                // once.
                JobTypeDescriptor descriptor = eventRenderingService.describe(JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType());
                alerter.alarmInfo(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new JobExecutionStoppingEvent(
                            jobRunContext.getJob(),
                            Lang.toKey("services.jobrunner.job.run.schedule"),
                            descriptor
                        )
                );

                runStopSequenceForAllVms(jobRunContext, JobRunTask.STOP_REASON.JOB_SCHEDULE_LIMIT);
            }

            // check if there are running job object actions
            int runner = runnerThreadManager.getRunner();
            // Also true at once when every step was skipped or failed inline and no thread
            // started.
            if (runner == 0) {
                break;
            }

            // dump stats update every 500ms/5s
            int sleepTime = (!jobRunContext.isStopped() && runnerThreadManager.getRunner() != 1) ? 1000 : 500;
            // Sleep is 1000 ms while the job runs with any runner count other than one, and 500 ms
            // otherwise. Example with three runners: after five 1000 ms sleeps the counter reaches
            // 5000, so the rate is passed to progressCalculator.update and the progress is pushed.
            if (sleptWithoutDumpingStats >= dumpStatsRate) {
                sleptWithoutDumpingStats = 0;

                progressCalculator.update(dumpStatsRate);
                progressListener.report(progressCalculator.getProgress());

                dumpStatsRate = (runnerThreadManager.getRunner() == 1 ? 500 : 5000);
            }

            // update data copy info and send stats if need to make next data chunk available
            if (runMode == RUN_MODE.MAIN_RUN && sleptWithoutReportDataCopy >= (15 * 1000)) {
                sleptWithoutReportDataCopy = 0;
                jobRunStatistics.reportNextLiveJobDataCopy();
            }

            // waiting until all job object actions will be stopped
            try {
                Thread.sleep(sleepTime);
                sleptWithoutDumpingStats += sleepTime;
                sleptWithoutReportDataCopy += sleepTime;
            } catch (InterruptedException e) {
                // An interrupt of the polling thread ends the wait early. The runner map is still
                // cleared and success is still returned, while object threads go on.
                break;
            }
        }

        // cleaning up before execute next job action
        synchronized (LOCK) {
            // Leaves no runners behind for the next job action on this instance.
            runnerInfo.clear();
            runnerThreadManager.resetRunner();
        }

        return RunJobActionResponse.succeeded();
    }

    /**
     * Runs on an object thread. It builds the object's run context and weights, then repeats
     * attempts of the main actions, each followed by its cleanups in reverse, for as long as a
     * retry is chosen. The post actions then run once, and the final state, data copy info and
     * logical step run are written. A missing source object throws, and the thread's catch then
     * marks the step failed.
     */
    private void runJobExecutionStepActions(String sourceObjectVid,
                                            JobObjectRunStrategy jobObjectRunStrategy,
                                            JobRunContext jobRunContext) throws JobRunnerException {
        SourceObject sourceObject = InventoryUtils.get(gr, sourceObjectVid);
        if (sourceObject == null) {
            alerter.l7error("services.jobrunner.job.action.jo.missing.source", sourceObjectVid);
            throw new JobRunnerException(Lang.get("services.jobrunner.job.action.jo.missing.source.exception", sourceObjectVid));
        }

        Job job = gr.reattach(sourceObject.getJob());

        // The RUN action type is requested in both modes; the mode only changes how stops and
        // reports behave.
        JobObjectRunStrategy.ACTION_TYPE targetActionType = JobObjectRunStrategy.ACTION_TYPE.RUN;
        // generate all available actions that should be executed for source object, all actions executed sequentially one
        // by one
        GetJobObjectActionsResponse getJobObjectActionsResponse = jobObjectRunStrategy.getJobObjectActions(targetActionType, sourceObject, jobRunContext);

        JoRunnerInfo currentRunnerInfo;
        synchronized (LOCK) {
            // The key is rebuilt from the loaded object and has to equal sourceObjectVid, or no
            // runner entry is found.
            currentRunnerInfo = runnerInfo.get(InventoryTypeService.toVid(sourceObject));
        }

        ExecutionStepMetadata stepMetadata = currentRunnerInfo.getStepMetadata();
        SourceObjectInfo sourceObjectInfo = stepMetadata.getSrcInfo();
        JobExecutionStep jobExecutionStep = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
        // A missing step or a step without logical steps turns off every logical step update
        // below.
        boolean hasLogicalStepRun = jobExecutionStep != null && jobExecutionStep.hasLogicalSteps();
        JobObjectRunContext jobObjectRunContext = new JobObjectRunContext(
                jobRunContext,
                sourceObject,
                sourceObjectInfo,
                currentRunnerInfo.isLockSourceExclusively(),
                currentRunnerInfo.isSkipSwap(),
                currentRunnerInfo.getMaxRetryCount(),
                jobExecutionStep,
                stepMetadata.getPriority(),
                currentRunnerInfo.isSkipUnusedBlocks()
        );
        // Stored on the runner so post(), the state listener and the gate re-acquire can reach the
        // context of this object.
        currentRunnerInfo.setJobObjectRunContext(jobObjectRunContext);
        int runCount = -1;
        // Counts the federated repository members used so far, starting with the current one.
        int runFederatedRetryCount = 1;
        // Example: a 5-minute interval gives 300000 ms. The federated interval comes from the
        // runner already in milliseconds.
        long retryInMs = TimeUnit.MINUTES.toMillis(currentRunnerInfo.getRetryIntervalMinutes());
        long retryInMsForFederatedRepository = currentRunnerInfo.getRetryIntervalForFederatedRepository();

        // workflow
        boolean canContinueJoActionWorkflow = true;
        List<? extends SupportsMainJoRun> mainRunActions = getJobObjectActionsResponse.getMainRunActions();
        List<? extends SupportsPostJoRun> postRunActions = getJobObjectActionsResponse.getPostRunActions();
        // Holds the main actions that have cleanup support. It is used only for weights and the
        // workflow printout; the cleanups actually run are collected again in each attempt.
        List<? extends SupportsCleanupJoRun> cleanupRunActions = detectCleanupRunActions(mainRunActions);
        // Keyed by the action's simple class name, so a later failure of the same class replaces
        // the earlier entry. It is cleared before each retry, so only the last attempt's failures,
        // plus cleanup and post failures, are reported.
        Map<String, FailedActionReason> failedActions = new HashMap<>(2);

        // If the strategy gives no main actions, this default becomes the object's final result.
        JobObjectRunStrategy.ACTION_RESULT lastResult = getJobObjectActionsResponse.getDefaultActionResult();
        // A null or NONE activity is replaced by the first action's activity type. A data copy
        // action always replaces it.
        EventConstants.ACTIVITY activity = getJobObjectActionsResponse.getDefaultActivity();

        DateTime runStartTime = DatetimeUtils.getCurrentDatetime();
        // One stop listener is shared by every action of this object across all attempts.
        JobObjectStopListenerImpl jsl = createJobStopListener(jobObjectRunContext);
        JobTypeDescriptor descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceObject.getSourceVid());
        alerter.alarmInfo(
            EventConstants.SOURCE.JOB_EXECUTION,
            new JobObjectProcessingStartedEvent(
                    job,
                    sourceObjectInfo,
                    descriptor,
                jobRunContext.getJobExecutionId()
            )
        );

        int progress = 0;
        // calculate total run weight
        GetTotalWorkflowWeightResponse weightHolder = getTotalWorkflowWeight(mainRunActions, cleanupRunActions, postRunActions, jobRunContext, jobObjectRunContext);
        printWorkflow(mainRunActions, cleanupRunActions, postRunActions, weightHolder);

        // Writes progress 0 before the first attempt, with run count -1.
        reportStepProgress(jobExecutionStep, progress, false, runCount);

        // first run
        runCount = 1;
        // invoke main run actions
        while (canContinueJoActionWorkflow) {
            // Set on the runner so runPendingCleanupActions can find them. The finally block sets
            // the field back to null after running them.
            List<SupportsCleanupJoRun> actionsThatNeedCleanup = new ArrayList<>();
            currentRunnerInfo.setPendingCleanupActions(actionsThatNeedCleanup);
            boolean willRetry = false;
            boolean willRetryFederated = false;
            // A deferred federated selection keeps the federated state untouched for this retry.
            boolean deferredFederatedSelection = false;
            // Stays true unless a main action fails or stops, or the attempt throws. The cleanups
            // receive it through setSuccess.
            boolean isSuccess = true;
            boolean firstAction = true;
            // By default set next retry time to interval between retries
            long retryTime = retryInMs;

            // Remembers the last start logical step not equal to null, so finishLogicalStep can
            // fall back to it when an action has no finish step.
            LogicalStep.STEP startLogicalStep = null;

            // Stays true if the main run loop below exits by an exception.
            boolean mainRunThrew = true;
            // Left on the action that ended the loop, so the always-mode scans include that action
            // and all after it.
            int mainRunCounter = 0;

            try {
                while (mainRunCounter < mainRunActions.size()) {
                    SupportsMainJoRun jobObjectAction = mainRunActions.get(mainRunCounter);
                    // The first action of each attempt with logical steps first starts INIT; the
                    // flag is per attempt.
                    if (firstAction && hasLogicalStepRun) {
                        startLogicalStep = LogicalStep.STEP.INIT;
                        startLogicalStep(startLogicalStep, jobExecutionStep, runCount);
                        firstAction = false;
                    }

                    synchronized (LOCK) {
                        // The stop check and the listener assignment are atomic with respect to
                        // stop(). Breaking here skips the always-mode scan, so only cleanups
                        // collected before the stop run.
                        if (isStopped(jobObjectRunContext)) {
                            lastResult = JobObjectRunStrategy.ACTION_RESULT.STOPPED;
                            willRetry = false;
                            break;
                        }

                        ((JobObjectAction) jobObjectAction).setStopListener(jsl);
                    }

                    // A new delivery attempt starts before the first action runs.
                    if (mainRunCounter == 0) {
                        // Each attempt tells the alarm tracker that a new delivery attempt begins,
                        // before its first action runs.
                        getAlarmDeliveryTracker().admitAttempt(currentRunnerInfo);
                    }

                    // Spans are in hundredths of a percent: printWorkflow divides them by 100 and
                    // appends %. Example: spans 2500 and 5000 make the first action report 0 to
                    // 2500 and the second 2500 to 7500.
                    int maxProgress = progress + weightHolder.getProgressSpanMainRun(jobObjectAction);
                    if (Objects.nonNull(jobObjectAction.getStartLogicalStep(mainRunCounter, job.getType()))) {
                        startLogicalStep = jobObjectAction.getStartLogicalStep(mainRunCounter, job.getType());
                    }

                    // Called even with a null step; startLogicalStep then does nothing.
                    startLogicalStep(jobObjectAction.getStartLogicalStep(mainRunCounter, job.getType()), jobExecutionStep, runCount);

                    RunJobObjectActionResponse response = invokeJobObjectAction(jobObjectAction, currentRunnerInfo, jobExecutionStep, progress, maxProgress, startLogicalStep, runCount);

                    // Progress moves to the end of the action's span whatever the result.
                    progress = maxProgress;
                    if (jobObjectAction instanceof DataCopyAction) {
                        activity = ((JobObjectAction) jobObjectAction).getActivityType();
                    }

                    if (activity == null || EventConstants.ACTIVITY.NONE.equals(activity)) {
                        activity = ((JobObjectAction) jobObjectAction).getActivityType();
                    }

                    LogicalStep.STATE finalLogicalState;
                    lastResult = response.getResult();
                    switch (lastResult) {
                        // OK records the action for cleanup if its mode is
                        // AFTER_SUCCESSFUL_EXECUTION or ALWAYS. Other modes run no cleanup after a
                        // success.
                        case OK:
                            // remember actions whose cleanup must run after a successful execution
                            if (jobObjectAction instanceof SupportsCleanupJoRun) {
                                switch (((SupportsCleanupJoRun) jobObjectAction).getCleanupMode()) {
                                    case AFTER_SUCCESSFUL_EXECUTION:
                                    case ALWAYS:
                                        actionsThatNeedCleanup.add((SupportsCleanupJoRun) jobObjectAction);
                                        break;
                                    default:
                                        // no cleanup
                                        break;
                                }
                            }

                            finalLogicalState = LogicalStep.STATE.SUCCEEDED;
                            break;
                        // A failure sets isSuccess false and decides the retry type. Even when a
                        // retry follows, the step is reported FAILED here; the retry path later
                        // moves it to WAITING and then RUNNING.
                        case FAILED:
                            isSuccess = false;

                            FederatedBackupState federatedBackupState = getFederatedBackupState(jobObjectRunContext);
                            RETRY_TYPE retryType = getFailedRetryType(response, currentRunnerInfo, runCount, runFederatedRetryCount, federatedBackupState);
                            willRetry = retryType.willRetry();
                            willRetryFederated = retryType.willRetryFederated();
                            // A deferred selection keeps the federated state as it is after this
                            // attempt, even if a retry follows.
                            deferredFederatedSelection = willRetry && response.isFederatedRepositorySelectionDeferred();
                            retryTime = willRetryFederated ? retryInMsForFederatedRepository : retryInMs;
                            // Before a switch to another member, the repository error alarm is
                            // raised and the data copy and target selection post actions run. The
                            // descriptor is also refreshed with the current activity.
                            if (willRetryFederated) {
                                // prepare the retry on another federated repository member
                                handleBeforeRetryForFederatedRepository(federatedBackupState, postRunActions, currentRunnerInfo, jobExecutionStep, progress, maxProgress, response.getReason(), response.getPluginEventId(), descriptor = eventRenderingService.describe(activity, job.getHvType(), sourceObject.getSourceVid()));
                            }

                            String actionName = CommonUtils.resolveClass(jobObjectAction).getSimpleName();
                            failedActions.put(actionName, new FailedActionReason(Objects.toString(response.getReason(), null), response.isReasonPreformatted()));
                            // Each failed action also raises its own warning event, apart from the
                            // final processing event of the object.
                            notifyActionFailure(job, sourceObjectInfo, descriptor, actionName, response, jobRunContext.getJobExecutionId());

                            if (jobObjectAction instanceof DataCopyAction dataCopyAction) {
                                ((JobObjectAction) dataCopyAction).notifyActionFailure(jobObjectRunContext, response.getThrowable());
                            }

                            if (willRetry) {
                                // Counts from the first attempt's start, so time spent in earlier
                                // attempts and sleeps is included.
                                int secondSpent = Seconds.secondsBetween(runStartTime, DatetimeUtils.getCurrentDatetime()).getSeconds();
                                JobObjectProcessingFailedEvent processingFailedEvent = new JobObjectProcessingFailedEvent(
                                        job,
                                        sourceObjectInfo,
                                        response.isReasonPreformatted() ? response.getReason() : wrapReason(actionName, response.getReason()),
                                        secondSpent,
                                        true, // retry flag
                                        retryTime,
                                        descriptor,
                                        jobRunContext.getJobExecutionId());
                                alerter.alarmInfo(EventConstants.SOURCE.JOB_EXECUTION, processingFailedEvent);
                            } else {
                                canContinueJoActionWorkflow = false;
                            }

                            finalLogicalState = LogicalStep.STATE.FAILED;
                            reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.FAILED, null, null, false, runCount);
                            break;
                        // A WAITING result is retried only when the strategy answers TRUE; null or
                        // false ends the workflow, and the object is declared WAITING.
                        case WAITING:
                            if (Boolean.TRUE.equals(jobObjectRunStrategy.shouldRetryOnWaitingResponse(jobObjectRunContext))) {
                                willRetry = true;
                            }

                            finalLogicalState = LogicalStep.STATE.RUNNING;
                            break;
                        // willRetry stays false, so a STOPPED result ends the workflow after the
                        // cleanups.
                        case STOPPED:
                            isSuccess = false;
                            finalLogicalState = LogicalStep.STATE.STOPPED;
                            break;
                        // SKIPPED moves on to the next action. SKIP_RUN ends the attempt like a
                        // failure but is declared SKIP_RUN in the end.
                        case SKIPPED:
                        case SKIP_RUN:
                            finalLogicalState = LogicalStep.STATE.SKIPPED;
                            break;
                        default:
                            throw new FeatureNotSupportedException("unknown action result type: " + lastResult);
                    }

                    LogicalStep.STEP finishLogicalStepType = jobObjectAction.getFinishLogicalStep(job.getType());
                    LogicalStep.STATE finishLogicalStateToApply = finalLogicalState;
                    // A verification step ends with the verification state read from the stored
                    // step, when one is set. The state is matched to a logical state by name.
                    if (finishLogicalStepType == LogicalStep.STEP.VM_VERIFICATION) {
                        LogicalStep.STATE verificationLogicalState = toVerificationLogicalState(stepMetadata.getExecutionStepId());
                        if (verificationLogicalState != null) {
                            finishLogicalStateToApply = verificationLogicalState;
                        }
                    }
                    finishLogicalStep(finishLogicalStepType, finishLogicalStateToApply, jobExecutionStep, runCount, startLogicalStep);

                    // Only OK and SKIPPED go on to the next main action; every other result ends
                    // the attempt.
                    if (lastResult == JobObjectRunStrategy.ACTION_RESULT.OK || lastResult == JobObjectRunStrategy.ACTION_RESULT.SKIPPED) {
                        mainRunCounter++;
                        continue;
                    }

                    // the always-mode cleanups of the remaining actions still run
                    for (int i = mainRunCounter; i < mainRunActions.size(); i++) {
                        SupportsMainJoRun action = mainRunActions.get(i);
                        if (action instanceof SupportsCleanupJoRun && ((SupportsCleanupJoRun) action)
                                .getCleanupMode() == SupportsCleanupJoRun.MODE.ALWAYS) {
                            actionsThatNeedCleanup.add((SupportsCleanupJoRun) action);
                        }
                    }
                    break; // Break out of while loop.
                }
                // Not reached when an action, listener or report throws. The finally block then
                // treats the attempt as failed, and the exception leaves the method once the
                // cleanups have run.
                mainRunThrew = false; // reached only when main-run loop exited without throwing.
            } finally {
                // The main run threw: the always-mode cleanups of the remaining actions still run.
                if (mainRunThrew) {
                    // The contains check keeps an always-mode action from being added twice. The
                    // scan starts at the action that threw.
                    isSuccess = false;
                    for (int i = mainRunCounter; i < mainRunActions.size(); i++) {
                        SupportsMainJoRun action = mainRunActions.get(i);
                        if (action instanceof SupportsCleanupJoRun) {
                            SupportsCleanupJoRun cleanable = (SupportsCleanupJoRun) action;
                            if ((cleanable.getCleanupMode() == SupportsCleanupJoRun.MODE.ALWAYS &&
                                    !actionsThatNeedCleanup.contains(cleanable))) {
                                actionsThatNeedCleanup.add(cleanable);
                            }
                        }
                    }
                }
                // The cleanup slot is taken even after a stop, so cleanups run under the same
                // limit as processing.
                if (!actionsThatNeedCleanup.isEmpty()) {
                    // Cleanup takes a gate slot regardless of stop.
                    acquireObjectGateForCleanup(currentRunnerInfo);
                }
                // Cleanups run in reverse order of success. Example: A, B and C succeed with
                // cleanup, so the cleanups run as C, B, A.
                for (int i = actionsThatNeedCleanup.size() - 1; i >= 0; i--) {
                    // invoke cleanup actions in reverse order
                    SupportsCleanupJoRun jobObjectAction = actionsThatNeedCleanup.get(i);
                    // Each cleanup's exception is logged and the next cleanup still runs.
                    try {
                        if (activity == null || EventConstants.ACTIVITY.NONE.equals(activity)) {
                            activity = ((JobObjectAction) jobObjectAction).getActivityType();
                        }

                        int maxProgress = progress + weightHolder.getProgressSpanCleanupRun(jobObjectAction);

                        RunJobObjectActionResponse response = invokeJobObjectCleanupAction(jobObjectAction, currentRunnerInfo, jobExecutionStep, progress, maxProgress, isSuccess);

                        progress = maxProgress;
                        // Only a FAILED cleanup is recorded, and it makes the object's final state
                        // FAILED even if every main action succeeded.
                        switch (response.getResult()) {
                            case FAILED:
                                String actionName = CommonUtils.resolveClass(jobObjectAction).getSimpleName();
                                failedActions.put(actionName, new FailedActionReason(Objects.toString(response.getReason(), null), response.isReasonPreformatted()));
                                notifyActionFailure(job, sourceObjectInfo, descriptor, actionName, response, jobRunContext.getJobExecutionId());
                                break;
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
                currentRunnerInfo.setPendingCleanupActions(null);
            }

            // tell the federated state whether the next attempt should select another target repository
            FederatedBackupState federatedBackupState = getFederatedBackupState(jobObjectRunContext);
            // Tells the federated state whether the next attempt should pick another target
            // repository. A deferred selection leaves the state as it is.
            if (federatedBackupState != null && !deferredFederatedSelection) {
                federatedBackupState.setRetryToSelectOtherTargetRepository(willRetryFederated);
            }
            if (willRetry) {
                // A stop found before the sleep ends the workflow as STOPPED, without counting a
                // retry.
                if (isStopped(jobObjectRunContext)) {
                    lastResult = JobObjectRunStrategy.ACTION_RESULT.STOPPED;
                    canContinueJoActionWorkflow = false;
                    continue;
                }
                // failures of the attempt being retried are not reported at the end
                failedActions.clear();
                // in case of the waiting state, do not increase counter
                if (JobObjectRunStrategy.ACTION_RESULT.WAITING != lastResult) {
                    // willRetry is set only by FAILED or WAITING results, and WAITING skips this
                    // block, so here the previous run is closed as FAILED. A fresh set of logical
                    // steps in WAITING state is then added for the new run number.
                    runCount++;
                    jobObjectRunContext.increaseRetryCount();

                    if (hasLogicalStepRun) {
                        LogicalStep.STATE finishLogicalState;
                        switch (lastResult) {
                            case OK:
                                finishLogicalState = LogicalStep.STATE.SUCCEEDED;
                                break;
                            case STOPPED:
                                finishLogicalState = LogicalStep.STATE.STOPPED;
                                break;
                            default:
                                finishLogicalState = LogicalStep.STATE.FAILED;
                                break;
                        }

                        finishLogicalStepRun(finishLogicalState, jobExecutionStep);
                    }

                    // Gets the logical steps for this job type and source from the integration
                    // registered for the hypervisor type.
                    JobExecutionStepIntegration integration = integrationLocatorService.getIntegrations(JobExecutionStepIntegration.class).get(job.getHvType());
                    List<LogicalStep.STEP> steps = integration.getLogicalSteps(job.getType(), sourceObject.getSourceVid());

                    List<LogicalStep> logicalSteps = null;
                    if (steps != null && !steps.isEmpty()) {
                        logicalSteps = new ArrayList<>();
                        for (LogicalStep.STEP logicalStep : steps) {
                            logicalSteps.add(new LogicalStep(logicalStep, LogicalStep.STATE.WAITING)
                                    .setProcessedItem(0L)
                                    .setNewProcessedItem(0L)
                                    .setJobExecutionStep(jobExecutionStep)
                                    .setRunCount(runCount));
                        }
                    }

                    // The step is read, has the new logical steps appended and is saved, then read
                    // again, so later reports work on the stored state.
                    jobExecutionStep = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                    if (jobExecutionStep != null) {
                        List<LogicalStep> previousLogicalSteps = jobExecutionStep.getLogicalSteps();
                        if (logicalSteps != null) {
                            previousLogicalSteps.addAll(logicalSteps); // every run appends its own set of logical steps
                            jobExecutionStep.setLogicalSteps(previousLogicalSteps);
                        }
                        jobExecutionStep.setRunCount(runCount);
                        gr.save(jobExecutionStep);
                        jobExecutionStep = getJobExecutionStepWithLogicalSteps(stepMetadata.getExecutionStepId());
                    }
                }

                progress = 0;

                // Shows the step as WAITING with progress 0 during the sleep.
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.WAITING, progress, null, false, runCount);
                if (willRetryFederated) {
                    alerter.l7info("services.jobrunner.job.action.jo.sleep.federated", retryTime / 1000L, runFederatedRetryCount, currentRunnerInfo.getMaxRetryCountForFederatedRepository());
                } else {
                    alerter.l7info("services.jobrunner.job.action.jo.sleep", retryTime / 1000L, runCount - 1, currentRunnerInfo.getMaxRetryCount());
                }

                boolean gateReleasedForSleep = false;
                // A real retry gives up its gate slot while it sleeps. A WAITING result keeps the
                // slot, since its sleep is only 1 ms.
                if (lastResult != JobObjectRunStrategy.ACTION_RESULT.WAITING && currentRunnerInfo.isObjectGatePermitHeld()) {
                    // Do not hold a gate slot while sleeping between retries.
                    releaseObjectGate(currentRunnerInfo);
                    gateReleasedForSleep = true;
                }
                DateTime sleepStart = DatetimeUtils.getCurrentDatetime();
                // stop() wakes the sleep early. An interrupt ends the workflow as STOPPED. A stop
                // raised during the sleep is seen at the next attempt's first stop check.
                try {
                    // a WAITING result is retried after 1 ms
                    sleepTillNextRetry(currentRunnerInfo, jobObjectRunContext, lastResult == JobObjectRunStrategy.ACTION_RESULT.WAITING ? 1 : retryTime);
                } catch (InterruptedException e) {
                    // interrupted
                    lastResult = JobObjectRunStrategy.ACTION_RESULT.STOPPED;
                    canContinueJoActionWorkflow = false;
                }
                DateTime sleepEnd = DatetimeUtils.getCurrentDatetime();
                // The sleep is logged as its own OK entry with its length in seconds.
                JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(Lang.get("services.jobrunner.job.action.jo.sleep.step"), JobObjectProcessingLogEntry.TYPE.MAIN_RUN, JobObjectRunStrategy.ACTION_RESULT.OK, Seconds.secondsBetween(sleepStart, sleepEnd).getSeconds());
                currentRunnerInfo.reportProcessingLogEntry(statistics);

                // If the slot cannot be taken back because the job or object stopped, the workflow
                // ends as STOPPED.
                if (gateReleasedForSleep && !acquireObjectGate(currentRunnerInfo, jobRunContext)) {
                    lastResult = JobObjectRunStrategy.ACTION_RESULT.STOPPED;
                    canContinueJoActionWorkflow = false;
                    continue;
                }

                // Arm only a real retry.
                if (canContinueJoActionWorkflow && lastResult != JobObjectRunStrategy.ACTION_RESULT.WAITING) {
                    getAlarmDeliveryTracker().armSupersede(currentRunnerInfo);
                }

                progress = 0;

                // Back to RUNNING with progress 0, and data copy info is written with it.
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.RUNNING, progress, null, true, runCount);
                // Example: with a member limit of 3, the first switch raises the count from 1 to 2
                // and the second from 2 to 3. After that canSwitchFederatedMember fails. Each
                // switch gives the new member a fresh item run count of 1.
                if (lastResult != JobObjectRunStrategy.ACTION_RESULT.WAITING && willRetryFederated) {
                    // increase run count for a next federated repository
                    runFederatedRetryCount += 1;
                    // reset a job item try count
                    runCount = 1;
                    jobObjectRunContext.resetRetryCount();
                }
            }
            else {
                canContinueJoActionWorkflow = false;
            }
        } // while

        // POST RUN, should execute despite any issues with previous logic
        if (!postRunActions.isEmpty()) {
            // Post-run actions also take a gate slot regardless of stop.
            acquireObjectGateForCleanup(currentRunnerInfo);
        }
        // Post actions run once after all attempts, even after a stop or failure, and take the
        // progress range after the last attempt's spans. An exception from a post action leaves
        // the method before the final state is declared.
        for (SupportsPostJoRun jobObjectAction : postRunActions) {
            ((JobObjectAction) jobObjectAction).setStopListener(jsl);

            if (activity == null || EventConstants.ACTIVITY.NONE.equals(activity)) {
                activity = ((JobObjectAction) jobObjectAction).getActivityType();
            }

            int maxProgress = progress + weightHolder.getProgressSpanPostRun(jobObjectAction);
            RunJobObjectActionResponse response = invokeJobObjectPostAction(jobObjectAction, currentRunnerInfo, jobExecutionStep, progress, maxProgress);

            progress = maxProgress;
            switch (response.getResult()) {
                case FAILED:
                    String actionName = CommonUtils.resolveClass(jobObjectAction).getSimpleName();
                    failedActions.put(actionName, new FailedActionReason(Objects.toString(response.getReason(), null), response.isReasonPreformatted()));
                    notifyActionFailure(job, sourceObjectInfo, descriptor, actionName, response, jobRunContext.getJobExecutionId());
                    break;
            }
        }

        // Logs every action run, cleanup, post action and retry sleep recorded for this object, in
        // order.
        printWorkflowResults(currentRunnerInfo.getProcessingLogEntries());

        declareJobObjectState(job, sourceObjectInfo, jobExecutionStep, failedActions, lastResult, descriptor, runStartTime, runCount);
        // Transferred data totals are stored only for main runs of strategies that copy data.
        if (runMode == RUN_MODE.MAIN_RUN && currentRunnerInfo.isHasDataCopy()) {
            // save transferred data info
            saveDataCopyInfo(jobExecutionStep);
        }

        // SKIPPED closes the logical step run as SUCCEEDED, STOPPED as STOPPED, and every other
        // result, WAITING and SKIP_RUN included, as FAILED.
        if (hasLogicalStepRun) {
            LogicalStep.STATE finishLogicalState;
            switch (lastResult) {
                case OK:
                case SKIPPED:
                    finishLogicalState = LogicalStep.STATE.SUCCEEDED;
                    break;
                case STOPPED:
                    finishLogicalState = LogicalStep.STATE.STOPPED;
                    break;
                default:
                    finishLogicalState = LogicalStep.STATE.FAILED;
                    break;
            }

            finishLogicalStepRun(finishLogicalState, jobExecutionStep);
        }
    }

    /**
     * SKIP_RUN always wins. Otherwise any recorded failure from the last attempt's main actions,
     * its cleanups or the post actions makes the state FAILED, and with none the last main result
     * stands. Failure reasons are joined with ', ' in HashMap iteration order, which is
     * unspecified. Each branch reports progress 10000, which is 100% on the hundredths scale.
     */
    private void declareJobObjectState(Job job, SourceObjectInfo sourceObjectInfo, JobExecutionStep jobExecutionStep, Map<String, FailedActionReason> failedActions, JobObjectRunStrategy.ACTION_RESULT lastResult, JobTypeDescriptor descriptor, DateTime runStartTime, int runCount) {
        int secondSpent = Seconds.secondsBetween(runStartTime, DatetimeUtils.getCurrentDatetime()).getSeconds();
        // define the final job object state and send related event
        String reason = "";
        JobObjectRunStrategy.ACTION_RESULT finalState;
        if (lastResult == JobObjectRunStrategy.ACTION_RESULT.SKIP_RUN) {
            finalState = JobObjectRunStrategy.ACTION_RESULT.SKIP_RUN;

        } else if (failedActions.isEmpty()) {
            finalState = lastResult;
        } else {
            finalState = JobObjectRunStrategy.ACTION_RESULT.FAILED;

            Iterator<String> iterator = failedActions.keySet().iterator();
            while (iterator.hasNext()) {
                String actionName = iterator.next();
                FailedActionReason entry = failedActions.get(actionName);
                reason += entry.preformatted() ? entry.text() : wrapReason(actionName, entry.text());
                if (iterator.hasNext()) {
                    reason += ", ";
                }
            }
        }

        JobExecution jobExecution = jobExecutionStep.getJobExecution();
        switch (finalState) {
            case OK:
            case SKIPPED:
                alerter.alarmInfo(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new JobObjectProcessingSucceededEvent(job, sourceObjectInfo, secondSpent, descriptor, jobExecution.getId()));

                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.SUCCEEDED, CommonConstants.PROGRESS_10000, null, false, runCount);
                break;
            case FAILED:
                alerter.alarmInfo(
                    EventConstants.SOURCE.JOB_EXECUTION,
                    new JobObjectProcessingFailedEvent(
                        job,
                        sourceObjectInfo,
                        reason,
                        secondSpent,
                        false,
                        0L,
                        descriptor,
                        jobExecution.getId()
                    )
                );

                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.FAILED, CommonConstants.PROGRESS_10000, null, false, runCount);
                break;
            case WAITING:
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.WAITING, CommonConstants.PROGRESS_10000, null, false, runCount);
                break;
            case STOPPED:
                alerter.alarmInfo(
                        EventConstants.SOURCE.JOB_EXECUTION,
                        new JobObjectProcessingStoppedEvent(job, sourceObjectInfo, secondSpent, descriptor, jobExecution.getId()));
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.STOPPED, CommonConstants.PROGRESS_10000, null, false, runCount);
                break;
            case SKIP_RUN:
                alerter.alarmInfo(
                    EventConstants.SOURCE.JOB_EXECUTION,
                    new JobObjectProcessingSkippedEvent(job, sourceObjectInfo, secondSpent, descriptor, jobExecution.getId()));
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.SKIPPED, CommonConstants.PROGRESS_10000, null, false, runCount);
                break;
            // The step is reported FAILED before the throw, so it does not stay in a running
            // state.
            default:
                reportStepProgress(jobExecutionStep, JobExecutionStep.STATE.FAILED, CommonConstants.PROGRESS_10000, null, false, runCount);
                throw new FeatureNotSupportedException("unknown response type");
        }
    }

    /**
     * Copies the step's total and last-retry data amounts, speed, duration and bandwidth limit
     * from the run statistics to the step service.
     */
    private void saveDataCopyInfo(JobExecutionStep jobExecutionStep) {
        StepRuntimeInfo stepRuntimeInfo = jobRunStatistics.getStepRuntimeInfo(jobExecutionStep.getId());

        ReportStepDataCopyProgressRequest request = new ReportStepDataCopyProgressRequest()
                .setJobExecutionStep(jobExecutionStep)
                .setSpeed(stepRuntimeInfo.getCurrentSpeed())
                .setDataTransferredUncompressed(stepRuntimeInfo.getTotalDataCopiedUncompressed())
                .setDataTransferred(stepRuntimeInfo.getTotalDataCopied())
                .setDataTransferredUncompressedLastRetry(stepRuntimeInfo.getTotalDataCopiedUncompressedLastRetry())
                .setDataTransferredLastRetry(stepRuntimeInfo.getTotalDataCopiedLastRetry())
                .setDuration(stepRuntimeInfo.getCurrentDataCopyDuration())
                .setBandwidthLimit(stepRuntimeInfo.getBandwidthLimit());

        jobExecutionStepService.reportStepDataCopyProgress(request);
    }

    /**
     * Adds the main, cleanup and post weights of the actions into one total. Example: main weights
     * 50 and 30, a cleanup weight of 10 and a post weight of 10 give 100. The response works out
     * each action's progress span from its weight and this total.
     */
    private GetTotalWorkflowWeightResponse getTotalWorkflowWeight(List<? extends SupportsMainJoRun> mainRunActions,
                                                                  List<? extends SupportsCleanupJoRun> cleanupRunActions,
                                                                  List<? extends SupportsPostJoRun> postRunActions,
                                                                  JobRunContext jobRunContext,
                                                                  JobObjectRunContext jobObjectRunContext) {
        int totalWeight = 0;

        Map<SupportsMainJoRun, Integer> mainRunActionWeight = new HashMap<>(mainRunActions.size());
        Map<SupportsCleanupJoRun, Integer> cleanupRunActionWeight = new HashMap<>(mainRunActions.size());
        Map<SupportsPostJoRun, Integer> postRunActionWeight = new HashMap<>(postRunActions.size());

        for (SupportsMainJoRun action : mainRunActions) {
            int weight = action.getRunWeight(jobObjectRunContext);
            mainRunActionWeight.put(action, weight);
            totalWeight += weight;
        }

        for (SupportsCleanupJoRun action : cleanupRunActions) {
            int weight = action.getCleanupRunWeight(jobObjectRunContext);
            cleanupRunActionWeight.put(action, weight);
            totalWeight += weight;
        }

        for (SupportsPostJoRun action : postRunActions) {
            int weight = action.getPostRunWeight(jobObjectRunContext);
            postRunActionWeight.put(action, weight);
            totalWeight += weight;
        }

        return new GetTotalWorkflowWeightResponse(totalWeight, mainRunActionWeight, cleanupRunActionWeight, postRunActionWeight);
    }

    final void reportStepProgress(JobExecutionStep step, JobExecutionStep.STATE state, int runCount) {
        reportStepProgress(step, state, null, null, false, runCount);
    }

    private void reportStepProgress(JobExecutionStep step, Integer progress, boolean writeDataCopyInfo, int runCount) {
        reportStepProgress(step, null, progress, null, writeDataCopyInfo, runCount);
    }

    /**
     * A null step returns at once. In POST_RUN only the progress is sent, so any state, start time
     * or run count given here does not reach the step service. A failed service call is logged,
     * and the local progress and statistics updates still run.
     */
    private void reportStepProgress(JobExecutionStep step, @N JobExecutionStep.STATE state, @N Integer progress, @N DateTime started,
                                    boolean writeDataCopyInfo, int runCount) {
        if (step == null) {
            return;
        }

        try {
            ReportStepProgressRequest stepRequest;

            switch (runMode) {
                case MAIN_RUN:
                    stepRequest = new ReportStepProgressRequest().setJobExecutionStep(step)
                            .setProgress(progress)
                            .setStarted(started)
                            .setState(state)
                            .setRunCount(runCount);
                    break;
                case POST_RUN:
                    stepRequest = new ReportStepProgressRequest().setJobExecutionStep(step)
                            .setProgress(progress);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
            }

            jobExecutionStepService.reportStepProgress(stepRequest);
        }
        catch (Throwable t) {
            alerter.error(t);
        }

        // The overall progress calculator tracks each step's latest progress, and the polling loop
        // pushes that progress upward.
        if (progress != null) {
            progressCalculator.reportJobObjectProgress(step.getId(), progress);
        }

        // Run statistics get the step state only in the main run.
        if (state != null && runMode == RUN_MODE.MAIN_RUN) {
            jobRunStatistics.reportJobObjectState(step.getId(), state);
        }

        if (Boolean.TRUE.equals(writeDataCopyInfo) && runMode == RUN_MODE.MAIN_RUN) {
            // save any transferred data info
            saveDataCopyInfo(step);
        }
    }

    final boolean reportLogicalStepProgress(JobExecutionStep step, List<LogicalStepInfo> logicalStepsInfo, int runCount) {
        return jobExecutionStepService.reportLogicalStep(step, logicalStepsInfo, runCount);
    }

    private boolean reportLogicalStepProgress(JobExecutionStep step, @N Integer progress, LogicalStep.STEP logicalStep, int runCount, int progressStart, int progressFinish) {
        return jobExecutionStepService.reportLogicalStep(step, progress, logicalStep, runCount, progressStart, progressFinish);
    }

    /**
     * Sets the action as current so stop() and post() can reach it, then runs it on this thread
     * and records its time, a log entry and its end progress. Only this bookkeeping is guarded; an
     * exception from the action itself goes to the attempt's finally block.
     */
    private RunJobObjectActionResponse invokeJobObjectAction(SupportsMainJoRun action,
                                                             JoRunnerInfo currentRunnerInfo,
                                                             JobExecutionStep jobExecutionStep,
                                                             Integer progress,
                                                             Integer maxProgress,
                                                             LogicalStep.STEP step,
                                                             int runCount) {
        // Data copy progress is written only for data copy actions of strategies that copy data.
        boolean writeDataCopyInfo = action instanceof DataCopyAction && currentRunnerInfo.isHasDataCopy();

        RunJobObjectActionRequest request = createJobObjectRunActionRequest(currentRunnerInfo, jobExecutionStep, progress, maxProgress, writeDataCopyInfo, step, runCount);
        request.getJobObjectRunListener().getProgressListener()
                .setParentStopListener(createJobStopListener(currentRunnerInfo.getJobObjectRunContext()));

        DateTime start = DatetimeUtils.getCurrentDatetime();
        String targetName = CommonUtils.resolveClass(action).getSimpleName();
        // Progress is divided by 100 for logging, so a span from 2500 to 7500 is shown as 25.0 to
        // 75.0.
        alerter.l7info("services.jobrunner.job.action.jo.run", targetName, progress / 100f, maxProgress / 100f);

        currentRunnerInfo.setCurrentAction((JobObjectAction) action).setCurrentProgressListener(progressListener);
        RunJobObjectActionResponse response = action.run(request);

        currentRunnerInfo.setCurrentAction(null).setCurrentProgressListener(progressListener);
        DateTime end = DatetimeUtils.getCurrentDatetime();
        int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        response.setSecondsSpent(secondsSpent);

        try {
            alerter.l7info("services.jobrunner.job.action.jo.done", targetName, response.getResult(), secondsSpent,
                    response.getReason() == null ? "" : Lang.get("common.reason", response.getReason()));
            JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(targetName, JobObjectProcessingLogEntry.TYPE.MAIN_RUN, response.getResult(), secondsSpent);
            currentRunnerInfo.reportProcessingLogEntry(statistics);

            reportStepProgress(jobExecutionStep, maxProgress, writeDataCopyInfo, runCount);
        } catch (Throwable t) {
            alerter.error(t);
        }

        return response;
    }

    private RunJobObjectActionResponse invokeJobObjectPostAction(SupportsPostJoRun action,
                                                                 JoRunnerInfo currentRunnerInfo,
                                                                 JobExecutionStep jobExecutionStep,
                                                                 int progress,
                                                                 int maxProgress) {
        // The request gets run count 0 and no logical step, and the reports afterwards use -1, so
        // post actions never touch logical steps.
        RunJobObjectActionRequest request = createJobObjectRunActionRequest(currentRunnerInfo, jobExecutionStep, progress, maxProgress, false, null, 0);

        // post run passes no logical step
        int runCount = -1;
        DateTime start = DatetimeUtils.getCurrentDatetime();
        String targetName = CommonUtils.resolveClass(action).getSimpleName();

        alerter.l7info("services.jobrunner.job.action.jo.post", targetName, progress / 100f, maxProgress / 100f);

        currentRunnerInfo.setCurrentAction((JobObjectAction) action).setCurrentProgressListener(progressListener);
        RunJobObjectActionResponse response = action.postRun(request);

        currentRunnerInfo.setCurrentAction(null).setCurrentProgressListener(null);
        DateTime end = DatetimeUtils.getCurrentDatetime();
        int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        response.setSecondsSpent(secondsSpent);

        alerter.l7info("services.jobrunner.job.action.jo.post.done",
                targetName, response.getResult(), secondsSpent, response.getReason() == null ? "" : Lang.get("common.reason", response.getReason()));
        JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(targetName, JobObjectProcessingLogEntry.TYPE.POST_RUN, response.getResult(), secondsSpent);
        currentRunnerInfo.reportProcessingLogEntry(statistics);
        reportStepProgress(jobExecutionStep, maxProgress, false, runCount);

        return response;
    }

    /**
     * Like the post action path, a cleanup does not touch logical steps. isSuccess tells the
     * cleanup whether the attempt succeeded.
     */
    private RunJobObjectActionResponse invokeJobObjectCleanupAction(SupportsCleanupJoRun action,
                                                                    JoRunnerInfo currentRunnerInfo,
                                                                    JobExecutionStep jobExecutionStep,
                                                                    int progress,
                                                                    int maxProgress,
                                                                    boolean isSuccess) {
        RunJobObjectActionRequest request = createJobObjectRunActionRequest(currentRunnerInfo, jobExecutionStep, progress, maxProgress, false, null, 0);
        // The flag is set on the object context that all actions of this object share, so it stays
        // set after this call.
        request.getContext().setSuccess(isSuccess);

        // cleanup run passes no logical step
        int runCount = -1;
        DateTime start = DatetimeUtils.getCurrentDatetime();
        String targetName = CommonUtils.resolveClass(action).getSimpleName();

        alerter.l7info("services.jobrunner.job.action.jo.cleanup", targetName, progress / 100f, maxProgress / 100f);

        currentRunnerInfo.setCurrentAction((JobObjectAction) action).setCurrentProgressListener(progressListener);
        RunJobObjectActionResponse response = action.runCleanupAfterMainRun(request);

        currentRunnerInfo.setCurrentAction(null).setCurrentProgressListener(null);
        DateTime end = DatetimeUtils.getCurrentDatetime();
        int secondsSpent = Seconds.secondsBetween(start, end).getSeconds();
        response.setSecondsSpent(secondsSpent);

        alerter.l7info("services.jobrunner.job.action.jo.cleanup.done",
                targetName, response.getResult(), secondsSpent, response.getReason() == null ? "" : Lang.get("common.reason", response.getReason()));
        JobObjectProcessingLogEntry statistics = new JobObjectProcessingLogEntry(targetName, JobObjectProcessingLogEntry.TYPE.CLEANUP_RUN, response.getResult(), secondsSpent);
        currentRunnerInfo.reportProcessingLogEntry(statistics);
        reportStepProgress(jobExecutionStep, maxProgress, false, runCount);

        return response;
    }

    /**
     * Marks the context stopped first, so the isStopped checks in object threads see it. Then it
     * stops every current action and wakes sleeping runners, and finally cancels the job's
     * transporter waits for all objects.
     */
    private void runStopSequenceForAllVms(JobRunContext jobRunContext, JobRunTask.STOP_REASON reason) {
        jobRunContext.setStopped(true, reason);

        // notify all running job object actions, all current operations must be stopped immediately
        stop(JobRunTask.STOP_TYPE.ALL, Collections.emptySet());
        // cancel all job processing that is waiting for transporter
        transporterService.cancelAllWaitingTransporterLoadRequests(jobRunContext.getJob(), null);
    }

    /**
     * Read when the alarm tracker closes. A null id or a missing step counts as not succeeded.
     */
    private boolean isStepSucceeded(Long stepId) throws Exception {
        JobExecutionStep step = stepId == null ? null : gr.get(JobExecutionStep.class, stepId);
        return step != null && step.getState() == JobExecutionStep.STATE.SUCCEEDED;
    }

    /**
     * Created lazily without locking. The first call comes from runJobExecutionSteps before any
     * object thread starts.
     */
    private DeferredAlarmDeliveryTracker getAlarmDeliveryTracker() {
        if (alarmDeliveryTracker == null) {
            alarmDeliveryTracker = new DeferredAlarmDeliveryTracker(alerter, eventService);
        }
        return alarmDeliveryTracker;
    }

    private JoRunnerInfo getRunnerInfo(String soVid) {
        synchronized (LOCK) {
            return runnerInfo.get(soVid);
        }
    }

    /**
     * With no gate every runner is let through. The wait gives up when the job or this object
     * stops; with a null context it never gives up.
     */
    private boolean acquireObjectGate(JoRunnerInfo currentRunnerInfo, JobRunContext jobRunContext) {
        if (objectGate == null) {
            return true;
        }
        return objectGate.acquire(currentRunnerInfo,
            // give up waiting when the job or this object is stopped
                () -> jobRunContext != null && (isStopped(jobRunContext) || isObjectStopped(currentRunnerInfo, jobRunContext)),
                () -> alerter.l7info("services.jobrunner.job.action.jo.gate.wait", objectGate.getSize()));
    }

    /**
     * Takes a gate slot for a new processing attempt.
     * An object stopped on its own while the job goes on is let through without a slot.
     */
    private boolean admitObject(JoRunnerInfo currentRunnerInfo, JobRunContext jobRunContext) {
        // Returns true when a slot was taken or no gate exists.
        if (acquireObjectGate(currentRunnerInfo, jobRunContext)) {
            return true;
        }

        // Only this object was stopped: run it gate-exempt so it finishes through the ordinary stopped handling.
        if (!isStopped(jobRunContext) && isObjectStopped(currentRunnerInfo, jobRunContext)) {
            currentRunnerInfo.setObjectGateExempt(true);
            return true;
        }
        return false;
    }

    /**
     * Re-takes a gate slot after it was yielded; warns when the wait times out without a stop.
     */
    final void reacquireObjectGateAfterYield(JoRunnerInfo currentRunnerInfo) {
        JobObjectRunContext jobObjectRunContext = currentRunnerInfo.getJobObjectRunContext();
        // Without an object context the stop check never fires, and only the timeout ends the
        // wait.
        BooleanSupplier stopped = () -> jobObjectRunContext != null && isStopped(jobObjectRunContext);
        boolean acquired = objectGate.tryAcquire(currentRunnerInfo,
                stopped,
                () -> alerter.l7info("services.jobrunner.job.action.jo.gate.wait", objectGate.getSize()),
                OBJECT_GATE_REACQUIRE_TIMEOUT);
        // After a timeout the caller goes on without a slot; the warning logs the wait time in
        // seconds and the running escape count. A stop during the wait ends it with no warning.
        if (!acquired && !stopped.getAsBoolean()) {
            alerter.l7warn("services.jobrunner.job.action.jo.gate.reacquire.timeout",
                    OBJECT_GATE_REACQUIRE_TIMEOUT / 1000L,
                    ungatedObjectEscapes.incrementAndGet());
        }
    }

    /**
     * Whether this object's source was stopped on its own during the main run.
     */
    private boolean isObjectStopped(JoRunnerInfo currentRunnerInfo, JobRunContext jobRunContext) {
        // Always false in POST_RUN.
        return runMode == RUN_MODE.MAIN_RUN
                && jobRunContext.isInStoppedSourceVids(currentRunnerInfo.getStepMetadata().getSrcInfo().getVid());
    }

    private void acquireObjectGateForCleanup(JoRunnerInfo currentRunnerInfo) {
        acquireObjectGateForCleanup(objectGate, currentRunnerInfo);
    }

    private void acquireObjectGateForCleanup(JobObjectProcessingGate gate, JoRunnerInfo currentRunnerInfo) {
        // Failing to get a slot while ignoring stops is logged and counted, and the caller still
        // goes on with its cleanup.
        if (gate != null && !gate.acquireIgnoringStop(currentRunnerInfo)) {
            alerter.l7warn("services.jobrunner.job.action.jo.gate.cleanup.interrupted", ungatedObjectEscapes.incrementAndGet());
        }
    }

    private void releaseObjectGate(JoRunnerInfo currentRunnerInfo) {
        if (objectGate != null) {
            objectGate.release(currentRunnerInfo);
        }
    }

    /**
     * The nested finally blocks keep the order and make each step run even when an earlier one
     * throws. Kept tape resources are released first, then the object is marked completed, then
     * the tracker is closed, and the gate is released last.
     */
    private void finishBackupCopyTapeRunner(TapeMultiDriveCoordinatorState coordinator,
                                            JoRunnerInfo runner,
                                            JobObjectProcessingGate gate,
                                            ExecutionStepMetadata metadata,
                                            DeferredAlarmDeliveryTracker tracker) {
        try {
            try {
                // Release retained tape resources before the object is marked completed.
                releaseRetainedBackupCopyTapeResources(runner, gate);
            }
            finally {
                coordinator.markCompleted(metadata.getSrcInfo().getVid());
            }
        }
        finally {
            try {
                tracker.close(runner, () -> isStepSucceeded(metadata.getExecutionStepId()));
            }
            finally {
                if (gate != null) {
                    gate.release(runner);
                }
            }
        }
    }

    /**
     * Does anything only when the tape service reports kept resources for this context, and takes
     * a cleanup slot first. Any failure is only logged, so the runner's own cleanup goes on.
     */
    private void releaseRetainedBackupCopyTapeResources(JoRunnerInfo runner, JobObjectProcessingGate gate) {
        try {
            JobObjectRunContext context = runner == null ? null : runner.getJobObjectRunContext();
            if (context != null && backupCopyToTapeService.hasRetainedTapeResources(context)) {
                acquireObjectGateForCleanup(gate, runner);
                backupCopyToTapeService.releasePreparedResourcesAfterJobObjectRun(new RunJobObjectActionRequest().setContext(context));
            }
        }
        catch (Throwable tapeCleanupFailure) {
            alerter.error(tapeCleanupFailure);
        }
    }

    /**
     * Runs, in reverse order, the cleanup actions left pending by an attempt that ended with an exception.
     */
    private void runPendingCleanupActions(JoRunnerInfo currentRunnerInfo) {
        if (currentRunnerInfo == null) {
            return;
        }

        List<SupportsCleanupJoRun> pendingCleanupActions = currentRunnerInfo.getPendingCleanupActions();
        // Cleared before running, so a second call finds nothing and the cleanups do not run
        // twice.
        currentRunnerInfo.setPendingCleanupActions(null);
        if (pendingCleanupActions == null || pendingCleanupActions.isEmpty()) {
            return;
        }

        // Cleanup takes a gate slot too.
        acquireObjectGateForCleanup(currentRunnerInfo);
        JobExecutionStep jobExecutionStep = null;
        try {
            jobExecutionStep = getJobExecutionStepWithLogicalSteps(currentRunnerInfo.getStepMetadata().getExecutionStepId());
        }
        catch (Throwable t) {
            alerter.error(t);
        }

        for (int i = pendingCleanupActions.size() - 1; i >= 0; i--) {
            try {
                // Pending cleanups run with an empty progress range and are told the attempt
                // failed.
                invokeJobObjectCleanupAction(pendingCleanupActions.get(i), currentRunnerInfo, jobExecutionStep, 0, 0, false);
            }
            catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * True if the throwable or one of its causes is a {@link SQLTransientConnectionException}, i.e. the DB pool
     * had no connection available in time.
     */
    private boolean isTransientDbPressure(Throwable t) {
        Throwable cause = t;
        while (cause != null) {
            if (cause instanceof SQLTransientConnectionException) {
                return true;
            }
            // The walk stops at a throwable that is its own cause. A null throwable gives false.
            cause = cause.getCause() == cause ? null : cause.getCause();
        }
        return false;
    }

    /**
     * Waits outside the gate for the configured retry interval, then takes a gate slot again.
     * Returns false on a stop or an interrupt, in which case the step is not re-run.
     */
    private boolean sleepBeforeTransientDbRetry(JoRunnerInfo currentRunnerInfo, JobRunContext jobRunContext,
                                                Throwable cause, int attempt, int maxRetryCount, int retryIntervalMinutes) {
        long sleepMs = TimeUnit.MINUTES.toMillis(retryIntervalMinutes);
        alerter.l7warn("services.jobrunner.job.action.jo.transient.db.retry", attempt, maxRetryCount, sleepMs / 1000L, Utils.getDescription(cause));
        // Show the step as waiting during the pause.
        try {
            JobExecutionStep step = getJobExecutionStepWithLogicalSteps(currentRunnerInfo.getStepMetadata().getExecutionStepId());
            // Shows the step as WAITING for the pause, with run count -1.
            reportStepProgress(step, JobExecutionStep.STATE.WAITING, -1);
        }
        catch (Throwable t) {
            alerter.error(t);
        }
        // The slot is released before the wait, so other objects can proceed while this one
        // pauses.
        releaseObjectGate(currentRunnerInfo);
        JobObjectProcessingLogEntry entry;
        DateTime sleepStart = DatetimeUtils.getCurrentDatetime();
        try {
            synchronized (currentRunnerInfo.getSleepLock()) {
                // Because the check runs inside the monitor that stop() notifies on, a stop
                // flagged before its notifyAll is either seen here or wakes the wait.
                if (!isStopped(jobRunContext) && !isObjectStopped(currentRunnerInfo, jobRunContext)) {
                    // stop() wakes this thread early
                    currentRunnerInfo.getSleepLock().wait(sleepMs);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the thread's callers and gives up on the retry.
            Thread.currentThread().interrupt();
            return false;
        }
        // Record the pause in the processing log.
        entry = new JobObjectProcessingLogEntry(
                Lang.get("services.jobrunner.job.action.jo.transient.db.retry.step", attempt, maxRetryCount),
                JobObjectProcessingLogEntry.TYPE.MAIN_RUN,
                JobObjectRunStrategy.ACTION_RESULT.OK,
                Seconds.secondsBetween(sleepStart, DatetimeUtils.getCurrentDatetime()).getSeconds());
        currentRunnerInfo.reportProcessingLogEntry(entry);
        // admitObject can let an object that was stopped on its own through without a slot. The
        // extra job stop check still turns a job-wide stop into false.
        return admitObject(currentRunnerInfo, jobRunContext) && !isStopped(jobRunContext);
    }

    private void sleepTillNextRetry(JoRunnerInfo currentRunnerInfo, JobObjectRunContext jobObjectRunContext, long sleepMs) throws InterruptedException {
        // The stop check and the wait share the sleep lock with stop(), so a stop flagged before
        // its notifyAll is not missed. The wait can still end early on any notifyAll, or
        // spuriously.
        synchronized (currentRunnerInfo.getSleepLock()) {
            if (!isStopped(jobObjectRunContext)) {
                currentRunnerInfo.getSleepLock().wait(sleepMs);
            }
        }
    }

    private boolean isStopped(JobRunContext context) {
        boolean isStopped;
        switch (runMode) {
            case MAIN_RUN:
                // In the main run, a job is also stopped once its schedule window has ended.
                isStopped = context.isStopped() || !context.isScheduleEndTimeInLimits();
                break;
            case POST_RUN:
                isStopped = false;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
        }
        return isStopped;
    }

    private boolean isStopped(JobObjectRunContext jobObjectRunContext) {
        boolean isStopped;
        switch (runMode) {
            case MAIN_RUN:
                // Object-level form: the object's own stop flag or the parent job's schedule
                // window.
                isStopped = jobObjectRunContext.isStopped() || !jobObjectRunContext.getParentContext().isScheduleEndTimeInLimits();
                break;
            case POST_RUN:
                isStopped = false;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
        }
        return isStopped;
    }

    private JobObjectStopListenerImpl createJobStopListener(JobObjectRunContext jobObjectRunContext) {
        JobObjectStopListenerImpl listener;
        switch (runMode) {
            case MAIN_RUN:
                listener = new JobObjectStopListenerImpl(jobObjectRunContext);
                break;
            case POST_RUN:
                // In the post run, the listener gets no context.
                listener = new JobObjectStopListenerImpl(null);
                break;
            default:
                throw new FeatureNotSupportedException("unsupported run mode: " + runMode);
        }
        return listener;
    }

    /**
     * Logs each action with its progress span as a percent; spans are in hundredths of a percent.
     */
    private void printWorkflow(List<? extends SupportsMainJoRun> mainRunActions,
                               List<? extends SupportsCleanupJoRun> cleanupRunActions,
                               List<? extends SupportsPostJoRun> postRunActions,
                               GetTotalWorkflowWeightResponse weightHolder) {
        String mainRun = "";
        String cleanupRun = "";
        String postRun = "";
        for (SupportsMainJoRun action : mainRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            mainRun += targetName + ", " + weightHolder.getProgressSpanMainRun(action) / 100f + "%\n";
        }
        for (SupportsCleanupJoRun action : cleanupRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            cleanupRun += targetName + ", " + weightHolder.getProgressSpanCleanupRun(action) / 100f + "%\n";
        }
        for (SupportsPostJoRun action : postRunActions) {
            String targetName = CommonUtils.resolveClass(action).getSimpleName();
            postRun += targetName + ", " + weightHolder.getProgressSpanPostRun(action) / 100f + "%\n";
        }
        alerter.l7info("services.jobrunner.job.action.workflow.dump", mainRun, cleanupRun, postRun);
    }

    private void printWorkflowResults(List<JobObjectProcessingLogEntry> processingLogEntries) {
        String results = "";
        for (JobObjectProcessingLogEntry entry : processingLogEntries) {
            results += Lang.get("services.jobrunner.job.action.workflow.results.dump.entry",
                    entry.getAction(),
                    entry.getResult(),
                    entry.getType(),
                    entry.getSecondsSpent()
            );
        }
        alerter.l7info("services.jobrunner.job.action.workflow.results.dump", results);
    }

    /**
     * Keeps the main actions that also support cleanup, in their main run order.
     */
    private List<? extends SupportsCleanupJoRun> detectCleanupRunActions(List<? extends SupportsMainJoRun> mainRunActions) {
        List<SupportsCleanupJoRun> cleanupActions = new ArrayList<>(mainRunActions.size());
        for (Object action : mainRunActions) {
            if (action instanceof SupportsCleanupJoRun) {
                cleanupActions.add((SupportsCleanupJoRun) action);
            }
        }

        return cleanupActions;
    }

    /**
     * Creates a new request per action: the run contexts are shared between the actions of a source object,
     * while the progress listener is different for each action.
     *
     * @param currentRunnerInfo shared between all actions for the same source object
     * @return new request for each job object action
     */
    private RunJobObjectActionRequest createJobObjectRunActionRequest(JoRunnerInfo currentRunnerInfo, final JobExecutionStep jobExecutionStep, int progress,
                                                                      int maxProgress, boolean writeDataCopyInfo, LogicalStep.STEP step, int runCount) {
        ExecutionStepMetadata stepMetadata = currentRunnerInfo.getStepMetadata();
        // The listener is given the action's range and reports step progress through it. The
        // logical step callback is left out when there is no logical step or the job's hv type is
        // OFFICE365, and those actions then update only the step's overall progress.
        ProgressListener progressListener = ProgressListener.createHighPrecisionWithPartialProgress(
            progress,
            maxProgress,
            report -> reportStepProgress(jobExecutionStep, report, writeDataCopyInfo, runCount),
            Objects.isNull(step) || Objects.equals(CommonConstants.HvType.OFFICE365, jobExecutionStep.getJob().getHvType()) ? null : report -> reportLogicalStepProgress(jobExecutionStep, report, step, runCount, progress, maxProgress)
        );

        // The state listener gets this instance together with the step, run count and runner entry
        // of the current attempt.
        StepStateListener stepStateListener = new RunExecutionStepsStateListener(this, jobExecutionStep, runCount, currentRunnerInfo);

        StepTransportModeListener stepTransportModeListener = new StepTransportModeListener(jobExecutionStep, jobExecutionStepService);

        return new RunJobObjectActionRequest()
            .setContext(currentRunnerInfo.getJobObjectRunContext())
            .setJobObjectRunListener(new JobObjectRunListener(
                stepMetadata.getExecutionStepId(),
                progressListener,
                stepStateListener,
                jobRunStatistics,
                stepTransportModeListener,
                jobExecutionStepService
            ));
    }

    private void notifyActionFailure(Job job,
                                     SourceObjectInfo sourceObjectInfo,
                                     JobTypeDescriptor descriptor,
                                     String actionName,
                                     RunJobObjectActionResponse response,
                                     Long jobExecutionId) {
        // A warning per failed action, separate from the final processed, failed, stopped or
        // skipped event of the object.
        alerter.eventWarning(
            EventConstants.SOURCE.JOB_EXECUTION,
            new JobObjectActionFailedEvent(
                job,
                sourceObjectInfo,
                descriptor,
                actionName,
                response.getReason(),
                response.getSecondsSpent(),
                jobExecutionId));
    }

    private I18nKey wrapReason(String actionName, Object reason) {
        I18nKey fullReason;
        // A null or empty reason gives the key with only the action name; any other reason is
        // localized and added.
        if (reason == null || (reason instanceof String && ((String)reason).isEmpty())) {
            fullReason = Lang.toKey("services.jobrunner.job.action.jo.reason1", actionName);
        } else {
            fullReason = Lang.toKey("services.jobrunner.job.action.jo.reason2", actionName, FailureReasonLocalizer.localize(reason));
        }
        return fullReason;
    }

    private void startLogicalStep(LogicalStep.STEP step, JobExecutionStep jobExecutionStep, int runCount) {
        // Does nothing for steps without logical steps or for a null step.
        if (!jobExecutionStep.hasLogicalSteps() || step == null) {
            // do nothing
            return;
        }

        LogicalStep.STATE startState = LogicalStep.STATE.RUNNING;
        updateLogicalStep(step, startState, jobExecutionStep, runCount);
    }

    private void finishLogicalStepRun(LogicalStep.STATE finishState, JobExecutionStep jobExecutionStep) {
        if (jobExecutionStep == null || !jobExecutionStep.hasLogicalSteps()) {
            // do nothing
            return;
        }

        jobExecutionStepService.finishLogicalStepRun(jobExecutionStep, finishState);
    }

    private void finishLogicalStep(LogicalStep.STEP step, LogicalStep.STATE state, JobExecutionStep jobExecutionStep, int runCount, LogicalStep.STEP startLogicalStep) {
        // A FAILED state passes this guard even without logical steps or a step, and then falls
        // back to the last start step. updateLogicalStep still drops it when there are no logical
        // steps or both steps are null.
        if ((!jobExecutionStep.hasLogicalSteps() || step == null) && state != LogicalStep.STATE.FAILED) {
            // do nothing
            return;
        }
        if (Objects.isNull(step)) {
            step = startLogicalStep;
        }
        updateLogicalStep(step, state, jobExecutionStep, runCount);
    }

    private void updateLogicalStep(LogicalStep.STEP step, LogicalStep.STATE state, JobExecutionStep jobExecutionStep, int runCount) {
        if (!jobExecutionStep.hasLogicalSteps() || step == null) {
            // do nothing
            return;
        }

        jobExecutionStepService.updateLogicalStep(jobExecutionStep, step, state, runCount);
    }

    private JobExecutionStep getJobExecutionStepWithLogicalSteps(Long jobExecutionStepId) {
        try {
            // The one-element array lets the lambda pass the step back, since a captured local
            // must be effectively final. Any failure, an absent step included, is logged and gives
            // null.
            JobExecutionStep[] jobExecutionStep = new JobExecutionStep[1];
            gr.read(() -> {
                jobExecutionStep[0] = gr.get(JobExecutionStep.class, jobExecutionStepId);
                gr.initialize(jobExecutionStep[0].getLogicalSteps());
            });
            return jobExecutionStep[0];
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    private LogicalStep.STATE toVerificationLogicalState(Long jobExecutionStepId) {
        JobExecutionStep freshStep = getJobExecutionStepWithLogicalSteps(jobExecutionStepId);
        JobExecutionStep.VERIFICATION_STATE verificationState = freshStep == null ? null : freshStep.getVerificationState();
        // Maps by enum name; valueOf throws IllegalArgumentException for a verification state with
        // no logical state of the same name.
        return verificationState == null ? null : LogicalStep.STATE.valueOf(verificationState.name());
    }

    /**
     * Before a retry on another federated repository member: raises the repository error alarm and runs the
     * data copy and target repository selection post-run actions.
     */
    private void handleBeforeRetryForFederatedRepository(FederatedBackupState federatedBackupState,
                                                         List<? extends SupportsPostJoRun> postRunActions,
                                                         JoRunnerInfo currentRunnerInfo,
                                                         JobExecutionStep jobExecutionStep,
                                                         int progress, int maxProgress,
                                                         Object failedReason,
                                                         NotificationService.ID pluginEventId,
                                                         JobTypeDescriptor descriptor) {
        Identifiable sourceItem = InventoryUtils.get(gr, currentRunnerInfo.getJobObjectRunContext().getSourceObject().getSourceVid());
        // The reason given to the alarm is replaced by the one the federated error service builds
        // for the current target repository.
        failedReason = federatedErrorHandingService.getFederatedRepositoryReason(pluginEventId, failedReason, federatedBackupState.getTargetRepository());
        alerter.alarmError(EventConstants.SOURCE.JOB,
                new EventError363(
                    jobExecutionStep.getJob(),
                    sourceItem,
                        federatedBackupState.getTargetRepository(),
                        federatedBackupState.getFederatedRepository(),
                        descriptor,
                    failedReason
                ));

        // run the data copy and target selection post actions before the retry
        for (SupportsPostJoRun postJoRun : postRunActions) {
            // Only data copy and target selection post actions run here; they run again in the
            // final post loop.
            if (postJoRun instanceof AbstractDataCopy || postJoRun instanceof SelectTargetBackupRepository) {
                invokeJobObjectPostAction(postJoRun, currentRunnerInfo, jobExecutionStep, progress, maxProgress);
            }
        }
    }

    /**
     * Example with a retry limit of 3: a retryable failure on runs 1 to 3 gives NORMAL. On run 4
     * the answer is FEDERATED only if the failure concerns the target repository, a member remains
     * and the member limit allows a switch; otherwise it is NONE. A non-retryable failure can only
     * become FEDERATED. Transient DB pressure and the retry critical errors setting count as
     * retryable.
     */
    private RETRY_TYPE getFailedRetryType(RunJobObjectActionResponse response,
                                          JoRunnerInfo currentRunnerInfo,
                                          int runCount,
                                          int runFederatedRetryCount,
                                          FederatedBackupState federatedBackupState) {
        RETRY_TYPE retryType = RETRY_TYPE.NONE;

        boolean isFederatedRepositoryError = isFederatedRepositoryRetryError(response, federatedBackupState);
        boolean hasAvailableMemberRemain = federatedBackupState != null && federatedBackupState.hasAvailableMemberRemain();
        boolean canRetryFederated = isFederatedRepositoryError
                && hasAvailableMemberRemain
                && canSwitchFederatedMember(runFederatedRetryCount, currentRunnerInfo.getMaxRetryCountForFederatedRepository());
        boolean transientDbPressure = isTransientDbPressure(response.getThrowable());
        if (response.getCanRetry() || transientDbPressure || currentRunnerInfo.isRetryCriticalErrors()) {
            // CAN retry on non federated
            if (runCount <= currentRunnerInfo.getMaxRetryCount()) {
                retryType = RETRY_TYPE.NORMAL;
            }
            else if (canRetryFederated) {
                retryType = RETRY_TYPE.FEDERATED;
            }
        }
        else if (canRetryFederated) {
            retryType = RETRY_TYPE.FEDERATED;
        }
        return retryType;
    }

    static boolean canSwitchFederatedMember(int runFederatedRetryCount, int maxMembers) {
        // Example: with a limit of 3, counts 1 and 2 allow a switch and 3 does not, so at most 3
        // members are tried.
        return runFederatedRetryCount < maxMembers;
    }

    /**
     * Whether the failure relates to the target repository of a federated backup.
     */
    private boolean isFederatedRepositoryRetryError(RunJobObjectActionResponse response,
                                               FederatedBackupState federatedBackupState) {
        // True only for federated backups whose failure concerns the target repository.
        return federatedBackupState != null && response.isRelatedToTargetRepository();
    }

    private FederatedBackupState getFederatedBackupState(JobObjectRunContext jobObjectRunContext) {
        // backup copy jobs keep their own federated state
        return Job.TYPE.BACKUP_COPY.equals(jobObjectRunContext.getJob().getType())
                ? jobObjectRunContext.getActionState(FederatedBackupCopyState.class)
                : jobObjectRunContext.getActionState(FederatedBackupState.class);
    }

}
