/*
 * Runs repository maintenance (self-heal, verification or space reclaim) as a Spring component,
 * for plain repositories, federated parents and FI job repositories. run locks the repository or
 * its FI topology. It then either drives a single repository through doStartMaintenance or walks a
 * federated parent's members through doStartFederatedRepositoryMaintenance, one member at a time
 * or, for FI verification and self-heal, on virtual threads via maintainFiMembersConcurrently.
 * Each repository run registers a MaintenanceOperation, sets a busy status, detaches, calls the
 * discovery service with retries, reattaches, and writes the final state, execution record and
 * events. stop and interruptSpaceReclaim reach a running maintenance through the registered
 * operation's progress listener and the repository status. Failures are turned back into
 * repository state and alarms by updateRepositoryStateOnFailure, createAlarm and handleError.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.call.RepositoryMaintenanceResult;
import com.company.product.services.backup.core.call.ResumeMaintenanceRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.StopMaintenanceRequest;
import com.company.product.services.backup.core.event.AbstractFiJobRepositoryEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFailedAlarm;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceFinishedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryMaintenanceStoppedEvent;
import com.company.product.services.backup.core.event.EventError120;
import com.company.product.services.backup.core.event.EventError154;
import com.company.product.services.backup.core.event.EventError193;
import com.company.product.services.backup.core.event.EventError78;
import com.company.product.services.backup.core.event.EventError79;
import com.company.product.services.backup.core.event.EventError84;
import com.company.product.services.backup.core.event.EventError96;
import com.company.product.services.backup.core.event.FiJobRepository001Error;
import com.company.product.services.backup.core.event.FiJobRepository002Error;
import com.company.product.services.backup.core.event.FiJobRepository007Error;
import com.company.product.services.backup.core.exception.BackupRepositoryBusyException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.DiscoveryOperation;
import com.company.product.services.backup.core.operations.MaintenanceOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.execution.RepoMaintenanceExecutionServiceException;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("RunRepositoryMaintenanceOperation")
public class RunRepositoryMaintenanceOperation extends AbstractRepositoryOperation {
    /**
     * Static, so one monitor is shared by every instance of this class in the class loader.
     * interruptSpaceReclaim holds it around each read-status-then-stop step, so a status read and
     * the stop request it leads to are not interleaved with another interrupt's.
     */
    private static final Object MAINTENANCE_INTERRUPTION_LOCK = new Object();

    /**
     * Creates, starts and finishes the MaintenanceExecution record of each non-silent repository
     * run, and records interrupted FI space reclaims for the federated parent.
     */
    @Autowired
    private RepositoryMaintenanceExecutionService repositoryMaintenanceExecutionService;

    /**
     * Used only by the concurrent FI path, to run each member task under the account captured on
     * the submitting thread.
     */
    @Autowired
    private RunAsService runAsService;

    /**
     * Result of one doStartMaintenance call. The federated loop uses it to decide whether a member
     * counts as handled, stopped or skipped for readiness.
     */
    private enum MAINTENANCE_OUTCOME {
        COMPLETED, STOPPED, STOPPED_CANNOT_RESUME, SKIPPED_NOT_READY;

        /**
         * STOPPED_CANNOT_RESUME counts as stopped here, so callers that only ask wasStopped treat
         * both values alike. The federated loop tells them apart to flag a space reclaim that
         * cannot be resumed.
         */
        boolean wasStopped() {
            return this == STOPPED || this == STOPPED_CANNOT_RESUME;
        }

        boolean wasSkipped() {
            return this == SKIPPED_NOT_READY;
        }
    }

    /**
     * Checks whether maintenance may start without overriding jobs. The dependent jobs of all
     * filter types are fetched, and only the blocking ones still running are kept. Any failure,
     * including one from the job service, is wrapped in BackupServiceException.
     */
    public OperationCheckResponse canStartMaintenance(BackupRepository br) throws BackupServiceException {
        try {
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(br, Job.FILTER_TYPE.ALL));
            List<Job> blockingJobs = response.getBlockingJobs();
            // Blocking jobs that are not RUNNING do not count, and removeIf drops them from the
            // response's list before it goes into the check response.
            blockingJobs.removeIf(job -> !Job.STATUS.RUNNING.equals(job.getStatus()));
            // canProceed is true exactly when no running blocking job is left. For example, two
            // blocking jobs, one RUNNING and one not, leave a list of one and canProceed false.
            return new OperationCheckResponse(blockingJobs, null, blockingJobs.isEmpty());
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Interrupts a running space reclaim and waits for the repository to come back OK and
     * attached. Returns true when that happened within the configured timeout, and false on
     * timeout or thread interrupt. A repository in any status other than SPACE_RECLAIM or
     * STOPPING_SPACE_RECLAIM is refused with FeatureNotSupportedException, wrapped like every
     * other failure.
     */
    public boolean interruptSpaceReclaim(InterruptSpaceReclaimRequest request) throws BackupServiceException {
        try {
            BackupRepository br;
            boolean wasAlreadyStopping;
            synchronized (MAINTENANCE_INTERRUPTION_LOCK) {
                br = gr.reattach(request.getBr());
                StateInfo.STATUS status = br.getStateInfo().getStatus();
                // The status check and the stop below run under the static lock, so a second
                // caller arriving while the first is stopping sees STOPPING_SPACE_RECLAIM and only
                // waits.
                if (status != StateInfo.STATUS.SPACE_RECLAIM && status != StateInfo.STATUS.STOPPING_SPACE_RECLAIM) {
                    throw new FeatureNotSupportedException("unsupported repository status " + status);
                }

                // Reported in the final log line, so it shows whether this call issued the stop or
                // joined one already in progress.
                wasAlreadyStopping = status == StateInfo.STATUS.STOPPING_SPACE_RECLAIM;
                if (wasAlreadyStopping) {
                    alerter.l7info(Options.prefixedBy(br), "services.backup.repo.maintenance.interrupt.wait", request.getReason());
                } else {
                    alerter.l7info(Options.prefixedBy(br), "services.backup.repo.maintenance.interrupt.start", request.getReason());
                    StopMaintenanceRequest stopMaintenanceRequest = new StopMaintenanceRequest(br).setInterrupted(true).setReason(request.getReason());
                    // stop marks the reclaim as interrupted and stops the registered
                    // MaintenanceOperation's listener. The maintenance thread then winds down and
                    // reattaches the repository, which is what the polling loop below waits for.
                    stop(stopMaintenanceRequest);
                }
            }

            boolean interrupted = false;
            int sleptMillis = 0;
            // The timeout setting is in seconds. With the default of 300, the limit is 300000 ms.
            int interruptTimeoutMillis = 1000 * settingsService.getIntegerValue("system.repository.maintenance.interrupt.timeout.seconds", 300);
            while (true) {
                br = gr.reattach(br);
                // Success means the maintenance has finished its attach step: state OK and
                // attached. Until then the loop keeps polling.
                if (br.getStateInfo().getState() == Stateful.STATE.OK && br.getStateInfo().getAttached()) {
                    interrupted = true;
                    break;
                }

                // The status can go back to plain SPACE_RECLAIM while waiting. In that case the
                // stop is sent again, but only after re-reading the status under the lock, so a
                // concurrent interrupt that has already re-stopped it is not doubled.
                if (br.getStateInfo().getStatus() == com.company.product.services.backup.repository.model.StateInfo.STATUS.SPACE_RECLAIM) {
                    synchronized (MAINTENANCE_INTERRUPTION_LOCK) {
                        br = gr.reattach(br);
                        if (br.getStateInfo().getStatus() == com.company.product.services.backup.repository.model.StateInfo.STATUS.SPACE_RECLAIM) {
                            alerter.l7info(Options.prefixedBy(br), "services.backup.repo.maintenance.interrupt.retry", request.getReason());
                            StopMaintenanceRequest stopMaintenanceRequest = new StopMaintenanceRequest(br).setInterrupted(true).setReason(request.getReason());
                            stop(stopMaintenanceRequest);
                        }
                    }
                }

                // Checked before sleeping, so with the 300 s default the loop ends after the 61st
                // sleep, when sleptMillis reaches 305000 and first exceeds 300000.
                if (sleptMillis > interruptTimeoutMillis) {
                    break;
                }

                try {
                    Thread.sleep(5000);
                    sleptMillis += 5000;
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so callers still see it, and the method
                    // returns false without waiting further.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            alerter.l7info(Options.prefixedBy(br), "services.backup.repo.maintenance.interrupt.finish", interrupted, wasAlreadyStopping, request.getReason(),
                    sleptMillis, interruptTimeoutMillis);

            return interrupted;
        } catch (Exception e) {
            throw new BackupServiceException(e);
        }
    }

    /**
     * Entry point for one maintenance request. It skips on the master tenant and for repositories
     * that are not ready. Otherwise it locks, dispatches to the plain or federated path, and on
     * failure repairs the repository state, raises an alarm and rethrows wrapped. A lock or
     * registration clash returns quietly only when the request asks to skip on lock failure.
     */
    public void run(StartMaintenanceRequest request) throws BackupServiceException {
        // The caller's result holder is cleared first, so the per-repository states recorded by
        // recordCurrentResult describe only this run.
        if (request.getResult() != null) {
            request.getResult().clear();
        }
        // The master-tenant instance does not run maintenance.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            alerter.l7info("services.backup.repo.maintenance.skip");
            return;
        }
        LockContainer lock = null;
        // The request's repository is reattached before anything else. A repository that is not
        // ready then returns with no lock, alarm or state change.
        BackupRepository br = gr.reattach(request.getBr());

        // guard for deleted repositories
        if (br.isNotReadyForUse()) {
            // repository might be deleted
            return;
        }

        boolean silent = request.isSilent();
        // If several flags are set, self-heal wins over space reclaim, which wins over
        // verification. With no flag set, this throws before the try, so no alarm or state repair
        // happens for it.
        BackupService.REPO_ACTION action = convertRepoActionToMaintenanceAction(request);
        DateTime start = DatetimeUtils.getCurrentDatetime();
        // Shared by the started, finished, stopped and failed events of this run, and by the
        // default FI repository member, so they can be correlated.
        String processUuid = UUID.randomUUID().toString();

        // Single-element wrapper to report the failed repository operation back to the catch block
        // regardless of where in the call chain it failed.
        REPOSITORY_RESULT[] lastResult = new REPOSITORY_RESULT[1];
        // Stays false when the failure happens before it is read after locking, so a quota-refusal
        // repair then does not set the repository attached.
        boolean initiallyAttached = false;

        try {
            // A resume is recognised only by the request's runtime type. A resumed run is allowed
            // on a detached repository and skips the minimum free-space check.
            boolean resumeRequest = request instanceof ResumeMaintenanceRequest;

            alerter.l7info("services.backup.repo.maintenance.start", request.getInitiator(), silent, resumeRequest, request.isInterruptSpaceReclaim(), request.getDeadline());

            // Lock the FI job topology when the repository belongs to one, otherwise the repository itself.
            BackupRepository fiTopology = getFiJobTopology(br);

            // For an FI topology, the lock reason follows the action and the last argument marks
            // the lock as a topology lock. A refused lock throws, and the catch below treats it as
            // cannotLock.
            lock = lockRepositoryForByReason(fiTopology == null ? br : fiTopology, convertRepoActionToLockReason(action), fiTopology != null);
            // Reattached again after the lock wait, because the repository may have changed or
            // been deleted while the lock was pending.
            br = gr.reattach(br);

            // This can happen if the repository is deleted meanwhile.
            if (br == null) {
                throw new BackupServiceException("Repository no longer exists: " + request.getBr().getId());
            } else {
                // Get the topology again now that we have the lock
                BackupRepository currentTopology = getFiJobTopology(br);

                // Fail when the topology has changed while the lock was being acquired.
                if (!Objects.equals(fiTopology == null ? null : fiTopology.getId(), currentTopology == null ? null : currentTopology.getId())) {
                    // The topology is compared by id before and after locking. If the repository
                    // joined or left an FI topology in between, the lock held is the wrong one, so
                    // the run fails instead of maintaining under it.
                    throw new BackupServiceException(new ConcurrentModificationException());
                }
            }

            // Captured after locking so the quota-refusal path can restore exactly the attachment
            // the repository had before maintenance detached it.
            initiallyAttached = Boolean.TRUE.equals(br.getStateInfo().getAttached());

            // Corrupted alarms are renewed at most once across the whole maintenance run, so members of the
            // same repository do not wipe each other's freshly raised alarms.
            AtomicBoolean corruptedAlarmsRenewed = new AtomicBoolean(false);

            BackupRepository federatedRepo = null;

            // A federated parent maintains all its members, which is what the empty id list means.
            // An FI job member is maintained through its parent with only its own id selected, so
            // the parent-level locking, events and final state still apply.
            if (br.isFederatedRepository()) {
                federatedRepo = br;
                doStartFederatedRepositoryMaintenance(
                        br, action, request, resumeRequest, request.isInterruptSpaceReclaim(), silent,
                        request.getInitiator(), request.getInitiatorUser(), processUuid,
                        request.getDeadline(), start, Collections.emptyList(), corruptedAlarmsRenewed);
            } else if (br.isFiJobRepositoryMember()) {
                // TODO with which settings SpaceReclaim??
                federatedRepo = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
                doStartFederatedRepositoryMaintenance(
                        federatedRepo, action, request, resumeRequest, request.isInterruptSpaceReclaim(), silent,
                        request.getInitiator(), request.getInitiatorUser(), processUuid,
                        request.getDeadline(), start, CollectionUtils.arl(br.getId()), corruptedAlarmsRenewed);
            } else {
                // The plain path passes no progress listener and no execution callback, so
                // doStartMaintenance builds its own started event and listener. lastResult
                // receives the failing repository call's result for the quota check in the catch.
                doStartMaintenance(br, action, resumeRequest, request.isInterruptSpaceReclaim(), silent,
                        request.getInitiator(), request.getInitiatorUser(), request.getPreferredErrorTarget(),
                        processUuid, request.getDeadline(), false, null, lastResult, corruptedAlarmsRenewed,
                        request.getResult(), null);
                // A plain member of a federated parent is maintained alone, but the parent's stats
                // and backup object state are still refreshed below.
                if (br.isFederatedRepositoryMember()) {
                    federatedRepo = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
                }
            }

            // update the federated repository of the maintained repository
            if (federatedRepo != null) {
                // Runs only after success, because any exception above skips straight to the
                // catch.
                repositoryService.updateFederatedRepositoryStats(federatedRepo);
                backupObjectService.updateFederatedBackupObjectState(federatedRepo);
            }
        } catch (Throwable t) {
            Throwable t1 = Utils.getRootCause(t);
            // A registration clash means another operation already holds this repository's unique
            // slot. It is detected on the root cause whatever wrapping the call chain added.
            boolean cannotRegister = Utils.getRootCause(t1) instanceof DuplicateOperationException;
            boolean cannotLock = (lock == null || lock.notGranted()) && t1 instanceof LockServiceException;
            // Only a refused lock (no container, or one not granted) counts as cannotLock. A
            // LockServiceException after a granted lock falls through to the normal failure
            // handling.
            if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
                // Lock or concurrent run while already running, skip
                return;
            }

            // Repair the repository state; a quota refusal is reported as a classified quota exception.
            Throwable rethrown = t1;
            // State repair runs only when a lock was obtained and the failure was not a
            // registration clash. In the clash case another run owns the repository and its state
            // is left to that run.
            if (lock != null && !cannotRegister) {
                rethrown = updateRepositoryStateOnFailure(br, lastResult[0], initiallyAttached, t1);
            }

            // raise an alarm for the failure
            boolean keepSilence = silent || ((t1 instanceof BackupServiceException) && ((BackupServiceException)t1).isSilent());
            // keepSilence also honours a silent BackupServiceException, which is how
            // doStartMaintenance's own failures avoid a second visible alarm after handleError
            // already raised one.
            createAlarm(request.isScheduleInitiator(), br, t1, action, processUuid, start, keepSilence);

            // The thrown exception may be the quota classification from the repair, while the
            // alarm above was built from the unclassified root cause.
            throw new BackupServiceException(rethrown);
        } finally {
            // Runs on every exit, including the quiet skip return, so the lock taken above is
            // always handed back to the lock service.
            lockService.unlock(lock);
        }
    }

    /**
     * Repairs the repository state after a failed maintenance. A quota refusal puts the repository back to OK
     * and raises the out-of-space flag; any other failure marks it inaccessible. Returns the exception to
     * report (a classified quota exception for a quota refusal).
     */
    Throwable updateRepositoryStateOnFailure(BackupRepository br, REPOSITORY_RESULT lastResult, boolean initiallyAttached, Throwable failure) {
        // Any error while repairing is logged and swallowed, and the original failure is returned,
        // so the caller still reports the maintenance failure rather than the repair failure.
        try {
            // The quota path applies only when the repository reports a quota refusal for the last
            // call and no change is pending. With a pending change status, the repository is
            // marked inaccessible like any other failure.
            if (BackupDiscoveryUtils.isQuotaRefusal(br, lastResult)
                    && StateInfo.CHANGE_STATUS.NONE == gr.reattach(br).getStateInfo().getChangeStatus()) {
                updateRepositoryQuotaRefusedState(br, initiallyAttached);
                return classifyQuotaRefusal(failure);
            }
            updateRepositoryFailedState(br);
        } catch (Throwable e) {
            alerter.error(e);
        }
        return failure;
    }

    /**
     * Re-classifies a maintenance failure as a quota refusal (no free space), keeping the original failure as
     * the cause.
     */
    static BackupDiscoveryServiceException classifyQuotaRefusal(Throwable failure) {
        // The message is copied and NO_FREE_SPACE set as the result, so callers that inspect the
        // result see a quota refusal while the original failure stays reachable as the cause.
        BackupDiscoveryServiceException classified = new BackupDiscoveryServiceException(failure.getMessage(), REPOSITORY_RESULT.NO_FREE_SPACE);
        classified.initCause(failure);
        return classified;
    }

    /**
     * Restores the repository after the repository itself refused more space: OK state with the initial
     * attachment preserved, and the out-of-space flag raised.
     */
    void updateRepositoryQuotaRefusedState(BackupRepository br, boolean initiallyAttached) throws RepositoryServiceException {
        // Logged as a warning on the repository's prefix before the state is changed.
        alerter.l7warn(Options.prefixedBy(br), "services.backup.repo.quota.refused");

        UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, Stateful.STATE.OK);
        // Attached is set only when it was attached before maintenance. Otherwise the request
        // leaves the attachment as the failed run left it.
        if (initiallyAttached) {
            stateRequest.setAttached(true);
        }
        repositoryService.updateRepositoryState(stateRequest);

        // Mirror the state onto the master repository of an allocated tenant repository.
        if (br.isAllocatedRepository()) {
            // A separate request object with the same values is sent for the master copy. It is
            // addressed by the master tenant id of the allocated repository.
            UpdateRepositoryStateRequest masterRequest = new UpdateRepositoryStateRequest(br, Stateful.STATE.OK);
            if (initiallyAttached) {
                masterRequest.setAttached(true);
            }
            repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), masterRequest);
        }

        // Set last, after both state updates have succeeded. If either update throws, the flag
        // stays untouched and updateRepositoryStateOnFailure logs the error.
        repositoryService.setOutOfSpace(br, true);
    }

    /**
     * Marks the failed repository inaccessible and refreshes the federated parent it belongs to. A
     * federated parent itself is not marked directly; its state is recomputed from its members
     * instead.
     */
    void updateRepositoryFailedState(BackupRepository br) throws RepositoryServiceException, BackupObjectServiceException, BackupServiceException {
        BackupRepository federatedRepo = null;
        // Returns a parent only for a member whose federated id differs from its own and whose
        // parent is of type FEDERATED. For other repositories it is null.
        BackupRepository memberOf = findFederatedRepositoryOfMember(br);

        // If this is a member of a federated repository, we need to update the state of the federated repository.
        // However if there were top level issues back at the root repo, then just update that
        // one.
        if (memberOf != null) {
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE));
            federatedRepo = memberOf;
        } else if (!br.isFederatedRepository()) {
            repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE));
        } else {
            // For a federated parent, a top-level failure recomputes the parent's state rather
            // than forcing it to INACCESSIBLE.
            federatedRepo = br;
        }

        if (federatedRepo != null) {
            repositoryService.updateFederatedRepositoryState(federatedRepo);
        }

        if (memberOf != null) {
            // Only the member case refreshes the parent's backup object state. A failed parent run
            // leaves that to its members.
            backupObjectService.updateFederatedBackupObjectState(memberOf);
        }
    }

    private BackupRepository findFederatedRepositoryOfMember(BackupRepository br) {
        // A repository whose federated id is its own id is excluded, so a parent is never reported
        // as its own parent.
        if (br.isFederatedRepositoryMember() && !br.getFederatedRepositoryId().equals(br.getId())) {
            BackupRepository federatedRepository = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
            if (federatedRepository != null && BackupRepository.TYPE.FEDERATED == federatedRepository.getType()) {
                return federatedRepository;
            }
        }

        return null;
    }

    /**
     * Picks the alarm for a failed maintenance. Lock refusals and busy repositories give a warning
     * (EventError96 for scheduled runs, EventError78 otherwise). Every other failure gives an
     * error alarm carrying the elapsed seconds since start, the action and the process UUID. A
     * silent run marks the alarm transient.
     */
    private void createAlarm(boolean scheduleInitiator, BackupRepository br, Throwable exception, BackupService.REPO_ACTION action, String processUuid, DateTime start, boolean silent) {
        if (!(exception instanceof LockServiceException) && !(exception instanceof BackupRepositoryBusyException)) {
            // Elapsed time is measured at alarm time. For example, a start 95 s earlier reports 95
            // seconds, including lock waits and retries.
            alerter.alarmError(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceFailedAlarm(br, exception,
                    Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(), action, processUuid).setTransient(silent));
        } else if (scheduleInitiator) {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError96(br, action).setTransient(silent));
        } else {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError78(br, action).setTransient(silent));
        }
    }

    /**
     * Registers the maintenance as the unique operation of the federated repository. When asked to, waits
     * (up to the refresh timeout) while a refresh holds the repository; any other holder fails at once.
     */
    private void registerMaintenanceWaitingOutRefresh(BackupRepository federatedRepository, Operation operation, boolean waitForRefresh) throws DuplicateOperationException {
        // The unique registration is keyed by the parent's inventory VID, the same key
        // doStopMaintenance uses to find a running maintenance.
        String vid = InventoryTypeService.toVid(federatedRepository);
        // The refresh timeout setting is in seconds. With the default of 1800, the caller waits at
        // most 1800000 ms after entry before the duplicate is rethrown.
        long deadlineMs = System.currentTimeMillis() + 1000L
                * settingsService.getIntegerValue("system.repository.refresh.timeout.seconds", 1800);
        while (true) {
            try {
                operationService.registerUnique(vid, operation);
                return;
            } catch (DuplicateOperationException e) {
                // Read after the failed registration, so the holder may already be gone. In that
                // case it is null, counts as neither refresh nor other holder, and the loop simply
                // retries.
                Operation holder = operationService.getUnique(vid);
                boolean heldByRefresh = holder instanceof DiscoveryOperation;
                boolean heldByNonRefresh = holder != null && !heldByRefresh;
                // The wait also ends when this operation has been stopped while waiting, so a stop
                // request is not blocked behind a long refresh.
                if (!waitForRefresh || heldByNonRefresh
                        || System.currentTimeMillis() >= deadlineMs || operation.isStopped()) {
                    throw e;
                }
                if (heldByRefresh) {
                    alerter.l7info(Options.prefixedBy(federatedRepository),
                            "services.backup.maintenance.wait.refresh", holder.getName());
                }
                // Polls every 5 s. At the 1800 s default, that allows up to about 360 registration
                // attempts.
                Utils.sleepPeacefully(5 * 1000);
            }
        }
    }

    /**
     * Stops a running maintenance by repository. For a federated parent, every member is stopped
     * before the parent, so members stop their own work while the parent's member loop sees its
     * listener stopped. Any member failure throws before the parent is reached.
     */
    public void stop(StopMaintenanceRequest request) throws BackupServiceException {
        BackupRepository repository = request.getBr();
        if (repository.isFederatedRepository()) {
            List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(repository);
            for (BackupRepository repositoryMember : repositoryMembers) {
                doStopMaintenance(repositoryMember, request.getInterrupted(), request.getReason());
            }
            // The parent's own stop runs after all members, because its operation's progress
            // listener is what ends the federated member loop.
            doStopMaintenance(repository, request.getInterrupted(), request.getReason());
        } else {
            doStopMaintenance(repository, request.getInterrupted(), request.getReason());
        }
    }

    /**
     * Scheduled entry point for one action. The repository's desired schedule flags decide whether
     * to run and whether running jobs may be overridden. Jobs are then checked or stopped, and run
     * is called with a SCHEDULE request. A repository that is not ready or has the schedule
     * disabled returns without error.
     */
    public void runScheduledMaintenance(BackupRepository br, BackupService.REPO_ACTION target, @N DateTime deadline) throws BackupServiceException {
        try {
            br = gr.reattach(br);
            if (br.isNotReadyForUse()) {
                // guard for deleted repositories
                return;
            }
            
            boolean isEnabled = false;
            boolean canOverrideJobs = true;
            // Only the desired flags of the maintenance info are read, one enable flag and one
            // override flag per action.
            BackupRepositoryMaintenanceInfo shi = br.getMaintenanceInfo();
            boolean interruptSpaceReclaim = false;
            switch (target) {
                case SELF_HEAL:
                    isEnabled = shi.getUseSelfHealScheduleDesired();
                    canOverrideJobs = shi.getSelfHealOverrideJobsDesired();
                    break;
                case VERIFICATION:
                    isEnabled = shi.getUseVerificationScheduleDesired();
                    canOverrideJobs = shi.getVerificationOverrideJobsDesired();
                    break;
                case SPACE_RECLAIM:
                    isEnabled = shi.getUseConsolidationScheduleDesired();
                    canOverrideJobs = shi.getConsolidationOverrideJobsDesired();
                    // A space reclaim that may not override jobs is started as interruptible, so
                    // jobs that later need the repository can cut it short through
                    // interruptSpaceReclaim.
                    interruptSpaceReclaim = !canOverrideJobs;
                    break;
                default:
                    throw new FeatureNotSupportedException("unknown schedule target type");
            }

            if (!isEnabled) {
                alerter.l7warn("services.backup.no.schedule", br.getName());
                return;
            }

            OperationCheckResponse response = canStartMaintenance(br);
            // Without override, any running blocking job makes the run fail as busy. With
            // override, the check result is ignored and dependent processes are stopped instead.
            if (!response.isCanProceed() && !canOverrideJobs) {
                throw new BackupRepositoryBusyException();
            }

            // Override mode stops dependent processes first. If they cannot all be stopped, the
            // run fails as busy rather than competing with them.
            if (canOverrideJobs && !stopAllDependentProcesses(br, AbstractRequest.INITIATOR.SCHEDULE, target)) {
                throw new BackupRepositoryBusyException();
            }

            // Exactly one of the three action flags is set, from target, so
            // convertRepoActionToMaintenanceAction in run maps it back to the same action.
            StartMaintenanceRequest request =
                    (StartMaintenanceRequest) new StartMaintenanceRequest()
                            .setBr(br)
                            .setDeadline(deadline)
                            .setSelfHealing(BackupService.REPO_ACTION.SELF_HEAL.equals(target))
                            .setVerifyBackups(BackupService.REPO_ACTION.VERIFICATION.equals(target))
                            .setSpaceReclaim(BackupService.REPO_ACTION.SPACE_RECLAIM.equals(target))
                            .setInterruptSpaceReclaim(interruptSpaceReclaim)
                            .setInitiator(AbstractRequest.INITIATOR.SCHEDULE);

            run(request);
        } catch (BackupRepositoryBusyException e) {
            // Busy failures from the checks above raise the scheduled busy warning here, because
            // they never reach run and its createAlarm.
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError96(br, target));
            throw new BackupServiceException(e);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * @return {@link MAINTENANCE_OUTCOME#COMPLETED} when the maintenance finished or was not needed;
     * {@link MAINTENANCE_OUTCOME#STOPPED} or {@link MAINTENANCE_OUTCOME#STOPPED_CANNOT_RESUME} when it was stopped
     * before completion; {@link MAINTENANCE_OUTCOME#SKIPPED_NOT_READY} when the repository was not ready for use
     */
    private MAINTENANCE_OUTCOME doStartMaintenance(BackupRepository br, BackupService.REPO_ACTION action, boolean resume, boolean interruptSpaceReclaim,
                                            boolean silent, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser, AbstractRequest.ERROR_TARGET preferredErrorTarget,
                                            String processUuid, @N DateTime deadline,
                                            boolean isDefaultFiJobRepository, ProgressListener pl, REPOSITORY_RESULT[] lastResult,
                                            AtomicBoolean corruptedAlarmsRenewed, RepositoryMaintenanceResult currentResult,
                                            @N java.util.function.Consumer<Long> executionCreated) throws BackupServiceException {
        // register operation
        Operation operation = null;
        // Stays null for silent runs, and finishExecution ignores null, so the catch can finish it
        // without a check.
        MaintenanceExecution execution = null;
        // Set only after the operation registered. A failure before that, such as a duplicate
        // registration, leaves currentResult untouched because this call never took the
        // repository.
        boolean currentAttemptStarted = false;
        MAINTENANCE_OUTCOME outcome;

        // Keep the attachment captured before maintenance starts.
        try {
            // Read once from the instance passed in, before any state change. It decides below
            // whether to detach, and a detached repository that is not being resumed ends the call
            // at once.
            Boolean initiallyAttached = br.getStateInfo().getAttached();
            // a maintenance run that is not resumed is skipped when the repository is detached.
            if (!resume && !initiallyAttached) {
                // Nothing was done, yet COMPLETED is returned, so a federated caller counts the
                // member as handled and successful.
                return MAINTENANCE_OUTCOME.COMPLETED;
            }

            // Guard against deleted repositories
            if (br.isNotReadyForUse()) {
                // Checked after the attachment check, so a detached, non-resumed repository
                // returns COMPLETED even when it is also not ready.
                return MAINTENANCE_OUTCOME.SKIPPED_NOT_READY;
            }

            // The action swap affects everything after it: status, detach reason, execution type,
            // events and the alarms cleared on success all become self-heal.
            if (BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action) && !br.getStateInfo().getConsistent()) {
                // Cannot consolidate an inconsistent repository
                // Doing self-heal instead
                action = BackupService.REPO_ACTION.SELF_HEAL;
            }

            // The free-space precondition applies only to a fresh space reclaim. A resumed one
            // continues regardless of current free space.
            if (!resume && BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action)) {
                BackupRepositoryStats stats = br.getStats();
                // Silent, so the caller's alarm logic does not add a visible failure alarm for
                // missing stats.
                if (stats == null) {
                    throw new BackupServiceException(Lang.get("services.backup.maintenance.reason6")).setSilent(true);
                }

                // The same threshold value is passed to EventError120. The reclaim is then skipped
                // as COMPLETED, so no failure alarm or inaccessible state follows.
                if (stats.isFreeLowerAbs(524288000L)) {
                    alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError120(br, 524288000L, brandingResolver));
                    return MAINTENANCE_OUTCOME.COMPLETED;
                }
            }

            // A listener passed in (the default FI repository's) is reused as is, and then no
            // started event is created here. A silent run gets a listener with no event.
            if (pl == null) {
                pl = getProgressListener(
                        silent ? null : new BackupRepositoryMaintenanceStartedEvent(
                                br, action, initiator, initiatorUser, interruptSpaceReclaim, processUuid, resume),
                        br, PlatformEventConstants.TYPE.ALARM, deadline
                );
            }
            
            operation = new MaintenanceOperation(Lang.get("services.backup.operation.maintenance", br.getName()), pl);
            // The default FI repository shares its id with the federated parent, whose unique slot
            // the parent run already holds, so it is registered without the uniqueness check.
            if (isDefaultFiJobRepository) {
                operationService.register(operation);
            } else {
                // Fails with DuplicateOperationException when another operation holds this
                // repository's unique slot. The catch then records nothing in currentResult
                // because currentAttemptStarted is still false.
                operationService.registerUnique(InventoryTypeService.toVid(br), operation);
            }
            currentAttemptStarted = true;

            // Silent runs create no execution. That includes FI members and, in the concurrent
            // path, the default repository, so only visible runs get an execution history.
            execution = silent ? null : createExecution(br, action);
            if (execution != null) {
                // Only the SPACE_RECLAIM execution id is reported, so the federated parent can
                // later record an interrupted FI space reclaim against it.
                if (executionCreated != null
                        && execution.getType() == MaintenanceExecution.TYPE.SPACE_RECLAIM) {
                    executionCreated.accept(execution.getId());
                }
                repositoryMaintenanceExecutionService.startExecution(execution);
            }

            // The busy status is written before detaching, so doStopMaintenance can already map it
            // to the matching STOPPING status while the detach is in progress.
            UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br);
            StateInfo.STATUS status;
            switch (action) {
                case SELF_HEAL:
                    status = StateInfo.STATUS.SELF_HEALING;
                    break;
                case VERIFICATION:
                    status = StateInfo.STATUS.VERIFY_BACKUPS;
                    break;
                case SPACE_RECLAIM:
                    status = StateInfo.STATUS.SPACE_RECLAIM;
                    // Only space reclaim carries the interruptible flag. The reclaim-interrupted
                    // flag is cleared below for every action, so a previous interrupt does not
                    // leak into this run.
                    updateRepositoryStateRequest.setInterruptSpaceReclaim(interruptSpaceReclaim);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported action type " + action);
            }
            updateRepositoryStateRequest
                    .setStatus(status)
                    .setSpaceReclaimInterrupted(false);
            repositoryService.updateRepositoryState(updateRepositoryStateRequest);

            // detach
            RepositoryCallResponse response;
            // A resumed run on a detached repository has nothing to detach and goes straight to
            // the maintenance call.
            if (initiallyAttached) {
                response = backupDiscoveryService.detach(br);
                if (response.getResult() != REPOSITORY_RESULT.OK) {
                    // handleError updates the repository state for the response and raises its
                    // alarm. The call is then silenced so the outer createAlarm does not raise a
                    // second visible one.
                    handleError(br, action, response, silent, preferredErrorTarget);
                    // Recorded so updateRepositoryStateOnFailure in run can recognise a quota
                    // refusal on detach.
                    setLastResult(lastResult, response.getResult());
                    throw new BackupServiceException(Lang.get("services.backup.maintenance.reason1")).setSilent(true);
                } else {
                    // The recorded detach reason mirrors the action that detached the repository.
                    StateInfo.DETACH_REASON detachReason = convertRepositoryActionToDetachReason(action);
                    repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, false, detachReason));
                }
            }

            // process-------------------------------------------
            if (!pl.isStopped()) {
                // Corruption counts are taken on the repository returned for display, which may be
                // the federated parent. A member run therefore compares the parent's counts before
                // and after.
                BackupRepository displayBackupRepository = backupRepositoryService.getFederatedBackupRepository(br);
                RepositoryCorruptedInfo initiallyCorruptedInfo = backupObjectService.getCorruptedInfo(displayBackupRepository);
                alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.initial", initiallyCorruptedInfo.getTotalNotFoundBackupObject(),
                        initiallyCorruptedInfo.getTotalNotFoundSavepoint(), initiallyCorruptedInfo.getTotalCorruptedSavepoint());

                // Only the first call honours the caller's resume flag. Every retry resumes, so it
                // continues rather than restarts the work already done.
                boolean doResume = resume;
                int retryCount = 0;
                // True for all three supported actions, so self-healing always runs alongside the
                // requested one.
                boolean runSelfHealing = BackupService.REPO_ACTION.SELF_HEAL.equals(action) || BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action) ||
                        BackupService.REPO_ACTION.VERIFICATION.equals(action);
                while (true) {
                    // The maintenance call gets the 0–95 span of the listener. The attach step
                    // below reports within 95–100.
                    response = backupDiscoveryService.startMaintenance(br,
                            runSelfHealing,
                            BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action),
                            BackupService.REPO_ACTION.VERIFICATION.equals(action),
                            doResume,
                            pl.withSpan(0, 95)
                    );

                    // A stop request ends the loop even after a retriable failure, and
                    // non-retriable results fall through to the result check below.
                    if (response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED) || !response.isCanRetry() || pl.isStopped()) {
                        break;
                    } else {
                        // Progress is reset to 0 before waiting, so the next attempt reports from
                        // the start of its span.
                        pl.report(0);
                        retryCount++;
                        // The counter is incremented before the check, so at most six maintenance
                        // calls are made. The sixth retriable failure raises EventError79 and
                        // fails silently after five 60 s waits.
                        if (retryCount > 5) {
                            // Stop trying to fix the repository, alert user
                            alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError79(br, action));
                            throw new BackupServiceException(Lang.get("services.backup.maintenance.reason7")).setSilent(true);
                        } else {
                            // wait to retry
                            alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.retry", RenderingUtils.prettyMilliseconds(60 * 1000L), retryCount);
                            // The wait length must stay in step with the 60 s rendered in the log
                            // message above.
                            waitForMaintenanceRetry();
                            doResume = true;
                        }
                    }
                }

                alerter.l7info(Options.prefixedBy(br), "services.backup.maintenance.done", response.toString(), pl.isStopped());

                // Update corruption state
                backupObjectService.updateCorruptionState(displayBackupRepository); // Save info to database
                // Raise/delete corrupted alarm; renew at most once per run so concurrent members of the
                // same repository never double-raise or wipe each other's alarms.
                boolean renewAlarms = corruptedAlarmsRenewed.compareAndSet(false, true);
                try {
                    // renewAlarms is true only for the first member of the run to get here, so
                    // only that member may renew the corrupted alarms.
                    backupDiscoveryService.checkAndNotifyCorruptedAlarm(displayBackupRepository, initiallyCorruptedInfo, renewAlarms);
                } catch (BackupObjectServiceException e) {
                    // Do not leave the flag claimed by a failed renewal — otherwise other members would skip
                    // re-raising a valid alarm.
                    if (renewAlarms) {
                        corruptedAlarmsRenewed.set(false);
                    }
                    throw e;
                }
            } else {
                // A listener already stopped before processing skips the maintenance call, and the
                // run is treated as stopped so the repository is still reattached.
                response = new RepositoryCallResponse(REPOSITORY_RESULT.CALL_STOPPED, false);
            }

            // result processing
            if (!response.isOneOf(REPOSITORY_RESULT.OK, REPOSITORY_RESULT.CALL_STOPPED, REPOSITORY_RESULT.CALL_CANNOT_RESUME) ) {
                // Any other result, such as an error or a failed retry, is handed to handleError
                // and rethrown silently, leaving the repository detached for the caller's state
                // repair.
                pl.report(0);
                handleError(br, action, response, silent, preferredErrorTarget);
                setLastResult(lastResult, response.getResult());
                throw new BackupServiceException(Lang.get("services.backup.maintenance.reason2")).setSilent(true);
            }

            // CALL_CANNOT_RESUME counts as stopped even though the response carries no
            // CALL_STOPPED. The federated caller uses the distinct outcome to record an
            // unresumable space reclaim.
            outcome = response.isOneOf(REPOSITORY_RESULT.CALL_CANNOT_RESUME) ? MAINTENANCE_OUTCOME.STOPPED_CANNOT_RESUME :
                    response.isOneOf(REPOSITORY_RESULT.CALL_STOPPED) ? MAINTENANCE_OUTCOME.STOPPED : MAINTENANCE_OUTCOME.COMPLETED;
            boolean wasStopped = outcome.wasStopped();
            // attach------------------------------------------------
            response = backupDiscoveryService.attach(br, pl.withSpan(95, 100), true);
            // Stored even on success, so after a later failure the caller sees the attach result
            // rather than a stale detach result.
            setLastResult(lastResult, response.getResult());
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                pl.report(0);
                handleError(br, action, response, silent, preferredErrorTarget);
                // The failing result code is put into the message so the failure text names it.
                throw new BackupServiceException(Lang.get("services.backup.maintenance.reason3", String.valueOf(response.getResult()))).setSilent(true);
            }

            // Get the current repository state from the database as this could have changed since the
            // current instance was originally loaded.
            br = gr.reattach(br);

            // An inconsistent repository whose maintenance was interrupted gets an EventError154
            // alarm after reattaching. A later successful self-heal clears that alarm again.
            if (!br.getStateInfo().getConsistent() && br.getStateInfo().getMaintenanceInterrupted()) {
                alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError154(br, brandingResolver).setTransient(silent));
            }

            // For the default FI repository the state is left unset, because the federated run
            // decides the parent's state from all members.
            updateRepositoryStateRequest =
                    new UpdateRepositoryStateRequest(br)
                            .setAttached(true)
                            .setDetachReason(StateInfo.DETACH_REASON.AUTO)
                            .setState(isDefaultFiJobRepository ? null : Stateful.STATE.OK);

            // Only reset the interrupt flags when the maintenance finished; a stopped run keeps them.
            updateRepositoryStateRequest.setInterruptSpaceReclaim(wasStopped ? null : false)
                    .setSpaceReclaimInterrupted(wasStopped ? null : false);
            // Clearing the interrupt flags only on completion lets an interrupted reclaim keep its
            // flags, which the federated loop reads to decide whether to go on with the next
            // member.
            repositoryService.updateRepositoryState(updateRepositoryStateRequest);

            // operation has finished---------------------------------------------------------------------------------
            if (wasStopped) {
                // The stop reason comes from the first stop request on the listener, for example
                // the reason passed to interruptSpaceReclaim.
                alerter.alarmInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceStoppedEvent(
                        br, operation.getDurationSeconds(), action, processUuid, pl.getFirstStoppedReason()).setTransient(silent));
                finishExecution(execution, MaintenanceExecution.STATE.STOPPED);
                recordCurrentResult(currentResult, br, MaintenanceExecution.STATE.STOPPED);
            } else {
                // only successful completion of self-heal operation is expected to wipe self heal alerts
                // TODO only when requested specific backupObject is found
                if (BackupService.REPO_ACTION.SELF_HEAL.equals(action)) {
                    // Only a completed self-heal clears these alarm types. Verification and space
                    // reclaim leave them in place even when they find nothing wrong.
                    alerter.clearAlarmsForItem(br, new Class[] {EventError84.class, EventError154.class});
                }

                // The default FI job repository does not report its own finished event
                if (!isDefaultFiJobRepository) {
                    // The default FI repository's finish is reported once by the parent, using the
                    // same process UUID.
                    alerter.alarmInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceFinishedEvent(
                            br, operation.getDurationSeconds(), action, processUuid).setTransient(silent));
                }
                finishExecution(execution, MaintenanceExecution.STATE.SUCCEEDED);
                recordCurrentResult(currentResult, br, MaintenanceExecution.STATE.SUCCEEDED);
            }
        } catch (Throwable t) {
            // FAILED is recorded only when this call had registered its operation, so a clash with
            // another run does not overwrite that run's result.
            if (currentAttemptStarted) {
                recordCurrentResult(currentResult, br, MaintenanceExecution.STATE.FAILED);
            }
            // The execution is finished as FAILED first. Errors there are only logged, so the
            // original failure is what gets rethrown.
            finishExecution(execution, MaintenanceExecution.STATE.FAILED);
            throw new BackupServiceException(t);
        } finally {
            // Runs on every exit, including the early returns before registration, where operation
            // is still null.
            operationService.unregister(operation);
        }
        // Reached only through the normal path; every failure above has rethrown.
        return outcome;
    }

    /**
     * @param executeMemberIds only these given IDs (of federated members) get the maintenance started;
     *                         empty list means that all get processed.
     */
    private void doStartFederatedRepositoryMaintenance(
            final BackupRepository federatedRepository,
            BackupService.REPO_ACTION action, StartMaintenanceRequest request, boolean resume, boolean interruptSpaceReclaim,
            boolean silent, AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser, String processUuid, @N DateTime deadline, DateTime start,
            List<Long> executeMemberIds, AtomicBoolean corruptedAlarmsRenewed)
            throws BackupServiceException, DuplicateOperationException, RepositoryServiceException {

        // Kept null until built, so the finally can unregister on every exit, including the early
        // return for a repository that is not ready.
        Operation operation = null;
        try {
            // Unused in the body; member progress is derived from the listener's current progress
            // and the per-member increment instead.
            int progress = 20;
            // A listener without an event is created first, so stop requests aimed at the parent
            // already reach the operation while it waits in registerMaintenanceWaitingOutRefresh.
            ProgressListener pl = getProgressListener(null, federatedRepository, PlatformEventConstants.TYPE.ALARM, deadline);
            // guard for deleted repositories
            if (federatedRepository.isNotReadyForUse()) {
                return;
            }

            // Only scheduled runs wait for a running refresh to release the parent. Any other
            // holder, or a manual run meeting a refresh, fails at once with
            // DuplicateOperationException.
            operation = new MaintenanceOperation(Lang.get("services.backup.operation.maintenance", federatedRepository.getName()), pl);
            // Only one
            registerMaintenanceWaitingOutRefresh(federatedRepository, operation, request.isScheduleInitiator());

            // Swapping in a listener that carries the started event avoids announcing a run that
            // never got registered. A stop that arrived during the wait is carried over to the new
            // listener.
            if (!silent) {
                ProgressListener previousPl = pl;
                pl = getProgressListener(new BackupRepositoryMaintenanceStartedEvent(federatedRepository, action, initiator, initiatorUser, interruptSpaceReclaim, processUuid, resume),
                        federatedRepository, PlatformEventConstants.TYPE.ALARM, deadline);
                // Swap listener
                operation.setProgressListener(pl);

                // Copy stop status
                if (previousPl != null && previousPl.isStopped()) {
                    operation.stop();
                }
            }

            // The parent gets the same busy status a single repository would get.
            // doStopMaintenance reads it to choose the STOPPING status when the parent is stopped.
            UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(federatedRepository);
            StateInfo.STATUS status;
            switch (action) {
                case SELF_HEAL:
                    status = StateInfo.STATUS.SELF_HEALING;
                    break;
                case VERIFICATION:
                    status = StateInfo.STATUS.VERIFY_BACKUPS;
                    break;
                case SPACE_RECLAIM:
                    status = StateInfo.STATUS.SPACE_RECLAIM;
                    updateRepositoryStateRequest.setInterruptSpaceReclaim(interruptSpaceReclaim);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported action type " + action);
            }
            updateRepositoryStateRequest
                    .setStatus(status)
                    .setSpaceReclaimInterrupted(false);
            repositoryService.updateRepositoryState(updateRepositoryStateRequest);

            // Members share the remaining 90 points after this 10.
            pl.report(10);

            // apply the maintenance to all members of the federated repository
            List<BackupRepository> repositoryMembers =
                    backupService.getAllFederatedRepositoryMember(federatedRepository);

            LockContainer lockMember = null;
            // For example, 4 members give 22 each, ending at 98 before the final report of 100. No
            // members give 90, but no member span is used then.
            int progressIncrement = (repositoryMembers.isEmpty() ? 90 : 90 / repositoryMembers.size());
            int i = 0;
            boolean wasStopped = false;
            // Set when a member was stopped without a space reclaim interrupt, which ends the member loop early.
            boolean stoppedBeforeCompletingMembers = false;
            // Set when a member's stopped space reclaim cannot be resumed.
            boolean cannotResumeSpaceReclaim = false;
            // Set when the per-member doStartMaintenance already emitted the parent STOPPED alarm, so a
            // later stop branch must not send a duplicate.
            boolean stoppedEventReportedForParent = false;
            // FI parents get per-member locking, failed-member reporting, the checking-error
            // breaker and the FI-specific events. Other federated parents rethrow on the first
            // member failure.
            boolean isRelatedToFiJobRepo = federatedRepository.isFiJobRepository();

            // Id of the space reclaim execution created for the default FI job repository, used to record an
            // interrupted FI space reclaim.
            AtomicReference<Long> reclaimExecutionId = new AtomicReference<>();

            // Consecutive member failures caused by repository checking errors.
            int fiRelatedFailureCount = 0;
            // Result of the most recently attempted member, consulted only on failure; updated per member.
            REPOSITORY_RESULT[] lastResult = new REPOSITORY_RESULT[] { REPOSITORY_RESULT.OK };

            // Logs the selected member ids. An empty list, meaning every member, logs an empty
            // selection.
            alerter.l7info("services.backup.repo.federated.maintenance.start", federatedRepository.getName(),
                    executeMemberIds.stream().map(String::valueOf).collect(Collectors.joining(", ")));

            // The default FI repository's failure alarm is held back, to be raised once the run
            // knows whether the breaker tripped, so it is raised exactly once.
            BasicEvent fiJobDefaultRepositoryFailAlarm = null;
            // Set when the default FI repository fails. The parent is then marked INACCESSIBLE at
            // the end instead of the default member alone.
            Boolean inaccessibleJobDefaultRepository = false;
            List<AbstractFiJobRepositoryEvent.FailedMember> failedFiMembers = new ArrayList<>();
            // Any member whose maintenance returned without throwing counts as a success,
            // including stopped runs and members skipped for lack of attachment or space.
            boolean anySucceeded = false;
            int readinessSkipped = 0;
            // Together with readinessSkipped, this tells whether anything in scope actually ran.
            // Members skipped by selection or by shouldIgnoreMaintenance affect neither.
            boolean anyHandled = false;
            long membersMaintenanceStart = System.currentTimeMillis();
            int jobFiConcurrency = resolveJobFiConcurrency();
            // Only verification and self-heal of FI job repositories run members concurrently, and only when
            // more than one member may run at a time and a parent slot is free.
            boolean fiConcurrent = isRelatedToFiJobRepo
                    && (action == BackupService.REPO_ACTION.VERIFICATION || action == BackupService.REPO_ACTION.SELF_HEAL)
                    && jobFiConcurrency > 1
                    && FI_CONCURRENT_PARENT_SLOTS.tryAcquire();
            // The sequential branch covers every non-concurrent case, including when another
            // parent holds the last concurrent slot. The slot is only taken when all earlier
            // conditions hold, so it is released below only in the concurrent branch.
            if (!fiConcurrent) {
                for (BackupRepository repositoryMember : repositoryMembers) {
                    // The default FI repository is the member that is itself flagged as an FI job
                    // repository. It gets the parent's process UUID, listener and execution
                    // callback.
                    boolean isFiJobDefaultRepository = repositoryMember.isFiJobRepository();
                    i++;
                    // Reset for each member, so the failure handling below reads only this
                    // member's last repository call result.
                    lastResult[0] = REPOSITORY_RESULT.OK;
                    // Each member reports within its own slice. For example, with the parent at 10
                    // and an increment of 22, the first member's span is 10–32.
                    ProgressListener memberPl = pl.withSpan(pl.getCurrentProgress(), pl.getCurrentProgress() + progressIncrement);
                    memberPl.report(10);

                    // Start
                    if (shouldIgnoreMaintenance(repositoryMember, action)) {
                        // Logged and skipped before any lock. The member's slice is not completed,
                        // so the next member's span starts at whatever progress this one reached.
                        alerter.l7info("services.backup.repo.federated.maintenance.member.skip", repositoryMember.getName());
                        continue;
                    }

                    // With a non-empty selection, unselected members are skipped. This is how run
                    // maintains a single FI member through its parent.
                    if (!executeMemberIds.isEmpty() && !executeMemberIds.contains(repositoryMember.getId())) {
                        alerter.l7info("services.backup.repo.federated.maintenance.member.skip1", repositoryMember.getName());
                        continue;
                    }

                    // Each other member gets its own UUID, so its events and alarms are not mixed
                    // with the parent's.
                    String fmProcessUuid = isFiJobDefaultRepository ? processUuid : UUID.randomUUID().toString();
                    boolean wasSkipped = false;
                        try {
                            alerter.l7info("services.backup.repo.federated.maintenance.member.start", repositoryMember.getName(),
                                    request.getInitiator(), silent, resume, request.isInterruptSpaceReclaim(), request.getDeadline());

                            // Acquire the member lock only for FI Job repositories
                            lockMember = acquireLockMemberIfNeeded(repositoryMember, federatedRepository, action, request.getRepairRequest());

                            // FI members always run silent, so the parent reports for them. The
                            // default repository receives the member listener and, for space
                            // reclaim, the callback that stores its execution id.
                            MAINTENANCE_OUTCOME memberOutcome = doStartMaintenance(
                                    repositoryMember, action, resume, request.isInterruptSpaceReclaim(),
                                    repositoryMember.isFiJobRepositoryMember() || silent, request.getInitiator(),
                                    request.getInitiatorUser(), request.getPreferredErrorTarget(), fmProcessUuid,
                                    request.getDeadline(), isFiJobDefaultRepository,
                                    isFiJobDefaultRepository ? memberPl : null, lastResult,
                                    corruptedAlarmsRenewed, request.getResult(),
                                    isFiJobDefaultRepository
                                            && action == BackupService.REPO_ACTION.SPACE_RECLAIM
                                            ? reclaimExecutionId::set : null);

                            // A not-ready member was skipped: neither success nor failure, so it must not
                            // feed fiRelatedFailureCount nor the event adjudication below.
                            if (memberOutcome.wasSkipped()) {
                                wasSkipped = true;
                            } else {
                                wasStopped = memberOutcome.wasStopped();
                                // Accumulated with |= across members, so one unresumable member is
                                // enough to mark the parent's reclaim as interrupted.
                                cannotResumeSpaceReclaim |= memberOutcome == MAINTENANCE_OUTCOME.STOPPED_CANNOT_RESUME;
                                // The per-member run already reported the parent's STOPPED alarm;
                                // note it so the stop branches below do not duplicate it.
                                stoppedEventReportedForParent |= isFiJobDefaultRepository && wasStopped;
                                // Set for any non-skipped outcome. A member that was merely
                                // stopped still counts as a success for the final event choice.
                                anyHandled = true;
                                anySucceeded = true;
                                fiRelatedFailureCount = 0;
                            }
                        } catch (Throwable t) {
                            // The root cause is used from here on, both for classifying the
                            // failure and for the alarm.
                            t = Utils.getRootCause(t);
                            anyHandled = true;
                            boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
                            // lockMember is still the value assigned for this member, because the
                            // finally below clears it after each member.
                            boolean cannotLock = (lockMember == null || lockMember.notGranted()) && t instanceof LockServiceException;
                            // This return leaves the whole federated run. The finally blocks still
                            // report progress, release the member lock and unregister the parent
                            // operation. Only the parent status is reset; no final state and no
                            // parent event is written.
                            if (cannotRegister && request.isSkipOnLockFail()) {
                                // Lock or concurrent run while already running, skip
                                repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(federatedRepository)
                                        .setStatus(StateInfo.STATUS.NONE));
                                // The lock and skip checks run before any member state is touched,
                                // so the skipped member keeps its state.
                                return;
                            }

                            // A member whose lock was refused is neither marked inaccessible nor
                            // listed as failed, so it cannot make the parent's final event a
                            // failure.
                            if (cannotLock) {
                                // Is Fi Job Repo, Raise the FI Job Alarm so user can get insight of
                                // which job blocking the lock
                                if (federatedRepository.isFiJobRepository()) {
                                    alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new FiJobRepository001Error(
                                            DtoHelperService.convertTo(AbstractFiJobRepositoryEvent.ACTION_TYPE.class, action),
                                            federatedRepository, repositoryMember, getBlockingActivityMessage(t)));
                                }

                                // Moves on to the next member. The finally below still completes
                                // the member's progress and releases the lock container.
                                continue;
                            }

                            try {
                                // cannotRegister is always false here, because a registration
                                // clash without skip-on-lock-fail also reaches this point and is
                                // then handled like any other failure.
                                if (!cannotRegister) {
                                    if (isFiJobDefaultRepository) {
                                      inaccessibleJobDefaultRepository = true;
                                    } else {
                                      repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(
                                          repositoryMember, Stateful.STATE.INACCESSIBLE));
                                    }
                                }
                            } catch (RepositoryServiceException e) {
                                alerter.error(e);
                            }

                            // The silence rule matches run's, so members that already raised a
                            // handled alarm through handleError do not raise a second visible one.
                            boolean keepSilence = silent || ((t instanceof BackupServiceException) && ((BackupServiceException)t).isSilent());
                            // Lock and busy failures of the default repository get their warning
                            // at once through createAlarm. Only real failures are deferred.
                            if (isFiJobDefaultRepository &&
                                !(t instanceof LockServiceException) &&
                                !(t instanceof BackupRepositoryBusyException)) {
                                // The failure alarm of the default FI repository is raised later
                                fiJobDefaultRepositoryFailAlarm = new BackupRepositoryMaintenanceFailedAlarm(repositoryMember, t,
                                    Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(), action, processUuid)
                                    .setTransient(keepSilence);
                            } else {
                                // Each failed member other than the deferred default gets its own
                                // alarm under its own process UUID.
                                createAlarm(request.isScheduleInitiator(),
                                            repositoryMember, t, action, fmProcessUuid, start, keepSilence);
                            }

                            // The alert text for the member's last repository result is preferred
                            // as the reason. The exception description is used only when no text
                            // exists for that result.
                            if (isRelatedToFiJobRepo) {
                                String reason = getRepositoryResponseAlertText(
                                        repositoryMember,
                                        new RepositoryCallResponse(lastResult[0], false));
                                if (reason == null) {
                                    reason = Utils.getDescription(t);
                                }
                                failedFiMembers.add(new AbstractFiJobRepositoryEvent.FailedMember(repositoryMember.getPath(), reason));

                                // Repository checking errors count towards stopping the FI maintenance.
                                if (isFiRepositoryResultCheckingError(lastResult[0])) {
                                    // Only consecutive checking errors count: any success and any
                                    // other failure reset the streak to 0.
                                    fiRelatedFailureCount++;
                                    // When the streak trips the breaker, the deferred default
                                    // alarm is raised now. The end of the run skips it because the
                                    // count is still over the limit there.
                                    if (shouldStopFiRepositoryMaintenance(fiRelatedFailureCount)) {
                                      if (fiJobDefaultRepositoryFailAlarm != null) {
                                          alerter.alarmError(EventConstants.SOURCE.BACKUP, fiJobDefaultRepositoryFailAlarm);
                                      }

                                        // Do not check the remaining members; mark them inaccessible
                                        for (int j = i; j < repositoryMembers.size(); j++) {
                                            // i was already incremented for the current member, so
                                            // the loop starts at the next one. For example, with 5
                                            // members and the breaker tripping on the third (i =
                                            // 3), indices 3 and 4 are marked.
                                            try {
                                                repositoryService.updateRepositoryState(
                                                    new UpdateRepositoryStateRequest(
                                                        repositoryMembers.get(j), Stateful.STATE.INACCESSIBLE));
                                            } catch (RepositoryServiceException e) {
                                                alerter.error(e);
                                            }
                                        }
                                        // Leaves the member loop. The finally below still
                                        // completes the current member's progress and releases its
                                        // lock.
                                        break;
                                    }
                                } else {
                                    // Other failures reset the streak.
                                    fiRelatedFailureCount = 0;
                                }
                            } else {
                                // For a non-FI parent the first member failure ends the whole run.
                                // run's catch then repairs the state and raises the alarm.
                                throw new BackupServiceException(t);
                            }
                        } finally {
                            try{
                                // Nested so the member's lock is released even if the progress
                                // report throws. Clearing the variable keeps the next member's
                                // catch from judging a stale container.
                                memberPl.report(100);
                            } finally {
                                lockService.unlock(lockMember);
                                lockMember = null;
                            }
                        }

                        if (wasSkipped) {
                            readinessSkipped++;
                        } else if (wasStopped) {
                            // Stop processing the members unless the stop was a space reclaim interrupt
                            repositoryMember = gr.reattach(repositoryMember);
                            // The member is reattached to read the interrupt flag, because
                            // doStartMaintenance keeps that flag on a stopped run and the
                            // in-memory instance may predate it.
                            boolean wasInterrupt = repositoryMember.getStateInfo().getSpaceReclaimInterrupted();
                            if (!wasInterrupt) {
                                stoppedBeforeCompletingMembers = true;
                                // A plain stop ends the loop and leaves later members untouched.
                                // An interrupted space reclaim goes on with the next member.
                                break;
                            }
                        }

                } // end member
            } else {
                // Concurrent FI maintenance
                try {
                    // The concurrent path fills failedFiMembers itself and reports the breaker
                    // through fiCheckFailures, which is non-zero only when it tripped.
                    // stoppedBeforeCompletingMembers and cannotResumeSpaceReclaim stay false
                    // there, since only verification and self-heal take this branch.
                    ConcurrentMaintenanceResult concurrentResult = maintainFiMembersConcurrently(action,
                            federatedRepository, repositoryMembers, request, resume, silent, initiator, initiatorUser,
                            processUuid, deadline, start, executeMemberIds, pl, jobFiConcurrency,
                            failedFiMembers, corruptedAlarmsRenewed);
                    anySucceeded = concurrentResult.anySucceeded;
                    readinessSkipped = concurrentResult.readinessSkipped;
                    anyHandled = concurrentResult.anyHandled;
                    inaccessibleJobDefaultRepository = concurrentResult.inaccessibleJobDefaultRepository;
                    fiJobDefaultRepositoryFailAlarm = concurrentResult.fiJobDefaultRepositoryFailAlarm;
                    fiRelatedFailureCount = concurrentResult.fiCheckFailures;
                } finally {
                    // Released only here, matching the single tryAcquire that admitted this
                    // branch, even when the concurrent run throws.
                    FI_CONCURRENT_PARENT_SLOTS.release();
                }
            }

            // The timing line names the route, such as concurrency-4 or sequential, together with
            // the action, member count and elapsed milliseconds.
            if (isRelatedToFiJobRepo) {
                String routing = fiConcurrent ? "concurrency-" + jobFiConcurrency : "sequential";
                alerter.l7info("services.backup.fi.timing", federatedRepository.getName(),
                        routing + "-" + action, repositoryMembers.size(),
                        System.currentTimeMillis() - membersMaintenanceStart);
            }

            // When the FI maintenance was stopped, the default repository alarm was already raised.
            if (!shouldStopFiRepositoryMaintenance(fiRelatedFailureCount) && fiJobDefaultRepositoryFailAlarm != null) {
                // Raised here only when the breaker did not trip. Otherwise it was already raised
                // when the breaker stopped the member processing.
                alerter.alarmError(EventConstants.SOURCE.BACKUP, fiJobDefaultRepositoryFailAlarm);
            }

            // A failed default FI repository makes the whole parent INACCESSIBLE, whatever the
            // other members did.
            if (inaccessibleJobDefaultRepository) {
                // Mark this FI repository as Inaccessible
                updateRepositoryStateRequest = new UpdateRepositoryStateRequest(federatedRepository,
                    Stateful.STATE.INACCESSIBLE);
            } else if (readinessSkipped > 0 && !anyHandled) {
                // Every member that was in scope was not ready: leave the parent as it was rather than
                // declaring it OK for work that never ran.
                updateRepositoryStateRequest = new UpdateRepositoryStateRequest(federatedRepository)
                        .setStatus(StateInfo.STATUS.NONE);
            } else {
                // The normal end also covers the case of no member in scope at all, such as an
                // empty member list, which leaves the parent OK and attached.
                updateRepositoryStateRequest = new UpdateRepositoryStateRequest(federatedRepository)
                        .setAttached(true)
                        .setDetachReason(StateInfo.DETACH_REASON.AUTO)
                        .setState(Stateful.STATE.OK)
                        // A stopped run keeps the interrupt flags.
                        .setInterruptSpaceReclaim(wasStopped ? null : false)
                        .setSpaceReclaimInterrupted(wasStopped ? null : false);
            }

            // Progress is completed before the final state write, so a failing write still leaves
            // the listener at 100.
            pl.report(100);
            // The parent's final state is written before any events, so the events below describe
            // a state that has already been stored.
            repositoryService.updateRepositoryState(updateRepositoryStateRequest);

            // Record an interrupted FI space reclaim: STOPPED when no member failed, FAILED otherwise.
            boolean interruptedFiReclaim = !silent
                    && isRelatedToFiJobRepo
                    && action == BackupService.REPO_ACTION.SPACE_RECLAIM
                    && (stoppedBeforeCompletingMembers || cannotResumeSpaceReclaim);
            // For example, a stopped FI reclaim with one failed member is recorded as FAILED, and
            // one with no failed member as STOPPED. The stored execution id may be null when the
            // default repository never created an execution.
            if (interruptedFiReclaim) {
                try {
                    // A failure to record is logged and swallowed, so the notifications below
                    // still go out.
                    repositoryMaintenanceExecutionService.recordInterruptedFiSpaceReclaim(
                            federatedRepository.getId(), reclaimExecutionId.get(), start,
                            failedFiMembers.isEmpty() ? MaintenanceExecution.STATE.STOPPED : MaintenanceExecution.STATE.FAILED);
                } catch (RepoMaintenanceExecutionServiceException e) {
                    logInterruptedFiReclaimFailure(e);
                }
            }

            // Propagate the FI Job repository operation outcome.
            try {
                // Without failed members, an FI space reclaim that ended early reports a stop.
                // Every other run, including stops of non-FI parents, reports finished.
                if (failedFiMembers.isEmpty()) {
                    if (isRelatedToFiJobRepo && action == BackupService.REPO_ACTION.SPACE_RECLAIM
                            && (stoppedBeforeCompletingMembers || cannotResumeSpaceReclaim)) {
                        // Report the stop unless a member already did it for the parent
                        if (!stoppedEventReportedForParent) {
                            alerter.alarmInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceStoppedEvent(
                                    federatedRepository, operation.getDurationSeconds(), action, processUuid,
                                    pl.getFirstStoppedReason()).setTransient(silent));
                        }
                    } else {
                        // Uses the parent operation's duration, which includes any wait for a
                        // refresh before registration.
                        alerter.alarmInfo(EventConstants.SOURCE.BACKUP, new BackupRepositoryMaintenanceFinishedEvent(
                                federatedRepository, operation.getDurationSeconds(), action, processUuid).setTransient(silent));
                    }
                } else if (anySucceeded) {
                    // Partial failure: some members of the FI succeeded, some failed.
                    // Report the failure, not the good part (the so-far success).
                    alerter.alarmError(EventConstants.SOURCE.BACKUP, new FiJobRepository002Error(
                            DtoHelperService.convertTo(AbstractFiJobRepositoryEvent.ACTION_TYPE.class, action),
                            federatedRepository, failedFiMembers, processUuid).setTransient(silent));
                } else {
                    // Total failure: every attempted member failed.
                    alerter.alarmError(EventConstants.SOURCE.BACKUP, new FiJobRepository007Error(
                            DtoHelperService.convertTo(AbstractFiJobRepositoryEvent.ACTION_TYPE.class, action),
                            federatedRepository, failedFiMembers, processUuid).setTransient(silent));
                }
            } catch (Throwable notificationFailure) {
                // The interrupted execution row is the critical audit record. Notification delivery is not
                // allowed to turn that completed state change into a retryable parent operation failure.
                if (!interruptedFiReclaim) {
                    // Outside an interrupted FI reclaim, a notification failure fails the parent
                    // run like any other error.
                    throw notificationFailure;
                }
                // Logging never throws here, so the method returns normally once the interrupted
                // execution has been recorded.
                logInterruptedFiReclaimFailure(notificationFailure);
            }
        } finally {
            // Unregisters the parent's unique operation on every exit, including the
            // skip-on-lock-fail return from inside the member loop.
            operationService.unregister(operation);
        }
    }

    private LockContainer acquireLockMemberIfNeeded(BackupRepository repositoryMember,
            BackupRepository federatedRepository, BackupService.REPO_ACTION action,
            RepairSpaceReclaimRequest repairRequest) throws LockServiceException, BackupServiceException {
        // Members of non-FI parents are maintained without a member lock, and the null result is
        // what the failure checks treat as not granted.
        if (!federatedRepository.isFiJobRepository()) {
            return null;
        }
        // When the repair request already owns this member's repair lock, that is passed on so the
        // member lock can be taken over that lease.
        boolean ownedRepairLease = repairRequest != null && repairRequest.ownsMemberRepairLock(repositoryMember.getId());
        return lockFiJobRepositoryMember(repositoryMember,
                toLockOwner(Lang.get("services.backup.repo.lock.maintenance")),
                convertRepoActionToLockReason(action), ownedRepairLease);
    }

    /**
     * Null-tolerant, because run may pass a request without a result holder. Entries are keyed by
     * repository id.
     */
    private void recordCurrentResult(RepositoryMaintenanceResult result, BackupRepository repository,
            MaintenanceExecution.STATE state) {
        if (result != null) {
            result.record(repository.getId(), state);
        }
    }

    /**
     * Outcome of the concurrent FI member maintenance, read after all member tasks have finished.
     */
    private static final class ConcurrentMaintenanceResult {
        /**
         * Set for any member that ran without throwing and was not skipped for readiness,
         * including stopped ones.
         */
        boolean anySucceeded;
        int readinessSkipped;
        boolean anyHandled;
        boolean inaccessibleJobDefaultRepository;
        BasicEvent fiJobDefaultRepositoryFailAlarm;
        /**
         * The checking-error count, passed back only when the breaker tripped and 0 otherwise, so
         * the caller's final check does not raise the default alarm a second time.
         */
        int fiCheckFailures;
    }

    /**
     * Runs the maintenance of FI Job repository members concurrently, one virtual thread per member and at
     * most {@code concurrency} members at a time. No further members are admitted once the maintenance is
     * stopped, a skip is requested or too many repository checking errors occurred; in the last case the
     * members not yet submitted are marked inaccessible.
     */
    private ConcurrentMaintenanceResult maintainFiMembersConcurrently(BackupService.REPO_ACTION action, BackupRepository federatedRepository,
                                           List<BackupRepository> repositoryMembers,
                                           StartMaintenanceRequest request, boolean resume, boolean silent,
                                           AbstractRequest.INITIATOR initiator, AccountInfo initiatorUser, String processUuid,
                                           @N DateTime deadline, DateTime start, List<Long> executeMemberIds,
                                           ProgressListener pl, int concurrency,
                                           List<AbstractFiJobRepositoryEvent.FailedMember> failedFiMembersOut,
                                           AtomicBoolean corruptedAlarmsRenewed) {
        // Start time of the concurrent phase, used only for the final log line.
        long concurrencyStart = System.currentTimeMillis();
        int total = repositoryMembers.size();
        // Progress base matching the parent's report of 10. Members share the remaining 90 points,
        // and reports stop at 99 so the caller's final 100 comes last.
        int base = 10;
        // state shared between the member tasks
        AtomicBoolean anySuccess = new AtomicBoolean(false);
        AtomicBoolean anyHandled = new AtomicBoolean(false);
        AtomicInteger readinessSkipped = new AtomicInteger();
        AtomicBoolean defaultInaccessible = new AtomicBoolean(false);
        AtomicBoolean skipRequested = new AtomicBoolean(false);
        AtomicInteger inFlight = new AtomicInteger(0);
        AtomicInteger peakInFlight = new AtomicInteger(0);
        AtomicInteger completed = new AtomicInteger(0);
        AtomicInteger fiCheckFailures = new AtomicInteger(0);
        // serialises the check-then-submit decision with the failure count update
        Object fiAdmissionLock = new Object();
        // Serialises the read-compare-report of progress, so a late task never moves the parent's
        // progress backwards.
        Object progressGuard = new Object();
        AtomicReference<BasicEvent> deferredDefaultAlarm = new AtomicReference<>();
        ConcurrentLinkedQueue<AbstractFiJobRepositoryEvent.FailedMember> failed = new ConcurrentLinkedQueue<>();

        // One permit per running member. The submit loop blocks on it, so at most concurrency
        // tasks run, and each task releases its permit when it finishes.
        Semaphore permits = new Semaphore(concurrency);
        // Member tasks run as the current account.
        BasicAccountInfo memberAccountInfo = BasicAccountInfo.create();
        // Only ids are captured for the tasks. Each task fetches its own member and parent through
        // gr.get on its virtual thread.
        Long parentRepositoryId = federatedRepository.getId();
        boolean interruptSpaceReclaim = request.isInterruptSpaceReclaim();
        boolean skipOnLockFail = request.isSkipOnLockFail();
        boolean scheduleInitiator = request.isScheduleInitiator();
        AbstractRequest.ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();
        RepositoryMaintenanceResult currentResult = request.getResult();
        RepairSpaceReclaimRequest repairRequest = request.getRepairRequest();
        // Bound around each member's maintenance below, through a scope opened per member id.
        FiJobRepairCleanup repairCleanup = new FiJobRepairCleanup(repairRequest);
        List<Future<?>> futures = new ArrayList<>();
        alerter.l7info("services.backup.fi.concurrency.start", federatedRepository.getName(), total, concurrency);
        boolean stoppedByBreaker = false;
        // The try-with-resources close of the virtual-thread executor waits for every submitted
        // task to finish, so the shared counters below are complete when they are read.
        try (ExecutorService memberExecutor = java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor()) {
            for (int i = 0; i < total; i++) {
                try {
                    // Blocks while concurrency members are running. An interrupt stops submitting
                    // and falls through to waiting for the members already submitted.
                    permits.acquire();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                // Checked after getting a permit, so a stop or a skip request stops admission of
                // further members. The permit is returned because no task will release it.
                if (pl.isStopped() || skipRequested.get()) {
                    permits.release();
                    break;
                }
                Long memberId = repositoryMembers.get(i).getId();
                String memberPath = repositoryMembers.get(i).getPath();
                String memberName = repositoryMembers.get(i).getName();
                // Here the default repository is identified by sharing the parent's id. It keeps
                // the parent's UUID and is marked inaccessible through the parent rather than
                // directly.
                boolean isDefault = memberId.equals(parentRepositoryId);
                // The default repository keeps the parent's process UUID, other members get their own.
                String memberProcessUuid = isDefault ? processUuid : UUID.randomUUID().toString();
                // Also used as the thread name inside the task, so member logs can be told apart
                // by thread.
                String taskName = "fi-" + action + "-member-" + memberId;
                Future<?> future;
                try {
                    // When the breaker is already open, nothing is submitted and null is returned.
                    future = submitFiMemberIfBreakerClosed(memberExecutor, fiAdmissionLock, fiCheckFailures, () -> runAsService.runAsNoException(() -> {
                        // The member task runs through runAsService under the account captured
                        // before the loop, with its own thread name and a per-member copy of the
                        // last repository result.
                        Thread.currentThread().setName(taskName);
                        long memberStart = System.currentTimeMillis();
                        String threadName = Thread.currentThread().getName();
                        REPOSITORY_RESULT[] memberResult = new REPOSITORY_RESULT[] { REPOSITORY_RESULT.OK };
                        LockContainer lockMember = null;
                        // The peak in-flight value is logged at the end. It checks that the
                        // permits kept concurrency within the limit.
                        int now = inFlight.incrementAndGet();
                        peakInFlight.accumulateAndGet(now, Math::max);
                        try {
                            // Fresh instances per task avoid sharing repository objects across
                            // threads.
                            BackupRepository member = gr.get(BackupRepository.class, memberId);
                            BackupRepository localParent = gr.get(BackupRepository.class, parentRepositoryId);

                            // Unselected members still took a permit and count towards completed
                            // progress, but are neither handled nor skipped for readiness.
                            if (!executeMemberIds.isEmpty() && !executeMemberIds.contains(member.getId())) {
                                debugInfo("services.backup.fi.concurrency.member.skipped",
                                        String.valueOf(member.getId()), member.getName(), threadName, "not-selected");
                                return;
                            }

                            // A stop that arrives between submission and start ends the task
                            // before locking. It does not count as handled.
                            if (pl.isStopped()) {
                                return;
                            }

                            // Taken inside the task, so each member waits for its own lock without
                            // holding up the submit loop beyond its permit.
                            lockMember = acquireLockMemberIfNeeded(member, localParent, action, repairRequest);

                            debugInfo("services.backup.fi.concurrency.member.start",
                                    String.valueOf(member.getId()), member.getName(), threadName);
                            MAINTENANCE_OUTCOME memberOutcome;
                            // The repair cleanup is scoped to this member and released by
                            // try-with-resources even when doStartMaintenance throws.
                            try (FiJobRepairCleanup.Scope ignored = repairCleanup.bind(memberId)) {
                                // Every concurrent member runs silent, including the default
                                // repository, whose fresh 0–100 listener is tied to the parent
                                // listener through setParentStopListener.
                                memberOutcome = doStartMaintenance(member,
                                        action, resume, interruptSpaceReclaim, isDefault || member.isFiJobRepositoryMember() || silent,
                                        initiator, initiatorUser, preferredErrorTarget, memberProcessUuid, deadline, isDefault,
                                        isDefault ? ProgressListener.create(0, 100, null).setParentStopListener(pl) : null,
                                        memberResult, corruptedAlarmsRenewed, currentResult, null);
                            }

                            if (memberOutcome.wasSkipped()) {
                                readinessSkipped.incrementAndGet();
                            } else {
                                anyHandled.set(true);
                                anySuccess.set(true);
                            }

                            debugInfo("services.backup.fi.concurrency.member.done",
                                    String.valueOf(member.getId()), member.getName(), threadName,
                                    System.currentTimeMillis() - memberStart, String.valueOf(memberResult[0]));
                        } catch (Throwable t) {
                            // Marked handled before the failure handling, so a member that threw
                            // still prevents the parent from being reset to status NONE.
                            anyHandled.set(true);
                            // The failure handling never throws, so the task completes normally.
                            handleConcurrentMaintenanceFailure(action, memberId, parentRepositoryId, t,
                                    memberResult, lockMember, skipOnLockFail, scheduleInitiator, silent, isDefault,
                                    start, memberProcessUuid, failed, fiCheckFailures, fiAdmissionLock,
                                    defaultInaccessible, deferredDefaultAlarm, skipRequested, threadName,
                                    System.currentTimeMillis() - memberStart);
                        } finally {
                            // Decremented in the finally, so the peak count reflects only members
                            // that are actually running.
                            inFlight.decrementAndGet();
                            try {
                                lockService.unlock(lockMember);
                                // For example, with 3 members the completed counts 1, 2 and 3 give
                                // 40, 70 and 100, which is capped to 99.
                                int memberProgress = Math.min(99, base + (int) ((90L * completed.incrementAndGet()) / total));
                                synchronized (progressGuard) {
                                    if (memberProgress > pl.getCurrentProgress()) {
                                        pl.report(memberProgress);
                                    }
                                }
                            } finally {
                                // Released last and in an inner finally, so a failing unlock or
                                // progress report still frees the slot for the submit loop.
                                permits.release();
                            }
                        }
                    }, memberAccountInfo));
                } catch (Throwable submitError) {
                    // The member could not be submitted: report it as failed.
                    permits.release();
                    // A member whose submission threw is listed as failed with the description of
                    // that error. No alarm, state change or breaker count is made for it.
                    String reason = Utils.getDescription(submitError);
                    debugInfo("services.backup.fi.concurrency.member.rejected",
                            String.valueOf(memberId), memberName, reason);
                    failed.add(new AbstractFiJobRepositoryEvent.FailedMember(memberPath, reason));
                    continue;
                }
                // i is the current, unsubmitted member here, so it is included in the members
                // marked inaccessible. For example, with 6 members and the breaker open at i = 4,
                // indices 4 and 5 are marked.
                if (future == null) {
                    // Breaker open: the member was NOT submitted, so release its permit.
                    permits.release();
                    debugInfo("services.backup.fi.concurrency.stopped", federatedRepository.getName(),
                            i, total - i);
                    // Mark the members not yet submitted as inaccessible.
                    markRemainingMembersInaccessible(repositoryMembers, i);
                    // Recorded so the deferred default alarm is raised right after the waiting and
                    // the breaker count is passed back to the caller.
                    stoppedByBreaker = true;
                    break;
                }
                // Only submitted members are collected, so the wait loop below awaits exactly
                // those tasks.
                futures.add(future);
            }
            // Wait for every submitted member; failures are logged so the remaining members are still awaited.
            for (Future<?> f : futures) {
                // A member failure has already been handled inside its task. An ExecutionException
                // here can only come from the task's own wrapper, and is logged so the other
                // futures are still awaited.
                try {
                    f.get();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        // Copied after the executor has closed, so every failure added by a task is included.
        failedFiMembersOut.addAll(failed);
        BasicEvent defaultAlarm = deferredDefaultAlarm.get();
        // When the breaker tripped, the deferred default alarm is raised here and cleared from the
        // result, so the caller does not raise it again.
        if (stoppedByBreaker && defaultAlarm != null) {
            alerter.alarmError(EventConstants.SOURCE.BACKUP, defaultAlarm);
            defaultAlarm = null;
        }
        alerter.l7info("services.backup.fi.concurrency.done", federatedRepository.getName(),
                total, anySuccess.get(), failed.size(), peakInFlight.get(), stoppedByBreaker,
                System.currentTimeMillis() - concurrencyStart);
        ConcurrentMaintenanceResult result = new ConcurrentMaintenanceResult();
        result.anySucceeded = anySuccess.get();
        result.readinessSkipped = readinessSkipped.get();
        result.anyHandled = anyHandled.get();
        result.inaccessibleJobDefaultRepository = defaultInaccessible.get();
        result.fiJobDefaultRepositoryFailAlarm = defaultAlarm;
        // Reports the count only when the breaker tripped. Otherwise 0, so the caller's check
        // raises any deferred default alarm itself.
        result.fiCheckFailures = stoppedByBreaker ? fiCheckFailures.get() : 0;
        return result;
    }

    /**
     * Submits the member task unless the breaker is open. The breaker decision and the submission happen under
     * the admission lock, where failing members also count their checking errors. Returns null when nothing was
     * submitted.
     */
    private Future<?> submitFiMemberIfBreakerClosed(ExecutorService memberExecutor, Object fiAdmissionLock,
                                                     AtomicInteger fiCheckFailures, Runnable memberTask) {
        // Holding the same lock that failing tasks use to count checking errors means no member is
        // submitted after the breaker's limit has been reached.
        synchronized (fiAdmissionLock) {
            if (shouldStopFiRepositoryMaintenance(fiCheckFailures.get())) {
                return null;
            }
            // Submission happens inside the lock, so a task that fails at once cannot count its
            // error in between the check and the submit.
            return memberExecutor.submit(memberTask);
        }
    }

    /**
     * Failure handling for one member of the concurrent FI maintenance; never throws.
     */
    private void handleConcurrentMaintenanceFailure(BackupService.REPO_ACTION action, Long memberId, Long parentRepositoryId,
                                                     Throwable t, REPOSITORY_RESULT[] memberResult, LockContainer lockMember,
                                                     boolean skipOnLockFail, boolean scheduleInitiator, boolean silent,
                                                     boolean isDefault, DateTime start, String memberProcessUuid,
                                                     ConcurrentLinkedQueue<AbstractFiJobRepositoryEvent.FailedMember> failed,
                                                     AtomicInteger fiCheckFailures,
                                                     Object fiAdmissionLock, AtomicBoolean defaultInaccessible,
                                                     AtomicReference<BasicEvent> deferredDefaultAlarm,
                                                     AtomicBoolean skipRequested, String threadName, long durationMs) {
        // Mirrors the sequential catch for one concurrent member. The whole body is wrapped, so
        // any error in the handling is logged and the member task still completes normally.
        try {
            t = Utils.getRootCause(t);
            // Re-read inside the try so any repository read exception is caught below.
            BackupRepository member = gr.get(BackupRepository.class, memberId);
            BackupRepository federatedRepository = gr.get(BackupRepository.class, parentRepositoryId);

            // The root cause is already taken, so a single instanceof check finds a registration
            // clash.
            boolean cannotRegister = t instanceof DuplicateOperationException;
            if (cannotRegister && skipOnLockFail) {
                // A registration clash with skip-on-lock-fail stops admission of further members
                // instead of returning from the parent. Members already running finish normally.
                skipRequested.set(true);
                return;
            }

            // lockMember is the value from this task, since each task has its own container.
            boolean cannotLock = (lockMember == null || lockMember.notGranted()) && t instanceof LockServiceException;
            if (cannotLock) {
                if (federatedRepository.isFiJobRepository()) {
                    alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new FiJobRepository001Error(
                            DtoHelperService.convertTo(AbstractFiJobRepositoryEvent.ACTION_TYPE.class, action), federatedRepository,
                            member, getBlockingActivityMessage(t)));
                }
                return;
            }

            // A registration clash without skip-on-lock-fail still raises an alarm and is listed
            // as failed, but leaves the member's state alone.
            try {
                if (!cannotRegister) {
                    if (isDefault) {
                        defaultInaccessible.set(true);
                    } else {
                        repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(
                                member, Stateful.STATE.INACCESSIBLE));
                    }
                }
            } catch (RepositoryServiceException e) {
                alerter.error(e);
            }

            // Same silence rule as the sequential path and run: a silent run, or a failure already
            // reported silently, yields transient alarms.
            boolean keepSilence = silent || ((t instanceof BackupServiceException) && ((BackupServiceException) t).isSilent());
            // Only the default repository's real failure is deferred. Later default failures would
            // overwrite it, but there is only one default member.
            if (isDefault && !(t instanceof LockServiceException) && !(t instanceof BackupRepositoryBusyException)) {
                deferredDefaultAlarm.set(new BackupRepositoryMaintenanceFailedAlarm(member, t,
                        Seconds.secondsBetween(start, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                        action, memberProcessUuid).setTransient(keepSilence));
            } else {
                createAlarm(scheduleInitiator, member, t, action, memberProcessUuid, start, keepSilence);
            }

            // memberResult holds the last repository call result of this member's
            // doStartMaintenance, OK if it failed before any call.
            String reason = getRepositoryResponseAlertText(member, new RepositoryCallResponse(memberResult[0], false));
            if (reason == null) {
                reason = Utils.getDescription(t);
            }
            failed.add(new AbstractFiJobRepositoryEvent.FailedMember(member.getPath(), reason));
            // Counted under the admission lock so submission decisions see it
            if (isFiRepositoryResultCheckingError(memberResult[0])) {
                // Unlike the sequential loop, this count is never reset by successes or other
                // failures, so it counts every checking error of the concurrent run.
                synchronized (fiAdmissionLock) {
                    fiCheckFailures.incrementAndGet();
                }
            }
            debugInfo("services.backup.fi.concurrency.member.failed",
                    String.valueOf(member.getId()), member.getName(), threadName, durationMs, reason);
        } catch (Throwable inner) {
            // Logged rather than rethrown, so a failure while handling a failure cannot escape the
            // member task.
            alerter.error(inner);
        }
    }

    /**
     * Only space reclaim is skipped, and only for a member with stats whose raw allocation is
     * fully consumed. For example, 100 allocated and 100 consumed gives 0 and is skipped. A member
     * without stats is maintained.
     */
    private boolean shouldIgnoreMaintenance(BackupRepository repositoryMember, BackupService.REPO_ACTION action) {
        BackupRepositoryStats stats = repositoryMember.getStats();
        return BackupService.REPO_ACTION.SPACE_RECLAIM.equals(action) && stats != null && stats.getRawAllocated() - stats.getRawConsumed() <= 0;
    }

    /**
     * Reports a failed repository call. The repository state is updated first, with errors only
     * logged. Then a known alert text becomes an EventError193 alarm, and any other response goes
     * to the generic repository response handling.
     */
    private void handleError(BackupRepository br, BackupService.REPO_ACTION action, RepositoryCallResponse response, boolean silent, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Update the repository state for the error
        try {
            updateRepositoryStateOnError(br, response);
        } catch (RepositoryServiceException e) {
            alerter.error(e);
        }

        String alertText = getRepositoryResponseAlertText(br, response);
        if (alertText != null) {
            AbstractEvent alarm = new EventError193(br, action, alertText);
            // FI job repositories always get this alarm as transient, whatever the silent flag.
            alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm.setTransient(silent || br.isFiJobRepository()));      // transient for FI JOB repositories
        } else {
            // The third argument is passed as false. This branch runs only when the response has
            // no alert text.
            handleRepositoryResponse(br, response, false, silent, preferredErrorTarget);
        }
    }

    /**
     * Stops the maintenance registered for one repository, if any. It turns the busy status into
     * its STOPPING counterpart and then stops the operation's progress listener with the given
     * reason. Every failure is logged with its description and rethrown wrapped.
     */
    private void doStopMaintenance(final BackupRepository br, @N Boolean interrupted, Object reason) throws BackupServiceException {
        try {
            alerter.l7info(Options.prefixedBy(br), "services.backup.stop.maintenance.start");

            // Looks under the same unique VID key that doStartMaintenance and the federated run
            // register under.
            Operation operation = operationService.getUnique(InventoryTypeService.toVid(br));
            // no operation: the maintenance may just have finished
            if (operation != null) {
                // Another kind of operation, such as a refresh, holds the key and must not be
                // stopped as a maintenance, so the stop is refused.
                if (!(operation instanceof MaintenanceOperation)) {
                    throw new BackupServiceException(Lang.get("services.backup.stop.maintenance.impossible"));
                }

                UpdateRepositoryStateRequest updateRepositoryStateRequest =
                        new UpdateRepositoryStateRequest(br);

                StateInfo.STATUS status;
                // The current status decides the stopping status. Any other status sets a null
                // status instead.
                switch (br.getStateInfo().getStatus()) {
                    case SELF_HEALING:
                        status = StateInfo.STATUS.STOPPING_SELF_HEALING;
                        break;
                    case SPACE_RECLAIM:
                        status = StateInfo.STATUS.STOPPING_SPACE_RECLAIM;
                        // Only a space reclaim records the interrupted flag. interruptSpaceReclaim
                        // passes true, which later lets the federated loop go on with the next
                        // member.
                        updateRepositoryStateRequest.setSpaceReclaimInterrupted(interrupted);
                        break;
                    case VERIFY_BACKUPS:
                        status = StateInfo.STATUS.STOPPING_VERIFY_BACKUPS;
                        break;
                    default:
                        status = null;
                }
                updateRepositoryStateRequest
                        .setStatus(status);
                repositoryService.updateRepositoryState(updateRepositoryStateRequest);

                // The state is written before the listener is stopped, so by the time the
                // maintenance thread reacts, the repository already shows the STOPPING status.
                operation.getProgressListener().stop(reason);
            }

            alerter.l7info(Options.prefixedBy(br), "services.backup.stop.maintenance.succeeded");
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(br), "services.backup.stop.maintenance.failed", Utils.getDescription(t));
            // Wrapped after logging, so a refused stop of a non-maintenance operation also reaches
            // the caller as BackupServiceException.
            throw new BackupServiceException(t);
        }
    }

    /**
     * The request's flags are checked in a fixed order, so the first set flag decides. A request
     * with none set throws FeatureNotSupportedException.
     */
    private BackupService.REPO_ACTION convertRepoActionToMaintenanceAction(StartMaintenanceRequest request) {
        if (request.isSelfHealing()) {
            return BackupService.REPO_ACTION.SELF_HEAL;
        } else if (request.isSpaceReclaim()) {
            return BackupService.REPO_ACTION.SPACE_RECLAIM;
        } else if (request.isVerifyBackups()) {
            return BackupService.REPO_ACTION.VERIFICATION;
        }

        throw new FeatureNotSupportedException("unknown maintenance type");
    }

    /**
     * Maps the action to the detach reason stored when doStartMaintenance detaches the repository.
     * Any other action throws FeatureNotSupportedException.
     */
    private StateInfo.DETACH_REASON convertRepositoryActionToDetachReason(BackupService.REPO_ACTION action) {
        StateInfo.DETACH_REASON detachReason;
        switch(action) {
            case SELF_HEAL:
                detachReason = StateInfo.DETACH_REASON.SELF_HEAL;
                break;
            case VERIFICATION:
                detachReason = StateInfo.DETACH_REASON.VERIFICATION;
                break;
            case SPACE_RECLAIM:
                detachReason = StateInfo.DETACH_REASON.SPACE_RECLAIM;
                break;
            default:
                throw new FeatureNotSupportedException("action not supported");
        }

        return detachReason;
    }

    /**
     * Maps the action to the lock reason used for both the repository or topology lock and the FI
     * member locks.
     */
    private LockingConstants.LOCK_REASON convertRepoActionToLockReason(BackupService.REPO_ACTION action) {
        LockingConstants.LOCK_REASON lockReason = null;
        switch(action) {
            case SELF_HEAL:
                lockReason = LockingConstants.LOCK_REASON.SELF_HEALING;
                break;
            case VERIFICATION:
                lockReason = LockingConstants.LOCK_REASON.BACKUP_VERIFICATION;
                break;
            case SPACE_RECLAIM:
                lockReason = LockingConstants.LOCK_REASON.SPACE_RECLAIM;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported repository action");
        }

        return lockReason;
    }

    /**
     * Maps the action to the execution type. doStartMaintenance compares that type with
     * SPACE_RECLAIM to decide whether to report the execution id.
     */
    private MaintenanceExecution.TYPE convertRepoActionToMaintenanceExecution(BackupService.REPO_ACTION action) {
        MaintenanceExecution.TYPE maintenanceType;
        switch(action) {
            case SELF_HEAL:
                maintenanceType = MaintenanceExecution.TYPE.SELF_HEAL;
                break;
            case VERIFICATION:
                maintenanceType = MaintenanceExecution.TYPE.BACKUP_VERIFICATION;
                break;
            case SPACE_RECLAIM:
                maintenanceType = MaintenanceExecution.TYPE.SPACE_RECLAIM;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported repository action");
        }

        return maintenanceType;
    }

    /**
     * Any failure while creating the record becomes a BackupServiceException, so it fails the
     * maintenance before the state is changed.
     */
    private MaintenanceExecution createExecution(BackupRepository br, BackupService.REPO_ACTION action) throws BackupServiceException {
        try {
            return repositoryMaintenanceExecutionService.createExecution(br, convertRepoActionToMaintenanceExecution(action));
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    /**
     * Logging failures are attached to the original as suppressed instead of being thrown, so this
     * method never throws.
     */
    private void logInterruptedFiReclaimFailure(Throwable failure) {
        try {
            alerter.error(failure);
        } catch (Throwable loggingFailure) {
            // Throwable.addSuppressed rejects an exception suppressing itself, hence the identity
            // check.
            if (loggingFailure != failure) {
                failure.addSuppressed(loggingFailure);
            }
        }
    }

    // overridable wait between maintenance retries
    protected void waitForMaintenanceRetry() throws InterruptedException {
        // 60000 ms per retry, so a run that exhausts its five retries waits five minutes in total.
        Thread.sleep(1000 * 60);
    }

    /**
     * Finishes an execution record. A null execution, as for silent runs, is ignored, and a
     * service error is only logged, so the caller's success or failure path carries on unchanged.
     */
    private void finishExecution(MaintenanceExecution execution, MaintenanceExecution.STATE state) {
        if (execution == null) {
            return;
        }

        try {
            repositoryMaintenanceExecutionService.finishExecution(execution, state);
        } catch (RepoMaintenanceExecutionServiceException e) {
            alerter.error(e);
        }
    }

}
