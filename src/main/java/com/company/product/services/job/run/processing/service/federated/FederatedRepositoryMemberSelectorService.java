/*
 * Chooses the member repository of a federated repository that a backup job run should write to,
 * and optionally reserves space on it. The reserving entry point holds a FederatedReservationLock
 * lease for the federated repository while it selects a member and reserves space. Selection first
 * tries the member that holds the backup object's last savepoint. If that member fails or is
 * absent, every other non-excluded member is checked for state, lock, maintenance and minimum free
 * space. Survivors are split by whether the required space fits, and each group is narrowed by
 * priority scores until one member remains.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.run.processing.service.federated.spaceStatistic.FederatedRepositorySpaceUsageStatisticService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CollectionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Apart from the injected services, the bean has no fields, so per-call state lives in locals and
 * in the caller's excluded-id list, which selection appends to.
 */
@Service
public class FederatedRepositoryMemberSelectorService {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    private BackupService backupService;

    @Autowired
    protected LockService lockService;

    @Autowired
    protected OperationService operationService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Supplies per-member scores for each priority type used by selectRepositoryMember.
     */
    @Autowired
    private FederatedRepositoryPriorityCalculatorService federatedRepositoryPriorityCalculatorService;

    /**
     * Estimates the required space, reports free space per member, reserves space and builds the
     * key for the reservation lock.
     */
    @Autowired
    private FederatedRepositorySpaceUsageStatisticService federatedRepositorySpaceUsageStatisticService;

    /**
     * Delegates with checkExclusiveParent false, so a writer lock on the federated repository
     * itself is never consulted on this path.
     */
    public SelectFederatedRepositoryResponse selectAndReserveTargetRepositoryMember(final BackupRepository frBr,
                                                                                    final Function<BackupRepository, String> runnerName,
                                                                                    final Identifiable runner,
                                                                                    final Identifiable sourceItem,
                                                                                    final Identifiable reservationItem,
                                                                                    final BackupObject targetBackupObject,
                                                                                    final boolean isFullBackup,
                                                                                    final List<Long> excludedRepositoryIds) throws FederatedRepositoryMemberSelectorServiceException {
        return selectAndReserveTargetRepositoryMember(frBr, runnerName, runner, sourceItem, reservationItem,
                targetBackupObject, isFullBackup, excludedRepositoryIds, false);
    }

    public SelectFederatedRepositoryResponse selectAndReserveTargetRepositoryMember(final BackupRepository frBr,
                                                                                    final Function<BackupRepository, String> runnerName,
                                                                                    final Identifiable runner,
                                                                                    final Identifiable sourceItem,
                                                                                    final Identifiable reservationItem,
                                                                                    final BackupObject targetBackupObject,
                                                                                    final boolean isFullBackup,
                                                                                    final List<Long> excludedRepositoryIds,
                                                                                    final boolean checkExclusiveParent) throws FederatedRepositoryMemberSelectorServiceException {
        // The lease is held across both selection and reservation, so callers with the same key
        // cannot interleave between reading free space and reserving it. Try-with-resources closes
        // the lease on every exit, including exceptions.
        try (FederatedReservationLock.Lease ignored = FederatedReservationLock.acquire(
                FederatedRepositorySpaceUsageStatisticService.selectionKey(frBr.getId()))) {
            // With the parent check on, a writer lock on the federated repository returns a locked
            // response with its reason before any member is examined. A null lock result means no
            // lock.
            if (checkExclusiveParent) {
                final LockResult parentLock = lockService.getLockedResult(frBr);
                if (parentLock != null && parentLock.isWriterLock()) {
                    return SelectFederatedRepositoryResponse.federatedRepositoryLocked(parentLock.getLockReason());
                }
            }
            // The true branch also re-reads the parent lock for every member checked, and a writer
            // lock found then is turned into the same locked response by the catch in
            // selectTargetRepositoryMember.
            final SelectFederatedRepositoryResponse response = checkExclusiveParent
                    ? selectTargetRepositoryMember(frBr, sourceItem, targetBackupObject, isFullBackup, excludedRepositoryIds, true)
                    : selectTargetRepositoryMember(frBr, sourceItem, targetBackupObject, isFullBackup, excludedRepositoryIds);
            if (response.isSuccess()) {
                // Only a successful selection reserves space, and the runner name is derived from
                // the chosen member. The amount reserved is the estimate the selection used: the
                // caller's estimate if the last-chain member won, otherwise the full-backup
                // estimate.
                response.setSpaceReservation(federatedRepositorySpaceUsageStatisticService.reserveSpaceForJobRun(
                        frBr.getId(),
                        runnerName.apply(response.getBackupRepository()),
                        runner,
                        reservationItem,
                        response.getBackupRepository(),
                        response.getSpaceRequired()));
            }
            return response;
        } catch (InterruptedException e) {
            // Only lease acquisition can be interrupted here. The interrupt flag is restored
            // before wrapping, so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new FederatedRepositoryMemberSelectorServiceException(e);
        }
    }

