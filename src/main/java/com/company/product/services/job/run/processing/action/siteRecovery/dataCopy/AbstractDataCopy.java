package com.company.product.services.job.run.processing.action.siteRecovery.dataCopy;

import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.CloseJobRequest;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.JobVolatileObjectListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.DataCopyExternalState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.dataCopy.DataCopyProcessingService;
import com.company.product.services.job.run.processing.service.siteRecovery.SelectedRecoveryPointNotifier;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.SavepointCorruptionHandlingService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the data copies run for the items of a site recovery action (failover and failback
 * replication or recovery). Subclasses prepare the plugin job; this class runs it, turns its result
 * into an item response, and closes the last plugin job in the post run.
 */
public abstract class AbstractDataCopy extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsPostSiteRecoveryActionItemRun {

    @Autowired
    protected RunAsService runAsService;

    @Autowired
    protected JobOperationUtilityService jobOperationUtilityService;

    @Autowired
    protected DataCopyProcessingService dataCopyProcessingService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected SavepointCorruptionHandlingService savepointCorruptionHandlingService;

    @Autowired
    protected SelectedRecoveryPointNotifier selectedRecoveryPointNotifier;

    /**
     * plugin failure reasons of the calls made since they were last moved to the item's
     * {@link DataCopyExternalState}
     */
    private final List<ExtendedCallResult.REASON> pendingFailureReasons = new ArrayList<>();

    /** last plugin request (needed for close call) */
    protected RunDataCopyRequest runDataCopyRequest;

    /** stop listener of the last plugin call */
    private volatile StopListener stopListener = () -> false;

    /**
     * volatile objects still reported as active after the data copy calls; they are marked
     * obsolete in the post run
     */
    private List<ReportObjectCreatedRequest> nonRemovedVolatileObjects = new ArrayList<>();

    /**
     * The object whose custom state the plugin job carries: the action object by default.
     */
    public SourceObject getDataCopySourceObject(RunSiteRecoveryActionItemRequest request) {
        return request.getSiteRecoveryObject();
    }

    /**
     * Tells whether the run of the last plugin call was stopped; never stopped before the first call.
     */
    protected StopListener getStopListener() {
        return stopListener;
    }

