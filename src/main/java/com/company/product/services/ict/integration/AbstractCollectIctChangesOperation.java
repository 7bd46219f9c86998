package com.company.product.services.ict.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.alarmTracking.event.EventError364;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.CheckIctChangesResponse;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.LuNotAvailableAlarm;
import com.company.product.services.ict.events.SourceItemNotFoundRunAlarm;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.model.NotAvailableItemInfo;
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
     * The changes found for the source objects of the job. A backup copy job has none to collect:
     * its source objects are backups, which follow the jobs that made them.
     */
    public CheckIctChangesResponse checkJobForIct(Job job, IctService.REASON reason) throws IctServiceException {
        try {
            if (job.getType() == Job.TYPE.BACKUP_COPY) {
                return new CheckIctChangesResponse();
            }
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

    /**
     * For a backup run, the repository the job object writes to must be reachable: a repository
     * that is gone fails the run without retry, one that is not accessible fails it and raises the
     * alarm of the item that makes it so.
     */
    protected CheckResult checkBackup(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
            SourceObject sourceObject, Job job) throws Exception {
        if (!isRunCheckDue(reason, response) || sourceObject.getTargetStorageVid() == null) {
            return CheckResult.neutral();
        }
        Identifiable repository = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
        if (repository == null) {
            alerter.l7warn("services.job.ict.cannot.find.lu", sourceObject.getTargetStorageVid());
            return new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.PROHIBITED);
        }
        return checkAccessible(repository, job);
    }

    /**
     * For a recovery run, the backup object recovered from must still exist (otherwise the run
     * fails without retry and the source-not-found alarm is raised) and be accessible.
     */
    protected CheckResult checkRecovery(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
            SourceObject sourceObject, Job job) throws Exception {
        if (!isRunCheckDue(reason, response)) {
            return CheckResult.neutral();
        }
        Identifiable backupObject = InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (backupObject == null) {
            JobTypeDescriptor descriptor = eventRenderingService.describe(activity, ictOperationUtilityService.getHvType(job));
            alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotFoundRunAlarm(job, sourceObject, descriptor));
            return new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.PROHIBITED);
        }
        return checkAccessible(backupObject, job);
    }

    /**
     * Brings the source object recovered from in line with its backup object: the object takes the
     * current name of the backup object. A backup object that is gone is left to the recovery
     * check; null means nothing to report.
     */
    protected CheckResult updateSourceBo(Job job, String sourceVid, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response)
            throws Exception {
        Identifiable backupObject = InventoryUtils.get(gr, sourceVid);
        if (backupObject == null || backupObject.getName() == null) {
            return null;
        }
        // The job as this session holds it: a run checks its items side by side on one detached job.
        for (SourceObject sourceObject : gr.get(Job.class, job.getId()).getObjects()) {
            if (sourceVid.equals(sourceObject.getSourceVid()) && !backupObject.getName().equals(sourceObject.getName())) {
                sourceObject.setName(backupObject.getName());
                gr.save(sourceObject);
            }
        }
        return null;
    }

    /**
     * For a run, raises (once per version) the alarm that the source item sits on a hypervisor
     * item whose version is not supported for protection. It only warns; the run goes on.
     */
    protected CheckResult checkUnsupportedProtectionAlarm(IctService.REASON reason, EventConstants.ACTIVITY activity,
            RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent, SourceObject sourceObject) throws Exception {
        if (!isRunCheckDue(reason, response)) {
            return CheckResult.neutral();
        }
        Object sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (sourceItem instanceof UnsupportedChildVersionTrackingAware) {
            UnsupportedChildVersionTrackingAware aware = (UnsupportedChildVersionTrackingAware) sourceItem;
            for (UnsupportedVersionTrackingAware check : new UnsupportedVersionTrackingAware[]{aware.getFirstItemCheck(), aware.getSecondItemCheck()}) {
                if (check != null && check.isUnsupported()) {
                    String itemName = check instanceof Identifiable ? ((Identifiable) check).getName() : ((Identifiable) sourceItem).getName();
                    alerter.alarmWarning(EventConstants.SOURCE.ICT, new EventError364(itemName, check.getTrackingKey()));
                    break;
                }
            }
        }
        return CheckResult.neutral();
    }

    /**
     * The highest item, from the given one up through its parents, whose condition is not normal,
     * with that condition; the item itself as inaccessible when no item reports a condition.
     */
    protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
        Hierarchical notAccessible = null;
        for (Hierarchical current = item; current != null; current = current.getParent()) {
            if (current.getCondition() != null && !current.getCondition().isNormal()) {
                notAccessible = current;
            }
        }
        return notAccessible == null
                ? new NotAvailableItemInfo((Identifiable) item, Hierarchical.CONDITION.INACCESSIBLE)
                : new NotAvailableItemInfo((Identifiable) notAccessible, notAccessible.getCondition());
    }

    private static boolean isRunCheckDue(IctService.REASON reason, RunIctOnSourceObjectResponse response) {
        return IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL;
    }

    /**
     * Fails the run and raises the not-available alarm when the item is not accessible.
     */
    private CheckResult checkAccessible(Identifiable item, Job job) {
        if (item instanceof Hierarchical && !((Hierarchical) item).isAccessible()) {
            NotAvailableItemInfo info = whatParentIsNotAccessible((Hierarchical) item);
            alerter.alarmError(EventConstants.SOURCE.ICT, new LuNotAvailableAlarm(job, info.getItem(), info.getCondition()));
            return new CheckResult(RunIctOnSourceObjectResponse.RUN.FAIL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL);
        }
        return CheckResult.neutral();
    }
}