    /**
     * SPACE_FAILED means every other check passed but free space was below the minimum.
     * LOCK_FAILED_BY_DISCOVERY means the lock check failed with a discovery reason present. Any
     * other failure is CONDITION_FAILED.
     */
    private enum CHECK_REPOSITORY_RESULT {
        OK,
        CONDITION_FAILED,
        SPACE_FAILED,
        LOCK_FAILED_BY_DISCOVERY;

        public boolean isSuccess() { return OK.equals(this); }
        public boolean isOutOfSpace() { return SPACE_FAILED.equals(this); }
        public boolean isLockFailedByDiscovery() { return LOCK_FAILED_BY_DISCOVERY.equals(this); }
    }

    /**
     * The order matters: each type narrows the candidates left by the one before, and selection
     * stops as soon as one member is left. DEFAULT is consulted last.
     */
    private static final List<FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE> pointPriorityTypes = CollectionUtils.arl(
            FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.BACKUP_CHAIN,
            FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.CONCURRENT_TASK,
            FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.SPACE,
            FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE.DEFAULT
    );

    /**
     * Selection only: it takes no reservation lock, reserves no space and skips parent lock
     * checks.
     */
    public SelectFederatedRepositoryResponse selectTargetRepositoryMember(final BackupRepository frBr,
                                                                          final Identifiable sourceItem,
                                                                          final BackupObject targetBackupObject,
                                                                          final boolean isFullBackup,
                                                                          final List<Long> excludedRepositoryIds) throws FederatedRepositoryMemberSelectorServiceException {
        return selectTargetRepositoryMember(frBr, sourceItem, targetBackupObject, isFullBackup, excludedRepositoryIds, false);
    }

