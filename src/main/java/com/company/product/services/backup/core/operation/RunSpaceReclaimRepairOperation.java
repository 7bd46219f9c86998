/*
 * Runs a space-reclaim repair of a backup repository and removes repository metadata backups, each
 * under locks. run reads the repository, locks it (or the top-level FI repository when the target
 * belongs to an FI topology), re-reads it under the lock, and then chooses one of three paths:
 * repair each interrupted member of an FI repository, repair one member, or repair a standalone
 * repository. Every path ends in doRepair, which registers an operation, marks the repository
 * REPAIRING, detaches it, reclaims space, reattaches it and resets its state. Locks stored on the
 * request through setRepositoryRepairLock or holdMemberRepairLock outlive run and are released
 * later by releaseRepairMemberLocks.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RepairSpaceReclaimRequest;
import com.company.product.services.backup.core.event.AbstractFiJobRepositoryEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRepairStartedEvent;
import com.company.product.services.backup.core.event.BackupRepositoryRepairSuccessEvent;
import com.company.product.services.backup.core.event.EventError340;
import com.company.product.services.backup.core.event.FiJobRepository001Error;
import com.company.product.services.backup.core.event.FiJobRepository002Error;
import com.company.product.services.backup.core.event.FiJobRepository007Error;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.operations.RepairOperation;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.repository.FiJobRepairBaselineService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("RunSpaceReclaimRepairOperation")
public class RunSpaceReclaimRepairOperation extends AbstractRepositoryDiscoveryOperation {

  /**
   * Used only as a presence check: a non-null load result for a standalone repository makes run
   * hand its lock to the request.
   */
  @Autowired
  private FiJobRepairBaselineService fiJobRepairBaselineService;

  /**
   * Fails early when the repository id no longer resolves. Every failure except a skipped lock or
   * registration failure is rethrown as BackupServiceException, after the repository status is
   * reset to NONE where that applies.
   */
  @SuppressWarnings("squid:S1854")
  public void run(RepairSpaceReclaimRequest request) throws BackupServiceException {
    // Stays null until a lock is returned, so the catch block can tell a failure before locking
    // from one after it.
    LockContainer lock = null;
    
    BackupRepository br = gr.get(BackupRepository.class, request.getRepositoryId());
    if (br == null) {
      throw new BackupServiceException("Repository no longer exists: " + request.getRepositoryId());
    }

    // A non-null topology means the repository belongs to an FI topology. Its id equals the
    // request id when the repository is the FI repository itself.
    BackupRepository fiTopology = getFiJobTopology(br);
    request.setFiJobRepository(fiTopology != null);
    // Example: repairing member 7 of FI repository 3 gives true, and repairing repository 3 itself
    // gives false. Only a true value stops the catch block from resetting the status.
    boolean directFiMember = fiTopology != null && !Objects.equals(fiTopology.getId(), request.getRepositoryId());

    boolean silent = request.isSilent();
    AbstractRequest.INITIATOR initiator = request.getInitiator();
    try {
      alerter.l7info("services.backup.repo.space.reclaim.repair.start", request.getInitiator(), silent,
          String.valueOf(br), String.valueOf(request));
      
      // when repairing a member, need to lock the top-level FI repository
      lock = lockRepositoryForByReason(fiTopology == null ? br : fiTopology, LockingConstants.LOCK_REASON.REPAIR,
          fiTopology != null);
      // For FI topologies the top-level lock is handed to the request, so the finally block leaves
      // it held.
      if (fiTopology != null) {
        request.setRepositoryRepairLock(lock);
      }

      // get the repository fresh from the db after we have the lock
      br = gr.reattach(br);
      // The repository may have been deleted while this call waited for the lock.
      if (br == null) {
        throw new BackupServiceException("Repository no longer exists: " + request.getRepositoryId());
      }
      BackupRepository currentTopology = getFiJobTopology(br);
      // The topology is compared before and after locking. If membership changed meanwhile, for
      // example from none to FI 3, the lock taken protects the wrong repository, so the repair is
      // aborted.
      if (!Objects.equals(fiTopology == null ? null : fiTopology.getId(), 
          currentTopology == null ? null : currentTopology.getId())) {
        throw new BackupServiceException(new ConcurrentModificationException());
      }
      
      // if we didn't have it locked make sure the baseline has it locked before we start actual work
      if (fiTopology == null && fiJobRepairBaselineService.load(br.getId()) != null) {
        request.setRepositoryRepairLock(lock);
      }
      
      // This check comes first, so an FI repository whose topology is itself takes this branch
      // rather than the member branch.
      if (br.isFiJobRepository()) {
        doRepairFiJobRepository(br, silent, request.isSkipOnLockFail(), initiator, request);
      } else if (fiTopology != null) {
        doRepairFiJobMember(br, silent, initiator, request);
      } else {
        doRepair(br, silent, initiator, false, null, null, null, null);
      }
    } catch (Throwable t) {
      // Cleanup runs in its own try so that a failure here cannot replace t, which is always
      // rethrown unless the skip below applies.
      try {
        boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
        // Unlike the member paths, this tests t itself rather than its root cause for
        // LockServiceException.
        boolean cannotLock = (lock == null || lock.notGranted()) && t instanceof LockServiceException;
        // Returning here suppresses the error entirely; the finally block still releases the lock.
        if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
          return;
        }
        
        // a blocked FI member will put the parent in NONE so only do it for a single repo
        if (lock != null && !directFiMember) {
          try {
            repositoryService.updateRepositoryState(
                new UpdateRepositoryStateRequest(br, StateInfo.STATUS.NONE));
          } catch (RepositoryServiceException e) {
            alerter.error(e);
          }
        }
      } catch (Exception e) {
        alerter.error(e);
      }
      throw new BackupServiceException(t);
    } finally {
      // The lock may be handed to the request by setRepositoryRepairLock above. Then it must outlive
      // this call and is released by releaseRepairMemberLocks, so it is only unlocked here when the
      // request does not hold it.
      if (request.getRepositoryRepairLock() != lock) {
        lockService.unlock(lock);
      }
    }
  }

  /**
   * Takes an exclusive repair lease on the member's FI repair target, then the member locks, and
   * then runs doRepair with the request and the lease. doRepair hands the lease to the request
   * once detach succeeds, and from then on it outlives this call.
   */
  private void doRepairFiJobMember(BackupRepository member, boolean silent, AbstractRequest.INITIATOR initiator, RepairSpaceReclaimRequest request) throws Exception {
    LockContainer repairLease = null;
    LockContainer memberLocks = null;
    try {
      // get a lock that will be held for the duration of the parent repair and not released as each member is
      // done. Required to prevent a parent repair and member repair running at the same time
      repairLease = lockService.lock(List.of(LockRequest.exclusive(
          LockingConstants.fiJobRepositoryRepairTarget(member.getId()), 
          toLockOwner(Lang.get("services.backup.repo.lock.repair")),
          LockingConstants.LOCK_REASON.REPAIR)), null);
      // Throws when the lease is not granted, so the catch block sees null member locks and may
      // treat the failure as a lock failure.
      LockUtils.assertLocked(repairLease);

      memberLocks = lockFiJobRepositoryMember(member, 
          toLockOwner(Lang.get("services.backup.repo.lock.repair")), LockingConstants.LOCK_REASON.REPAIR, true);

      doRepair(member, silent, initiator, false, null, null, request, repairLease);
    } catch (Throwable t) {
      boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
      // Here the root cause is tested, so a wrapped LockServiceException also counts as a lock
      // failure.
      boolean cannotLock = (memberLocks == null || memberLocks.notGranted()) && Utils.getRootCause(t) instanceof LockServiceException;
      if ((cannotRegister || cannotLock) && request.isSkipOnLockFail()) {
        return;
      }
      
      // could have fully locked it and been unable to register – don't null out the status in that case
      if (memberLocks != null && memberLocks.areAllGranted() && !cannotRegister) {
        // updating the state of the member hoping it is caught by the full repairs post-processing
        try {
          repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(member, StateInfo.STATUS.NONE));
        } catch (RepositoryServiceException e) {
          alerter.error(e);
        }
      }
      // The member status is reset only when every member lock was granted and the failure was not
      // a duplicate registration.
      throw new BackupServiceException(t);
    } finally {
      try {
        // The nested finally still attempts the lease release when unlocking the member locks
        // throws.
        lockService.unlock(memberLocks);
      } finally {
        // Once the request owns the lease it must stay held until releaseRepairMemberLocks runs.
        if (!request.ownsMemberRepairLock(member.getId())) {
          lockService.unlock(repairLease);
        }
      }
    }
  }

  // this method can possible handle the fi job repository and it's members if they're being manually triggered,
  // however the use case has yet to be implemented and may never exist the assumption at this stage is that
  // the method shouldn't be called to do the work on any other than the FI repo
  private void doRepairFiJobRepository(BackupRepository fiJobRepository, boolean silent, boolean isSkipOnLockFail, AbstractRequest.INITIATOR initiator, RepairSpaceReclaimRequest request) throws Exception {
    // A repository that is not an FI repository is left untouched, with no operation registered.
    if (!fiJobRepository.isFiJobRepository()) {
      return;
    }
    
    Operation operation = null;
    
    try {
      ProgressListener pl = getProgressListener(
          silent ? null : new BackupRepositoryRepairStartedEvent(fiJobRepository),
          fiJobRepository, PlatformEventConstants.TYPE.EVENT, null);
      operation = new RepairOperation(Lang.get("services.backup.operation.br.repair", fiJobRepository.getName()), pl);
      // A concurrent repair of the same repository makes this registration fail with
      // DuplicateOperationException, which run may skip.
      operationService.registerUnique(InventoryTypeService.toVid(fiJobRepository), operation);
      
      repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(fiJobRepository, StateInfo.STATUS.REPAIRING));
      pl.report(10);

      List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember(fiJobRepository);
      // Only members flagged as maintenance-interrupted are repaired; all others are dropped from
      // the list.
      repositoryMembers.removeIf(br -> !br.getStateInfo().getMaintenanceInterrupted());

      // The 90 points left after the initial 10 are shared equally by integer division. Three
      // members get 30 each; seven get 12 each, which totals 84, so the final report(100) jumps
      // the last 6.
      int progressIncrement = repositoryMembers.isEmpty() ? 90 : (90 / repositoryMembers.size());
      int fiRelatedFailureCount = 0;
      // A one-element array lets doRepair write back the result of its last repository call.
      REPOSITORY_RESULT[] lastResult = { REPOSITORY_RESULT.OK };
      List<AbstractFiJobRepositoryEvent.FailedMember> failedFiMembers = new ArrayList<>();
      boolean anySucceeded = false;
      
      for (BackupRepository repositoryMember : repositoryMembers) {
        // Reset so that a failure with no repository call does not reuse the previous member's
        // result.
        lastResult[0] = REPOSITORY_RESULT.OK;

        LockContainer lockMember = null;
        LockContainer repairLease = null;

        // Example: current progress 10 and increment 30 give this member the span 10 to 40.
        ProgressListener memberPl = pl.withSpan(pl.getCurrentProgress(), pl.getCurrentProgress() + progressIncrement);
        memberPl.report(10);
        
        try {
          // get a lock that will be held for the duration of the parent repair and not released as each member is
          // done. Required to prevent a parent repair and member repair running at the same time
          repairLease = lockService.lock(List.of(LockRequest.exclusive(
              LockingConstants.fiJobRepositoryRepairTarget(repositoryMember.getId()), 
              toLockOwner(Lang.get("services.backup.repo.lock.repair")),
              LockingConstants.LOCK_REASON.REPAIR)), null);
          LockUtils.assertLocked(repairLease);

          lockMember = lockFiJobRepositoryMember(repositoryMember, 
              toLockOwner(Lang.get("services.backup.repo.lock.repair")), LockingConstants.LOCK_REASON.REPAIR,
              true);

          doRepair(repositoryMember, silent, initiator, repositoryMember.isFiJobRepository(), memberPl, lastResult, request, repairLease);
          anySucceeded = true;
          // A success breaks the run of consecutive FI-related failures.
          fiRelatedFailureCount = 0;
        } catch (Throwable t) {
          boolean cannotRegister = Utils.getRootCause(t) instanceof DuplicateOperationException;
          // A LockServiceException counts only when the member locks were not obtained.
          boolean cannotLock = (lockMember == null || lockMember.notGranted()) && t instanceof LockServiceException;

          // Skipped members are neither counted as failed nor as succeeded. A lock failure raises
          // its own warning alarm whatever the skip flag is.
          if (cannotRegister && isSkipOnLockFail) {
            // continue marking locks and operations not being unregistered
            continue;
          } else if (cannotLock) {
            alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
                new FiJobRepository001Error(AbstractFiJobRepositoryEvent.ACTION_TYPE.REPAIR, fiJobRepository, repositoryMember,
                    getBlockingActivityMessage(t)));
            continue;
          } else if (lockMember != null) {
            // updating the state of the member hoping it is caught by the full repairs post-processing
            try {
              repositoryService
                  .updateRepositoryState(new UpdateRepositoryStateRequest(repositoryMember, StateInfo.STATUS.NONE));
            } catch (RepositoryServiceException e) {
              alerter.error(e);
            }
          }
          
          // Alert text is derived from the recorded result of the last call; when there is none,
          // the exception description is used.
          String reason = getRepositoryResponseAlertText(repositoryMember,
              new RepositoryCallResponse(lastResult[0], false));
          if (reason == null) {
            reason = Utils.getDescription(t);
          }
          failedFiMembers.add(new AbstractFiJobRepositoryEvent.FailedMember(repositoryMember.getPath(), reason));
          
          // if all members will fail if the FIR is blocked, bail on the rest of the work
          if (isFiRepositoryResultCheckingError(lastResult[0])) {
            fiRelatedFailureCount++;
            if (shouldStopFiRepositoryMaintenance(fiRelatedFailureCount)) {
              break;
            }
          } else {
            fiRelatedFailureCount = 0;
          }
        } finally {
          // Progress, member locks and lease are released in this order, and each step still runs
          // when the one before throws.
          try {
            memberPl.report(100);
          } finally {
            try {
              lockService.unlock(lockMember);
            } finally {
              if (!request.ownsMemberRepairLock(repositoryMember.getId())) {
                lockService.unlock(repairLease);
              }
            }
          }
        }
      }
      
      // The FI repository is reset to attached, OK and NONE even when some members failed.
      UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(fiJobRepository)
          .setAttached(true).setDetachReason(StateInfo.DETACH_REASON.AUTO).setState(Stateful.STATE.OK)
          .setStatus(StateInfo.STATUS.NONE);

      repositoryService.updateRepositoryState(updateRepositoryStateRequest);
      // FiJobRepository002Error is raised when at least one member succeeded, and
      // FiJobRepository007Error when none did.
      if (!failedFiMembers.isEmpty()) {
        if (anySucceeded) {
          alerter.alarmError(EventConstants.SOURCE.BACKUP, 
              new FiJobRepository002Error(AbstractFiJobRepositoryEvent.ACTION_TYPE.REPAIR, fiJobRepository, failedFiMembers));
        } else {
          alerter.alarmError(EventConstants.SOURCE.BACKUP,
              new FiJobRepository007Error(AbstractFiJobRepositoryEvent.ACTION_TYPE.REPAIR, fiJobRepository, failedFiMembers));
        }
      }
      updateFederatedRepositoryState(fiJobRepository);
      
      pl.report(100);
    } catch (Throwable t) { 
      // The operation may still be null here if the failure came before it was created.
      throw new BackupServiceException(t);
    } finally {
      operationService.unregister(operation);
    }
  }
  
  /**
   * Takes an exclusive DELETE lock before touching the repository, because it may no longer exist.
   * It then re-reads the repository and removes its metadata backup. Any failure is reported to
   * the alerter and rethrown wrapped.
   */
  public void removeRepositoryMetadataBackup(BackupRepository br) throws BackupServiceException {
    LockContainer lock = null;
    try {
      alerter.l7info("services.backup.repo.remove.metadata.backup.start", br.getName());
      
      // repo may not exist, going to lock first before anything else
      lock = lockExclusively(br, 
          toLockOwner(Lang.get("services.backup.repo.lock.remove.metadata.backup")),
          LockingConstants.LOCK_REASON.DELETE);

      br = gr.reattach(br);
      doRemoveMetadataBackup(br);
    } catch (Throwable t) {
      alerter.error(t);  
      throw new BackupServiceException(t);
    } finally {
      lockService.unlock(lock);
    }
  }

  /**
   * Runs one repair: it registers the operation, then detaches the repository, reclaims space and
   * reattaches it. It reports progress 10, 20, 20 to 80 for the reclaim and 80 to 100 for the
   * attach. Each non-OK call raises EventError340, records its result in lastResult and throws a
   * silent BackupServiceException, leaving the repository in REPAIRING.
   */
  private void doRepair(BackupRepository br, boolean silent, AbstractRequest.INITIATOR initiator, boolean isFiJobRepository, ProgressListener pl, 
      REPOSITORY_RESULT[] lastResult, RepairSpaceReclaimRequest request, LockContainer repairLease) throws Exception {
    
    Operation operation = null;
    
    try {
      // Constructing a ProgressListener object
      if (pl == null) {
        pl = getProgressListener(silent ? null : new BackupRepositoryRepairStartedEvent(br),
            br, PlatformEventConstants.TYPE.EVENT, null);
      }

      // Register the repair operation through operation service
      operation = new RepairOperation(Lang.get("services.backup.operation.br.repair", br.getName()), pl);
      // Members of an FI run register without the uniqueness check; standalone repairs are unique
      // per repository vid.
      if (isFiJobRepository) {
        operationService.register(operation);
      } else {
        operationService.registerUnique(InventoryTypeService.toVid(br), operation);
      }
      // for any other exception, repo should remain in REPAIR state
      repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, StateInfo.STATUS.REPAIRING));
      pl.report(10);

      refreshTransporterInfo(br, initiator);

      pl.report(20);

      // A detach failure leaves the attach state unchanged.
      RepositoryCallResponse response = backupDiscoveryService.detach(br);
      if (response.getResult() != REPOSITORY_RESULT.OK) {
        handleError(response, br, operation.getDurationSeconds(), silent);
        setLastResult(lastResult, response.getResult());
        throw new BackupServiceException(
            Lang.get("services.backup.repo.space.reclaim.repair.reason1", response.getResult())).setSilent(true);
      }

      // Records the detach, with reason SPACE_RECLAIM, before the reclaim starts.
      repositoryService.updateRepositoryState(
          new UpdateRepositoryStateRequest(br, false, StateInfo.DETACH_REASON.SPACE_RECLAIM));

      // The lease is handed over only after detach succeeds, so a member left detached keeps its
      // repair lease. Standalone repairs pass a null request and hold nothing.
      if (request != null) {
        request.holdMemberRepairLock(br.getId(), repairLease);
      }
      response = backupDiscoveryService.repairSpaceReclaim(br, pl.withSpan(20, 80));
      pl.report(80);

      if (response.getResult() != REPOSITORY_RESULT.OK) {
        handleError(response, br, operation.getDurationSeconds(), silent);
        setLastResult(lastResult, response.getResult());
        throw new BackupServiceException(
            Lang.get("services.backup.repo.space.reclaim.repair.reason2", response.getResult())).setSilent(true);
      }

      response = backupDiscoveryService.attach(br, pl.withSpan(80, 100), true);
      // The attach result is recorded even when OK, so the caller sees the result of the final
      // call.
      setLastResult(lastResult, response.getResult());

      pl.report(100);

      if (response.getResult() != REPOSITORY_RESULT.OK) {
        handleError(response, br, operation.getDurationSeconds(), silent);
        throw new BackupServiceException(
            Lang.get("services.backup.repo.space.reclaim.repair.reason3", response.getResult())).setSilent(true);
      }
      
      // if progress is being sent to full rollup we don't want to do this here
      if (!isFiJobRepository) {
        UpdateRepositoryStateRequest updateRepositoryStateRequest = new UpdateRepositoryStateRequest(br)
            .setAttached(true).setDetachReason(StateInfo.DETACH_REASON.AUTO).setState(Stateful.STATE.OK)
            .setStatus(StateInfo.STATUS.NONE);
  
        repositoryService.updateRepositoryState(updateRepositoryStateRequest);
      }

      // The success event is transient when the repair runs silently.
      alerter.eventInfo(EventConstants.SOURCE.BACKUP,
          new BackupRepositoryRepairSuccessEvent(br, operation.getDurationSeconds()).setTransient(silent));
    } finally {
      operationService.unregister(operation);
    }
  }
  
  /**
   * Re-reads the repository so that the alarm carries its current state, and raises EventError340
   * only for a non-OK result.
   */
  private void handleError(RepositoryCallResponse response, BackupRepository br, int durationSecond,
      boolean isSilent) {
    br = gr.reattach(br);
    if (!response.getResult().equals(REPOSITORY_RESULT.OK)) {
      alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError340(br, brandingResolver).setTransient(isSilent));
    }
  }
  
  /**
   * Locks the member with the same DELETE reason but passes false where the repair paths pass
   * true. Failures are wrapped without an alerter report, unlike removeRepositoryMetadataBackup.
   */
  public void removeFiJobMemberMetadataBackup(BackupRepository br) throws BackupServiceException {
    LockContainer locks = null;
    try {
      locks = lockFiJobRepositoryMember(br, 
          toLockOwner(Lang.get("services.backup.repo.lock.remove.metadata.backup")), LockingConstants.LOCK_REASON.DELETE, false);
      doRemoveMetadataBackup(gr.reattach(br));
    } catch (Throwable t) {
      throw new BackupServiceException(t);
    } finally {
      lockService.unlock(locks);
    }
  }

  /**
   * Unlocks every member lease and then the repository repair lock. The first failure is kept and
   * later ones are added as suppressed, so every release is attempted before one
   * IllegalStateException is thrown. The same throwable is not added to itself, because
   * Throwable.addSuppressed rejects self-suppression.
   */
  public void releaseRepairMemberLocks(RepairSpaceReclaimRequest request) {
    Throwable failure = null;
    for (Long id : request.getMemberRepositoryIds()) {
      try {
        lockService.unlock(request.getMemberRepairLocks().get(id));
        // leaving the lock in the map would cause completion listeners to unlock the lock again
        // on a request that has already completed
        request.getMemberRepairLocks().remove(id);
      } catch (Throwable t) {
        if (failure == null) {
          failure = t;
        } else if (failure != t) {
          failure.addSuppressed(t);
        }
      }
    }
    try {
      lockService.unlock(request.getRepositoryRepairLock());
      // Cleared only after a successful unlock, so a failed release leaves the lock on the
      // request.
      request.setRepositoryRepairLock(null);
    } catch (Throwable t) {
      if (failure == null) {
        failure = t;
      } else if (failure != t) {
        failure.addSuppressed(t);
      }
    }
    if (failure != null) {
      throw new IllegalStateException("Could not release FI repair member locks", failure);
    }
  }

  /**
   * Returns quietly on OK; otherwise it throws with the alert text derived from the response.
   */
  private void doRemoveMetadataBackup(BackupRepository br) throws Exception {
    RepositoryCallResponse response = backupDiscoveryService.removeRepositoryMetadataBackup(br);
    boolean isOk = response.getResult().equals(REPOSITORY_RESULT.OK);
    
    if (isOk) {
      return;
    }
    
    String errorText = getRepositoryResponseAlertText(br, response);
    throw new BackupServiceException(errorText);
  }

}
