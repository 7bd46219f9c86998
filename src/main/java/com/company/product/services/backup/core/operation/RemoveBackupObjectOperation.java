/*
 * Removes a backup object from the catalog and, on request, destroys its data in the repository,
 * after first letting callers check what blocks removal. canRemove gathers dependent jobs, a
 * dependent ransomware exclusion object and dependent monitoring reports into one blocking list.
 * run locks the object exclusively, unless it is already locked for savepoint deletion and the
 * request is not a job removal. It then reattaches the object and its repository and passes them
 * to doRemoveBackupObject. Afterwards run updates dependent jobs, and on failure it raises events,
 * may report a volatile object, and unlocks in every case.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.event.BackupObjectRemoveFailedEvent;
import com.company.product.services.backup.core.event.BackupObjectRemovedEvent;
import com.company.product.services.backup.core.event.EventError44;
import com.company.product.services.backup.core.event.EventError45;
import com.company.product.services.backup.core.event.EventError76;
import com.company.product.services.backup.core.event.EventError86;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.datasecurity.report.core.MonitoringReportService;
import com.company.product.services.datasecurity.report.core.call.GetDependentMonitoringReportResponse;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.ransomware.exclusionitems.core.RansomwareExclusionItemService;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Remove operation for backup objects.
 */
@Component("RemoveBackupObjectOperation")
public class RemoveBackupObjectOperation extends AbstractRepositoryOperation {

    /**
     * Queried for jobs that depend on a backup object, both before removal in canRemove and after
     * removal to decide whether those jobs need updating.
     */
    @Autowired
    private JobService jobService;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private RansomwareExclusionItemService ransomwareExclusionItemService;

    /**
     * Purges scan log metadata for the object's savepoints before catalog removal and deletes the
     * referenced log files only afterwards.
     */
    @Autowired
    private RansomwareScanLogStorageService ransomwareScanLogStorageService;
    
    @Autowired
    private MonitoringReportService monitoringReportService;