    private SelectFederatedRepositoryResponse selectTargetRepositoryMember(final BackupRepository frBr,
                                                                           final Identifiable sourceItem,
                                                                           final BackupObject targetBackupObject,
                                                                           final boolean isFullBackup,
                                                                           final List<Long> excludedRepositoryIds,
                                                                           final boolean checkExclusiveParent) throws FederatedRepositoryMemberSelectorServiceException {
        try {
            final List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(frBr);
            // This first estimate uses the caller's isFullBackup and is only used for the
            // last-chain member below.
            long spaceNeeded = federatedRepositorySpaceUsageStatisticService.calculateRequireSpace(sourceItem, targetBackupObject, isFullBackup);

            alerter.l7info(
                    Options.prefixedBy(frBr),
                    "services.jobrunner.jo.action.repository.detect.member.start",
                    sourceItem.toString(),
                    targetBackupObject!=null ? targetBackupObject.toString() : null,
                    isFullBackup,
                    spaceNeeded,
                    repositoryMembers.stream().map(BackupRepository::getName).collect(Collectors.joining(", ")),
                    excludedRepositoryIds
            );

            // Tri-state flags: null means no member has been checked yet, and each flag stays true
            // only while every checked member failed the same way. For example, a last-chain
            // member out of space sets true, and a later member failing on its lock turns it false
            // for good.
            Boolean isAllMemberOutOfSpace = null;
            Boolean isAllMemberLockFailedByDiscovery = null;

            // This is the repository holding the last savepoint. It is null when there is no
            // backup object or no savepoint.
            final Long lastRepositoryId = getLastChainMemberId(targetBackupObject);
            if(lastRepositoryId != null){
                // A member the caller already excluded is not retried, and an id that does not
                // resolve leaves br null, so the member is skipped.
                final BackupRepository br = excludedRepositoryIds.contains(lastRepositoryId) ? null : gr.get(BackupRepository.class, lastRepositoryId);
                if(br != null) {
                    final CHECK_REPOSITORY_RESULT result = canUseRepositoryForBackup(br, spaceNeeded, frBr, checkExclusiveParent);

                    alerter.l7info(
                            Options.prefixedBy(frBr),
                            "services.jobrunner.jo.action.repository.detect.member.using.latest",
                            br.getName(),
                            result
                    );

                    if (result.isSuccess()) {
                        // The last-chain member wins outright, with no fit split or priority
                        // scoring. The remaining count comes from rechecking every other
                        // non-excluded member.
                        return SelectFederatedRepositoryResponse.success(br, spaceNeeded)
                                .setAvailableMemberRemain(countRemainingAvailableMembers(
                                        repositoryMembers, excludedRepositoryIds, br, spaceNeeded, frBr));
                    } else {
                        // Appending to the caller's list means the list must be mutable, and the
                        // caller sees the addition afterwards. It also keeps the loop below from
                        // checking this member twice.
                        excludedRepositoryIds.add(br.getId());
                        isAllMemberOutOfSpace = result.isOutOfSpace();
                        isAllMemberLockFailedByDiscovery = result.isLockFailedByDiscovery();
                    }
                }
            }

            // From here on, every member is judged against the full-backup estimate even for an
            // incremental request. Only the last-chain member was judged against the smaller
            // estimate.
            if (!isFullBackup) {
                spaceNeeded = federatedRepositorySpaceUsageStatisticService.calculateRequireSpace(sourceItem, targetBackupObject, true);
            }

            // A HashMap keyed by id, so the order of fitting and notFitting, and the logged order,
            // is not defined.
            final Map<Long, BackupRepository> candidates = new HashMap<>();
            for (final BackupRepository member : repositoryMembers) {
                if (excludedRepositoryIds.contains(member.getId())) {
                    continue;
                }

                // With the parent check on, this call can throw ExclusiveParentLock, which ends
                // the whole loop.
                final CHECK_REPOSITORY_RESULT result = canUseRepositoryForBackup(member, spaceNeeded, frBr, checkExclusiveParent);
                if (result.isSuccess()) {
                    candidates.put(member.getId(), member);
                }
                if (isAllMemberOutOfSpace == null) {
                    isAllMemberOutOfSpace = result.isOutOfSpace();
                } else if (isAllMemberOutOfSpace && !result.isOutOfSpace()) {
                    isAllMemberOutOfSpace = false;
                }
                if (isAllMemberLockFailedByDiscovery == null) {
                    isAllMemberLockFailedByDiscovery = result.isLockFailedByDiscovery();
                } else if (isAllMemberLockFailedByDiscovery && !result.isLockFailedByDiscovery()) {
                    isAllMemberLockFailedByDiscovery = false;
                }
            }

            alerter.l7info(
                    Options.prefixedBy(frBr),
                    "services.jobrunner.jo.action.repository.check.member.candidate",
                    candidates.size(),
                    candidates.keySet().stream().map(candidates::get).map(BackupRepository::getName).collect(Collectors.joining(", ", "{", "}")),
                    spaceNeeded
            );

            if (candidates.isEmpty()) {
                // Null flags mean no member was checked at all (none exist or all are excluded),
                // and both are reported as false.
                return SelectFederatedRepositoryResponse.failed(
                        isAllMemberOutOfSpace != null ? isAllMemberOutOfSpace : false,
                        isAllMemberLockFailedByDiscovery != null ? isAllMemberLockFailedByDiscovery : false
                );
            }

            // Candidates already have at least the minimum free space. A candidate fits when free
            // space minus the need still meets the minimum: with a 10 GB minimum and 50 GB free, a
            // 30 GB need leaves 20 GB and fits, while a 45 GB need leaves 5 GB and goes to
            // notFitting.
            final Map<Long, BackupRepository> fitting = new LinkedHashMap<>();
            final Map<Long, BackupRepository> notFitting = new LinkedHashMap<>();
            for (final BackupRepository candidate : candidates.values()) {
                if (isFitRequiredSpace(candidate, spaceNeeded)) {
                    fitting.put(candidate.getId(), candidate);
                } else {
                    notFitting.put(candidate.getId(), candidate);
                }
            }

            alerter.l7info(
                    Options.prefixedBy(frBr),
                    "services.jobrunner.jo.action.repository.check.member.fit",
                    spaceNeeded,
                    getRepositoryMembersInfo(fitting),
                    getRepositoryMembersInfo(notFitting)
            );

            // Counts candidates in both groups minus the one that will be chosen, whichever group
            // it comes from.
            final int availableMemberRemain = candidates.size() - 1;
            SelectFederatedRepositoryResponse response = SelectFederatedRepositoryResponse.failed();
            // Fitting members are tried first. notFitting is tried only when fitting is empty, or
            // when scoring fitting ends with zero or several members. Each group map is filtered
            // in place.
            for (final Map<Long, BackupRepository> group : List.of(fitting, notFitting)) {
                if (group.isEmpty()) {
                    continue;
                }

                response = selectRepositoryMember(frBr, group, sourceItem, targetBackupObject, excludedRepositoryIds, spaceNeeded, availableMemberRemain);
                if (response.isSuccess()) {
                    break;
                }
            }

            return response;
        } catch (final ExclusiveParentLock e) {
            return SelectFederatedRepositoryResponse.federatedRepositoryLocked(e.reason);
        } catch (Throwable t) {
            alerter.error(t);
            throw new FederatedRepositoryMemberSelectorServiceException(t);
        }
    }

