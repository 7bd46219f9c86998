package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction.AbstractSiteRecoveryAction;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Selects and locks the transporters for every object of a site recovery action before the action
 * runs on them; the post run unlocks them. The responses are kept, per object vid, as a
 * {@link LockedTransporters} state of the action's context.
 */
public abstract class AbstractSelectAndLockTransporters extends AbstractSiteRecoveryAction
        implements SupportsMainSiteRecoveryActionRun, SupportsPostSiteRecoveryActionRun {

    /**
     * The transporters locked for each object of the action, by object vid.
     */
    public static class LockedTransporters {
        private final Map<String, SelectAndLockTransportersResponse> responses = new LinkedHashMap<>();

        public Map<String, SelectAndLockTransportersResponse> getResponses() {
            return responses;
        }
    }

    protected abstract AbstractTransporterSelectionService getService();

    protected abstract Set<Job.TYPE> getSupportedJobTypes();

    /**
     * Fails at the first object whose transporters cannot be locked; the transporters locked so far
     * are unlocked by the post run.
     */
    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) {
        RunSiteRecoveryActionContext context = request.getActionRunContext();
        LockedTransporters locked = new LockedTransporters();
        context.addActionState(locked);
        try {
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
            Job job = action.getJob();
            if (!getSupportedJobTypes().contains(job.getType())) {
                return RunSiteRecoveryActionResponse.failed(Lang.get("services.jobrunner.error.unsupported.job.type", job.getType()));
            }
            JobOptions options = action.getOptions() != null ? action.getOptions() : job.getJobOptions();
            TransporterDetectionResponse detectionResponse = context.getActionState(TransporterDetectionResponse.class);
            EventConstants.ACTIVITY activity = context.getActivity() != null ? context.getActivity() : EventConstants.ACTIVITY.REPLICATION;

            for (SourceObject actionObject : context.getActionObjects()) {
                if (request.getJobRunContext().isStopped()) {
                    return RunSiteRecoveryActionResponse.stopped();
                }
                SelectAndLockTransportersResponse response = getService().selectAndLockTransporters(
                        new SelectAndLockTransportersRequest()
                                .setSrcInfo(createSourceObjectInfo(actionObject, action))
                                .setSourceObject(actionObject)
                                .setSourceObjects(context.getActionObjects())
                                .setJob(job)
                                .setSiteRecoveryAction(action)
                                .setPreferredJobOptions(options)
                                .setHvType(action.getHvType() != null ? action.getHvType() : job.getHvType())
                                .setJobType(job.getType())
                                .setActivity(activity)
                                .setExcludedAutomaticTransporterIds(context.getExcludedAutomaticTransporterIds())
                                .setLockSourceTransporter(true)
                                .setLockTargetTransporter(true)
                                .setDiskCount(getDiskLoad(actionObject))
                                .setTransporterDetectionResponse(detectionResponse)
                                .setStopListener(createStopListener(request)));
                if (response.isStopped()) {
                    return RunSiteRecoveryActionResponse.stopped();
                }
                if (response.isFailed()) {
                    alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", response.getResult());
                    return response.getThrowable() != null
                            ? RunSiteRecoveryActionResponse.failed(response.getThrowable())
                            : RunSiteRecoveryActionResponse.failed(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
                locked.getResponses().put(InventoryTypeService.toVid(actionObject), response);
            }
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }

    /**
     * Unlocks every transporter the main run locked.
     */
    @Override
    public RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request) {
        LockedTransporters locked = request.getActionRunContext().getActionState(LockedTransporters.class);
        if (locked != null) {
            for (SelectAndLockTransportersResponse response : locked.getResponses().values()) {
                getService().unlockTransporters(new UnlockTransportersRequest().setTransporterLockResponse(response));
            }
            locked.getResponses().clear();
        }
        return RunSiteRecoveryActionResponse.succeeded();
    }

    private SourceObjectInfo createSourceObjectInfo(SourceObject actionObject, SiteRecoveryAction action) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                SourceObject local = gr.reattach(actionObject);
                return (T) new SourceObjectInfo(local.getSourceVid(), local.getName(), local.getId(), action.getHvType(), false);
            }
        });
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
