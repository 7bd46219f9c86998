/*
 * Provides shared machinery for job object actions that hand data copy to a plugin job service:
 * running the plugin call, turning its result into a job object response, and closing the call
 * afterwards. runDataCopyCall stores its request in runDataCopyRequest and collects the volatile
 * objects the plugin listener still reports as active. postRun later closes that stored call
 * through closeLastPluginCall and marks the collected objects obsolete, so postRun must follow the
 * data copy calls on the same instance. Each completed call also feeds a repository out-of-space
 * flag on quota refusals, a statistics log line and a failure reason history kept on the job
 * object run context. Remaining helpers derive transfer settings, savepoint metadata and
 * retention, federated target info and the recovery repository.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.StepRuntimeInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.GetTargetInfoResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr009;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.integration.PluginEventHolderImpl;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointRetentionMigrateService;
import com.company.product.services.savepoint.core.call.CreateSavepointMetadataRequest;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.federated.FederatedErrorHandingService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Abstract prototype class for data copy related job object processing
 */
public abstract class AbstractDataCopy extends AbstractJobObjectAction implements DataCopyAction {

    @Autowired
    protected LicensingService licensingService;

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    protected RunAsService runAsService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected PluginService pluginService;

    @Autowired
    protected SavepointCorruptionHandlingService savepointCorruptionHandlingService;

    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;

    /**
     * Computes the custom retention expiry in createSourceVmMetadataRequest.
     */
    @Autowired
    protected JobSchedulingService jobSchedulingService;

    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected EventDataMiningService eventDataMiningService;

    @Autowired
    protected SavepointRetentionMigrateService savepointRetentionMigrateService;

    @Autowired
    protected BackupObjectService backupObjectService;

    /**
     * Finds the transporters that cannot handle encrypted savepoints, for
     * validateCompatibleTransporter.
     */
    @Autowired
    protected SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Decides in createResponse whether a failed plugin event relates to the target repository.
     */
    @Autowired
    private FederatedErrorHandingService federatedErrorHandingService;

    /**
     * Used to flag the target repository as out of space when the plugin reports a target quota
     * refusal.
     */
    @Autowired
    protected BackupService backupService;

    /**
     * Read inside a run-as closure for the immutable retention test setting.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /** last plugin request (needed for close call) */
    protected RunDataCopyRequest runDataCopyRequest;

    /**
     * volatile objects still reported as active by the plugin volatile object listeners after data copy calls;
     * they are marked obsolete in postRun
     */
    private List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = new ArrayList<>();