    private SelectFederatedRepositoryResponse selectRepositoryMember(final BackupRepository frBr,
                                                                     final Map<Long, BackupRepository> candidates,
                                                                     final Identifiable sourceItem,
                                                                     final BackupObject targetBackupObject,
                                                                     final List<Long> excludedMemberIds,
                                                                     final Long spaceNeeded,
                                                                     final int availableMemberRemain) {
        // A single candidate is taken without scoring.
        if (candidates.size() == 1) {
            return SelectFederatedRepositoryResponse.success(candidates.values().iterator().next(), spaceNeeded)
                    .setAvailableMemberRemain(availableMemberRemain);
        }

        final PriorityCalculatorRequest request = new PriorityCalculatorRequest(targetBackupObject, sourceItem, candidates, excludedMemberIds);
        alerter.l7info(
                Options.prefixedBy(frBr),
                "services.jobrunner.jo.action.repository.check.member.point.priority.start",
                getRepositoryMembersInfo(candidates),
                excludedMemberIds
        );
        // Each pass keeps only the top scorers. Pass one returns as soon as exactly one or zero
        // candidates are left.
        for (final FederatedRepositoryPriorityCalculatorService.POINT_PRIORITY_TYPE priorityType : pointPriorityTypes) {
            final Map<Long, Long> priorityPoint = federatedRepositoryPriorityCalculatorService.calculatePriority(priorityType, request);
            // Scores are turned into a string before filterCandidates trims the map, so the log
            // shows every score and not just the winners.
            final String priorityPointResult = priorityPoint.toString();
            final String beforeCheckingCandidates = getRepositoryMembersInfo(candidates);
            filterCandidates(candidates, priorityPoint);
            final String remainCandidates = getRepositoryMembersInfo(candidates);
            alerter.l7info(
                    Options.prefixedBy(frBr),
                    "services.jobrunner.jo.action.repository.check.member.point.priority.filter",
                    priorityType,
                    beforeCheckingCandidates,
                    priorityPointResult,
                    remainCandidates
            );
            // Zero is left when none of the top-scored ids are among the candidates.
            if(candidates.size() == 0){
                return SelectFederatedRepositoryResponse.failed();
            } else if(candidates.size() == 1) {
                return SelectFederatedRepositoryResponse.success(candidates.entrySet().iterator().next().getValue(), spaceNeeded)
                        .setAvailableMemberRemain(availableMemberRemain);
            }
        }

        // More than one member tied after every priority type counts as failure, and the caller
        // then moves on to the next group.
        return SelectFederatedRepositoryResponse.failed();
    }

