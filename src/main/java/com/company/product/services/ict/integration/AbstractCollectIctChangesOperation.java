package com.company.product.services.ict.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.CheckIctChangesResponse;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Finds the changes of the infrastructure that concern the source objects of a job or site
 * recovery action. Each hypervisor type checks one source object in
 * {@link #doCheckSourceObjectForIct}; the changes it finds are collected for the apply step.
 */
public abstract class AbstractCollectIctChangesOperation {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;

    @Autowired
    protected JobService jobService;

    /**
     * Checks one source object of its parent (a job or site recovery action).
     */
    protected abstract RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException;

    /**
     * The enum of the inventory types that the hypervisor type's source items have.
     */
    protected abstract Class<? extends Enum> getValidTypeClass();

    public RunIctOnSourceObjectResponse checkSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        return doCheckSourceObjectForIct(request);
    }

    /**
     * The changes found for the source objects of the job.
     */
    public CheckIctChangesResponse checkJobForIct(Job job, IctService.REASON reason) throws IctServiceException {
        try {
            Job attached = gr.reattach(job);
            return check(attached, attached.getObjects(), reason,
                    JobUtils.toEventActivity(attached.getType(), attached.getTargetStorageType()));
        } catch (IctServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * The changes found for the source objects of the site recovery action.
     */
    public CheckIctChangesResponse checkSiteRecoveryActionForIct(SiteRecoveryAction action, IctService.REASON reason) throws IctServiceException {
        try {
            SiteRecoveryAction attached = gr.reattach(action);
            return check(attached, attached.getObjects(), reason, EventConstants.ACTIVITY.NONE);
        } catch (IctServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    private CheckIctChangesResponse check(Identifiable parent, List<? extends SourceObject> sourceObjects, IctService.REASON reason,
                                          EventConstants.ACTIVITY activity) throws IctServiceException {
        CheckIctChangesResponse response = new CheckIctChangesResponse();
        for (SourceObject sourceObject : sourceObjects) {
            RunIctOnSourceObjectResponse objectResponse = doCheckSourceObjectForIct(new RunIctOnSourceObjectRequest()
                    .setReason(reason)
                    .setSourceObject(sourceObject)
                    .setSourceObjectParent(parent)
                    .setActivity(activity));
            for (AbstractEvent modification : objectResponse.getModifications()) {
                response.addModification(new IctModificationItem(sourceObject, modification));
            }
        }
        return response;
    }

    /**
     * Sets the response to the weightiest run and retry verdicts of the checks; a check that gave
     * no result (null) does not count.
     */
    protected void postprocessCheckResponse(RunIctOnSourceObjectResponse response, List<CheckResult> checkResults) {
        for (CheckResult result : checkResults) {
            if (result == null) {
                continue;
            }
            if (result.getRun() != null && result.getRun().compareTo(response.getRun()) > 0) {
                response.setRun(result.getRun());
            }
            if (result.getRetry() != null && result.getRetry().compareTo(response.getRetry()) > 0) {
                response.setRetry(result.getRetry());
            }
        }
    }

    /**
     * What the source item check works on: the job, the source object, the activity, the
     * hypervisor type and whether the check is made for a job run.
     */
    protected static class CheckRequest {
        private final Job job;
        private final SourceObject sourceObject;
        private final EventConstants.ACTIVITY activity;
        private final CommonConstants.HvType hvType;
        private final boolean runCheck;

        public CheckRequest(Job job, SourceObject sourceObject, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType,
                boolean runCheck) {
            this.job = job;
            this.sourceObject = sourceObject;
            this.activity = activity;
            this.hvType = hvType;
            this.runCheck = runCheck;
        }

        public Job getJob() {
            return job;
        }

        public SourceObject getSourceObject() {
            return sourceObject;
        }

        public EventConstants.ACTIVITY getActivity() {
            return activity;
        }

        public CommonConstants.HvType getHvType() {
            return hvType;
        }

        public boolean isRunCheck() {
            return runCheck;
        }
    }

    /**
     * The source item check request for a source object request; a run check when the reason is
     * a job run.
     */
    protected CheckRequest toCheckRequest(RunIctOnSourceObjectRequest request) throws Exception {
        Identifiable parent = request.getSourceObjectParent();
        return new CheckRequest(ictOperationUtilityService.getJob(parent), request.getSourceObject(), request.getActivity(),
                ictOperationUtilityService.getHvType(parent), IctService.REASON.JOB_RUN == request.getReason());
    }

    /**
     * Checks the source item of the source object. An item that is gone fails a run check (no
     * retry) and is left alone otherwise; an existing item's components are checked by
     * {@link #updateSourceItemComponents}. Null means nothing to report.
     */
    protected CheckResult updateSourceItem(CheckRequest request, RunIctOnSourceObjectResponse response) throws Exception {
        Identifiable item = InventoryUtils.get(gr, request.getSourceObject().getSourceVid());
        if (!(item instanceof SourceItem)) {
            return request.isRunCheck()
                    ? new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.PROHIBITED)
                    : null;
        }
        return updateSourceItemComponents(request.getJob(), request.getSourceObject(), (SourceItem) item, request.getActivity(),
                request.getHvType(), request.isRunCheck());
    }

    /**
     * Checks the parts of an existing source item (folders, disks ...). Nothing to check by
     * default.
     */
    protected CheckResult updateSourceItemComponents(Job job, SourceObject sourceObject, SourceItem sourceItem,
            EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, boolean isRunCheck) {
        return null;
    }
}