    /**
     * Collects blockers into a set, so an item reported twice counts once. Dependent jobs are
     * always listed but stop removal only when the backup service forbids removing objects used by
     * jobs. A dependent ransomware exclusion object, or a non-empty list of monitoring reports,
     * always sets canProceed to false. Any failure is wrapped in BackupServiceException.
     */
    public OperationCheckResponse canRemove(BackupObject bo) throws BackupServiceException {
        try {
            Set<Identifiable> blockingItems = new HashSet<>();
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.ALL));
            blockingItems.addAll(response.getBlockingJobs());
            // For example, one blocking job with removal of job-used objects allowed still gives
            // canProceed true; with it disallowed, the same job gives false.
            boolean canProceed = backupService.canRemoveBackupObjectsUsedByJob() || response.getBlockingJobs().isEmpty();
            // fake ransomware exclusion object container
            Identifiable ransomwareExclusionContainer = getDependantRansomwareExclusionObject(bo);
            if (ransomwareExclusionContainer != null) {
                blockingItems.add(ransomwareExclusionContainer);
                canProceed = false;
            }
            //get data protection reports
            GetDependentMonitoringReportResponse dependentMonitoringReportResponse = getDependantMonitoringReportObject(bo);
            if((dependentMonitoringReportResponse != null) && (!dependentMonitoringReportResponse.getBlockingMonitoringReports().isEmpty())){
                blockingItems.addAll(dependentMonitoringReportResponse.getBlockingMonitoringReports());
                canProceed = false;
            }
            // The list order follows HashSet iteration, so callers cannot rely on the order of
            // blocking items.
            return new OperationCheckResponse(new ArrayList<>(blockingItems), null, canProceed);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Returns true once doRemoveBackupObject returns normally, even when it stopped early on a
     * repository state check. Returns false for a job removal holding an immutable savepoint, or
     * for a skipped lock failure. Other failures raise an alarm or event and are rethrown as
     * BackupServiceException.
     */
    public boolean run(RemoveBackupObjectRequest request) throws BackupServiceException {
        LockContainer locks = null;
        // physical removal requested by a backup job
        boolean jobBackupRemoval = request.isDestroy() && request.getRemoveAction() == BackupObject.REMOVE_ACTION.REMOVE_JOB;
        // A null result here is thrown before the try block, so no failure event is raised and no
        // lock is held.
        BackupObject bo = gr.reattach(request.getBo());
        // A missing object is treated as a concurrent change.
        if (bo == null) { // bo is gone
            throw new BackupServiceException(new ConcurrentModificationException());
        }
        BackupRepository br = gr.reattach(bo.getRepository());
        // The vid is taken from the object before removal and reused afterwards, when the object
        // is gone from the catalog, to look up dependent jobs.
        List<String> vids = new ArrayList<>();
        vids.add(InventoryTypeService.toVid(bo));

        try {
            final LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.bo.remove"));
            LockedStatus lockedStatus = lockService.getLockedStatus(bo);
            // a BO already locked for savepoint deletion is not locked again, unless it is a job removal
            boolean backupObjectWasLockedByDeleteSavepoint = lockedStatus != null && lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.DELETE_SAVEPOINT);
            if (jobBackupRemoval || !backupObjectWasLockedByDeleteSavepoint) {
                // lock and remove re-attached object in catalog
                locks = lockExclusively(bo, owner, LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT);
            }
            // bo can be re-attached only after locks were acquired
            BackupObject currentBo = gr.reattach(bo);
            if (currentBo == null) { // bo is gone
                throw new ConcurrentModificationException();
            }
            bo = currentBo;
            // if repo was updated - we want to have the latest version
            br = gr.reattach(bo.getRepository());

            // With a non-bulk job removal, an object that now has child backup objects is treated
            // as a concurrent change and reported as a failure.
            if (jobBackupRemoval && !request.isBulkRemoval() && !bo.getChildBackupObjectUuidList().isEmpty()) { // it was a job backup and bo gained children
                throw new ConcurrentModificationException();
            }
            // Returning false here skips all removal; any lock taken above is still released in
            // the finally block.
            if (jobBackupRemoval && backupObjectService.hasImmutableSavepoint(bo)) {
                // this backup object contains immutable savepoint
                alerter.l7warn(Options.prefixedBy(bo), "services.backup.bo.remove.immutable");
                return false;
            }

            doRemoveBackupObject(bo, br, request.isDestroy(), request.isSilent(), request.isBulkRemoval(), request.isIgnoreStateChecks(), request.getRemoveAction(),
                    request.isPhysicalBackupObjectAlreadyAbsent());

            // Dependent jobs are looked up again after removal and are updated only when removal
            // of job-used objects is allowed and at least one blocking job exists.
            boolean needUpdateRelatedJobs = needUpdateJobsOnDeleteUsedBo(vids);
            if (needUpdateRelatedJobs) {
                jobService.updateJobOnDeleteUsedBo(vids);
            }
            return true;
        } catch (Throwable t) {
            // The throwable is swallowed, returning false, only when it is a LockServiceException,
            // the request allows skipping on lock failure, and no granted lock is held. For
            // example, lockExclusively throwing leaves locks null, so with skipOnLockFail set the
            // method returns false quietly. Any other throwable is always reported and rethrown.
            if ((locks != null && !locks.notGranted()) || !(t instanceof LockServiceException) || !request.isSkipOnLockFail()) {
                if (t instanceof LockServiceException) {
                    alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
                                         new EventError76(br, bo).setTransient(request.isSilent()));
                } else {
                    // The event carries the refusal message only for RemovalRefusedException; for
                    // other throwables the reason is null.
                    alerter.eventError(EventConstants.SOURCE.BACKUP,
                                       new BackupObjectRemoveFailedEvent(bo, br, getRefusalReason(t)).setTransient(request.isSilent()));
                }
                // The volatile object is marked obsolete immediately. A failure to create it is
                // only logged, so the original throwable is still rethrown.
                if (request.isCreateVolatileObjectOnFailure() && !jobBackupRemoval) {
                    try {
                        ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest().setHvType(CommonConstants.HvType.NONE).setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.BACKUP_OBJECT
                                .toString()).setObjectType(ResourceConstants.TYPE.BACKUP_OBJECT).setObjectIdentifier(bo.getId().toString()).setObjectName(bo.getName()).setObsoleteImmediately(
                                true);
                        volatileObjectService.create(createRequest);
                    } catch (VolatileObjectServiceException e) {
                        alerter.error(e);
                    }
                }
                throw new BackupServiceException(t);
            }
            return false;
        } finally {
            // Runs on every path, including the immutable-savepoint return and the rethrow, and
            // receives null when no lock was taken.
            lockService.unlock(locks);
        }
    }

    /**
     * Detached or inconsistent repositories, unless state checks are ignored, and inaccessible
     * repositories make the method return normally after an alert. Out-of-space repositories and
     * unusable federated members throw RemovalRefusedException, which run reports with its message
     * as the refusal reason. Only past these checks is the object removed from the catalog and,
     * for a destroy whose data is still present, destroyed in the repository.
     */
    private void doRemoveBackupObject(BackupObject bo, BackupRepository br, boolean destroy, boolean silent,
                                      boolean isBulkRemove, boolean ignoreStateChecks,
                                      BackupObject.REMOVE_ACTION removeAction,
                                      boolean physicalBackupObjectAlreadyAbsent)
            throws BackupObjectServiceException {

        // repo must be operational
        if (!ignoreStateChecks && !br.getStateInfo().getAttached()) {
            // A detach by the user and a detach for another cause raise different alarms; only the
            // latter carries the detach reason.
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, br.getStateInfo().isDetachedByUser() ?
                    new EventError44(br, bo) :
                    new EventError45(br, bo, br.getStateInfo().getDetachReason()));
            return;
        }
        // Inaccessibility is checked even when ignoreStateChecks is set.
        if (br.getStateInfo().getState().isInaccessible()) {
            alerter.error(Lang.get("services.backup.operation.remove.error.inaccessible", bo.getName()));
            return;
        }
        // check thresholds in the case of physical removal
        // do not check free space if target location is already gone
        if (destroy && !physicalBackupObjectAlreadyAbsent) {
            // The out-of-space flag is consulted only for physical removal; a catalog-only removal
            // proceeds on a full repository.
            if (br.isOutOfSpace()) {
                // refuse immediately if repository is known to be out of space
                throw new RemovalRefusedException(Lang.get("services.backup.operation.remove.error.out.of.space", bo.getName()));
            }
        }

        if (!ignoreStateChecks && !br.getStateInfo().getConsistent()) {
            alerter.alarmError(EventConstants.SOURCE.BACKUP,
                               new EventError86(br, bo));
            return;
        }
        // fetch members of federated repository
        List<BackupRepository> backupRepositoryMembers = br.isFederatedRepository() ? backupObjectService.getFederatedRepositoryMembers(bo) : Collections.emptyList();
        // check members of federated repository
        if (destroy && !physicalBackupObjectAlreadyAbsent && BackupRepository.TYPE.FEDERATED == br.getType()) {
            // Runs before any catalog change, so one unusable member aborts the whole removal with
            // nothing removed.
            assertFederatedMembersUsable(backupRepositoryMembers, ignoreStateChecks);
        }
        // In bulk mode no ids are kept for the event, since none is sent, but they are still
        // fetched below for the scan log purge.
        List<Long> deletedSavepointIdList = isBulkRemove ? Collections.emptyList() : this.backupObjectService.getSavepointIds(bo);

        // ORDER MATTERS
        // Clear metadata about scan logs ***before*** backup object is gone
        // ransomwareScanLogStorageService will try to query backup objects for savepoints ids during its work
        // so it should be called before backupObjectService.remove(bo)
        List<RansomwareScanLogStorageService.ScanLogFileRef> removedScanLogs
                = ransomwareScanLogStorageService.purgeMetadataForSavepoints(isBulkRemove ? backupObjectService.getSavepointIds(bo) : deletedSavepointIdList);
        // Catalog removal precedes the physical destroy, so a destroy failure below leaves the
        // object gone from the catalog; such failures are only logged.
        backupObjectService.remove(bo);
        // only after actually deleting backup object, delete removed scan logs
        ransomwareScanLogStorageService.deleteLogFiles(removedScanLogs);

        // Starts true when the data is already absent, so the removed event reports it as
        // destroyed without any repository call.
        boolean wasDestroyed = physicalBackupObjectAlreadyAbsent;
        if (destroy && !physicalBackupObjectAlreadyAbsent) {
            try {
                if (br.isFederatedRepository()) {
                    // wasDestroyed becomes true if any single member reports OK; an exception from
                    // one member skips the remaining members.
                    for (BackupRepository backupRepository : backupRepositoryMembers) {
                        RepositoryCallResponse response = this.backupDiscoveryService.destroyBackupObject(backupRepository, bo, removeAction);
                        if (response.getResult() == REPOSITORY_RESULT.OK) {
                            wasDestroyed = true;
                            backupDiscoveryService.discoverRefresh(backupRepository);
                        }
                    }
                    if (wasDestroyed) { // refresh federated repo stats
                        // Federated statistics are refreshed only when at least one member
                        // destroyed its data.
                        backupRepositoryService.updateFederatedRepositoryStats(br);
                    }
                } else {
                    RepositoryCallResponse response = this.backupDiscoveryService.destroyBackupObject(br, bo, removeAction);
                    if (response.getResult() == REPOSITORY_RESULT.OK) {
                        wasDestroyed = true;
                        backupDiscoveryService.discoverRefresh(br);
                    } else {
                        markOutOfSpaceOnQuotaRefusal(br, response.getResult());
                    }
                }
            } catch (Throwable t) {
                // A thrown no-free-space error is mapped to NO_FREE_SPACE. Every error here is
                // logged and not rethrown, so the removed event is still sent, with wasDestroyed
                // false unless a federated member had already succeeded.
                if (BackupDiscoveryUtils.isNoFreeSpace(t)) {
                    markOutOfSpaceOnQuotaRefusal(br, REPOSITORY_RESULT.NO_FREE_SPACE);
                }
                alerter.error(t);
            }
        }
        if (!isBulkRemove) { // no single remove event for bulk removal
            alerter.eventWarning(EventConstants.SOURCE.BACKUP,
                                 new BackupObjectRemovedEvent(bo.getId(), bo.getName(), deletedSavepointIdList,
                                                              br, destroy, wasDestroyed).setTransient(silent));
        }
    }

    /**
     * Throws on the first unusable member, checking detached, then inaccessible, then
     * inconsistent, so a member that is both detached and inconsistent reports detached.
     * Boolean.TRUE.equals treats a null attached or consistent flag as false. With
     * ignoreStateChecks set, only inaccessibility is checked.
     */
    private void assertFederatedMembersUsable(List<BackupRepository> members, boolean ignoreStateChecks) throws BackupObjectServiceException {
        for (BackupRepository member : members) {
            StateInfo stateInfo = member.getStateInfo();
            String reason = null;
            if (!ignoreStateChecks && !Boolean.TRUE.equals(stateInfo.getAttached())) {
                reason = Lang.get("services.backup.repo.is.detached");
            } else if (Stateful.STATE.INACCESSIBLE == stateInfo.getState()) {
                reason = Lang.get("services.backup.repo.is.inaccessible");
            } else if (!ignoreStateChecks && !Boolean.TRUE.equals(stateInfo.getConsistent())) {
                reason = Lang.get("services.backup.repo.is.inconsistent");
            }
            if (reason != null) {
                throw new RemovalRefusedException(Lang.get("services.backup.federated.member.unusable", member.getName(), reason));
            }
        }
    }

    /**
     * Lets run use a refusal's message as the failure event reason while every other throwable
     * gives null.
     */
    static String getRefusalReason(Throwable t) {
        return t instanceof RemovalRefusedException ? t.getMessage() : null;
    }

    /**
     * Marks refusals whose message is meant for the failure event rather than for logging only.
     */
    static final class RemovalRefusedException extends BackupObjectServiceException {
        RemovalRefusedException(String message) {
            super(message);
        }
    }

    /**
     * With the single vid from run, true means at least one dependent job blocks and removing
     * job-used objects is allowed. Any failure is wrapped in BackupServiceException.
     */
    private boolean needUpdateJobsOnDeleteUsedBo(List<String> boVids) throws BackupServiceException {
        try {
            GetDependentJobsRequest jobsRequest = new GetDependentJobsRequest().setVidList(boVids).setFilter(Job.FILTER_TYPE.ALL);
            GetDependentJobsResponse response = jobService.getDependentJobs(jobsRequest);
            return backupService.canRemoveBackupObjectsUsedByJob() && response.getBlockingJobs().size() > 0;
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * A non-null result means a ransomware exclusion depends on the object, which canRemove always
     * treats as blocking.
     */
    private Identifiable getDependantRansomwareExclusionObject(BackupObject bo) {
        return ransomwareExclusionItemService.getFakeDependentRansomwareExclusionObjectBySourceVid(InventoryTypeService.toVid(bo));
    }
    
    /**
     * May return null; canRemove checks for null before reading the blocking reports.
     */
    private GetDependentMonitoringReportResponse getDependantMonitoringReportObject(BackupObject backupObject){
      return monitoringReportService.getDependentMonitoringReportObjectBySourceVid(InventoryTypeService.toVid(backupObject));
    }

}