    /**
     * Builds a bracketed, comma-separated list of localized id-and-name entries in map iteration
     * order.
     */
    private String getRepositoryMembersInfo(Map<Long, BackupRepository> repositoryMap){
        return repositoryMap
                .keySet().stream()
                .map(repositoryMap::get)
                .map(br -> Lang.get("services.jobrunner.jo.action.repository.check.member.info", br.getId(), br.getName()))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * An empty score map leaves candidates unchanged. Otherwise it keeps the candidates whose id
     * has the highest score. For example, scores {1:5, 2:8, 3:8} keep 2 and 3, and a candidate
     * with no score is removed too. The score map itself is trimmed, so it must be mutable.
     */
    private void filterCandidates(Map<Long, BackupRepository> candidates, final Map<Long, Long> priorityPoint){
        if(priorityPoint.size() == 0){
            return;
        }

        final Long maxPoint = priorityPoint.entrySet().stream().max(Map.Entry.comparingByValue()).get().getValue();
        priorityPoint.entrySet().removeIf(en -> !maxPoint.equals(en.getValue()));

        final Iterator<Map.Entry<Long, BackupRepository>> it = candidates.entrySet().iterator();
        while(it.hasNext()){
            final Map.Entry<Long, BackupRepository> entry = it.next();
            final BackupRepository br = entry.getValue();
            if(!priorityPoint.containsKey(br.getId())){
                it.remove();
            }
        }
    }

    private CHECK_REPOSITORY_RESULT canUseRepositoryForBackup(final BackupRepository br,
                                                              final Long spaceNeeded,
                                                              final BackupRepository parent,
                                                              final boolean checkExclusiveParent) {
        final LockedStatus lockedStatus;
        if (checkExclusiveParent) {
            // A single call returns both the member's status and the parent lock. A parent writer
            // lock aborts selection by throwing instead of marking only this member unusable.
            final LockService.LockStatusWithParent snapshot = lockService.getLockedStatusWithParent(br, parent);
            final LockResult parentLock = snapshot.parentLock();
            if (parentLock != null && parentLock.isWriterLock()) {
                throw new ExclusiveParentLock(parentLock.getLockReason());
            }
            lockedStatus = snapshot.objectStatus();
        } else {
            lockedStatus = lockService.getLockedStatus(br);
        }
        final boolean isValidLock = isValidLock(br, lockedStatus);
        // The non-short-circuit & means the lock and basic checks both run and log even when one
        // already failed.
        final boolean isValidCondition = isValidBasicRequirements(br) & isValidLock;
        // Free space is checked and logged even when the conditions failed, but only decides the
        // result when they passed.
        final boolean isValidSpace = isValidFreeSpaceRequirements(br, spaceNeeded);
        final boolean isValid = isValidCondition & isValidSpace;

        final boolean isOutOfSpace = isValidCondition & !isValidSpace;

        // For example, an exclusive lock with a discovery reason yields LOCK_FAILED_BY_DISCOVERY
        // whether or not the state checks passed. If only free space fails, the result is
        // SPACE_FAILED.
        final CHECK_REPOSITORY_RESULT result = isValid ? CHECK_REPOSITORY_RESULT.OK :
                isOutOfSpace ? CHECK_REPOSITORY_RESULT.SPACE_FAILED :
                        !isValidLock && isLockFailedByDiscovery(lockedStatus) ? CHECK_REPOSITORY_RESULT.LOCK_FAILED_BY_DISCOVERY :
                        CHECK_REPOSITORY_RESULT.CONDITION_FAILED;

        alerter.l7info(
                Options.prefixedBy(br),
                "services.jobrunner.jo.action.repository.check.member.condition.result",
                br.getName(),
                result
        );

        return result;
    }

    /**
     * Unchecked, so it can leave the nested per-member checks and reach the catch in
     * selectTargetRepositoryMember with the lock reason.
     */
    private static final class ExclusiveParentLock extends RuntimeException {
        private final LockingConstants.LOCK_REASON reason;

        private ExclusiveParentLock(final LockingConstants.LOCK_REASON reason) {
            this.reason = reason;
        }
    }

    /**
     * Only looks for the discovery reason among the lock reasons. canUseRepositoryForBackup
     * consults it only after the lock check failed.
     */
    private boolean isLockFailedByDiscovery(final LockedStatus lockedStatus) {
        return lockedStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY);
    }

