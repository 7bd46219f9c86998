/*
 * Finds backup objects that no job depends on and removes lists of backup objects in bulk. The
 * removal path used for job removal first runs a read transaction that reattaches each object and
 * builds lock requests: shared locks on its repository, any federated members, repair targets and
 * transporters, plus an exclusive lock on the object. It then takes all locks at once and re-reads
 * the objects to detect changes made in between. The whole batch is skipped if any object has an
 * immutable savepoint. Both removal paths share removeBackupObjects, which checks job
 * dependencies, removes each object through RemoveBackupObjectOperation and raises one bulk event
 * for those actually removed.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListRequest;
import com.company.product.services.backup.core.call.CollectBackupObjectRemoveListResponse;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectsRequest;
import com.company.product.services.backup.core.event.BackupObjectBulkRemovedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("BulkRemoveBackupObjectOperation")
public class BulkRemoveBackupObjectOperation extends AbstractRepositoryOperation {

    @Autowired
    private RemoveBackupObjectOperation removeBackupObjectOperation;

    /**
     * Both no-job options go to the same collector with the request's olderThanDays; a null value
     * there disables the age filter. Any other option throws FeatureNotSupportedException instead
     * of returning an empty list.
     */
    public CollectBackupObjectRemoveListResponse collect(CollectBackupObjectRemoveListRequest request) throws BackupObjectServiceException, JobServiceException {
        switch (request.getRemoveOption()) {
            case NO_JOB_BACKUPS:
            case NO_JOB_BACKUPS_OLDER_THAN:
                return new CollectBackupObjectRemoveListResponse(collectNoJobsBackups(request.getBr(), request.getOlderThanDays()));
            default:
                throw new FeatureNotSupportedException("unsupported option: " + request.getRemoveOption());
        }
    }

    /**
     * Removes with the BULK_REMOVE action and takes no locks and does no re-check here, unlike
     * runForJobRemoval.
     */
    public void run(RemoveBulkBackupObjectsRequest request) throws BackupServiceException {
        removeBackupObjects(request.getBackupObjects(), BackupObject.REMOVE_ACTION.BULK_REMOVE);
    }

    public void runForJobRemoval(RemoveBulkBackupObjectsRequest request) throws BackupServiceException {
        LockContainer locks = null;
        try {
            // acquire locks
            LockOwner owner = toLockOwner(Lang.get("services.backup.repo.lock.bo.remove"));
            List<LockRequest> lockRequests = new ArrayList<>();

            // These sets keep one shared lock request per repository, repair target and
            // transporter, even when several objects share them. For example, two objects in the
            // same repository on the same transporter yield one repository lock, one transporter
            // lock and two exclusive object locks.
            final Set<Long> repositoryIds = new HashSet<>();
            final Set<Long> transporterIds = new HashSet<>();
            final Set<Long> fiLeaseIds = new HashSet<>();
            // Child uuid lists as seen in the first read, keyed by object id; the re-check after
            // locking compares against these values.
            final Map<Long, String> childLists = new HashMap<>();

            gr.read(() -> {
                for (BackupObject candidate : request.getBackupObjects()) {
                    final BackupObject reattachedBo = gr.reattach(candidate);
                    // Fails the whole batch if the object no longer exists or its child list
                    // differs from the caller's copy.
                    if ((reattachedBo == null) || !Objects.equals(candidate.getChildBackupObjectUuids(), reattachedBo.getChildBackupObjectUuids())) {
                        throw new ConcurrentModificationException();
                    }

                    // remember child backup object uuid list
                    childLists.put(reattachedBo.getId(), reattachedBo.getChildBackupObjectUuids());

                    BackupRepository br = reattachedBo.getRepository();
                    List<BackupRepository> repositories = new ArrayList<>();
                    repositories.add(br);

                    // For a federated repository the locks cover both the federated repository and
                    // its members, while repair-target and transporter checks use only the
                    // members; otherwise the repository itself is the single physical one.
                    List<BackupRepository> physicalRepositories = br.isFederatedRepository()
                            ? backupObjectService.getFederatedRepositoryMembers(reattachedBo)
                            : List.of(br);

                    if (br.isFederatedRepository())
                        repositories.addAll(physicalRepositories);

                    // lock backup repository members
                    for (BackupRepository repository : repositories) {
                        // Set.add returns false for an id already seen, so a repository reached
                        // through several objects is requested only once.
                        if (repositoryIds.add(repository.getId())) {
                            lockRequests.add(LockRequest.shared(repository, owner, true, 5, 6 * 1000, LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT));
                        }
                    }

                    // lock backup repository repair targets and transporters
                    for (BackupRepository physical : physicalRepositories) {
                        // Repair-target locks apply only to FI-job members that FiJobRepairCleanup
                        // does not cover. Because of short-circuit evaluation, the id is recorded
                        // in fiLeaseIds only when both earlier conditions hold.
                        if ((physical.isFiJobRepositoryMember() || physical.isFiJobDefaultMember())
                                && !FiJobRepairCleanup.covers(physical.getId())
                                && fiLeaseIds.add(physical.getId())) {
                            lockRequests.add(LockRequest.shared(LockingConstants.fiJobRepositoryRepairTarget(physical.getId()),
                                                                owner, LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT, true));
                        }
                        TransporterHost transporter = physical.getTransporterHostDesired();
                        // Deduplicates transporters by id across all objects and members.
                        if (transporterIds.add(transporter.getId())) {
                            lockRequests.add(LockRequest.shared(transporter, owner, true, 5, 6 * 1000, LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT));
                        }
                    }

                    // lock backup object
                    lockRequests.add(LockRequest.exclusive(reattachedBo, owner, true, LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT));
                }
            });

            // lock all objects and services
            locks = lockService.lock(lockRequests, null);
            // All locks are requested in one call before the objects are read again.
            LockUtils.assertLocked(locks);

            // re-check
            gr.read(() -> {
                for (BackupObject candidate : request.getBackupObjects()) {
                    final BackupObject reattachedBo = gr.reattach(candidate);
                    // Compares with the list captured before locking, so a child added or removed
                    // while locks were being acquired aborts the removal.
                    if ((reattachedBo == null) || !Objects.equals(childLists.get(candidate.getId()), reattachedBo.getChildBackupObjectUuids())) {
                        throw new ConcurrentModificationException();
                    }
                }
            });

            for (BackupObject bo : request.getBackupObjects()) {
                // A single protected object stops the whole batch: a warning is logged and nothing
                // is removed, while the finally block still releases the locks.
                if (backupObjectService.hasImmutableSavepoint(bo)) {
                    alerter.l7warn(Options.prefixedBy(bo), "services.backup.bo.remove.immutable");
                    return;
                }
            }

            removeBackupObjects(request.getBackupObjects(), BackupObject.REMOVE_ACTION.REMOVE_JOB);

        } catch (Throwable t) {
            // Every failure, including the ConcurrentModificationException from either read,
            // reaches the caller as a BackupServiceException.
            throw new BackupServiceException(t);
        } finally {
            lockService.unlock(locks);
        }
    }

    private void removeBackupObjects(List<BackupObject> backupObjects, BackupObject.REMOVE_ACTION removeAction) throws BackupServiceException {
        List<BackupObject> deletedBackupObjectList = new ArrayList<>();
        List<Long> deletedSavepointIdList = new ArrayList<>();
        try {
            // Builds one vid per object so dependent jobs can be checked for the whole batch in
            // one query.
            List<String> vidToCheckList = new ArrayList<>();

            for (BackupObject backupObject : backupObjects) {
                vidToCheckList.add(InventoryTypeService.toVid(backupObject));
            }

            // The dependency check runs only when removing job-used objects is disallowed. Any
            // blocking job rejects the entire batch before any object is removed.
            if (!backupService.canRemoveBackupObjectsUsedByJob()) {
                GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(vidToCheckList, Job.FILTER_TYPE.ALL));
                if (!dependentJobsResponse.getBlockingJobs().isEmpty()) {
                    throw new BackupServiceException(Lang.get("services.backup.bulk.has.references2"));
                }
            }

            for (BackupObject bo : backupObjects) {
                // Savepoint ids are read before the removal call so the event can list them for
                // the objects that were removed.
                List<Long> plannedForRemoval = backupObjectService.getSavepointIds(bo);
                List<String> vids = new ArrayList<>();
                vids.add(InventoryTypeService.toVid(bo));

                RemoveBackupObjectRequest request = new RemoveBackupObjectRequest(removeAction)
                        .setBo(bo)
                        .setDestroy(true)
                        .setBulkRemoval(true);

                // Only objects for which the removal reports true count toward the event; the
                // others are left out silently.
                if (removeBackupObjectOperation.run(request)) {
                    deletedBackupObjectList.add(bo);
                    deletedSavepointIdList.addAll(plannedForRemoval);
                }
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        } finally {
            // Runs even when the loop fails part way. For example, with three objects where the
            // second throws, the event lists only the first and the wrapped exception still
            // propagates.
            if (!deletedBackupObjectList.isEmpty()) {
                alerter.eventInfo(EventConstants.SOURCE.BACKUP, new BackupObjectBulkRemovedEvent(deletedBackupObjectList, deletedSavepointIdList, false));
            }
        }
    }

    /**
     * Collects backupObjects which are not used by any job
     */
    private List<BackupObject> collectNoJobsBackups(BackupRepository br, @N Integer olderThanDays) throws JobServiceException, BackupObjectServiceException {
        List<BackupObject> result = new ArrayList<>();

        List<BackupObject> backupObjects = backupObjectService.getByRepository(br, null, true);

        // Keyed by vid, so the job service's blocking vids can be removed directly from the map.
        final Map<String, BackupObject> candidateMap = new HashMap<>();
        int count = 0;
        // we will only collect 10000 bos and will check if they are a part of job
        final DateTime threshold = olderThanDays == null ? null : DatetimeUtils.getCurrentDatetime().minusDays(olderThanDays);
        for (BackupObject bo : backupObjects) {
            // exclude protected backups
            if (backupObjectService.hasImmutableSavepoint(bo)) {
                continue;
            }

            // exclude young backups
            if (threshold != null && !bo.getUpdated().isBefore(threshold)) {
                continue;
            }
            // count rises for every accepted object, even if its vid replaces an earlier map
            // entry.
            candidateMap.put(InventoryTypeService.toVid(bo), bo);
            count++;

            // At most 10000 objects that pass the filters are checked in one call; later objects
            // in the repository list are not considered.
            if (count >= 10000) {
                break;
            }
        }

        if (!candidateMap.isEmpty()) {
            GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(candidateMap.keySet(), Job.FILTER_TYPE.ALL));
            // Drops each candidate a job blocks; the remaining candidates form the result, in the
            // map's iteration order.
            dependentJobsResponse.getBlockingVidList().forEach(candidateMap::remove);
            result.addAll(candidateMap.values());
        }

        // Logs olderThanDays and the threshold, both null when no age filter was given, together
        // with the collected objects.
        alerter.l7info(Options.prefixedBy(br), "services.backup.operation.bo.collect.bo.not.belong.any.jobs", olderThanDays, threshold,
                CollectionUtils.toString(result.stream().map(BackupObject::toString).collect(Collectors.toList())));
        return result;
    }

}
