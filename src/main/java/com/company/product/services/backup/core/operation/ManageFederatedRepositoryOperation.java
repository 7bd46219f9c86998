/*
 * Creates or edits a federated backup repository that groups up to 128 member repositories, and
 * separately locks or unlocks single members. A save first validates the request and license. It
 * then takes exclusive repository locks on the federated repository, every requested member and
 * every removed member, and re-reads them under those locks. It checks each member's eligibility
 * and any tenant or job use, then writes the repository record, detaches removed members and
 * merges the backup objects and savepoints of all requested members into the federated repository.
 * An optional completion callback runs after the save, inside tenant removal locks when any were
 * taken, and all repository locks are released in reverse order in a finally block.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.core.FederatedMemberTenantLockService;
import com.company.product.services.backup.core.FederatedMemberTenantTransporterService;
import com.company.product.services.backup.core.call.CreateFederatedBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.event.EventError365;
import com.company.product.services.backup.core.event.FederatedRepositoryCreatedEvent;
import com.company.product.services.backup.core.event.FederatedRepositoryEditedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.ransomware.scanlog.core.RansomwareScanLogStorageService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a named Spring component, so one instance serves every caller. This means
 * CREATE_LOCK serializes the create-time count check across all callers in this process.
 */
@Component("ManageFederatedRepositoryOperation")
public class ManageFederatedRepositoryOperation extends AbstractRepositoryOperation {

  /**
   * Maximum number of repositories allowed for one federated repository.
   */
  public static final int MAX_FEDERATED_REPOSITORY_MEMBERS = 128;

  @Autowired
  @Qualifier("AlerterBackup")
  protected Alerter alerter;

  @Autowired
  protected GenericResolver gr;

  @Autowired
  private LicensingService licensingService;

  @Autowired
  private RansomwareScanLogStorageService ransomwareScanLogStorageService;

  /**
   * Run with the saved federated repository right after its record is written, before any
   * membership work starts.
   */
  @Autowired
  private ReloadRepositorySchedulesOperation reloadRepositorySchedulesOperation;

  @Autowired
  private AuthenticationInfoService authenticationInfoService;

  @Autowired
  private GetDependentJobsOperation getDependentJobsOperation;

  @Autowired
  private SelfBackupService selfBackupService;

  /**
   * Used only by assertNewMembersTransportersAssignedToTenant, when members are added to a
   * tenant-owned federated repository.
   */
  @Autowired
  protected FederatedMemberTenantTransporterService tenantTransporterService;

  /**
   * Supplies the RemovalLocks taken before members are removed on the master tenant. Those locks
   * are closed by the try-with-resources in saveBackupRepository.
   */
  @Autowired
  private FederatedMemberTenantLockService tenantMemberLockService;

  // Serializes the repository count license check when creating a federated repository
  private final Object CREATE_LOCK = new Object();

  /**
   * Callback invoked after the federated repository has been saved.
   * <p>
   * Receives the tenant removal locks held at that moment, or {@code null} when no tenant locks are held.
   */
  @FunctionalInterface
  public interface SaveCompletion {
    /**
     * Invoked after the federated repository has been saved.
     *
     * @param newFr saved federated repository
     * @param tenantLocks tenant removal locks held during the save, or {@code null}
     * @throws Exception if the completion fails.
     */
    void complete(BackupRepository newFr, FederatedMemberTenantLockService.RemovalLocks tenantLocks) throws Exception;
  }

  /**
   * Create or update with no completion callback; it delegates with null, so the save returns
   * without running any callback.
   */
  public BackupRepository create(CreateFederatedBackupRepositoryRequest request) throws BackupServiceException {
    return create(request, null);
  }

  /**
   * Runs the completion exactly once. If the save holds tenant removal locks with at least one
   * lock, the completion runs inside the save while those locks are held. Otherwise it runs after
   * the save returns, with null locks. On that second path the repository is already stored, so an
   * exception from the completion is wrapped in BackupServiceException and the save is not undone.
   */
  public BackupRepository create(CreateFederatedBackupRepositoryRequest request, SaveCompletion completion) throws BackupServiceException {
    if (completion == null) {
      return saveBackupRepository(request, null);
    }
    // A one-element array because a lambda may only capture effectively final locals; the wrapper
    // sets its element to record that the completion already ran.
    boolean[] completedUnderTenantLocks = new boolean[]{false};
    // The wrapper forwards only when removal locks exist and hold something. In every other case
    // it does nothing, and the check after the save runs the completion instead.
    BackupRepository saved = saveBackupRepository(request, (fr, removalLocks) -> {
      if (removalLocks != null && removalLocks.hasLocks()) {
        completedUnderTenantLocks[0] = true;
        completion.complete(fr, removalLocks);
      }
    });
    // Also reached when no members were removed. If the inner completion threw, the save has
    // already thrown, so this line is never reached and the completion is not run twice.
    if (!completedUnderTenantLocks[0]) {
      try {
        completion.complete(saved, null);
      } catch (Exception e) {
        throw new BackupServiceException(e);
      }
    }
    return saved;
  }