    /**
     * Precedence makes this (state & type) && maintenance: state and type are both evaluated, and
     * the maintenance lookup is skipped when either fails.
     */
    private boolean isValidBasicRequirements(BackupRepository br) {
        return isValidState(br)
                & isValidType(br)
                && isNotInMaintenance(br);
    }

    /**
     * Compares current free space with the configured minimum only. spaceNeeded is just logged,
     * and the comparison with the need happens in isFitRequiredSpace. The setting is read on every
     * call.
     */
    private boolean isValidFreeSpaceRequirements(final BackupRepository br, final Long spaceNeeded) {
        final long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
        final long currentFreeSpaceByte = federatedRepositorySpaceUsageStatisticService.getFreeSpace(br);

        final boolean isValid = currentFreeSpaceByte >= minFreeSpaceByte;

        alerter.l7info(
                Options.prefixedBy(br),
                "services.jobrunner.jo.action.repository.select.condition.free.space",
                minFreeSpaceByte,
                currentFreeSpaceByte,
                spaceNeeded,
                isValid
        );

        return isValid;
    }

    /**
     * Checks each other non-excluded member with the parent check off, so it cannot throw
     * ExclusiveParentLock. Every check it makes is logged like a normal selection check.
     */
    private int countRemainingAvailableMembers(final List<BackupRepository> members,
                                               final List<Long> excludedRepositoryIds,
                                               final BackupRepository current,
                                               final long spaceNeeded,
                                               final BackupRepository frBr) {
        int count = 0;
        for (final BackupRepository member : members) {
            if (!member.getId().equals(current.getId())
                    && !excludedRepositoryIds.contains(member.getId())
                    && canUseRepositoryForBackup(member, spaceNeeded, frBr, false).isSuccess()) {
                count++;
            }
        }
        return count;
    }

    private boolean isFitRequiredSpace(final BackupRepository br, final Long spaceNeeded) {
        final long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
        final long currentFreeSpaceByte = federatedRepositorySpaceUsageStatisticService.getFreeSpace(br);
        // A null, zero or negative need counts as 0, which reduces the test to the minimum
        // free-space check.
        final long needed = spaceNeeded != null && spaceNeeded > 0 ? spaceNeeded : 0;
        return currentFreeSpaceByte - needed >= minFreeSpaceByte;
    }