    /**
     * Closes the plugin call left open by the last runDataCopyCall and reports success, or failure
     * when closing throws JobRunnerException. When no call is open the close does nothing and the
     * result is success. The finally block runs in every case, so leftover volatile objects are
     * handled even after a failed close.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            closeLastPluginCall(request.getContext().getSourceObject());
            return RunJobObjectActionResponse.succeeded();
        } catch(JobRunnerException e) {
            alerter.error(e);
            return RunJobObjectActionResponse.failed(e);
        } finally {
            // mark obsolete the volatile objects that were still active after the plugin calls
            if(!nonRemovedVolatileObjects.isEmpty()) {
                // failures here are only logged and do not change the result of postRun
                try {
                    // The list is reset only after markObsolete returns; if it throws, the objects
                    // stay in the list and are sent again by the next postRun on this instance.
                    MarkObsoleteRequest markRequest = new MarkObsoleteRequest().setObjects(nonRemovedVolatileObjects);
                    volatileObjectService.markObsolete(markRequest);
                    nonRemovedVolatileObjects = new ArrayList<>();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * calls plugin that does data copy
     * @param request request
     * @return response
     */
    protected RunDataCopyResponse runDataCopyCall(RunDataCopyRequest request) {
        // Declared outside the try so the finally block can still collect the listener's active
        // objects when the plugin call or any later step throws.
        JobVolatileObjectListener volatileListener = null;

        try {
            JobService pluginJobService = request.getPluginJobService();
            ExecuteJobRequest pluginRequest = request.getPluginRequest();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();

            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start",pluginRequest.getJob().toString());
            DateTime start = DatetimeUtils.getCurrentDatetime();

            // Stored before execute so closeLastPluginCall can close this call even when execute
            // throws; each new call overwrites the previous request, so only the latest one is
            // ever closed.
            runDataCopyRequest = request;
            volatileListener = request.getPluginRequest().getJobVolatileObjectListener();
            ExtendedCallResult pluginResponse = pluginJobService.execute(pluginRequest);
            // Measures execute alone, for example start millis 1000 and end millis 3500 give 2500;
            // this value goes to the log and the response, while the statistics log uses the step
            // times instead.
            long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis();

            // A null plugin response is logged with the localized not-available text in every
            // result column instead of being dereferenced.
            String NA = Lang.get("common.na");
            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.finish",
                    pluginResponse == null ? NA : pluginResponse.getResult(),
                    pluginResponse == null ? NA : pluginResponse.canRetry(),
                    pluginResponse == null ? NA : pluginResponse.getReasonInfo().getReason(),
                    pluginResponse == null ? NA : Utils.getDescription(pluginResponse.getReasonInfo().getException()),
                    RenderingUtils.prettyMilliseconds(durationMs));

            // The progress listener's last report is the plugin's final state; it feeds both the
            // response and the statistics log.
            JobStateInfo lastReport = pluginRequest.getJobProgressListener().getLastReport();
            // The response is built first because the quota check and the failure reason history
            // both read it. The quota and logging steps catch and log their own errors, whereas an
            // error from accountFailureReason reaches the outer catch and replaces the response
            // with a non-retryable failure.
            RunDataCopyResponse response = createPluginCallResponse(pluginResponse, durationMs, lastReport);
            markTargetOutOfSpaceOnQuotaRefusal(jobObjectRunContext, response);
            logDataCopyResults(jobObjectRunContext, jobRunContext, lastReport);
            accountFailureReason(jobObjectRunContext, response);

            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunDataCopyResponse.failed(false).setReason(t);
        } finally {
            // Only objects the listener still reports as active are kept; they accumulate across
            // calls until postRun marks them obsolete.
            if (volatileListener != null) {
                nonRemovedVolatileObjects.addAll(((AbstractJobVolatileObjectListener) volatileListener).getActiveObjects());
            }
        }
    }

    /**
     * Flags the job's target backup repository as out of space when the plugin refused the copy
     * because of target quota. It returns without action when there is no context, the response is
     * not such a refusal, or the target storage vid is missing or not a backup repository. Any
     * error is only logged, so it never affects the copy result.
     */
    private void markTargetOutOfSpaceOnQuotaRefusal(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse response) {
        try {
            if (jobObjectRunContext == null || !isTargetQuotaRefusal(response)) {
                return;
            }

            String targetStorageVid = jobObjectRunContext.getSourceObject().getTargetStorageVid();
            if (targetStorageVid == null || !InventoryUtils.is(ResourceConstants.TYPE.BACKUP_REPOSITORY, targetStorageVid)) {
                return;
            }
            BackupRepository targetRepository = InventoryUtils.get(gr, targetStorageVid);
            if (targetRepository != null) {
                backupService.setOutOfSpace(targetRepository, true);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Treats a failed response as a target quota refusal when its plugin event is error135 or
     * error27 and the event role is TARGET, TARGET_TRANSPORTER or null. For example, FAILED with
     * error27 and a null role gives true, the same with any other role gives false, and a
     * non-FAILED response gives false whatever its event.
     */
    static boolean isTargetQuotaRefusal(RunDataCopyResponse response) {
        if (response == null || response.getResult() != JobObjectRunStrategy.ACTION_RESULT.FAILED) {
            return false;
        }
        NotificationService.ID eventId = response.getPluginEventId();
        NotificationService.JOB_ROLE role = response.getPluginEventRole();
        return (NotificationService.ID.error135 == eventId || NotificationService.ID.error27 == eventId)
                && (role == null || role == NotificationService.JOB_ROLE.TARGET
                || role == NotificationService.JOB_ROLE.TARGET_TRANSPORTER);
    }

    /**
     * creates result as seen in job object run context from plugin's return
     * @param pluginResponse plugin's return
     * @param durationMs plugin call duration
     * @param lastReport last data point of plugin job state
     * @return created data copy result
     */
    private RunDataCopyResponse createPluginCallResponse(ExtendedCallResult pluginResponse, long durationMs, JobStateInfo lastReport) {
        RunDataCopyResponse response;
        // A null plugin result is a retryable failure with a localized reason; unlike the other
        // branches it gets no plugin event and no plugin reason.
        if(pluginResponse == null) {
            response = RunDataCopyResponse.failed(true)
                    .setReason(Lang.get("services.jobrunner.jo.action.vm.processing.call.failed.empty"));
        } else {
            ExtendedCallResult.ReasonInfo reasonInfo = pluginResponse.getReasonInfo();
            switch (pluginResponse.getResult()) {
                case OK:
                    response = RunDataCopyResponse.succeeded();
                    break;
                case FAILED:
                    // The event id is copied whenever an event exists, but the role only when the
                    // event is a PluginEventHolderImpl; isTargetQuotaRefusal and createResponse
                    // later read both.
                    PluginEventHolder pluginEvent = pluginResponse.getEvent();
                    response = RunDataCopyResponse.failed(pluginResponse.canRetry())
                        .setPluginEventId(pluginEvent != null ? pluginEvent.getId() : null)
                        .setPluginEventRole(pluginEvent instanceof PluginEventHolderImpl ? ((PluginEventHolderImpl)pluginEvent).getRole() : null);
                    // Reason precedence is the exception when present, else the reason enum's
                    // name, else an empty string, so a FAILED response always carries some reason
                    // value.
                    if (reasonInfo != null && reasonInfo.getException() != null) {
                        response.setReason(reasonInfo.getException());
                    } else if (reasonInfo != null && reasonInfo.getReason() != null) {
                        response.setReason(reasonInfo.getReason().name());
                    } else {
                        response.setReason("");
                    }
                    break;
                case STOPPED:
                    response = RunDataCopyResponse.stopped(pluginResponse.canRetry());
                    break;
                default:
                    // Any other result type aborts here; runDataCopyCall turns this exception into
                    // a non-retryable failure.
                    throw new FeatureNotSupportedException("plugin response type is not supported");
            }
            // The plugin reason is recorded for every non-null result, including OK, and becomes
            // the next entry of the failure reason history in accountFailureReason.
            response.setPluginReason(reasonInfo.getReason());
        }
        // Last plugin state and duration are attached on every path, including the null-response
        // failure.
        response.setLastPluginJobState(lastReport).setDurationMs(durationMs);

        return response;
    }
    
    /**
     * Returns the job of the still-open plugin call, or null when no call has run yet or the last
     * one has already been closed.
     */
    protected Job getLastPluginJob() {
        if(runDataCopyRequest == null || runDataCopyRequest.getPluginRequest() == null) {
            return null;
        }
        
        return runDataCopyRequest.getPluginRequest().getJob();
    }

    /**
     * closes last plugin call
     * @param sourceObject job run context source object
     * @throws JobRunnerException if closing the plugin call fails
     */
    protected void closeLastPluginCall(SourceObject sourceObject) throws JobRunnerException {
        // No data copy call has run since the last successful close, so there is nothing to close.
        if(runDataCopyRequest == null) {
            return;
        }
        
        try {
            JobService pluginJobService = runDataCopyRequest.getPluginJobService();
            ExecuteJobRequest pluginRequest = runDataCopyRequest.getPluginRequest();
            Job pluginJob = pluginRequest.getJob();

            // pass the current custom state of the source object to the plugin job before closing
            if(pluginJob instanceof StatefulJob) {
                // The object returned by reattach replaces the argument before its custom state is
                // read.
                sourceObject = gr.reattach(sourceObject);
                ((StatefulJob)pluginJob).setCustomState(sourceObject.getCustomState());
            }

            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing", pluginJob.toString());
            // The close request reuses the listeners of the original execute request, so custom
            // state, stop, volatile object and event callbacks during close reach the same
            // handlers.
            CloseJobRequest closeJobRequest =
                    new CloseJobRequest()
                    .setJob(pluginJob)
                    .setCustomStateListener(pluginRequest.getCustomStateListener())
                    .setStopListener(pluginRequest.getJobStopListener())
                    .setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener())
                    .setJobEventListener(pluginRequest.getJobEventListener());
            // The session listener is passed on only when the original request had one.
            if (pluginRequest.getJobSessionListener() != null) {
                closeJobRequest.setJobSessionListener(pluginRequest.getJobSessionListener());
            }
            pluginJobService.close(closeJobRequest);
            // Cleared only after close returns; if close throws, the request stays stored and a
            // later closeLastPluginCall tries again.
            runDataCopyRequest = null;
            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing.done");
        } catch(Throwable t) {
            // Every failure, including runtime errors, is wrapped so callers such as postRun
            // handle one checked exception type.
            throw new JobRunnerException(t);
        } 
    }

    /**
     * transforms plugin related job object action response to generic job object action response
     * @param original original value
     * @return transformed value
     */
    protected RunJobObjectActionResponse createResponse(RunDataCopyResponse original) {
        RunJobObjectActionResponse response;

        // Only FAILED and STOPPED carry the retry flag. FAILED also carries the reason, the plugin
        // event id and whether the event concerns the target repository, which is judged from the
        // event id and role. Any other result throws FeatureNotSupportedException.
        switch(original.getResult()) {
            case OK:
                response = RunJobObjectActionResponse.succeeded();
                break;
            case FAILED:
                response = RunJobObjectActionResponse.failed()
                        .setReason(original.getReason())
                        .setCanRetry(original.getRetry())
                        .setRelatedToTargetRepository(federatedErrorHandingService.isErrorRelatedToTargetRepository(original.getPluginEventId(), original.getPluginEventRole()))
                        .setPluginEventId(original.getPluginEventId());
                break;
            case SKIPPED:
                response = RunJobObjectActionResponse.skipped();
                break;
            case STOPPED:
                response = RunJobObjectActionResponse.stopped().setCanRetry(original.getRetry());
                break;
            case SKIP_RUN:
                response = RunJobObjectActionResponse.skipRun();
                break;
            default:
                throw new FeatureNotSupportedException("unsupported response type: " + original.getResult());
        }

        return response;
    }

    /**
     * returns data mode to be used for data transfer
     * @param sourceTransporter jobs source transporter
     * @param targetTransporter jobs target transporter
     * @param job current job
     * @param sourceObject current source object
     * @param skipAlarm should skip alarming
     * @return data mode to be used
     */
    protected JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode(TransporterHost sourceTransporter,
                                                                   TransporterHost targetTransporter,
                                                                   com.company.product.services.job.management.core.model.Job job,
                                                                   Identifiable sourceObject, boolean skipAlarm) {
        JobOptions.NETWORK_ACCELERATION_MODE networkAccelerationMode = job.getJobOptions().getNetworkAccelerationMode();
        // Options set to NONE disable acceleration whatever the transporters are.
        if(JobOptions.NETWORK_ACCELERATION_MODE.NONE.equals(networkAccelerationMode)) {
            return JobConstants.NETWORK_ACCELERATION_MODE.NONE;
        }
        // Acceleration applies only between two different transporters: with source id A and
        // target id B the job's mode is converted to the plugin enum, while equal ids or a null
        // target give NONE. sourceTransporter must be non-null whenever targetTransporter is,
        // since its id is read.
        boolean useCompression = targetTransporter != null && !targetTransporter.getId().equals(sourceTransporter.getId());

        return useCompression
                ? DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, networkAccelerationMode) : JobConstants.NETWORK_ACCELERATION_MODE.NONE;
    }

    /**
     * returns whether encryption should be used for data transfer
     * @param sourceTransporter jobs source transporter
     * @param targetTransporter jobs target transporter
     * @param job current job
     * @param sourceObject current job source object
     * @return true if encryption should be used
     */
    protected boolean isUseEncryptionMode(TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                          com.company.product.services.job.management.core.model.Job job,
                                          Identifiable sourceObject) {
        // Encryption is off when the job options say NONE. Otherwise it is on, except for jobs
        // other than real-time replication whose source and target transporters share an id. A
        // null target transporter therefore yields true, and real-time replication is encrypted
        // even on a single transporter.
        if(JobOptions.ENCRYPTION_MODE.NONE.equals(job.getJobOptions().getEncryptionMode())) {
            return false;
        }
        if(job.getType() != com.company.product.services.job.management.core.model.Job.TYPE.REAL_TIME_REPLICATION
                && targetTransporter != null &&
                targetTransporter.getId().equals(sourceTransporter.getId())) {
            return false;
        }
        return true;
    }

    
    /**
     * Appends one entry per completed plugin call to the failure reason history kept as
     * DataCopyExternalState on the job object run context, creating the state on first use. A
     * missing plugin reason is stored as NONE, so successful calls add entries too. Nothing is
     * recorded without a context or when runDataCopyCall fails before this step.
     */
    private void accountFailureReason(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse response) {
        if(jobObjectRunContext == null) {
            return;
        }
        
        DataCopyExternalState state = jobObjectRunContext.getActionState(DataCopyExternalState.class);
        if(state == null) {
            jobObjectRunContext.addActionState(state = new DataCopyExternalState());
        }
        
        ExtendedCallResult.REASON lastReason = response.getPluginReason();
        state.getPluginFailureReasonHistory().add(lastReason != null ? response.getPluginReason() : ExtendedCallResult.REASON.NONE);
    }
    
    /**
     * Returns NONE when no state exists for the context, otherwise the most recent entry; get(size
     * - 1) needs a non-empty history, and accountFailureReason adds an entry whenever it creates
     * the state.
     */
    protected ExtendedCallResult.REASON getLastFailureReason(JobObjectRunContext jobObjectRunContext) {
        DataCopyExternalState state = jobObjectRunContext.getActionState(DataCopyExternalState.class);

        return state == null ? ExtendedCallResult.REASON.NONE
                : state.getPluginFailureReasonHistory().get(state.getPluginFailureReasonHistory().size() - 1);
    }

    /** returns the greater of first and second, ignoring nulls */
    private static Long maxCopied(Long first, Long second) {
        // For example (null, 5) gives 5, (7, 5) gives 7 and (null, null) gives null.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return Math.max(first, second);
    }

    /**
     * Logs per-call and per-step transfer figures and speeds; it runs only when the plugin sent a
     * last report and logs any error instead of throwing.
     */
    private void logDataCopyResults(JobObjectRunContext jobObjectRunContext, JobRunContext jobRunContext, JobStateInfo lastReport) {
        try {
            if(lastReport != null) {
                Long copied = null;
                Long copiedUncompressed = null;
                // Per-call byte counts exist only when the report is a DataTransferInfo; for other
                // reports they are logged as not available.
                if (lastReport instanceof DataTransferInfo) {
                    copied = ((DataTransferInfo) lastReport).getTotalCopied();
                    copiedUncompressed = ((DataTransferInfo) lastReport).getTotalCopiedUncompressed();
                }

                long dataCopyDurationS = 0;
                Long totalCopied = null;
                Long totalCopiedUncompressed = null;
                // Step duration and totals come from this step's run statistics; without both
                // contexts the duration stays 0 and the totals fall back to this call's own
                // counts.
                if (jobObjectRunContext != null && jobRunContext != null) {
                    StepRuntimeInfo runtimeStepInfo = jobRunContext.getJobRunStatistics().getStepRuntimeInfo(jobObjectRunContext.getJobExecutionStep().getId());
                    DateTime start = runtimeStepInfo.getDataCopyStartTime();
                    DateTime end = runtimeStepInfo.getChildDataCopyEndTime();

                    // Missing step times fall back to now with a warning, so a missing start gives
                    // a duration measured between now and the end.
                    if (start == null) {
                        start = DateTime.now();
                        alerter.l7warn("services.jobrunner.jo.action.vm.processing.call.stats.start.is.null");
                    }
                    if (end == null) {
                        end = DateTime.now();
                        alerter.l7warn("services.jobrunner.jo.action.vm.processing.call.stats.end.is.null");
                    }

                    Interval dataCopyDuration;
                    // Interval requires start not after end, so swap them when end comes first
                    if (start != null && end != null && start.isAfter(end)) {
                        dataCopyDuration = new Interval(end, start);
                    } else {
                        dataCopyDuration = new Interval(start, end);
                    }

                    // Truncated to whole seconds, for example 2500 ms gives 2.
                    dataCopyDurationS = dataCopyDuration.toDurationMillis() / 1000;

                    totalCopied = runtimeStepInfo.getTotalDataCopied();
                    totalCopiedUncompressed = runtimeStepInfo.getTotalDataCopiedUncompressed();

                }

                // The larger of the step total and this call's own count is reported, so a step
                // total below what this call already copied is not shown; either value may be
                // null.
                totalCopied = maxCopied(totalCopied, copied);
                totalCopiedUncompressed = maxCopied(totalCopiedUncompressed, copiedUncompressed);

                // Speed divides bytes by whole seconds, using 1 when the duration is under one
                // second: 10,000,000 bytes over 2 seconds gives 5,000,000 bytes per second before
                // formatting.
                alerter.l7info("services.jobrunner.jo.action.vm.processing.call.stats",
                        lastReport.getState(), copied != null ? copied : Lang.get("common.na"),
                        copiedUncompressed != null ? copiedUncompressed : Lang.get("common.na"),
                        dataCopyDurationS,
                        totalCopied != null ? RenderingUtils.prettySpeedToBiPSFromBytePS(null, totalCopied / (dataCopyDurationS == 0 ? 1 : dataCopyDurationS)) :  Lang.get("common.na"),
                        totalCopiedUncompressed != null ? RenderingUtils.prettySpeedToBiPSFromBytePS(null, totalCopiedUncompressed/ (dataCopyDurationS == 0 ? 1 : dataCopyDurationS)) :  Lang.get("common.na"),
                        totalCopied != null ? totalCopied : Lang.get("common.na"),
                        totalCopiedUncompressed != null ? totalCopiedUncompressed : Lang.get("common.na")
                );

            }
        } catch(Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * returns schedule name if job run context was created with respect to a schedule
     * @param jobRunContext job run context
     * @return schedule name if job run context was created with respect to a schedule, otherwise null
     */
    protected String getScheduleName(JobRunContext jobRunContext) {
        if(jobRunContext.getJobSchedule() != null) {
            return jobRunContext.getJobSchedule().getScheduleName();
        }

        return null;
    }

    /**
     * returns the immutable savepoint retention of the job schedule converted from days to minutes. If there is no
     * job schedule or no immutable retention count, null is returned.
     * @param jobRunContext job run context
     * @return immutability setting or null if no immutability setting
     */
    protected Integer getKeepImmutableSavepointCountInMinutes(final JobRunContext jobRunContext) {
        JobScheduleProperties jobSchedule = jobRunContext.getJobSchedule();
        // A one-element array carries the result out of the anonymous RunAsClosure, because the
        // closure cannot assign a local variable of the enclosing method.
        final Integer minutes[] = {null};
        if(jobSchedule != null) {
            final Integer days = jobSchedule.getKeepImmutableSavepointCount();
            if(days != null) {
                // If the closure ends before its assignment, minutes[0] stays null and the method
                // returns null as if no immutable count were set.
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        // test setting: treats the configured days as minutes
                        Boolean treatDaysAsMinutes = settingsService.getBooleanValue("system.job.run.test.treat.immutable.days.as.minutes", false);
                        // The setting defaults to false when absent; with it on, a count of 3 is
                        // returned unchanged as 3, otherwise DatetimeUtils.toMinutes converts the
                        // days.
                        minutes[0] = treatDaysAsMinutes
                                ? days
                                : DatetimeUtils.toMinutes(days);
                        return null;
                    }
                }.runAsMasterSystemNoException();
            }
        }

        return minutes[0];
    }

    /**
     * returns current initiator: schedule if the job runs as scheduled, otherwise user.
     * @param jobRunContext job run context
     * @return current initiator
     */
    protected AbstractRequest.INITIATOR getCurrentInitiator(JobRunContext jobRunContext) {
        return jobRunContext.isScheduledRun() ? AbstractRequest.INITIATOR.SCHEDULE : AbstractRequest.INITIATOR.USER;
    }

    /**
     * creates meta data for savepoint about to be created. parameters affecting retention attributes are copied from job
     * @param jobExecution current job execution
     * @param sourceItem sourceItem for which metadata is being constructed
     * @param jobStart jobStart
     * @return savepoint metadata request
     */
    protected CreateSavepointMetadataRequest createSourceVmMetadataRequest(JobExecution jobExecution, DateTime jobStart, Identifiable sourceItem) {
        // The object returned by reattach replaces the argument before its job and summary are
        // read.
        jobExecution = gr.reattach(jobExecution);

        com.company.product.services.job.management.core.model.Job job = jobExecution.getJob();

        // Job retention is used exactly when the job does not use schedule retention; the schedule
        // name comes from the execution summary.
        CreateSavepointMetadataRequest sourceVmMetadataRequest = new CreateSavepointMetadataRequest(sourceItem)
                .setJobUuid(job.getUuid())
                .setJobName(job.getName())
                .setUseJobRetention(!job.getScheduleRetention())
                .setJobScheduleName(jobExecution.getSummary().getScheduleName());

        // A positive custom keep count sets an expiry computed from the job start, the custom type
        // and the count, and protects the savepoint until then; a null or zero count leaves expiry
        // unset.
        if(jobExecution.getCustomKeepSavepointCount() != null && jobExecution.getCustomKeepSavepointCount() > 0) {
            DateTime expired = jobSchedulingService.calcRetentionDateBaseOnCustomRetentionInfo(jobStart, jobExecution.getCustomKeepSavepointType(), jobExecution.getCustomKeepSavepointCount());
            sourceVmMetadataRequest
                .setExpired(expired)
                .setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL);
        }

        return sourceVmMetadataRequest;
    }

    /**
     * Get target item and custom state for the data copy operation, taking into account the federated backup state
     * of the job object when the target member has to be changed.
     */
    protected GetTargetInfoResponse getTargetInfo(JobObjectRunContext jobObjectRunContext, SourceObject sourceObject) {

        // Starts from the target named by the source object's target vid; federated state may
        // override it below.
        BackupObject targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());

        FederatedBackupState federatedBackupState = null;
        // Backup and file-level jobs read FederatedBackupState, while backup copy jobs read
        // FederatedBackupCopyState; other job types get no federated state, so the plain target
        // and custom state are returned.
        if(com.company.product.services.job.management.core.model.Job.TYPE.BACKUP.equals(jobObjectRunContext.getJob().getType())
                || com.company.product.services.job.management.core.model.Job.TYPE.FILE_LEVEL.equals(jobObjectRunContext.getJob().getType())) {
            federatedBackupState = jobObjectRunContext.getActionState(FederatedBackupState.class);
        } else if(com.company.product.services.job.management.core.model.Job.TYPE.BACKUP_COPY.equals(jobObjectRunContext.getJob().getType())) {
            federatedBackupState = jobObjectRunContext.getActionState(FederatedBackupCopyState.class);
        }

        if(federatedBackupState != null && federatedBackupState.isChangeTargetMember()) {
            // When the target member changes and an empty member's backup object uuid is set, the
            // target item is dropped and that uuid is returned instead; without the uuid the
            // looked-up target is kept.
            if (federatedBackupState.getBackupObjectUuidForEmptyMember() != null) {
                targetItem = null;
            }
            // custom state is not passed when the target member is changed
            return new GetTargetInfoResponse().setTarget(targetItem).setCustomState(null).setCustomTargetBackupUuid(federatedBackupState.getBackupObjectUuidForEmptyMember());
        }

        return new GetTargetInfoResponse().setTarget(targetItem).setCustomState(sourceObject.getCustomState()).setCustomTargetBackupUuid(null);
    }

    /**
     * Returns the repository to recover from. For a federated repository this is the actual repository the selected
     * savepoint was stored in, otherwise the repository of the source backup object.
     */
    protected BackupRepository getSourceRecoveryRepository(BackupObject sourceBackupObject, SavepointSelectionResponse spSelectionResult) {

        // A non-federated repository is returned as is; for a federated one the selected
        // savepoint's actual repository id is looked up, so spSelectionResult must hold a
        // savepoint in that case.
        BackupRepository backupRepository = sourceBackupObject.getRepository();
        if (!backupRepository.isFederatedRepository()) {
            return backupRepository;
        }

        return gr.get(BackupRepository.class, spSelectionResult.getSavepoint().getActualRepositoryId());
    }

    /**
     * Validate between source/target transporter that compatible transporter version is installed in order to support
     * encrypted savepoint
     * @param job
     * @param sourceItem
     * @param sourceTransporter
     * @param targetTransporter
     * @throws JobRunnerException if an incompatible transporter was found
     */
    protected void validateCompatibleTransporter(com.company.product.services.job.management.core.model.Job job,
                                                 Identifiable sourceItem,
                                                 TransporterHost sourceTransporter,
                                                 TransporterHost targetTransporter)
            throws JobRunnerException {
        // Each side of the pair is an incompatible transporter or null; both null means validation
        // passes.
        Pair<TransporterHost, TransporterHost> notCompatibleTransporterResponse =
                savepointEncryptionOptionsService.collectIncompatibleTransporter(sourceTransporter, targetTransporter);
        if (notCompatibleTransporterResponse.getOne() == null &&
                notCompatibleTransporterResponse.getTwo() == null) {
            return;
        }
        // Otherwise an EventBecr009 alarm names both pair members before the run is stopped with a
        // JobRunnerException.
        alarm(new EventBecr009(job, sourceItem, describe(job),
                notCompatibleTransporterResponse.getOne(),
                notCompatibleTransporterResponse.getTwo()));
        throw new JobRunnerException("Feature does not support");
    }
}
