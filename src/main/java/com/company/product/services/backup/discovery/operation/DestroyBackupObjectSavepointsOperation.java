/*
 * Removes a chosen set of savepoints of one backup object from its repository and reports what was
 * actually removed. A federated repository is handled by grouping the savepoints by the member
 * that holds them, running the single-repository routine once per member and merging the results;
 * any other repository goes straight to that routine. That routine marks the savepoint rows as
 * removed and asks the repository plugin to destroy them. When every savepoint of the object on a
 * federated member is being removed, it destroys the whole backup object there instead, then reads
 * the object back to see which savepoints are really gone. Surviving rows get warning alarms, and
 * removed rows get info events and lifecycle log entries. The response carries removed uuids and
 * ids, already-absent ids, the most telling repository failure and any read-write failure of a
 * federated member.
 */
package com.company.product.services.backup.discovery.operation;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.backup.core.event.EventError232;
import com.company.product.services.backup.core.event.EventError404;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring component whose fields are collaborators set once; all per-call working state lives in
 * locals of the methods below, passed between them as arguments.
 */
@Component
public class DestroyBackupObjectSavepointsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    protected BackupObjectService backupObjectService;

    /**
     * Receives the progress and error log lines of the removal as well as the savepoint alarms and
     * info events.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Receives only the per-savepoint lifecycle entries written when a savepoint is recorded as
     * removed.
     */
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * Consulted only for user-initiated removals, to put the logged-in user's name into alarm and
     * event text.
     */
    @Autowired
    protected AuthenticationService authenticationService;

    /**
     * Not autowired: it must be set through the generated setter before any plugin call, and get()
     * is called afresh at each call site.
     */
    @Setter
    private TenantLocal<RepositoryService> pluginRepositoryService;

    /**
     * Public entry point. It reattaches the object's repository and dispatches on whether that
     * repository is federated. Any Throwable, including one already wrapped by the routines below,
     * is logged as a removal failure against the object and rethrown wrapped in
     * BackupDiscoveryServiceException.
     */
    public DestroyBackupObjectSavepointResponse run(final BackupObject bo, final List<Savepoint> savepoints, final BackupObject.REMOVE_ACTION removeAction, final ProgressListener pl) throws BackupDiscoveryServiceException {
        try {

            BackupRepository br = gr.reattach(bo.getRepository());
            if (br.isFederatedRepository()) {
                return this.destroyBackupObjectSavepointOfFederatedRepository(br, bo, savepoints, removeAction, pl);
            }

            return this.destroyBackupObjectSavepoint(br, bo, savepoints, removeAction, pl);
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bos.removal.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /*
     * Picks the repository failure to report. A failure that is not a cancellation wins over a cancellation,
     * and a result that names a cause wins over one that does not; otherwise the current one is kept.
     */
    static RepositoryCallResponse firstFailure(RepositoryCallResponse current, RepositoryCallResponse candidate) {
        // Examples: current CALL_STOPPED with candidate PATH_INSUFFICIENT_PERMISSION returns the
        // candidate by the cancellation rule; current OTHER with candidate
        // PATH_INSUFFICIENT_PERMISSION returns the candidate by the cause rule; two results that
        // both name a cause keep current, so the earliest stays. An OK or result-less candidate
        // never replaces anything, so firstFailure(null, x) turns an OK response into null.
        if (candidate == null || candidate.getResult() == null || candidate.getResult() == REPOSITORY_RESULT.OK) {
            return current;
        }
        if (current == null) {
            return candidate;
        }
        final boolean currentCancellation = isCancellation(current.getResult());
        final boolean candidateCancellation = isCancellation(candidate.getResult());
        if (currentCancellation != candidateCancellation) {
            return currentCancellation ? candidate : current;
        }
        final boolean currentCauses = namesACause(current.getResult());
        final boolean candidateCauses = namesACause(candidate.getResult());
        return candidateCauses && !currentCauses ? candidate : current;
    }

    /**
     * Exactly these two results count as the call being cancelled rather than failing; null and
     * every other value give false.
     */
    static boolean isCancellation(final REPOSITORY_RESULT result) {
        return result == REPOSITORY_RESULT.CALL_STOPPED
                || result == REPOSITORY_RESULT.CALL_CANNOT_RESUME;
    }

    /*
     * A cause worth surfacing; everything else is just another way of saying the destroy did not run.
     */
    private static boolean namesACause(final REPOSITORY_RESULT result) {
        // Null and OK also yield false here, so when firstFailure compares two non-cancellation
        // failures, only a concrete failure result outranks these verdicts.
        return result != null
                && result != REPOSITORY_RESULT.OK
                && result != REPOSITORY_RESULT.OTHER
                && result != REPOSITORY_RESULT.CALL_NO_RESULT
                && result != REPOSITORY_RESULT.CALL_STOPPED
                && result != REPOSITORY_RESULT.CALL_CANNOT_RESUME
                && result != REPOSITORY_RESULT.METADATA_BACKUP_EXISTS;
    }

    /**
     * Splits the savepoints by the member that actually holds each one and runs the
     * single-repository routine per member, merging removed uuids, removed ids, absent ids and
     * read-write failures. The reported failure is chosen across members with firstFailure, and
     * the physical-absence flag is the AND over all members.
     */
    private DestroyBackupObjectSavepointResponse destroyBackupObjectSavepointOfFederatedRepository(final BackupRepository federatedRepository, final BackupObject bo, final List<Savepoint> savepoints, final BackupObject.REMOVE_ACTION removeAction, final ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            alerter.l7info(Options.prefixedBy(bo), "services.backup.fr.bos.removal.start", federatedRepository.getName());

            // Member id to the savepoints held there; the order follows each member's first
            // appearance in the input list, which fixes the processing order and so which failure
            // wins a tie in firstFailure.
            Map<Long, List<Savepoint>> removalMap = new LinkedHashMap<>();

            for (Savepoint sp : savepoints) {
                Long frmId = sp.getActualRepositoryId();
                if (!removalMap.containsKey(frmId)) {
                    removalMap.put(frmId, new ArrayList<>());
                }
                removalMap.get(frmId).add(sp);
            }

            // These four lists only grow as members are processed; nothing is deduplicated across
            // members.
            List<String> finalActuallyRemovedSavepointUuids = new ArrayList<>();
            List<Long> finalActuallyRemovedSavepointIds = new ArrayList<>();
            List<Long> repositoryIdsOfRemovedSavepoint = new ArrayList<>();
            List<Long> finalAlreadyAbsentSavepointIds = new ArrayList<>();
            /*
             * One-element arrays so the lambda below can update them. removalMap is a LinkedHashMap, so the
             * members are visited in insertion order.
             */
            RepositoryCallResponse[] memberFailure = {null};
            Long[] memberFailureId = {null};
            List<DestroyBackupObjectSavepointResponse.FederatedMemberReadWriteFailure> readWriteFailures = new ArrayList<>();
            boolean[] allPhysicalBackupObjectsAbsent = {true};

            // With no savepoints there is no member to confirm absence, so the flag is forced to
            // false instead of staying at its starting true.
            if (removalMap.isEmpty()) {
                allPhysicalBackupObjectsAbsent[0] = false;
            }

            removalMap.forEach((Long repositoryMemberId, List<Savepoint> savepointList) -> {
                // Each member is loaded by id and handed to the single-repository routine together
                // with only its own savepoints.
                BackupRepository frm = gr.get(BackupRepository.class, repositoryMemberId);
                try {
                    alerter.l7info(Options.prefixedBy(bo), "services.backup.fr.bos.removal.start.member", federatedRepository.getName(), frm.getName());

                    DestroyBackupObjectSavepointResponse removalResult = this.destroyBackupObjectSavepoint(frm, bo, savepointList, removeAction, pl);

                    // Prepare Response
                    finalActuallyRemovedSavepointUuids.addAll(removalResult.getActuallyRemovedSavepointUuids());
                    finalActuallyRemovedSavepointIds.addAll(removalResult.getActuallyRemovedSavepointIds());
                    finalAlreadyAbsentSavepointIds.addAll(removalResult.getAlreadyAbsentSavepointIds());
                    // A member id is listed only when that member removed at least one uuid,
                    // unlike the single-repository response, which always names its repository.
                    if (!removalResult.getActuallyRemovedSavepointUuids().isEmpty()) {
                        repositoryIdsOfRemovedSavepoint.add(frm.getId());
                    }
                    // Don't let a non-cause verdict mask an earlier member's actual cause.
                    final RepositoryCallResponse selected = firstFailure(memberFailure[0], removalResult.getRepositoryFailure());
                    if (selected != memberFailure[0]) {
                        // Keep the failure id paired with the member whose failure was kept, not with the last one processed.
                        memberFailureId[0] = removalResult.getRepositoryFailureId();
                    }
                    memberFailure[0] = selected;
                    readWriteFailures.addAll(removalResult.getFederatedMemberReadWriteFailures());
                    // One member still holding the object turns the flag false for the whole
                    // federated result.
                    allPhysicalBackupObjectsAbsent[0] &= removalResult.isPhysicalBackupObjectAbsent();
                } catch (BackupDiscoveryServiceException e) {
                    // A BiConsumer cannot throw checked exceptions, so the failure is wrapped; it
                    // ends the forEach at this member, leaves later members unprocessed and
                    // reaches the catch below.
                    throw new RuntimeException(e);
                }
            });

            // Read-write failures are handed over as an unmodifiable copy of the accumulated list.
            return new DestroyBackupObjectSavepointResponse(finalActuallyRemovedSavepointUuids, finalActuallyRemovedSavepointIds, repositoryIdsOfRemovedSavepoint)
                    .setPhysicalBackupObjectAbsent(allPhysicalBackupObjectsAbsent[0])
                    .setRepositoryFailure(memberFailure[0])
                    .setRepositoryFailureId(memberFailureId[0])
                    .setFederatedMemberReadWriteFailures(List.copyOf(readWriteFailures))
                    .setAlreadyAbsentSavepointIds(finalAlreadyAbsentSavepointIds);
        } catch (Throwable t) {
            // Every failure, including the RuntimeException from the loop, is wrapped here without
            // logging; run logs it.
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Removes savepoints held in one repository, which is either a plain repository or one
     * federated member. The steps run in a fixed order: plan from the stored rows, mark the rows
     * removed, call the plugin, verify by reading the object back, raise alarms and events, then
     * build the response. Input rows may share a uuid; the plugin sees each uuid once while every
     * row is tracked.
     */
    private DestroyBackupObjectSavepointResponse destroyBackupObjectSavepoint(final BackupRepository br, BackupObject bo, final List<Savepoint> savepoints, final BackupObject.REMOVE_ACTION removeAction, final ProgressListener pl) throws BackupDiscoveryServiceException {
        try {
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.start");

            bo = gr.reattach(bo);
            final PluginBackupRepository pbr = toPluginType(br, false);
            // Uuid to destroy info. It starts as the plan and, once verification has run, holds
            // only the uuids confirmed gone.
            Map<String /* sp uuid */, SavepointDestroyInfo> savepointsToRemove = new LinkedHashMap<>(savepoints.size());
            // Every input row grouped by uuid, used at the end to clear alarms for each row that
            // shares a removed uuid.
            Map<String, List<Savepoint>> savepointMap = savepoints.stream()
                    .collect(Collectors.groupingBy(Savepoint::getUuid));
            List<Savepoint> savepointRowsToRemove = new ArrayList<>(savepoints.size());
            List<Savepoint> notExistingSavepoints = new ArrayList<>();
            // Uuids of input rows flagged inaccessible; they are reported as removed only under
            // SCHEDULE_RETENTION.
            final Set<String> inaccessibleSavepoints = savepoints.stream()
                    .filter(sp -> !sp.isAccessible())
                    .map(Savepoint::getUuid)
                    .collect(Collectors.toSet());

            final StringBuilder removalLog = new StringBuilder();

            // Fills the plan map, the row list and the already-absent list from the input and
            // builds one planned-removal line per existing row.
            createDestroyInfo(bo, savepoints, savepointsToRemove, savepointRowsToRemove, notExistingSavepoints, removalLog);

            // Logging
            final String log = removalLog.toString();
            if (!log.isEmpty()) {
                alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.planned.list", log);
            }

            // Verification runs unless the whole object was destroyed on a member, and physical
            // absence is only set by that path or by a successful read-back.
            boolean checkRemovedSavepoint = true;
            boolean physicalBackupObjectAbsent = false;
            RepositoryCallResponse repositoryFailure = null;
            try {
                // Rows are marked REMOVED before the plugin call; if anything in this try throws,
                // the catch resets them to NEUTRAL.
                updateSavepointRemovalState(savepointRowsToRemove, Savepoint.REMOVAL_STATE.REMOVED);

                // Compares how many of the object's savepoints sit on this member with the number
                // of distinct planned uuids; when they are equal, the whole object is destroyed on
                // the member instead of savepoint by savepoint.
                if (this.isRemoveAllSavepointOfFederatedRepoMember(br, bo, savepointsToRemove.size())) {
                    alerter.l7info(Options.prefixedBy(bo), "services.backup.fr.bos.removal.all.savepoint.of.member",
                            bo.getName(),
                            bo.getUuid(),
                            br.getName());
                    RepositoryCallResponse removeResponse = this.runDestroyBackupObjectOfFederatedRepositoryMember(br, bo, pbr, savepointsToRemove.values(), removeAction);
                    // This success is taken as complete, so the read-back check is skipped and the
                    // object counts as physically absent.
                    if (removeResponse.isOneOf(REPOSITORY_RESULT.OK)) {
                        checkRemovedSavepoint = false;
                        physicalBackupObjectAbsent = true;
                    } else {
                        repositoryFailure = removeResponse;
                    }
                } else {
                    // Passing null as current turns an OK or result-less response into null, so
                    // repositoryFailure stays null when the destroy succeeds.
                    repositoryFailure = firstFailure(null, this.runSavepointDestroy(bo, pl, pbr, savepointsToRemove.values()));
                }
            } catch (Throwable t) {
                // Undo the removal mark, then let the failure through
                try {
                    // A failure while resetting is only logged, so the original Throwable is the
                    // one that is rethrown.
                    updateSavepointRemovalState(savepointRowsToRemove, Savepoint.REMOVAL_STATE.NEUTRAL);
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
                throw t;
            }

            // A permission failure on the destroy call counts as a read-write failure; the
            // read-back below can set the same flag.
            boolean readWriteFailed = repositoryFailure != null
                    && repositoryFailure.getResult() == REPOSITORY_RESULT.PATH_INSUFFICIENT_PERMISSION;
            boolean verificationFailed = false;

            if (checkRemovedSavepoint) {
                // This call removes still-present uuids from savepointsToRemove, or clears the map
                // entirely if the read-back itself fails.
                NonDestroyedCheckResult checkResult = this.filterNonDestroyedSavepoints(bo, pbr, savepointsToRemove);
                verificationFailed = checkResult.verificationFailure() != null;
                // A failed read-back replaces the destroy failure only when it outranks it under
                // firstFailure.
                repositoryFailure = firstFailure(repositoryFailure, checkResult.verificationFailure());
                readWriteFailed |= checkResult.verificationFailure() != null
                        && checkResult.verificationFailure().getResult() == REPOSITORY_RESULT.PATH_INSUFFICIENT_PERMISSION;
                // Overwrites any earlier value; only a successful read-back that finds no object
                // sets it.
                physicalBackupObjectAbsent = checkResult.physicalBackupObjectAbsent();
                // Alarms are raised before the row list is trimmed, because they are built from
                // rows that are still in it.
                this.createAlarmsForNonDestroyedSavepoints(savepointRowsToRemove, bo, pbr, removeAction, checkResult.nonDestroyed());

                // Keeps only rows whose uuid survived verification. Example: rows a, b and b2
                // sharing uuid b, with b still in the repository, leave only a.
                savepointRowsToRemove.removeIf(sp -> !savepointsToRemove.containsKey(sp.getUuid()));
            }

            List<String> notExistingSavepointsUuids = notExistingSavepoints.stream().map(Savepoint::getUuid).collect(Collectors.toList());

            // The success line is skipped when the read-back failed, since nothing could be
            // confirmed then.
            if (!verificationFailed) {
                if (!savepointsToRemove.isEmpty() || !notExistingSavepointsUuids.isEmpty()) {
                    alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.succeeded", bo.getName(), savepointsToRemove, notExistingSavepointsUuids);
                }
            }

            // Alarms are cleared for every input row whose uuid is confirmed removed, looked up
            // through savepointMap.
            this.removeAlarmsForRemovedSavepoints(savepointsToRemove, pbr, savepointMap);

            // A set, so a uuid counted by more than one rule appears once. Example: confirmed {a},
            // absent {c} and inaccessible {d} give {a, c, d} under SCHEDULE_RETENTION and {a, c}
            // under any other action.
            Set<String> actuallyRemovedSavepointUuids = new HashSet<>(savepointsToRemove.keySet());
            actuallyRemovedSavepointUuids.addAll(notExistingSavepointsUuids);
            if (BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION == removeAction && !verificationFailed) {
                actuallyRemovedSavepointUuids.addAll(inaccessibleSavepoints);
            }

            // Ids come from the trimmed rows plus the rows already missing from the store;
            // inaccessible rows add no ids.
            List<Long> actuallyRemovedSavepointIds = savepointRowsToRemove
                    .stream()
                    .map(Savepoint::getId)
                    .collect(Collectors.toList());

            actuallyRemovedSavepointIds.addAll(notExistingSavepoints
                    .stream()
                    .map(Savepoint::getId)
                    .toList());

            // Only trimmed rows can match these ids, so rows already missing from the store get no
            // event or lifecycle entry here.
            this.createAlarmsForRemovedSavepoints(savepointRowsToRemove, actuallyRemovedSavepointIds, bo, pbr.getId(), removeAction);

            List<DestroyBackupObjectSavepointResponse.FederatedMemberReadWriteFailure> readWriteFailures = List.of();
            // Reported only for a federated member with a permission failure, and only while at
            // least one input uuid is still not counted as removed.
            if (pbr.isFederatedRepositoryMember() && readWriteFailed && savepoints.stream().anyMatch(sp -> !actuallyRemovedSavepointUuids.contains(sp.getUuid()))) {
                readWriteFailures = List.of(new DestroyBackupObjectSavepointResponse.FederatedMemberReadWriteFailure(pbr.getId(), pbr.getName(), pbr.getPath()));
            }

            // Prepare the response
            return new DestroyBackupObjectSavepointResponse(new ArrayList<>(actuallyRemovedSavepointUuids), actuallyRemovedSavepointIds, CollectionUtils.arl(br.getId()))
                    .setPhysicalBackupObjectAbsent(physicalBackupObjectAbsent)
                    .setRepositoryFailure(repositoryFailure)
                    .setRepositoryFailureId(repositoryFailure == null ? null : br.getId())
                    .setFederatedMemberReadWriteFailures(readWriteFailures)
                    .setAlreadyAbsentSavepointIds(notExistingSavepoints.stream().map(Savepoint::getId).toList());
        } catch (Throwable t) {
            // Logged here first; run then logs the wrapped exception as well before wrapping it
            // again.
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bos.removal.failed", Utils.getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * False for anything but a federated member. Example: the object has 3 savepoints on this
     * member and 3 distinct uuids are planned, so the result is true; with 2 planned it is false.
     */
    private boolean isRemoveAllSavepointOfFederatedRepoMember(final BackupRepository br, final BackupObject bo, int totalRemovingSavepoint) throws Exception {
        if (!br.isFederatedRepositoryMember()) {
            return false;
        }

        // The object's savepoints are read inside a read closure on a reattached instance, and
        // only those whose actual repository id equals this member's id are counted.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject backupObject = gr.reattach(bo);

                Boolean isRemoveAllSavepointOfFederatedRepoMember = backupObject
                        .getSavepoints()
                        .stream()
                        .filter(sp -> Objects.equals(sp.getActualRepositoryId(), br.getId()))
                        .count() == totalRemovingSavepoint;
                return (T) isRemoveAllSavepointOfFederatedRepoMember;
            }
        });
    }

    /**
     * Skips the service call for an empty list, which happens when no input row still exists in
     * the store.
     */
    private void updateSavepointRemovalState(List<Savepoint> savepoints, Savepoint.REMOVAL_STATE state) throws BackupObjectServiceException {
        if (!savepoints.isEmpty()) {
            backupObjectService.setRemovalState(savepoints, state);
        }
    }

    /**
     * Splits the input rows by whether reattaching finds them still stored. Found rows go into the
     * plan map and the row list and add a planned-removal line; rows that are no longer found go
     * into the skipped list, which the caller reports as already absent.
     */
    private void createDestroyInfo(BackupObject bo, List<Savepoint> savepoints, Map<String, SavepointDestroyInfo> savepointsToRemove, List<Savepoint> savepointRowsToRemove, List<Savepoint> skippedSavepoints, final StringBuilder removalLog) {
        for (Savepoint sp : savepoints) {
            Savepoint spRemoval = gr.reattach(sp);

            // A null from reattaching sends the row to the already-absent list after a skip log
            // line.
            if (spRemoval == null) {
                if (sp != null) {
                    alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.skip", sp.getName(),
                            sp.getUuid(),
                            sp.getCreated(),
                            sp.getCheckState(),
                            sp.getId());
                    skippedSavepoints.add(sp);
                } else {
                    // A null input entry is only logged and adds to no list.
                    alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.skip1");
                }
            } else {
                // The stored check state is converted to the plugin's savepoint state sent with
                // each destroy entry.
                RepositoryConstants.SAVEPOINT_STATE checkState = toPluginType(spRemoval.getCheckState());

                // Keyed by uuid, so a second row with the same uuid replaces the earlier entry.
                // The map then holds one destroy entry per uuid, while savepointRowsToRemove keeps
                // every row.
                savepointsToRemove.put(spRemoval.getUuid(), new SavepointDestroyInfo(spRemoval.getUuid(), checkState));
                savepointRowsToRemove.add(spRemoval);

                // pretty logging
                removalLog.append(Lang.get("services.backup.bos.removal.planned", spRemoval.getName(),
                        spRemoval.getUuid(), spRemoval.getCreated(), spRemoval.getCheckState(), spRemoval.getId()));
            }

        }
    }

    /**
     * Asks the plugin to destroy the given savepoints of the object, passing the caller's progress
     * listener through as the plugin's progress and stop callbacks.
     */
    private RepositoryCallResponse runSavepointDestroy(final BackupObject bo, final ProgressListener pl, final PluginBackupRepository pbr, final Collection<SavepointDestroyInfo> removedMap) throws BackupDiscoveryServiceException {
        // Plugin progress values are divided by 100 before reaching the caller's listener, and the
        // plugin's stop check asks that same listener whether it was stopped.
        com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = i -> pl.report(i / 100);
        StopCheckCallback pluginStop = pl::isStopped;

        // The destroy infos are copied into a new list for the request.
        DestroyBackupSavepointsRequest destroyRequest = new DestroyBackupSavepointsRequest(pbr, pluginPl, pluginStop, bo.getUuid(), new ArrayList<>(removedMap));
        RepositoryResponse repoResponse = pluginRepositoryService.get().destroyBackupSavepoints(destroyRequest, BackupDiscoveryUtils.toPluginType(bo.getSourceType()));
        alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.start2", String.valueOf(repoResponse));
        // The raw response is logged before conversion; a non-OK result is logged as an error but
        // still returned so the caller can rank it.
        RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
        if (response.getResult() != REPOSITORY_RESULT.OK) {
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bos.removal.failed", String.valueOf(response.getResult()));
        }
        return response;
    }

    /**
     * Destroys the whole backup object on this repository by its uuid instead of single
     * savepoints; the destroy infos are used only for the lifecycle entries written on success.
     */
    private RepositoryCallResponse runDestroyBackupObjectOfFederatedRepositoryMember(final BackupRepository br, final BackupObject bo, final PluginBackupRepository pbr, final Collection<SavepointDestroyInfo> removedMap, final BackupObject.REMOVE_ACTION removeAction) throws Exception {
        String uuid = bo.getUuid();

        alerter.l7info(Options.prefixedBy(br), "services.backup.bo.removal.start", bo.getName(), uuid);
        RepositoryResponse repoResponse = pluginRepositoryService.get().destroyBackup(pbr, uuid, BackupDiscoveryUtils.toPluginType(bo.getSourceType()));
        alerter.l7info(Options.prefixedBy(br), "services.backup.bo.removal.start2", bo.getName(), uuid, String.valueOf(repoResponse));
        RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);

        if (response.getResult() == REPOSITORY_RESULT.OK) {
            removedMap.forEach(savepointDestroyInfo ->
                    alerterBackupLifecycle.l7info(Options.prefixedBy(bo), "services.bo.sp.lifecycle.removed", savepointDestroyInfo.getUuid(), bo.getUuid(), removeAction));
        }

        // One log line with INFO severity and the succeeded key on OK, otherwise WARNING severity
        // and the failed key.
        alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? PlatformEventConstants.SEVERITY.INFO : PlatformEventConstants.SEVERITY.WARNING, Options.prefixedBy(br), response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.bo.removal.succeeded" : "services.backup.bo.removal.failed", bo.getName(), uuid, response);
        return response;
    }

    /**
     * Reads the object back from the plugin and moves every planned uuid still listed there out of
     * removedMap into the non-destroyed list. Example: planned {a, b, c} with b still listed gives
     * non-destroyed [b] and leaves {a, c} in the map.
     */
    private NonDestroyedCheckResult filterNonDestroyedSavepoints(BackupObject bo, PluginBackupRepository pbr, Map<String, SavepointDestroyInfo> removedMap) throws BackupDiscoveryServiceException {
        GetBackupObjectResponse repoResponse = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), true);
        List<String> nonDestroyed = new ArrayList<>();
        boolean physicalBackupObjectAbsent = false;
        alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.start3", String.valueOf(repoResponse));
        // Only a successful read that returns an object is scanned; the other two outcomes are
        // handled below.
        if (repoResponse.isSuccess() && repoResponse.getBackupObject() != null) {
            for (AbstractPluginSavepoint sp : repoResponse.getBackupObject().getSavepoints()) {
                if (removedMap.containsKey(sp.getUuid())) {
                    // discovered savepoint still exists
                    nonDestroyed.add(sp.getUuid());
                    removedMap.remove(sp.getUuid());
                }
            }
        }

        // The check itself failed, so the removal cannot be verified: every planned savepoint counts as not destroyed.
        RepositoryCallResponse verificationFailure = null;
        // Any uuids left in the map are counted as not destroyed, and the map is emptied, so the
        // caller treats none as removed.
        if (!repoResponse.isSuccess()) {
            nonDestroyed.addAll(removedMap.keySet());
            removedMap.clear();
            RepositoryCallResponse response = BackupDiscoveryUtils.handlePluginCallResult(repoResponse);
            verificationFailure = response;
            alerter.l7error(Options.prefixedBy(bo), "services.backup.bos.removal.failed2", String.valueOf(response.getResult()));
        } else if (repoResponse.getBackupObject() == null) {
            physicalBackupObjectAbsent = true;
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bos.removal.bo.absent");
        }

        return new NonDestroyedCheckResult(nonDestroyed, physicalBackupObjectAbsent, verificationFailure);
    }

    /**
     * Converts a repository to its plugin form inside a read closure on a reattached instance;
     * useDesiredValues is passed straight through.
     */
    public PluginBackupRepository toPluginType(final BackupRepository br, final boolean useDesiredValues) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupRepository br1 = gr.reattach(br);
                return (T) PluginDtoHelperService.toPluginType(gr, br1, useDesiredValues);
            }
        });
    }

    /**
     * VERIFIED and CORRUPTED map to their plugin counterparts and every other state to NEUTRAL;
     * the state must not be null, because a switch on a null enum throws NullPointerException.
     */
    private RepositoryConstants.SAVEPOINT_STATE toPluginType(Savepoint.CHECK_STATE originalCheckState) {
        RepositoryConstants.SAVEPOINT_STATE checkState = switch (originalCheckState) {
            case VERIFIED -> RepositoryConstants.SAVEPOINT_STATE.VERIFIED;
            case CORRUPTED -> RepositoryConstants.SAVEPOINT_STATE.CORRUPTED;
            default -> RepositoryConstants.SAVEPOINT_STATE.NEUTRAL;
        };
        return checkState;
    }

    /**
     * Raises a warning alarm for each row whose uuid is still in the repository, so every
     * duplicate row of such a uuid gets its own alarm.
     */
    private void createAlarmsForNonDestroyedSavepoints(List<Savepoint> originalSavepoints,
                                                       BackupObject bo,
                                                       PluginBackupRepository pluginBackupRepository,
                                                       BackupObject.REMOVE_ACTION removeAction,
                                                       List<String/*savepoint_uuid*/> nonDestroyed)
            throws AuthenticationServiceException, EventServiceException {

        if (CollectionUtils.isNotNullAndNotEmpty(originalSavepoints)) {
            List<Savepoint> notRemovedSavepoints = originalSavepoints.stream()
                    .filter(s -> nonDestroyed.contains(s.getUuid()))
                    .toList();

            // The logged-in user is looked up only for BULK_REMOVE and MANUALLY; every other
            // action is attributed to the system.
            String initiatedBy = removeAction == BackupObject.REMOVE_ACTION.BULK_REMOVE || removeAction == BackupObject.REMOVE_ACTION.MANUALLY ?
                    Lang.get("notification.error232.by.user", authenticationService.getLoggedUser().getName()) :
                    Lang.get("notification.error232.by.system");

            Long pluginRepoId = pluginBackupRepository.getId();

            for (Savepoint sp : notRemovedSavepoints) {
                Long savepointId = sp.getId();

                // An undismissed alarm of this type for the same repository and savepoint is
                // cleared first, then a new warning alarm is raised.
                if (alerter.existNotDismissed(savepointId, pluginRepoId, EventError232.class)) {
                    alerter.clearAlarmsByLRParam(pluginRepoId, savepointId);
                }

                String timestamp = RenderingUtils.prettyDate(
                        sp.getCreated(),
                        LocaleUtils.getTimestampFormat3());

                alerter.alarmWarning(
                        EventConstants.SOURCE.BACKUP,
                        new EventError232(
                                pluginRepoId,
                                sp.getId(),
                                bo.getName(),
                                timestamp,
                                initiatedBy
                        )
                );
            }
        }
    }

    /**
     * Writes an info event and a lifecycle entry for each row that was removed; an empty or null
     * row list or id list returns before the logged-in user is looked up.
     */
    private void createAlarmsForRemovedSavepoints(List<Savepoint> originalSavepoints,
                                                  List<Long> actuallyRemovedSavepointIds,
                                                  BackupObject bo,
                                                  Long pluginRepoId,
                                                  BackupObject.REMOVE_ACTION removeAction) throws AuthenticationServiceException {

        if (CollectionUtils.isNullOrEmpty(originalSavepoints) || CollectionUtils.isNullOrEmpty(actuallyRemovedSavepointIds)) {
            return;
        }

        I18nKey initiatedBy = removeAction == BackupObject.REMOVE_ACTION.BULK_REMOVE || removeAction == BackupObject.REMOVE_ACTION.MANUALLY ?
                Lang.toKey("notification.error404.by.user", authenticationService.getLoggedUser().getName()) :
                Lang.toKey("notification.error404.by.system");

        // Matching is by id, so only rows whose id appears in the removed-id list are reported.
        List<Savepoint> removedSavepointList = originalSavepoints.stream()
                .filter(sp -> actuallyRemovedSavepointIds.contains(sp.getId()))
                .toList();

        for (Savepoint sp : removedSavepointList) {
            alerter.eventInfo(
                    EventConstants.SOURCE.BACKUP,
                    new EventError404(
                            pluginRepoId,
                            sp.getId(),
                            bo.getName(),
                            Lang.prettyDate(
                                    sp.getCreated(),
                                    LocaleUtils.getTimestampFormat3(),
                                    LocaleUtils.getTimestampFormat3En()
                            ),
                            initiatedBy
                    )
            );

            alerterBackupLifecycle.l7info(Options.prefixedBy(bo), "services.bo.sp.lifecycle.removed", sp.getUuid(), bo.getUuid(), removeAction);
        }
    }

    /**
     * Clears the alarms tied to this repository for every input row that shares a uuid confirmed
     * as removed.
     */
    private void removeAlarmsForRemovedSavepoints(Map<String, SavepointDestroyInfo> savepointsToRemove, PluginBackupRepository pluginBackupRepository, Map<String, List<Savepoint>> savepointMap) {
        if (savepointsToRemove == null || savepointsToRemove.isEmpty()) return;

        savepointsToRemove.forEach((s, value) -> {
            // All savepoint rows sharing this uuid
            List<Savepoint> dupRows = savepointMap.get(value.getUuid());
            // No input rows were grouped under this uuid, so there is nothing to clear for it.
            if (dupRows == null) {
                return;
            }
            for (Savepoint sp : dupRows) {
                alerter.removeAlarmsByLRParam(pluginBackupRepository.getId(), sp.getId());
            }
        });
    }

    /**
     * Outcome of the read-back: the uuids still present, whether the object itself is gone, and
     * the failure of the read itself, which is null when the read succeeded.
     */
    private record NonDestroyedCheckResult(List<String> nonDestroyed,
                                           boolean physicalBackupObjectAbsent,
                                           RepositoryCallResponse verificationFailure) {
    }
}