    /**
     * Null-safe: a missing object or savepoint gives null.
     */
    public static Long getLastChainMemberId(BackupObject backupObject){
        final Savepoint lastSavepoint = backupObject != null ? backupObject.getLastSavepoint() : null;
        return lastSavepoint != null ?  lastSavepoint.getActualRepositoryId() : null;
    }

    /**
     * False when there is no backup object. Otherwise true unless the selected member holds the
     * last savepoint, so an object with no savepoint counts as a change. selectedMember must not
     * be null.
     */
    public static boolean isChangeTargetMember(final BackupObject backupObject, final BackupRepository selectedMember){
        return backupObject != null && !Objects.equals(selectedMember.getId(), getLastChainMemberId(backupObject));
    }

    /**
     * True when the savepoint list is null or empty, or when no savepoint is in this member.
     * backupObject must not be null.
     */
    public static boolean isMemberEmpty(BackupObject backupObject, BackupRepository member) {
        final List<Savepoint> savepoints = backupObject.getSavepoints();
        return savepoints == null || savepoints.stream().noneMatch(sp -> Objects.equals(sp.getActualRepositoryId(),
                member.getId()));
    }

    private boolean isValidType(BackupRepository br) {
        // Always true, so the type check never rejects a member.
        return true;
    }

    private boolean isValidState(BackupRepository br) {
        final boolean isAccessible = br.isAccessible();
        // A member counts as attached if its transporter host was auto-powered off. When attached
        // is true, || skips the transporter lookup.
        final boolean isAttached = br.getStateInfo().getAttached() ||  br.getTransporterHost().getStateInfo().getWasAutoPoweredOff();
        final boolean isLocked = br.isFederatedRepositoryMemberLocked();
        // A null consistency flag counts as inconsistent.
        final boolean isConsistent = Boolean.TRUE.equals(br.getStateInfo().getConsistent());
        final boolean isLicensed = isLicensed(br);
        // Non-short-circuit & keeps every flag computed so the log line shows them all.
        final boolean isValid = isAccessible & !isLocked & isAttached & isConsistent & isLicensed;

        alerter.l7info(
                Options.prefixedBy(br),
                "services.jobrunner.jo.action.repository.select.condition.state",
                isAccessible,
                isLocked,
                isAttached,
                isValid,
                isConsistent,
                isLicensed
        );

        return isValid;
    }

    private boolean isLicensed(BackupRepository br) {
        try {
            // A null answer counts as unlicensed, and any Throwable is logged and also treated as
            // unlicensed, so a failing check never aborts selection.
            return Boolean.TRUE.equals(backupService.checkRepositoryLicense(br));

        } catch (Throwable t){
            alerter.error(t);
            return false;
        }
    }

    private boolean isValidLock(BackupRepository br, LockedStatus lockedStatus) {
        final Collection<LockingConstants.LOCK_REASON> lockReasons = lockedStatus.getLockReasons();
        final boolean isExclusive = lockedStatus.isExclusive();
        // Only exclusiveness decides validity; the reasons are only logged here.
        final boolean isValid = !isExclusive;

        alerter.l7info(
                Options.prefixedBy(br),
                "services.jobrunner.jo.action.repository.select.condition.exclusive.lock",
                isExclusive,
                isValid,
                lockReasons
        );

        return isValid;
    }

    private boolean isNotInMaintenance(BackupRepository br) {
        final Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
        // A member is in maintenance only when the single operation on its inventory id is a
        // MaintenanceOperation. No operation at all fails the instanceof test and counts as not in
        // maintenance.
        final boolean isOnMaintenance = operation instanceof MaintenanceOperation;
        final boolean isValid = !isOnMaintenance;

        alerter.l7info(
                Options.prefixedBy(br),
                "services.jobrunner.jo.action.repository.select.condition.maintenance",
                isOnMaintenance,
                isValid
        );

        return isValid;
    }
}
