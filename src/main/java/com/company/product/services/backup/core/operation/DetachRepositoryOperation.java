/*
 * Detaches a backup repository. For a federated job repository, it detaches each attached member
 * in turn and then reports on the whole set. Each path locks the repository and registers an
 * operation, marks the repository as updating, asks the discovery service to detach it, and
 * records the final state and events. Any failure is turned into a repository state plus an alarm.
 * run holds the repository lock for the whole detach and releases it in its finally block.
 * runScheduledDetach and stopDependentProcessesAndDetachRepository stop dependent processes first
 * and then call run.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.event.AbstractFiJobRepositoryEvent;
import com.company.product.services.backup.core.event.BackupRepositoryDetachedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdateStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryUpdatedEvent;
import com.company.product.services.backup.core.event.EventError42;
import com.company.product.services.backup.core.event.EventError83;
import com.company.product.services.backup.core.event.EventError96;
import com.company.product.services.backup.core.event.FiJobRepository001Error;
import com.company.product.services.backup.core.event.FiJobRepository002Error;
import com.company.product.services.backup.core.event.FiJobRepository007Error;
import com.company.product.services.backup.core.exception.BackupRepositoryBusyException;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupRepositoryMountedFolderNotEmptyException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.AttachDetachOperation;
import com.company.product.services.backup.core.operations.DiscoveryOperation;
import com.company.product.services.backup.discovery.BackupDiscoveryServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Operation to detach backup repository.
 */
@Component("DetachRepositoryOperation")
public class DetachRepositoryOperation extends AbstractRepositoryDiscoveryOperation {

