package com.company.product.services.job.run.processing.action.siteRecovery.actionObject;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.Set;

/**
 * Selects and locks the source and target transporters that process one object of a site recovery
 * action; the post run unlocks them. The selection response is kept in the item's context for the
 * actions that follow. The load registered for the object, the automatic transporters to keep out
 * and the activity come from the site recovery action's context, which the runner keeps in the
 * item's context.
 */
public abstract class AbstractSelectAndLockTransporters extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsPostSiteRecoveryActionItemRun {

    protected abstract AbstractTransporterSelectionService getService();

    protected abstract Set<Job.TYPE> getSupportedJobTypes();

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext context = request.getActionItemContext();
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
            SourceObject actionObject = request.getSiteRecoveryObject();
            RunSiteRecoveryActionContext actionContext = context.getActionState(RunSiteRecoveryActionContext.class);
            Job job = action.getJob();
            Job.TYPE jobType = getJobType(context, job);
            if (!getSupportedJobTypes().contains(jobType)) {
                return RunSiteRecoveryActionItemResponse.failed(Lang.get("services.jobrunner.error.unsupported.job.type", jobType));
            }
            JobOptions options = action.getOptions() != null ? action.getOptions() : job.getJobOptions();
            // An action that detects the transporters of its items keeps the detection in its own
            // context; else the job's detection applies.
            TransporterDetectionResponse detectionResponse = actionContext != null
                    && actionContext.getActionState(TransporterDetectionResponse.class) != null
                    ? actionContext.getActionState(TransporterDetectionResponse.class)
                    : request.getJobRunContext() == null ? null
                    : request.getJobRunContext().getActionState(TransporterDetectionResponse.class);
            SourceObject selectionObject = getSelectionObject(context, actionObject);
            LoadResult transporterLoadResult = getTransporterLoadResult(actionContext, actionObject);
            if (transporterLoadResult == null) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
            }

            SelectAndLockTransportersResponse response = getService().selectAndLockTransporters(
                    new SelectAndLockTransportersRequest()
                            .setSrcInfo(context.getSrcInfo())
                            .setSourceObject(selectionObject)
                            .setJob(job)
                            .setSiteRecoveryAction(action)
                            .setPreferredJobOptions(options)
                            .setHvType(action.getHvType() != null ? action.getHvType() : job.getHvType())
                            .setJobType(jobType)
                            .setActivity(actionContext.getActivity() != null ? actionContext.getActivity() : EventConstants.ACTIVITY.REPLICATION)
                            .setTransporterLoadResult(transporterLoadResult)
                            .setExcludedAutomaticTransporterIds(actionContext.getExcludedAutomaticTransporterIds())
                            .setTargetStorageVid(selectionObject.getTargetStorageVid())
                            // as for job objects, the transporters carry a task per disk, the load
                            // that the data copies of the items read back
                            .setLockSourceTransporter(false)
                            .setLockTargetTransporter(false)
                            .setDiskCount(getDiskLoad(actionObject))
                            .setTransporterDetectionResponse(detectionResponse));

            if (response.isStopped()) {
                return RunSiteRecoveryActionItemResponse.stopped();
            }
            if (response.isFailed()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", response.getResult());
                RunSiteRecoveryActionItemResponse failed = response.getThrowable() != null
                        ? RunSiteRecoveryActionItemResponse.failed(response.getThrowable())
                        : RunSiteRecoveryActionItemResponse.failed(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                return failed.setCanRetry(response.isCanRetry());
            }
            context.addActionState(response);
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Unlocks the transporters that the main run locked, if it locked any.
     */
    @Override
    public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request) {
        try {
            SelectAndLockTransportersResponse response = request.getActionItemContext().getActionState(SelectAndLockTransportersResponse.class);
            if (response != null) {
                getService().unlockTransporters(new UnlockTransportersRequest().setTransporterLockResponse(response)
                        .setTransporterLoadResult(getTransporterLoadResult(request.getActionItemContext().getActionState(RunSiteRecoveryActionContext.class),
                                request.getSiteRecoveryObject())));
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The load that the action's transporter load step registered for the object, or null when
     * none did.
     */
    private LoadResult getTransporterLoadResult(RunSiteRecoveryActionContext actionContext, SourceObject actionObject) {
        ManageTransporterLoadState loadState = actionContext == null ? null : actionContext.getActionState(ManageTransporterLoadState.class);
        return loadState == null ? null : loadState.getSourceObjectToLoad().get(InventoryTypeService.toVid(actionObject));
    }

    /**
     * The object whose source and target the transporters are selected for: the action object,
     * unless a hypervisor copies the data of another object of the item (the replication job
     * object that a failover replicates the last changes of).
     */
    protected SourceObject getSelectionObject(RunSiteRecoveryActionItemContext context, SourceObject actionObject) {
        return actionObject;
    }

    /**
     * The type of the replication job the object comes from, else that of the action's job.
     */
    private Job.TYPE getJobType(RunSiteRecoveryActionItemContext context, Job job) throws Exception {
        JobObject replicationJobObject = context.getReplicationJobObject();
        if (replicationJobObject != null) {
            Job.TYPE replicationJobType = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    Job replicationJob = gr.reattach(replicationJobObject).getJob();
                    return replicationJob == null ? null : (T) replicationJob.getType();
                }
            });
            if (replicationJobType != null) {
                return replicationJobType;
            }
        }
        return job.getType();
    }

    /**
     * One unit of load per disk that is not skipped, and at least one.
     */
    private int getDiskLoad(SourceObject actionObject) {
        int diskLoad = 0;
        for (ComponentMapping mapping : actionObject.getComponentMappings()) {
            if (InventoryTypeService.isVirtualDisk(mapping.getSourceVid()) && !mapping.isSkipped()) {
                diskLoad++;
            }
        }
        return Math.max(1, diskLoad);
    }
}