    @Override
    public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request) {
        try {
            closeLastPluginCall(getDataCopySourceObject(request), request.getActionItemContext());
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (JobRunnerException e) {
            alerter.error(e);
            return RunSiteRecoveryActionItemResponse.failed(e);
        } finally {
            if (!nonRemovedVolatileObjects.isEmpty()) {
                try {
                    volatileObjectService.markObsolete(new MarkObsoleteRequest().setObjects(nonRemovedVolatileObjects));
                    nonRemovedVolatileObjects = new ArrayList<>();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Calls the plugin that copies the data. Any failure of the call becomes a failed,
     * non-retryable response.
     */
    protected RunDataCopyResponse runDataCopyCall(RunDataCopyRequest request) {
        JobVolatileObjectListener volatileListener = null;
        try {
            JobService pluginJobService = request.getPluginJobService();
            ExecuteJobRequest pluginRequest = request.getPluginRequest();
            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.start", pluginRequest.getJob().toString());
            DateTime start = DatetimeUtils.getCurrentDatetime();

            // stored before the call, so the plugin job can be closed even when the call throws
            runDataCopyRequest = request;
            if (pluginRequest.getJobStopListener() != null) {
                stopListener = pluginRequest.getJobStopListener()::isStopped;
            }
            volatileListener = pluginRequest.getJobVolatileObjectListener();
            ExtendedCallResult pluginResponse = pluginJobService.execute(pluginRequest);
            long durationMs = DatetimeUtils.getCurrentDatetime().getMillis() - start.getMillis();

            String na = Lang.get("common.na");
            alerter.l7info("services.jobrunner.jo.action.vm.processing.call.finish",
                    pluginResponse == null ? na : pluginResponse.getResult(),
                    pluginResponse == null ? na : pluginResponse.canRetry(),
                    pluginResponse == null || pluginResponse.getReasonInfo() == null ? na : pluginResponse.getReasonInfo().getReason(),
                    pluginResponse == null || pluginResponse.getReasonInfo() == null ? na : Utils.getDescription(pluginResponse.getReasonInfo().getException()),
                    RenderingUtils.prettyMilliseconds(durationMs));

            JobStateInfo lastReport = pluginRequest.getJobProgressListener() == null ? null : pluginRequest.getJobProgressListener().getLastReport();
            RunDataCopyResponse response = createPluginCallResponse(pluginResponse, durationMs, lastReport);
            // one entry per completed call, successful ones included, so the last entry belongs to
            // the latest call
            synchronized (pendingFailureReasons) {
                pendingFailureReasons.add(response.getPluginReason() == null ? ExtendedCallResult.REASON.NONE : response.getPluginReason());
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunDataCopyResponse.failed(false).setReason(t);
        } finally {
            if (volatileListener instanceof AbstractJobVolatileObjectListener) {
                nonRemovedVolatileObjects.addAll(((AbstractJobVolatileObjectListener) volatileListener).getActiveObjects());
            }
        }
    }

    private RunDataCopyResponse createPluginCallResponse(ExtendedCallResult pluginResponse, long durationMs, JobStateInfo lastReport) {
        RunDataCopyResponse response;
        if (pluginResponse == null) {
            response = RunDataCopyResponse.failed(true).setReason(Lang.get("services.jobrunner.jo.action.vm.processing.call.failed.empty"));
        } else {
            ExtendedCallResult.ReasonInfo reasonInfo = pluginResponse.getReasonInfo();
            switch (pluginResponse.getResult()) {
                case OK:
                    response = RunDataCopyResponse.succeeded();
                    break;
                case FAILED:
                    response = RunDataCopyResponse.failed(pluginResponse.canRetry());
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
                    throw new FeatureNotSupportedException("plugin response type is not supported");
            }
            if (reasonInfo != null) {
                response.setPluginReason(reasonInfo.getReason());
            }
        }
        response.setLastPluginJobState(lastReport).setDurationMs(durationMs);
        return response;
    }

    /**
     * The plugin failure reason of the latest data copy call of the item, NONE before the first
     * call. The reasons are kept in the item's {@link DataCopyExternalState}, so they survive a
     * retry of the item by a new action instance.
     */
    protected ExtendedCallResult.REASON getLastFailureReason(RunSiteRecoveryActionItemContext actionItemContext) {
        DataCopyExternalState state = actionItemContext.getActionState(DataCopyExternalState.class);
        if (state == null) {
            state = new DataCopyExternalState();
            actionItemContext.addActionState(state);
        }
        synchronized (pendingFailureReasons) {
            state.getPluginFailureReasonHistory().addAll(pendingFailureReasons);
            pendingFailureReasons.clear();
        }
        List<ExtendedCallResult.REASON> history = state.getPluginFailureReasonHistory();
        return history.isEmpty() ? ExtendedCallResult.REASON.NONE : history.get(history.size() - 1);
    }

    /**
     * The options of the running site recovery job, which carry its network mappings, or null
     * when it maps no network.
     */
    protected JobOptions resolveSiteRecoveryNetworkMappingJobOptions(com.company.product.services.job.management.core.model.Job siteRecoveryJob) {
        if (siteRecoveryJob == null || siteRecoveryJob.getJobOptions() == null) {
            return null;
        }
        JobOptions options = siteRecoveryJob.getJobOptions();
        List<String> networkMappingVids = options.getNetworkMappingVidList();
        return networkMappingVids == null || networkMappingVids.isEmpty() ? null : options;
    }

    /**
     * The plugin job of the last call, or null before the first call and once it is closed.
     */
    protected Job getLastPluginJob() {
        if (runDataCopyRequest == null || runDataCopyRequest.getPluginRequest() == null) {
            return null;
        }
        return runDataCopyRequest.getPluginRequest().getJob();
    }

    /**
     * Closes the plugin job of the last call, passing it the current custom state of the object.
     * Does nothing when no call was made or it is already closed.
     */
    protected void closeLastPluginCall(SourceObject sourceObject, RunSiteRecoveryActionItemContext actionItemContext) throws JobRunnerException {
        if (runDataCopyRequest == null) {
            return;
        }
        try {
            JobService pluginJobService = runDataCopyRequest.getPluginJobService();
            ExecuteJobRequest pluginRequest = runDataCopyRequest.getPluginRequest();
            Job pluginJob = pluginRequest.getJob();
            if (pluginJob instanceof StatefulJob && sourceObject != null) {
                SourceObject localSourceObject = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        return (T) gr.reattach(sourceObject);
                    }
                });
                ((StatefulJob) pluginJob).setCustomState(localSourceObject.getCustomState());
            }
            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing", pluginJob.toString());
            CloseJobRequest closeJobRequest = new CloseJobRequest()
                    .setJob(pluginJob)
                    .setCustomStateListener(pluginRequest.getCustomStateListener())
                    .setStopListener(pluginRequest.getJobStopListener())
                    .setJobVolatileObjectListener(pluginRequest.getJobVolatileObjectListener())
                    .setJobEventListener(pluginRequest.getJobEventListener());
            if (pluginRequest.getJobSessionListener() != null) {
                closeJobRequest.setJobSessionListener(pluginRequest.getJobSessionListener());
            }
            pluginJobService.close(closeJobRequest);
            runDataCopyRequest = null;
            alerter.l7info("services.jobrunner.jo.action.vm.processing.closing.done");
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
    }

    /**
     * Turns the result of a data copy into the response of the item action.
     */
    protected RunSiteRecoveryActionItemResponse createResponse(RunDataCopyResponse original) {
        switch (original.getResult()) {
            case OK:
                return RunSiteRecoveryActionItemResponse.succeeded();
            case FAILED:
                return RunSiteRecoveryActionItemResponse.failed(original.getCause() != null ? original.getCause() : original.getReason())
                        .setCanRetry(original.getRetry());
            case SKIPPED:
            case SKIP_RUN:
                return RunSiteRecoveryActionItemResponse.skipped();
            case STOPPED:
                return RunSiteRecoveryActionItemResponse.stopped().setCanRetry(original.getRetry());
            default:
                throw new FeatureNotSupportedException("unsupported response type: " + original.getResult());
        }
    }
}