  /**
   * Returns the saved federated repository. The flags drive failure handling. isStateChanged
   * becomes true once the record is written, isMembershipChanging once member removal or merging
   * starts, and saveCompleted once the final state and event are done. failure keeps the original
   * throwable so that unlock errors can be attached to it as suppressed.
   */
  private BackupRepository saveBackupRepository(CreateFederatedBackupRepositoryRequest request, SaveCompletion completion) throws BackupServiceException {
    List<LockContainer> lockContainers = new ArrayList<>();
    BackupRepository br = null;
    boolean isStateChanged = false;
    boolean isMembershipChanging = false;
    boolean saveCompleted = false;
    Throwable failure = null;
    try {
      // Both checks run before any lock is taken, so on an empty name or member list the finally
      // block has nothing to unlock.
      ValidationUtils.assertNotEmpty(request.getName(), "common.error.empty.value", "name");
      ValidationUtils.assertNotEmpty(request.getFederatedRepositoryMembers(), "common.error.empty.value", "members");

      // An id that is null or not positive means create; for example, id 0 creates a new federated
      // repository.
      boolean isUpdate = request.getId() != null && request.getId() > 0;
      if (!isUpdate) {
        // On create, the federated feature license and the repository count limit are checked. On
        // update, the license is checked later, and only if members are added.
        assertFederatedRepositoryLicensed();
        // The instance count is read and checked inside the monitor, so concurrent creates through
        // this bean cannot run the count check at the same time.
        synchronized (CREATE_LOCK) {
          licensingService.assertCanAddMore(LicensingConstants.PROPERTY.SYS_MAX_REPO_COUNT, gr.getInstanceCount(BackupRepository.class));
        }
      }
      // On update this throws if the id is unknown or names a repository that is not federated.
      br = isUpdate ? getFederatedRepositoryForUpdate(request.getId()) : new BackupRepository();
      // Removes duplicates while keeping request order, and rejects null, non-positive or self ids
      // and more than 128 distinct ids. On create the new repository has a null id, so the self
      // check never matches.
      List<Long> requestedMemberIds = toDistinctMemberIds(request.getFederatedRepositoryMembers(), br);

      // Read the requested members so they can be locked
      List<BackupRepository> lockedMembers = getRequestedMembers(requestedMemberIds);

      // Lock the federated repository (on update) and every requested member
      if (isUpdate) {
        // On update the federated repository itself is locked first. Every acquired lock is
        // appended to lockContainers so that the finally block releases it even if a later lock
        // attempt throws.
        LockContainer lock = lockBackupRepositoryOnlyExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.create")), true,
            LockingConstants.LOCK_REASON.EDIT_BACKUP_REPOSITORY);
        lockContainers.add(lock);
      }
      for (BackupRepository frm : lockedMembers) {
        // Each requested member is locked exclusively with the same owner and reason as the
        // federated repository.
        LockContainer frmLockContainer = lockBackupRepositoryOnlyExclusively(frm, toLockOwner(Lang.get("services.backup.repo.lock.create")), true,
            LockingConstants.LOCK_REASON.EDIT_BACKUP_REPOSITORY);
        lockContainers.add(frmLockContainer);
      }

      // Re-read the federated repository and its members now that the locks are held
      if (isUpdate) {
        // Read again after locking so every later check sees the state as of lock time; the
        // earlier read only served to find what to lock.
        br = getFederatedRepositoryForUpdate(request.getId());
      }
      // On create there are no current members, so every requested member counts as new.
      List<BackupRepository> oldRepositoryMembers = isUpdate ? backupService.getAllFederatedRepositoryMember(br) : new ArrayList<>();
      List<BackupRepository> backupRepositoryMembers = getRequestedMembers(requestedMemberIds);
      // Splits members by id into (removed, added); see getFederatedRepositoryUpdateInfo for a
      // worked example.
      Pair<List<BackupRepository>, List<BackupRepository>> changeInfo = getFederatedRepositoryUpdateInfo(oldRepositoryMembers, backupRepositoryMembers);
      List<BackupRepository> removalBackupRepositories = changeInfo.getOne();
      List<BackupRepository> newBackupRepositories = changeInfo.getTwo();
      // Removed members are not in the request, so they were not locked above. They are locked
      // here, before their tenant and job checks.
      for (BackupRepository removed : removalBackupRepositories) {
        lockContainers.add(lockBackupRepositoryOnlyExclusively(removed, toLockOwner(Lang.get("services.backup.repo.lock.create")), true,
            LockingConstants.LOCK_REASON.EDIT_BACKUP_REPOSITORY));
      }
      // Null on create, so no member can count as already belonging to this federated repository.
      Long federatedRepositoryId = isUpdate ? br.getId() : null;
      for (BackupRepository frm : backupRepositoryMembers) {
        // Every requested member must pass, retained ones included; retained members only skip the
        // new-member checks.
        assertCanUseTheRepositoryAsFederatedRepositoryMember(frm, federatedRepositoryId);
      }
      // Adding members to an existing federated repository requires the license
      if (isUpdate && !newBackupRepositories.isEmpty()) {
        // Added members need the federated license even on an edit; an edit that only removes
        // members or changes settings skips this check.
        assertFederatedRepositoryLicensed();
      }
      // The first removed member still used by a tenant or by jobs aborts the save. Nothing has
      // been written yet at that point, so no recovery runs.
      for (BackupRepository frm : removalBackupRepositories) {
        if (isRemovalBlockedByTenant(frm)) {
          throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.tenant.used", frm.getName()));
        }
        if (isContainsAnyBackupObjectUsesInJobs(br, frm)) {
          throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.used", frm.getName()));
        }
      }
      if (isUpdate) {
        // Skipped on create, where the federated repository is not yet stored.
        assertNewMembersTransportersAssignedToTenant(br, newBackupRepositories);
      }

      // Tenant locks are taken only when members are removed on the master tenant in multitenancy mode
      try (FederatedMemberTenantLockService.RemovalLocks tenantLocks = !removalBackupRepositories.isEmpty()
          && MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()
          ? tenantMemberLockService.lockForRemoval(removalBackupRepositories, toLockOwner(Lang.get("services.backup.repo.lock.create")),
              LockingConstants.LOCK_REASON.EDIT_BACKUP_REPOSITORY)
          : null) {
        // The locks are non-null only when members are removed in multitenancy mode on the master
        // tenant. They stay open through the completion callback and are closed before the outer
        // catch and finally run.
        if (tenantLocks != null) {
          // Re-check the tenant usage of the removed members while holding the tenant locks
          for (BackupRepository removed : removalBackupRepositories) {
            // Removal is checked again with the tenant locks held. The locks are passed only when
            // they hold something; otherwise the lock-free check is used.
            if (isRemovalBlockedByTenant(removed, tenantLocks.hasLocks() ? tenantLocks : null)) {
              throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.tenant.used", removed.getName()));
            }
          }
        }
        // Writes name, description, maintenance settings and a pending state. From here on, a
        // failure triggers recoverStateAfterFailedSave.
        br = createOrUpdateTheRepositoryInfo(request, br);
        isStateChanged = true;
        reloadRepositorySchedulesOperation.run(br);
        alerter.l7info(Options.prefixedBy(br), "services.backup.federated.operation.save.info");
        // No member was added or removed, for example a rename only. The pending change is
        // cleared, the state refreshed and the event raised without touching backup objects.
        if (removalBackupRepositories.isEmpty() && newBackupRepositories.isEmpty()) {
          clearPendingChange(br);
          repositoryService.updateFederatedRepositoryState(br);
          handleAddUpdateEvent(br, isUpdate);
          saveCompleted = true;
          if (completion != null) {
            completion.complete(br, tenantLocks);
          }
          return br;
        }
        // From here on, a failure also logs the partial-save warning, because members may already
        // be detached or merged.
        isMembershipChanging = true;
        // Removed members are detached first. Then all requested members, retained ones too, go
        // through the merge, where retained members contribute only their own savepoints.
        for (BackupRepository removalFrm : removalBackupRepositories) {
          handleRemoveMemberFromFederatedRepository(br, removalFrm);
        }
        handleAddAndUpdateRepositoryToFederatedRepository(br, backupRepositoryMembers);
        // After the membership work, state is reset to NONE, NONE and OK, and both the repository
        // and its state info are saved.
        br.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK);
        br = gr.save(br);
        gr.save(br.getStateInfo());
        repositoryService.updateFederatedRepositoryState(br);
        handleAddUpdateEvent(br, isUpdate);
        saveCompleted = true;
        if (completion != null) {
          completion.complete(br, tenantLocks);
        }
        return br;
      }
    } catch (Throwable t) {
      // Kept so that unlock failures in the finally block can be added to it as suppressed
      // exceptions.
      failure = t;
      // Recovery runs only when the record was written but the save did not finish; earlier
      // failures leave the stored state untouched. Errors as well as exceptions are wrapped.
      if (isStateChanged && !saveCompleted) {
        recoverStateAfterFailedSave(br, isMembershipChanging, t);
      }
      throw new BackupServiceException(t);
    } finally {
      Throwable unlockFailure = null;
      // Locks are released in reverse order of acquisition, and every unlock is tried even if one
      // fails. The first unlock failure is kept and later ones are suppressed into it.
      for (int i = lockContainers.size() - 1; i >= 0; i--) {
        try {
          lockService.unlock(lockContainers.get(i));
        } catch (Exception | Error cleanup) {
          if (unlockFailure == null) {
            unlockFailure = cleanup;
          } else if (unlockFailure != cleanup) {
            unlockFailure.addSuppressed(cleanup);
          }
        }
      }
      // When the save itself succeeded, an unlock failure is thrown wrapped, so the caller sees a
      // failure although the repository is stored.
      if (unlockFailure != null) {
        if (failure == null) {
          throw new BackupServiceException(unlockFailure);
        }
        // Guards against self-suppression, because addSuppressed throws IllegalArgumentException
        // when given the same throwable. The suppressed error is attached to the original
        // throwable, which is the cause of the wrapper already thrown.
        if (failure != unlockFailure) {
          failure.addSuppressed(unlockFailure);
        }
      }
    }
  }

  /**
   * Raises an edited or created info event carrying the repository id, its name and the name of
   * the current logged-in user.
   */
  private void handleAddUpdateEvent(BackupRepository br, boolean isUpdate) {
    if (isUpdate) {
      alerter.event(PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.BACKUP, new FederatedRepositoryEditedEvent(br.getId(), br.getName(),
          authenticationInfoService.getLoggedUserInfoCurrent().getName()));
    } else {
      alerter.event(PlatformEventConstants.SEVERITY.INFO, EventConstants.SOURCE.BACKUP, new FederatedRepositoryCreatedEvent(br.getId(), br.getName(),
          authenticationInfoService.getLoggedUserInfoCurrent().getName()));
    }
  }

  /**
   * Merges members' backup objects by UUID. The first object seen for a UUID is kept; later
   * objects with that UUID give their savepoints to it. Example: member A has object id 10 and
   * member B has object id 20, both with UUID u. Object 20's savepoints join object 10, and the
   * pair (20, 10) is queued so that jobs and scan metadata move to 10 and object 20 is removed.
   * Any exception is logged and rethrown unchanged.
   */
  private void handleAddAndUpdateRepositoryToFederatedRepository(BackupRepository federatedRepository, List<BackupRepository> repositoryMembers) throws Exception {
    try {
      //1) Add new members with transport object assignment
      Map<String, BackupObject> backupObjectMap = new HashMap<>();
      List<BackupObject> duplicatedBackupObjects = new ArrayList<>();
      List<Pair<BackupObject, BackupObject>> changedBackupObjects = new ArrayList<>();

      // Get federated repository id which saved sucessfully
      Long federatedRepositoryId = federatedRepository.getId();
      // One timestamp is shared by every savepoint marked as duplicated in this run.
      DateTime now = DateTime.now();

      // Processing each repository members
      for (BackupRepository backupRepositoryMember : repositoryMembers) {
        alerter.l7info(Options.prefixedBy(federatedRepository), "services.backup.federated.operation.save.member.adding", backupRepositoryMember.getName(),
            federatedRepository.getName());

        // Read before the member's federated id is set near the end of this loop: a repository
        // that is not yet a member contributes all of its savepoints.
        boolean isNewMember = !backupRepositoryMember.isFederatedRepositoryMember();
        Long backupRepositoryMemberId = backupRepositoryMember.getId();

        // Get list of backup object for current member
        List<BackupObject> backupObjects = getBackupObjects(federatedRepository, backupRepositoryMember);

        // Processing each backup objects
        for (BackupObject backupObject : backupObjects) {
          alerter.l7info(Options.prefixedBy(federatedRepository), "services.backup.federated.operation.save.member.adding.bo", backupObject.getName(),
              federatedRepository.getName());
          String backupObjectUuid = backupObject.getUuid();

          // Check if backup object belong to new or existing repository
          List<Savepoint> savePoints;
          if (isNewMember) {
            savePoints = backupObject.getSavepoints();
          } else {
            // An existing member contributes only savepoints whose actual repository is this
            // member, because a federated backup object holds savepoints of several members.
            savePoints = backupObject.getSavepoints().stream().filter(sp -> backupRepositoryMemberId.equals(sp.getActualRepositoryId()))
                .collect(Collectors.toList());
          }

          // 1.1) The first scenario is already processed backup object
          if (backupObjectMap.containsKey(backupObjectUuid)) {
            BackupObject existingBackupObject = backupObjectMap.get(backupObjectUuid);

            // Checking if existing backup object has duplicated saves
            if (hasDuplicateSavepoints(existingBackupObject, savePoints)) {
              // If backup object has duplicated saves
              // Mark the current saves as duplicated and keep the existing backup object which is already in the map
              savePoints.forEach(sp -> {
                sp.setCheckState(Savepoint.CHECK_STATE.DUPLICATED);
                sp.setChecked(now);
                sp.setActualRepositoryId(backupRepositoryMemberId);
                sp.setFederatedRepositoryId(federatedRepositoryId);
              });

              // The kept object is added once per duplicated batch, so the same object can appear
              // more than once in the alarm.
              duplicatedBackupObjects.add(existingBackupObject);

            } else {
              // If backup object save have not have duplication = means it will add new saves to existing object (Shared backup object)
              savePoints.forEach(sp -> {
                sp.setActualRepositoryId(backupRepositoryMemberId);
                sp.setFederatedRepositoryId(federatedRepositoryId);
              });
            }

            // add all saves to existing map
            existingBackupObject.getSavepoints().addAll(savePoints);
            // Add repo to the repos list
            addFederatedRepositoryMember(existingBackupObject, backupRepositoryMember);

            // Only a distinct record is queued for job update and removal. When the ids are equal,
            // the same record was loaded again and nothing is removed.
            if (!backupObject.getId().equals(existingBackupObject.getId())) {
              changedBackupObjects.add(new ImmutablePair<>(backupObject, existingBackupObject));
            }

          } else {
            // 1.2) Second scenario where current backup object has never been processed yet

            // Fill repository id for the savepoint
            savePoints.forEach(sp -> {
              sp.setActualRepositoryId(backupRepositoryMemberId);
              sp.setFederatedRepositoryId(federatedRepositoryId);
            });
            // Replaces the object's savepoints with the filtered list, so the kept object starts
            // with this member's savepoints and later members append theirs.
            backupObject.setSavepoints(savePoints);

            // Add repo to the repos list
            addFederatedRepositoryMember(backupObject, backupRepositoryMember);

            // Add to backup object to result map
            backupObjectMap.put(backupObjectUuid, backupObject);
          }
        }

        // Update job object info when the repository is added to a federated repository for the first time
        if (isNewMember) {
          // Job object info is updated only the first time a repository becomes a member.
          jobService.updateJobObjectInfoByChangeRepositoryToFederatedMember(federatedRepository, backupRepositoryMember);
        }

        // Each member is marked and saved after its objects are processed; the backup objects
        // themselves are saved in step 2.
        backupRepositoryMember.setFederatedRepositoryId(federatedRepository.getId());
        gr.save(backupRepositoryMember);
      }

      // 2)  Save backup object and savepoints to new or existing transport object
      for (Map.Entry<String, BackupObject> entry : backupObjectMap.entrySet()) {
        // Each kept object is moved to the federated repository and every savepoint is linked to
        // the object's id before saving. The iteration order of the HashMap is unspecified.
        BackupObject backupObject = entry.getValue();
        Long boId = backupObject.getId();
        backupObject.setRepository(federatedRepository);
        backupObject.getSavepoints().forEach(sp -> sp.setBackupObjectSavepointId(boId));
        gr.save(backupObject);
      }

      // 3) Updating existing jobs if it is using same VM under change repository
      for (Pair<BackupObject, BackupObject> pairBackupObject : changedBackupObjects) {
        // Jobs are pointed at the kept object and scan metadata is moved to its id before the
        // replaced object is removed. The replaced object is reattached first, and that reattached
        // instance is then removed.
        BackupObject removalBackupObject = pairBackupObject.getOne();
        BackupObject newBackupObject = pairBackupObject.getTwo();
        jobService.updateJobObjectInfoByChangeBackupObjectToFederatedRepository(federatedRepository, removalBackupObject, newBackupObject);

        // move scan metadata to the merged backup object and remove the old one
        removalBackupObject = gr.reattach(removalBackupObject);
        ransomwareScanLogStorageService.reassignMetadataBackupObject(removalBackupObject.getId(), newBackupObject.getId());
        gr.remove(removalBackupObject);
      }

      // One warning alarm lists every kept object that received duplicated savepoints.
      if (duplicatedBackupObjects.size() > 0) {
        alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError365(federatedRepository, duplicatedBackupObjects));
      }

    } catch (Throwable t) {
      alerter.error(t);
      throw t;
    }
  }

  /**
   * Add {@link BackupRepository} to backup object repos field.
   *
   * @param backupObject     the backup object
   * @param backupRepository the backup repository
   */
  private void addFederatedRepositoryMember(BackupObject backupObject, BackupRepository backupRepository) {
    // Matches by id, so adding the same member again to the same object does not grow the list.
    if (backupObject.getFederatedRepositoryMembers().stream()
        .anyMatch(member -> member.getId().equals(backupRepository.getId()))) {
      return;
    }

    backupObject.getFederatedRepositoryMembers().add(backupRepository);
  }

  /**
   * Get list of {@link BackupObject} members which belong to specific {@link BackupRepository} and load related savepoints
   *
   * @param federatedRepository       the federated repository
   * @param federatedRepositoryMember the federated repository member
   * @return the list backup object with savepoints
   * @throws Exception the exception
   */
  private List<BackupObject> getBackupObjects(BackupRepository federatedRepository, BackupRepository federatedRepositoryMember) throws Exception {
    // Runs inside a read closure. Both collections are initialized there because the merge reads
    // and changes them after the closure returns.
    return gr.readAndReturn(new ExecuteAndReturnClosure() {
      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        List<BackupObject> backupObjects;

        // An existing member gets only objects related to it in this federated repository; a new
        // member gets every object of its own repository.
        if (federatedRepositoryMember.isFederatedRepositoryMember()) {
          // If repository is member of federated repository, get only backup object & savepoint which belong to current repo
          backupObjects = backupObjectService.getBackupObjectRelatedToRepositoryMember(federatedRepository, federatedRepositoryMember);
        } else {
          // If newly added to federated repository, select all savepoints
          backupObjects = backupObjectService.getByRepository(federatedRepositoryMember);
        }

        for (BackupObject backupObject : backupObjects) {
          gr.initialize(backupObject.getSavepoints());
          gr.initialize(backupObject.getFederatedRepositoryMembers());
        }

        return (T) backupObjects;
      }
    });

  }

  /**
   * Check uuid duplicated between two list
   *
   * @param backupObject the backup object
   * @param saveList     the list of savepoint which will checked
   */
  private boolean hasDuplicateSavepoints(BackupObject backupObject, List<Savepoint> saveList) {
    // The UUIDs of the existing savepoints are collected once, and the method returns true on the
    // first match. An empty saveList returns false.
    List<String> uuidList = backupObject.getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toList());

    for (Savepoint savepoint : saveList) {
      if (uuidList.contains(savepoint.getUuid())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Removing backup object's association with federated repository
   *
   * @param federatedRepository the federated repository
   * @param removalFrm          the removal federated repository member
   */
  private void handleRemoveMemberFromFederatedRepository(BackupRepository federatedRepository, BackupRepository removalFrm) throws BackupServiceException {
    // In one write closure, the member is reattached, its backup objects are turned back into
    // standalone objects, and its federated state is reset and saved. A discovery is scheduled
    // only after the write. Any error is wrapped.
    try {
      gr.write(() -> {
        BackupRepository localRemovalFrm = gr.reattach(removalFrm);
        alerter.l7info(Options.prefixedBy(federatedRepository), "services.backup.federated.operation.save.member.removing", localRemovalFrm.getName(),
            federatedRepository.getName());

        backupObjectService.updateBackupObjectsOfFederatedRepositoryMemberToStandaloneRepo(federatedRepository, localRemovalFrm);

        localRemovalFrm.resetFederatedRepositoryMemberState();

        gr.save(localRemovalFrm.getStateInfo());
        gr.save(localRemovalFrm);
      });
      refreshRemovalRepositoryMember(removalFrm);

    } catch (Throwable t) {
      throw new BackupServiceException(t);
    }
  }

  /**
   * Scheduling a discovery operation to refresh removal repository member
   *
   * @param backupRepository the removed repository member
   */
  private void refreshRemovalRepositoryMember(BackupRepository backupRepository) {
    // Starts an asynchronous full discovery that is skipped when its lock cannot be taken. A
    // failure is only logged, so the removal already written stays in effect.
    try {
      DiscoverBackupRepositoryRequest discoveryRequest = new DiscoverBackupRepositoryRequest().setBr(backupRepository)
          .setDiscoveryType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL)
          .setDiscoveryFallbackType(DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL);
      discoveryRequest.setAsync(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
      backupService.discover(discoveryRequest);
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Identify remove member and new member
   *
   * @param oldRepositoryMembers     current created repository members
   * @param currentRepositoryMembers incoming updated repository members
   * @return pair of remove members and new
   */
  private Pair<List<BackupRepository>, List<BackupRepository>> getFederatedRepositoryUpdateInfo(List<BackupRepository> oldRepositoryMembers,
      List<BackupRepository> currentRepositoryMembers) {
    // Compares by id and keeps the order of the inputs. Example: old [1, 2, 3] and requested [2,
    // 4] give removed [1, 3] and new [4].
    List<Long> oldRepositoryIds = oldRepositoryMembers.stream().map(BackupRepository::getId).collect(Collectors.toList());
    List<Long> currentRepositoryIds = currentRepositoryMembers.stream().map(BackupRepository::getId).collect(Collectors.toList());

    List<BackupRepository> removalRepositories = new ArrayList<>(oldRepositoryMembers);
    removalRepositories.removeIf(br -> currentRepositoryIds.contains(br.getId()));

    List<BackupRepository> newRepositories = new ArrayList<>(currentRepositoryMembers);
    newRepositories.removeIf(br -> oldRepositoryIds.contains(br.getId()));

    return new ImmutablePair<>(removalRepositories, newRepositories);
  }

  /**
   * A retained member already belongs to this federated repository and is not the federated
   * repository itself. It skips the new-member checks, but every member must store incremental
   * data with full backups, hold no self-backup object and not be a self-backup target; otherwise
   * the invalid-member error is thrown.
   */
  void assertCanUseTheRepositoryAsFederatedRepositoryMember(BackupRepository br, Long federatedRepositoryId) throws BackupServiceException, SelfBackupServiceException {
    boolean isRetainedMember = federatedRepositoryId != null && federatedRepositoryId.equals(br.getFederatedRepositoryId())
        && !federatedRepositoryId.equals(br.getId());
    if (!isRetainedMember) {
      assertCanAddTheRepositoryAsNewMember(br, federatedRepositoryId);
    }

    if (br.isIncrementalWithFullBackup() && !backupObjectService.hasSelfBackupObject(br) && !selfBackupService.isBackupTarget(br)) {
      return;
    }

    throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.invalid", br.getName()));
  }

  private void assertCanAddTheRepositoryAsNewMember(final BackupRepository br, final Long federatedRepositoryId) throws BackupServiceException {
    // Checks run in order and the first failure throws. A federated repository cannot be a member,
    // and neither can the repository itself; on create the id is null, so the id test never
    // matches.
    if (br.getType() == BackupRepository.TYPE.FEDERATED || br.getId().equals(federatedRepositoryId)) {
      throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.federated", br.getName()));
    }

    // Any repository that is already a member is rejected here, because members of this federated
    // repository were handled as retained.
    if (br.isFederatedRepositoryMember()) {
      throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.other.federated", br.getName()));
    }

    if (!br.isSupportFederatedRepository()) {
      throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.not.supported", br.getName()));
    }

    if (!br.isAccessible()) {
      throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.inaccessible", br.getName()));
    }

    // Repositories owned by a tenant, or allocated ones, cannot become new members.
    if (br.getTenant() != null || br.isAllocatedRepository()) {
      throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.tenant", br.getName()));
    }
  }

  /**
   * Checks that the transporters of every new member are assigned to the tenant of the federated repository.
   *
   * <p>Only applies in multitenancy mode to federated repositories that belong to a tenant and are not FI job repositories.
   */
  void assertNewMembersTransportersAssignedToTenant(BackupRepository federatedRepository, List<BackupRepository> newMembers) throws Exception {
    // Does nothing for an empty list or outside multitenancy mode. It also returns early if the
    // repository cannot be reattached, has no tenant, or is an FI job repository.
    if (newMembers.isEmpty() || !MultitenancyInfoService.isMultitenancyModeEnabled()) {
      return;
    }

    BackupRepository localFr = gr.reattach(federatedRepository);
    if (localFr == null || localFr.getTenant() == null || localFr.isFiJobRepository()) {
      return;
    }

    Tenant tenant = gr.reattach(localFr.getTenant());
    tenantTransporterService.assertMembersTransportersAssignedToTenant(tenant, newMembers);
  }

  private void assertFederatedRepositoryLicensed() throws BackupServiceException {
    if (!licensingService.canDo(LicensingConstants.PROPERTY.BACKUP_REPOSITORY_ALLOW_FEDERATED, true)) {
      throw new BackupServiceException(Lang.get("common.action.not.licensed"));
    }
  }

  /**
   * Throws the no-item error for an unknown id and a not-federated error for any other repository
   * type.
   */
  private BackupRepository getFederatedRepositoryForUpdate(Long id) throws BackupServiceException {
    BackupRepository br = gr.get(BackupRepository.class, id);
    if (br == null) {
      throw new BackupServiceException(Lang.get("common.no.item"));
    }
    if (br.getType() != BackupRepository.TYPE.FEDERATED) {
      throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.not.federated", br.getName()));
    }
    return br;
  }

  /**
   * Example: [5, 7, 5] gives [5, 7]; a null or zero id, or the federated repository's own id,
   * throws. The limit is checked after duplicates are removed, so 130 ids with 3 duplicates pass
   * as 127.
   */
  private List<Long> toDistinctMemberIds(List<Long> memberIds, BackupRepository federatedRepository) throws BackupServiceException {
    Set<Long> distinctIds = new LinkedHashSet<>();
    for (Long memberId : memberIds) {
      if (memberId == null || memberId <= 0) {
        throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.not.found", memberId));
      }
      if (memberId.equals(federatedRepository.getId())) {
        throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.federated", federatedRepository.getName()));
      }
      distinctIds.add(memberId);
    }

    if (distinctIds.size() > MAX_FEDERATED_REPOSITORY_MEMBERS) {
      throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.max", distinctIds.size(), MAX_FEDERATED_REPOSITORY_MEMBERS));
    }

    return new ArrayList<>(distinctIds);
  }

  /**
   * Keeps the order of the ids and throws on the first id with no stored repository.
   */
  private List<BackupRepository> getRequestedMembers(List<Long> memberIds) throws BackupServiceException {
    List<BackupRepository> members = new ArrayList<>(memberIds.size());
    for (Long memberId : memberIds) {
      BackupRepository member = gr.get(BackupRepository.class, memberId);
      if (member == null) {
        throw new BackupServiceException(Lang.get("services.backup.federated.operation.save.failed.frm.not.found", memberId));
      }
      members.add(member);
    }
    return members;
  }

  /**
   * Clears only the change status and status and leaves the state value. It does nothing if the
   * repository or its state info cannot be reattached.
   */
  private void clearPendingChange(BackupRepository br) throws Exception {
    gr.write(() -> {
      BackupRepository localBr = gr.reattach(br);
      if (localBr == null || localBr.getStateInfo() == null) {
        return;
      }
      localBr.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setStatus(StateInfo.STATUS.NONE);
      gr.save(localBr.getStateInfo());
    });
  }

  /**
   * Does nothing when the repository has no id yet. Errors during recovery are only logged, so the
   * original failure is the one that propagates.
   */
  private void recoverStateAfterFailedSave(BackupRepository br, boolean isMembershipChanging, Throwable error) {
    if (br == null || br.getId() == null) {
      return;
    }
    if (isMembershipChanging) {
      alerter.l7warn(Options.prefixedBy(br), "services.backup.federated.operation.save.failed.partially", br.getName(), Utils.getDescription(error));
    }
    try {
      clearPendingChange(br);
      repositoryService.updateFederatedRepositoryState(br);
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  private boolean isRemovalBlockedByTenant(BackupRepository member) throws Exception {
    return isRemovalBlockedByTenant(member, null);
  }

  /**
   * Always false outside multitenancy mode or off the master tenant. Otherwise removal counts as
   * blocked only when a blocking item is a Tenant or a TenantDraft; other blockers are ignored
   * here.
   */
  private boolean isRemovalBlockedByTenant(BackupRepository member, FederatedMemberTenantLockService.RemovalLocks removalLocks) throws Exception {
    if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
      return false;
    }

    return gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T> T execute() throws Exception {
        BackupRepository attached = gr.reattach(member);
        OperationCheckResponse response = (removalLocks == null)
            ? backupService.canRemove(attached)
            : backupService.canRemove(attached, removalLocks);
        return (T) Boolean.valueOf(response.getBlockingItems().stream()
            .anyMatch(item -> item instanceof Tenant || item instanceof TenantDraft));
      }
    });
  }

  /**
   * An object counts only if the member has at least one own savepoint whose check state is null
   * or not federated-redundant. The vid list can be empty and is still sent; any blocking job
   * returned means the member is in use.
   */
  private boolean isContainsAnyBackupObjectUsesInJobs(BackupRepository federatedRepository, BackupRepository federatedRepositoryMember) throws Exception {
    List<BackupObject> backupObjects = backupObjectService.getBackupObjectRelatedToRepositoryMember(federatedRepository, federatedRepositoryMember);

    List<String> dependentVidList = new ArrayList<>();
    for (BackupObject backupObject : backupObjects) {
      boolean hasSavepoints = gr.readAndReturn(new ExecuteAndReturnClosure() {
        @Override
        public <T> T execute() throws Exception {
          BackupObject localBo = gr.reattach(backupObject);
          // Only count the member's own savepoints that are not federated-redundant
          return (T) Boolean.valueOf(localBo.getSavepoints().stream()
              .anyMatch(sp -> Objects.equals(sp.getActualRepositoryId(), federatedRepositoryMember.getId())
                  && (sp.getCheckState() == null || !sp.getCheckState().isFederatedRedundantSavepoint())));
        }
      });
      if (hasSavepoints) {
        dependentVidList.add(InventoryTypeService.toVid(backupObject));
      }
    }

    GetDependentJobsRequest request = new GetDependentJobsRequest().setVidList(dependentVidList).setFilter(Job.FILTER_TYPE.ALL);
    GetDependentJobsResponse response = getDependentJobsOperation.run(request);
    List<Job> blockingJobs = response.getBlockingJobs();
    return blockingJobs.size() > 0;
  }

  /**
   * Uses the same create-or-update rule as the caller. On update the stored maintenance info
   * object is reused and the state is set to CHANGE_PENDING and UPDATING. On create, full defaults
   * are built for the record, its state and zeroed stats. The record is saved before its
   * maintenance and state info.
   */
  private BackupRepository createOrUpdateTheRepositoryInfo(CreateFederatedBackupRepositoryRequest request, BackupRepository br) {
    boolean isUpdate = request.getId() != null && request.getId() > 0;

    BackupRepositoryMaintenanceInfo shi;
    if (isUpdate) {
      shi = br.getMaintenanceInfo();
      StateInfo si = br.getStateInfo();

      br.setNameDesired(request.getName()).setDescriptionDesired(request.getDescription()).setUpdated(DatetimeUtils.getCurrentDatetime());

      // Repositories stored without a UUID get a new random one on edit.
      if (br.getUuid() == null) {
        br.setUuid(UUID.randomUUID().toString());
      }

      si.setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING).setStatus(StateInfo.STATUS.UPDATING).setState(Stateful.STATE.OK).setProgress(0);

    } else {
      if (br == null) {
        br = new BackupRepository();
      }
      shi = new BackupRepositoryMaintenanceInfo();
      StateInfo si = new StateInfo();

      br.setNameDesired(request.getName()).setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS)
          .setDescriptionDesired(request.getDescription()).setTypeDesired(BackupRepository.TYPE.FEDERATED).setPathDesired("").setDeduplication(false)
          .setCompression(Storage.COMPRESSION.DISABLED).setEncryption(false).setAdded(DatetimeUtils.getCurrentDatetime())
          .setUpdated(DatetimeUtils.getCurrentDatetime()).setPreventModification(false).setEnforceExplicitFileSystemSyncDesired(false)
          .setRunUnderElevatedPrivilegesDesired(false).setRepositoryType(BackupRepository.REPOSITORY_TYPE.FEDERATED).setUuid(UUID.randomUUID().toString());

      si.setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING).setStatus(StateInfo.STATUS.NONE).setState(Stateful.STATE.OK).setAttached(true)
          .setConsistent(true).setLicensed(true).setProgress(0).setAlert(null).setInterruptSpaceReclaim(false).setSpaceReclaimInterrupted(false)
          .setMaintenanceInterrupted(false).setFederatedMaintenanceInterrupted(false).setAttachRetryCount(0).setFederatedRepositoryState(StateInfo.FEDERATED_REPOSITORY_STATE.NONE)
          // Storage-class import flags start as false for a new federated repository
          .setImportStorageClassNotMatch(false).setImportApprovalPending(false);

      br.setStateInfo(si);

      BackupRepositoryStats stats = new BackupRepositoryStats().setCapacity(0L).setFreeSpace(0L).setAllocated(0L).setConsumed(0L).setBackupCount(0L)
          .setCompressionRatio(0).setDeduplicationRatio(0).setObjectLockSupported(false);

      br.setStats(stats);
    }

    MaintenanceInfo rshi = request.getMaintenanceInfo();
    fillMaintenanceInfo(rshi, shi);
    br.setMaintenanceInfo(shi);

    // Called after all desired values and maintenance info are set, and before the record is
    // saved.
    br.applyEditChanges();

    br = gr.save(br);
    gr.save(br.getMaintenanceInfo());
    gr.save(br.getStateInfo());

    return br;
  }

  private void fillMaintenanceInfo(MaintenanceInfo rshi, BackupRepositoryMaintenanceInfo shi) {
    // Without this license, the verification schedule is stored as disabled with a null schedule,
    // whatever the request asks.
    boolean canVerify = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_VERIFY_BACKUP, false);

    // update time stamps only in case if details of the schedule have been modified or schedule is turned off
    Schedule newSchedule = rshi.getSelfHealSchedule();
    Schedule oldSchedule = shi.getSelfHealScheduleDesired();
    // Counts as changed when the requested enable flag differs from the stored desired flag, or
    // when a stored schedule exists and differs from the requested one. A null stored flag always
    // counts as changed.
    boolean isSelfHealScheduleChanged =
        !Boolean.valueOf(rshi.isUseSelfHealSchedule()).equals(shi.getUseSelfHealScheduleDesired()) || (oldSchedule != null && !oldSchedule.equals(newSchedule));
    // Equivalent to no stored schedule or a changed one. The timestamp becomes now when enabled,
    // otherwise null.
    if ((oldSchedule != null && isSelfHealScheduleChanged) || oldSchedule == null) {
      shi.setLastUpdatedScheduledSelfHeal(rshi.isUseSelfHealSchedule() ? DatetimeUtils.getCurrentDatetime() : null);
    }

    newSchedule = rshi.getVerificationSchedule();
    oldSchedule = shi.getVerificationScheduleDesired();
    boolean isVerificationScheduleChanged = !Boolean.valueOf(rshi.isUseVerificationSchedule()).equals(shi.getUseVerificationScheduleDesired())
        || (oldSchedule != null && !oldSchedule.equals(newSchedule));
    if ((oldSchedule != null && isVerificationScheduleChanged) || oldSchedule == null) {
      shi.setLastUpdatedVerificationSchedule(rshi.isUseVerificationSchedule() ? DatetimeUtils.getCurrentDatetime() : null);
    }

    newSchedule = rshi.getConsolidationSchedule();
    oldSchedule = shi.getConsolidationScheduleDesired();
    boolean isConsolidationScheduleChanged =
        !Boolean.valueOf(rshi.isUseConsolidationSchedule()).equals(shi.getUseConsolidationScheduleDesired()) || (oldSchedule != null && !oldSchedule.equals(newSchedule));
    if ((oldSchedule != null && isConsolidationScheduleChanged) || oldSchedule == null) {
      shi.setLastUpdatedScheduledConsolidation(rshi.isUseConsolidationSchedule() ? DatetimeUtils.getCurrentDatetime() : null);
    }

    newSchedule = rshi.getDetachSchedule();
    oldSchedule = shi.getDetachScheduleDesired();
    // Detach has no last-updated timestamp; a change only resets its last run attempt further
    // down.
    boolean isDetachScheduleChanged =
        !Boolean.valueOf(rshi.isUseDetachSchedule()).equals(shi.getUseDetachScheduleDesired()) || (oldSchedule != null && !oldSchedule.equals(newSchedule));

    // Attach uses the same enable flag as detach; its run attempt is reset separately.
    newSchedule = rshi.getAttachSchedule();
    oldSchedule = shi.getAttachScheduleDesired();
    boolean isAttachScheduleChanged =
        !Boolean.valueOf(rshi.isUseDetachSchedule()).equals(shi.getUseDetachScheduleDesired()) || (oldSchedule != null && !oldSchedule.equals(newSchedule));

    // Change flags are computed above before these setters overwrite the desired values; the other
    // way round, every schedule would look unchanged. Each schedule is stored only when enabled.
    shi.setSelfHealDesired(rshi.isSelfHeal()).setUseSelfHealScheduleDesired(rshi.isUseSelfHealSchedule())
        .setSelfHealScheduleDesired(rshi.isUseSelfHealSchedule() ? rshi.getSelfHealSchedule() : null)
        .setSelfHealOverrideJobsDesired(rshi.isSelfHealOverrideJobs())
        .setUseVerificationScheduleDesired(canVerify && rshi.isUseVerificationSchedule())
        .setVerificationScheduleDesired(canVerify && rshi.isUseVerificationSchedule() ? rshi.getVerificationSchedule() : null)
        .setVerificationOverrideJobsDesired(rshi.isVerificationOverrideJobs()).setUseConsolidationScheduleDesired(rshi.isUseConsolidationSchedule())
        .setConsolidationScheduleDesired(rshi.isUseConsolidationSchedule() ? rshi.getConsolidationSchedule() : null)
        .setConsolidationOverrideJobsDesired(rshi.isConsolidationOverrideJobs()).setUseDetachScheduleDesired(rshi.isUseDetachSchedule())
        .setDetachScheduleDesired(rshi.isUseDetachSchedule() ? rshi.getDetachSchedule() : null)
        .setAttachScheduleDesired(rshi.isUseDetachSchedule() ? rshi.getAttachSchedule() : null)
        .setDeleteAndRecreateOnAttachDesired(rshi.isDeleteAndRecreateOnAttach());

    // Each changed schedule loses its last run attempt, so it starts fresh under the new settings.
    if (isSelfHealScheduleChanged) {
      shi.setLastScheduledSelfHealRunAttempt(null);
    }
    if (isVerificationScheduleChanged) {
      shi.setLastScheduledVerificationRunAttempt(null);
    }
    if (isConsolidationScheduleChanged) {
      shi.setLastScheduledConsolidationRunAttempt(null);
    }
    if (isDetachScheduleChanged) {
      shi.setLastScheduledDetachRunAttempt(null);
    }
    if (isAttachScheduleChanged) {
      shi.setLastScheduledAttachRunAttempt(null);
    }
  }

  /**
   * Lock federated repository member. This operation is only for global lock (LOCKED) or unlock (NONE). Does not take other state.
   *
   * @param br       the Federated repository member
   * @param locked   true - lock, false - unlock
   * @param reason      the reason type
   * @throws BackupServiceException
   */
  public void lockFederatedRepositoryMember(BackupRepository br, boolean locked, StateInfo.FEDERATED_REPOSITORY_STATE_REASON reason) throws BackupServiceException {
    // Takes an exclusive lock, sets LOCKED with the reason or NONE with no reason, and updates the
    // master tenant's copy for allocated repositories. Any failure is logged and wrapped, and the
    // lock is always released.
    LockContainer lock = null;
    try {
      lock = lockBackupRepositoryOnlyExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.federated.lock.member")), true,
          LockingConstants.LOCK_REASON.LOCK_FEDERATED_REPOSITORY_MEMBER);

      UpdateRepositoryStateRequest repositoryStateRequest =
          new UpdateRepositoryStateRequest(br, locked ? StateInfo.FEDERATED_REPOSITORY_STATE.LOCKED : StateInfo.FEDERATED_REPOSITORY_STATE.NONE, locked ? reason : null);
      repositoryService.updateRepositoryState(repositoryStateRequest);

      // For allocated repository, need to also update repository state at master tenant
      if (br.isAllocatedRepository()) {
        repositoryService.updateMasterRepositoryState(br.getMasterTenantVid(), repositoryStateRequest);
      }

      alerter.l7info(Options.prefixedBy(br), "services.backup.federated.operation.lock.member.success", br.getName());
    } catch (Throwable e) {
      alerter.l7info(Options.prefixedBy(br), "services.backup.federated.operation.lock.member.fail", br.getName());
      throw new BackupServiceException(e);

    } finally {
      // The lock is null when acquiring it failed, and then there is nothing to release.
      if (lock != null) {
        lockService.unlock(lock);
      }
    }
  }
}