  /**
   * Runs detach repository operation.
   * @param request contains detail information about detach operation.
   */
  public void run(DetachBackupRepositoryRequest request) throws BackupServiceException {
    // Stays null until locking succeeds, so the catch block can tell a lock failure apart from a
    // failure after the lock was taken.
    LockContainer lock = null;
    // Reattaches the request's repository so its flags and state come from the current persisted
    // copy before silence and locking are decided.
    BackupRepository br = gr.reattach(request.getBr());
    boolean silent = silentForFiJobMember(br, request.isSilent());
    AbstractRequest.ERROR_TARGET preferredErrorTarget = request.getPreferredErrorTarget();

    try {
      alerter.l7info("services.backup.repo.detach.start", request.getInitiator(), silent);
      // Locks with the DETACH reason; the third argument is the repository's job-repository flag.
      lock = lockRepositoryForByReason(br, LockingConstants.LOCK_REASON.DETACH, br.isFiJobRepository());

      // reload the repository after locking
      br = gr.reattach(br);
      // A federated job repository goes through the per-member loop; any other repository is
      // detached directly, with unique operation registration, its own progress listener and no
      // result holder.
      if (br.isFiJobRepository()) {
        doDetachFiJobRepository(lock, br, request.getDetachReason(), silent, request.getInitiator(),
            preferredErrorTarget, request.isSkipOnLockFail());
      } else {
        doDetachRepository(br, request.getDetachReason(), silent,
            request.getInitiator(), preferredErrorTarget, false, null, null);
      }
    } catch (Throwable t) {
      // A duplicate operation, or a lock failure with no granted lock, ends the call quietly when
      // the request asks to skip on lock failure; no state, alarm or exception follows, though the
      // finally block still runs.
      boolean cannotRegister = (t instanceof DuplicateOperationException);
      boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
      if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
        return;
      }
      // Repository state is only rewritten when a lock was obtained and the failure was not a
      // duplicate registration, because otherwise another operation may own the repository.
      if (lock != null && !(t instanceof DuplicateOperationException)) {
        try {
          // check the exception to update the status of BR correctly.
          Stateful.STATE state = Stateful.STATE.INACCESSIBLE;
          // A non-empty mount folder keeps the repository's current state, so it does not become
          // INACCESSIBLE; every other failure marks it INACCESSIBLE.
          if (t instanceof BackupRepositoryMountedFolderNotEmptyException) {
            state = br.getState();
          }
          UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, state);
          repositoryService.updateRepositoryState(stateRequest);
          // For an allocated repository the same state request is also applied to the master
          // repository of its master tenant.
          if (br.isAllocatedRepository()) {
            repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(),
                stateRequest);
          }
        } catch (RepositoryServiceException e) {
          alerter.error(e);
        }
      }
      // An error stays quiet if the request was silent or if the thrown BackupServiceException is
      // itself marked silent.
      boolean keepSilence =
          silent || ((t instanceof BackupServiceException) && ((BackupServiceException) t).isSilent());
      // Only the ALARM target raises an alarm; any other target with a non-silent error throws
      // FeatureNotSupportedException, which replaces the wrapped exception below.
      switch (preferredErrorTarget) {
        case ALARM:
          createAlarm(request.isScheduleInitiator(), br, t, keepSilence);
          break;
        default:
          if (!keepSilence) {
            throw new FeatureNotSupportedException("unknown error target " + preferredErrorTarget);
          }
      }
      // Every failure that is not skipped ends with a wrapped BackupServiceException, after the
      // alarm has been raised.
      throw new BackupServiceException(t);
    } finally {
      // Runs on success, failure and quiet skip alike: a federated member refreshes its
      // federation's aggregate state, then the lock is released.
      if (br.isFederatedRepositoryMember()) {
        updateFederatedRepositoryState(br);
      }
      lockService.unlock(lock);
    }
  }

  /**
   * Lock and busy failures from a scheduled detach raise a warning event; the same failures from
   * any other initiator, and all other failures, raise an error event that carries the throwable.
   */
  private void createAlarm(boolean scheduleInitiator, BackupRepository br, Throwable t, boolean keepSilence) {
    if (t instanceof LockServiceException || t instanceof BackupRepositoryBusyException) {
      if (scheduleInitiator) {
        alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
            new EventError96(br, BackupService.REPO_ACTION.DETACH).setTransient(keepSilence));
      } else {
        alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError42(br, t).setTransient(keepSilence));
      }
    } else {
      alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError42(br, t).setTransient(keepSilence));
    }
  }

  /**
   * Throws BackupServiceException as soon as a member that is itself a job repository fails. Other
   * member failures are collected, then reported as a single alarm after the loop.
   */
  private void doDetachFiJobRepository(LockContainer lock, BackupRepository federatedRepository,
      StateInfo.DETACH_REASON detachReason, boolean silent, AbstractRequest.INITIATOR initiator,
      AbstractRequest.ERROR_TARGET preferredErrorTarget, boolean isSkipOnLockFail)
      throws BackupServiceException, DuplicateOperationException, RepositoryServiceException {
    // Returns without registering an operation for a repository that is not a job repository or is
    // already detached.
    if (!federatedRepository.isFiJobRepository()) {
      return;
    }

    Boolean attached = federatedRepository.getStateInfo().getAttached();
    if (!attached) {
      return;
    }

    Operation operation = null;
    try {
      // A silent detach passes no start event, so no update-started event is sent.
      ProgressListener pl = getProgressListener(silent ? null : new BackupRepositoryUpdateStartedEvent(federatedRepository),
          federatedRepository, PlatformEventConstants.TYPE.EVENT, null);
      operation = new DiscoveryOperation(
          Lang.get("services.backup.operation.detach", federatedRepository.getName()), pl);

      // Unique registration keyed by the repository's vid throws DuplicateOperationException when
      // another operation is already registered for it; run's catch handles that case.
      operationService.registerUnique(InventoryTypeService.toVid(federatedRepository), operation);

      repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(
          federatedRepository, StateInfo.STATUS.UPDATING));
      // The first 10 progress points cover setup; the remaining 90 are split among the members.
      pl.report(10);

      List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(federatedRepository);
      // Integer division: with 4 members each gets 22 points, so 88 are spent before the final
      // report(100); with 7 members each gets 12, for 84. An empty list gives 90, but the loop
      // body never runs.
      int progressIncrement = repositoryMembers.isEmpty() ? 90 : 90 / repositoryMembers.size();
      int processedIndex = 0;
      int fiRelatedFailureCount = 0;
      // A one-element array works as a mutable holder: doDetachRepository writes the discovery
      // result into it, so the catch block can read the last result even after an exception.
      REPOSITORY_RESULT[] lastResult = new REPOSITORY_RESULT[]{REPOSITORY_RESULT.OK};
      List<AbstractFiJobRepositoryEvent.FailedMember> failedFiMembers = new ArrayList<>();
      boolean anySucceeded = false;
      for (BackupRepository repositoryMember : repositoryMembers) {
        processedIndex++;
        // Reset for each member so that a failure before the discovery call is not judged by the
        // previous member's result.
        lastResult[0] = REPOSITORY_RESULT.OK;
        LockContainer lockMember = null;
        // Each member gets a sub-listener that spans the next progressIncrement points from the
        // current progress. For example, at 10 with an increment of 22 it spans 10 to 32.
        ProgressListener memberPl = pl.withSpan(pl.getCurrentProgress(),
            pl.getCurrentProgress() + progressIncrement);
        memberPl.report(10);
        try {
          // Detached members are skipped, but the finally block still reports their span as
          // complete.
          if (!repositoryMember.getStateInfo().getAttached()) {
            continue;
          }
          lockMember = lockRepositoryForByReason(repositoryMember, LockingConstants.LOCK_REASON.DETACH, true);
          // Members that are job repositories register their operation without the uniqueness
          // check; other members register uniquely by their own vid.
          doDetachRepository(repositoryMember, detachReason, silentForFiJobMember(repositoryMember, silent), initiator,
              preferredErrorTarget, repositoryMember.isFiJobRepository(), memberPl, lastResult);
          anySucceeded = true;
          // A success resets the count, so only consecutive result-checking failures can stop the
          // loop.
          fiRelatedFailureCount = 0;
        } catch (Throwable t) {
          // Failure of a nested job repository aborts the whole federated detach; the finally
          // block still completes its progress and releases its lock.
          if (repositoryMember.isFiJobRepository()) {
            throw new BackupServiceException(t);
          }
          boolean cannotRegister = t instanceof DuplicateOperationException;
          boolean cannotLock = (lockMember == null || lockMember.notGranted()) && t instanceof LockServiceException;
          // A member that could not be locked gets its own warning alarm, which includes the
          // blocking activity. It is not added to the failed list, so it does not affect the
          // summary alarm.
          if (cannotLock) {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
                new FiJobRepository001Error(AbstractFiJobRepositoryEvent.ACTION_TYPE.DETACH,
                    federatedRepository, repositoryMember, getBlockingActivityMessage(t)));
            continue;
          }
          if (cannotRegister && isSkipOnLockFail) {
            continue;
          }
          boolean isDetachedException = t instanceof BackupRepositoryDetachedException;
          // Member state is only rewritten when the federated lock was held and the member is not
          // already detached and was not skipped as a duplicate.
          boolean shouldUpdateRepoState = (lock != null)
              && !isDetachedException
              && !cannotRegister
              && !repositoryMember.isFiJobRepository();
          if (shouldUpdateRepoState) {
            try {
              // check the exception to update the status of BR correctly.
              Stateful.STATE state = Stateful.STATE.INACCESSIBLE;
              if (t instanceof BackupRepositoryMountedFolderNotEmptyException) {
                state = repositoryMember.getState();
              }
              repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(repositoryMember, state));
            } catch (RepositoryServiceException e) {
              alerter.error(e);
            }
          }
          // Prefers alert text derived from the member's last discovery result; the exception
          // description is used only when that yields null.
          String reason = getRepositoryResponseAlertText(repositoryMember, new RepositoryCallResponse(lastResult[0], false));
          if (reason == null) {
            reason = Utils.getDescription(t);
          }
          failedFiMembers.add(new AbstractFiJobRepositoryEvent.FailedMember(repositoryMember.getPath(), reason));
          // Only failures whose last result counts as result checking advance the counter. Any
          // other failure resets it.
          if (isFiRepositoryResultCheckingError(lastResult[0])) {
            fiRelatedFailureCount++;
            if (shouldStopFiRepositoryMaintenance(fiRelatedFailureCount)) {
              // processedIndex counts from 1 and already includes the current member, so starting
              // here marks only the members not yet visited as INACCESSIBLE before the loop stops.
              for (int i = processedIndex; i < repositoryMembers.size(); i++) {
                try {
                  repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(
                      repositoryMembers.get(i), Stateful.STATE.INACCESSIBLE));
                } catch (RepositoryServiceException e) {
                  alerter.error(e);
                }
              }
              break;
            }
          } else {
            fiRelatedFailureCount = 0;
          }
        } finally {
          // Completes the member's progress span and releases the member lock, whether the member
          // succeeded, was skipped or failed.
          memberPl.report(100);
          if (lockMember != null) {
            lockService.unlock(lockMember);
          }
        }
      }
      if (!failedFiMembers.isEmpty()) {
        // Error 002 is raised when at least one member was detached and others failed; error 007
        // is raised when none succeeded.
        if (anySucceeded) {
          alerter.alarmError(EventConstants.SOURCE.BACKUP,
              new FiJobRepository002Error(AbstractFiJobRepositoryEvent.ACTION_TYPE.DETACH,
                  federatedRepository, failedFiMembers).setTransient(silent));
        } else {
          alerter.alarmError(EventConstants.SOURCE.BACKUP,
              new FiJobRepository007Error(AbstractFiJobRepositoryEvent.ACTION_TYPE.DETACH,
                  federatedRepository, failedFiMembers).setTransient(silent));
        }
      }

      // after all members are processed, update the FI repository state
      alerter.eventInfo(EventConstants.SOURCE.BACKUP,
          new BackupRepositoryUpdatedEvent(federatedRepository, operation.getDurationSeconds())
              .setTransient(silent));
      // The federated repository's own state is refreshed only after every member has been
      // processed or the loop has stopped.
      updateFederatedRepositoryState(federatedRepository);
      pl.report(100);
    } finally {
      if (operation != null) {
        // Unregistered in finally, so a failing member does not leave the federated operation
        // registered.
        operationService.unregister(operation);
      }
    }
  }

  /**
   * Detaches of the physical repository on the host
   * Updates the state of the repository.
   */
  private void doDetachRepository(BackupRepository br, StateInfo.DETACH_REASON detachReason, boolean silent,
      AbstractRequest.INITIATOR initiator, AbstractRequest.ERROR_TARGET preferredErrorTarget,
      boolean ignoreUniqueOperation, ProgressListener pl, REPOSITORY_RESULT[] lastResult)
      throws BackupServiceException, DuplicateOperationException, RepositoryServiceException,
      BackupDiscoveryServiceException {

    // Marks the repository as updating, refreshes transporter information and calls discovery
    // detach. A non-OK result becomes an exception; otherwise state OK is stored with the detach
    // reason, and detach events are raised.
    Operation operation = null;
    try {
      Boolean attached = br.getStateInfo().getAttached();
      if (!attached) {
        return;
      }
      // A null listener means a standalone detach, so a listener is created here; federated
      // members reuse the span they were given.
      if (pl == null) {
        pl = getProgressListener(silent ? null : new BackupRepositoryUpdateStartedEvent(br),
            br, PlatformEventConstants.TYPE.EVENT, null);
      }
      operation = new AttachDetachOperation(
          Lang.get("services.backup.operation.detach", br.getName()), pl);
      if (ignoreUniqueOperation) {
        operationService.register(operation);
      } else {
        operationService.registerUnique(InventoryTypeService.toVid(br), operation);
      }

      UpdateRepositoryStateRequest stateRequest = new UpdateRepositoryStateRequest(br, StateInfo.STATUS.UPDATING);
      repositoryService.updateRepositoryState(stateRequest);
      if (br.isAllocatedRepository()) {
        repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), stateRequest);
      }
      refreshTransporterInfo(br, initiator);

      RepositoryCallResponse response = backupDiscoveryService.detach(br);
      REPOSITORY_RESULT repositoryResult = response.getResult();
      // Stores the result in the caller's holder before it is checked, so a failure still leaves
      // the result visible to the federated loop.
      setLastResult(lastResult, repositoryResult);
      // A non-OK result counts as success only when the lifecycle detach rules ignore it for this
      // reason; otherwise the repository stays in the updating state until a caller handles the
      // exception.
      if (repositoryResult != REPOSITORY_RESULT.OK &&
          !isIgnoredByLifecycleDetach(detachReason, repositoryResult)) {
        // SHARE_UNREACHABLE is reported as a mount folder that is not empty; run's catch then
        // keeps the repository's current state instead of INACCESSIBLE.
        if (repositoryResult == REPOSITORY_RESULT.SHARE_UNREACHABLE) {
          throw new BackupRepositoryMountedFolderNotEmptyException(
              Lang.get("services.backup.br.detach.failed.mount.folder.not.empty"));
        } else {
          String alertText = getRepositoryResponseAlertText(br, response);
          throw new BackupServiceException(alertText);
        }
      }

      UpdateRepositoryStateRequest repositoryStateRequest =
          new UpdateRepositoryStateRequest(br, Stateful.STATE.OK, false, detachReason);
      repositoryService.updateRepositoryState(repositoryStateRequest);
      if (br.isAllocatedRepository()) {
        repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(),
            repositoryStateRequest);
      }
      alerter.eventInfo(EventConstants.SOURCE.BACKUP,
          new BackupRepositoryDetachedEvent(br, operation.getDurationSeconds())
              .setTransient(silent));
      // A user-requested detach also raises a warning alarm; it is transient when the repository
      // is a job repository member.
      if (detachReason == StateInfo.DETACH_REASON.USER) {
        alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
            new EventError83(br).setTransient(br.isFiJobRepositoryMember()));
      }
    } finally {
      // Unregisters in finally, including after an early return for an already detached
      // repository, when operation is still null.
      operationService.unregister(operation);
    }
  }

  /**
   * True only for tenant-disable and system-export detaches that receive one of four
   * unavailability or no-result outcomes. For example, TENANT_DISABLE with TRANSPORTER_UNAVAILABLE
   * returns true and the detach completes; SCHEDULED with the same result returns false and the
   * detach fails.
   */
  static boolean isIgnoredByLifecycleDetach(StateInfo.DETACH_REASON detachReason,
      REPOSITORY_RESULT repositoryResult) {
    if (detachReason == StateInfo.DETACH_REASON.TENANT_DISABLE
        || detachReason == StateInfo.DETACH_REASON.EXPORT_SYSTEM) {
      return repositoryResult == REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE ||
          repositoryResult == REPOSITORY_RESULT.OTHER ||
          repositoryResult == REPOSITORY_RESULT.CALL_NO_RESULT ||
          repositoryResult == REPOSITORY_RESULT.REPO_STORAGE_API_LIMIT;
    }
    return false;
  }

  public void runScheduledDetach(BackupRepository br) throws BackupServiceException {
    try {
      br = gr.reattach(br);
      // Repositories not ready for use, and repositories already detached, are left alone without
      // raising an alarm.
      if (br.isNotReadyForUse()) {
        return;
      }

      if (!br.getStateInfo().getAttached()) {
        return;
      }
      BackupRepositoryMaintenanceInfo maintenanceInfo = br.getMaintenanceInfo();
      // A detach only happens when the maintenance info asks for the detach schedule; otherwise
      // just a warning is logged.
      boolean isEnabled = maintenanceInfo.getUseDetachScheduleDesired();
      if(isEnabled) {
        // If dependent processes cannot be stopped, the repository counts as busy; no detach is
        // attempted, and the busy catch below raises a warning alarm.
        if (!stopAllDependentProcesses(br, AbstractRequest.INITIATOR.SCHEDULE, BackupService.REPO_ACTION.DETACH)) {
          throw new BackupRepositoryBusyException();
        }
        DetachBackupRepositoryRequest request = (DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest()
                .setDetachReason(StateInfo.DETACH_REASON.SCHEDULED)
                .setBr(br)
                .setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
        // Runs the detach with the SCHEDULED reason and SCHEDULE initiator. Failures from run are
        // wrapped a second time by the generic catch.
        run(request);
      } else {
        alerter.l7warn("services.backup.no.schedule", br.getName());
      }

    } catch (BackupRepositoryBusyException t) {
      alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
          new EventError96(br, BackupService.REPO_ACTION.DETACH));
      throw new BackupServiceException(t);
    } catch (Throwable t) {
      throw new BackupServiceException(t);
    }
  }

  /**
   * Stops all activities and attempt to detach repository
   * @param request to be executed
   */
  public void stopDependentProcessesAndDetachRepository(DetachBackupRepositoryRequest request)
      throws BackupServiceException{
    try {
      BackupRepository br = gr.reattach(request.getBr());
      // Uses the SYSTEM initiator. Failing to stop every dependent process is only logged, against
      // the repository.
      if (!stopAllDependentProcesses(br, AbstractRequest.INITIATOR.SYSTEM, BackupService.REPO_ACTION.DETACH)) {
        alerter.l7info(Options.prefixedBy(new Identifiable[]{request.getBr()}),
            "services.backup.repo.auto.detach.fail");
      }
      // try to detach even if unable to stop all activities.
      run(request);
    } catch (Throwable t) {
      throw new BackupServiceException(t);
    }
  }
}
