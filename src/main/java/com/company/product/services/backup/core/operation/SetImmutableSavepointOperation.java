/*
 * Applies an object-lock retention time to a savepoint in the repository that actually stores it,
 * then records that time on the savepoint and on its preceding chain. run validates the request
 * and takes the retention timestamp either from the source savepoint's date or from repository
 * time plus the requested minutes. It locks child savepoints first and the given savepoint last.
 * Child points come from the savepoint metadata of the integration registered for the object's
 * hvType when that yields a list; otherwise they come from the object's child list, using each
 * child's last savepoint. A failure in run raises a not-applied alarm and is rethrown wrapped.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.core.event.SavepointImmutabilityNotAppliedAlarm;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.utils.DatetimeUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SetImmutableSavepointOperation")
public class SetImmutableSavepointOperation extends AbstractRepositoryOperation {

  /**
   * Upper bound in days, converted with DatetimeUtils.toMinutes wherever it is compared with or
   * reported against the requested minutes.
   */
  private final static int MAX_SAVEPOINT_OBJECT_LOCK_DAY = 1000;

  @Autowired
  private IntegrationLocatorService integrationLocatorService;

  public void run(final SetImmutableSavepointRequest request) throws BackupServiceException {
    BackupObject backupObject = request.getBackupObject();
    Savepoint savepoint = request.getSavepoint();
    Integer immutableMinutes = request.getImmutableMinutes();
    DateTime sourceSavepointImmutableDate = request.getSourceSavepointImmutableDate();
    BackupRepository backupRepository = null;
    try {
      // For a federated repository the lock target is the member that holds the savepoint, looked
      // up by the savepoint's actual repository id; the support and attach checks below apply to
      // that member.
      backupRepository = gr.reattach(backupObject.getRepository());
      if (backupRepository.isFederatedRepository()) {
        backupRepository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
      }

      // The minute range is checked only when no source date is given, because with a source date
      // immutableMinutes is not used at all.
      if (sourceSavepointImmutableDate == null && (immutableMinutes <= 0 || immutableMinutes > DatetimeUtils.toMinutes(MAX_SAVEPOINT_OBJECT_LOCK_DAY))) {
        throw new BackupServiceException(Lang.get("services.backup.bo.lock.time.invalid", DatetimeUtils.toMinutes(MAX_SAVEPOINT_OBJECT_LOCK_DAY), immutableMinutes));
      }

      if (!backupRepository.isImmutableObjectLockSupported()) {
        throw new BackupServiceException(Lang.get("services.backup.bo.lock.not.supported", backupRepository.getName()));
      }

      if (!backupRepository.getStateInfo().getAttached()) {
        throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
      }

      // With repository time 10:00 and 60 minutes, the timestamp is the millis of 11:00; a source
      // date is used unchanged, so a copied lock keeps the source's expiry.
      long retentionTime = sourceSavepointImmutableDate == null
          ? getObjectLockRetentionTimestamp(backupRepository, immutableMinutes)
          : sourceSavepointImmutableDate.getMillis();

      // Children are locked before the savepoint itself, and a failure on any child propagates, so
      // the savepoint is then never locked.
      setImmutableLockToChildSavepoint(backupObject, savepoint, backupRepository, retentionTime);

      setImmutableLockSavepointObject(backupRepository, backupObject, savepoint, retentionTime);
    } catch (Throwable t) {
      // backupRepository is still null here if the first reattach failed, which is why the alarm
      // accepts a null repository.
      raiseNotAppliedAlarm(backupRepository, backupObject, savepoint, t);
      throw new BackupServiceException(t);
    }
  }

  /**
   * Errors while raising the alarm are only logged, so callers of run always see the original
   * failure rather than the alarm's.
   */
  private void raiseNotAppliedAlarm(@N BackupRepository br, BackupObject bo, Savepoint sp, Throwable t) {
    try {
      alerter.alarmError(EventConstants.SOURCE.BACKUP, new SavepointImmutabilityNotAppliedAlarm(br, bo, sp, t));
    } catch (Throwable alarmFailure) {
      alerter.error(alarmFailure);
    }
  }

  private void setImmutableLockToChildSavepoint(
      BackupObject backupObject,
      Savepoint savepoint,
      BackupRepository backupRepository,
      long retentionTime) throws Exception {
    ChildPoints childPoints = getChildPoints(backupObject, savepoint);
    if (childPoints.backupObjectUuids.isEmpty()) {
      return;
    }

    // Child objects are looked up in the parent's own repository, not in the member resolved in
    // run; the storage for each child is chosen later by getChildStorage.
    BackupRepository childRepository = gr.reattach(backupObject.getRepository());

    for (String boUuid : childPoints.backupObjectUuids) {
      BackupObject childBackupObject = backupObjectService.getBoByUuidAndRepository(boUuid, childRepository);
      if (childBackupObject == null) {
        // A missing child is reported only when its UUID came from savepoint metadata; entries
        // from the object's child list are skipped silently.
        if (childPoints.fromPointMetadata) {
          alerter.l7warn("services.backup.bo.lock.child.not.found", boUuid, backupObject.getName(), childRepository.getName());
        }
        continue;
      }

      Savepoint childSavepoint = childPoints.fromPointMetadata
          ? getNamedChildSavepoint(childBackupObject, childPoints.savepointUuids)
          : getLastSavepoint(childBackupObject);
      if (childSavepoint == null) {
        alerter.l7warn("services.backup.bo.lock.child.sp.not.found", childBackupObject.getName(), backupObject.getName());
        continue;
      }

      BackupRepository childStorage = getChildStorage(childRepository, backupRepository, childSavepoint);
      if (childStorage == null) {
        alerter.l7warn(
            "services.backup.bo.lock.child.member.unavailable",
            childBackupObject.getName(),
            backupObject.getName(),
            childSavepoint.getActualRepositoryId());
        continue;
      }
      setImmutableLockSavepointObject(childStorage, childBackupObject, childSavepoint, retentionTime);
    }
  }

  /**
   * Metadata is used only when an integration exists for the hvType and returns a non-null child
   * list. A null savepoint UUID list becomes empty, so every named child lookup then finds nothing
   * and is warned about. The fallback uses the passed object when reattach returns null.
   */
  private ChildPoints getChildPoints(BackupObject backupObject, Savepoint savepoint) {
    IntegrationHolder<SavepointProcessingIntegration> integrations = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class);
    if (integrations.exists(backupObject.getHvType())) {
      SavepointProcessingIntegration integration = integrations.get(backupObject.getHvType());
      Savepoint localSavepoint = gr.reattach(savepoint);
      List<String> backupObjectUuids = withoutBlanks(integration.getChildBackupObjectUuidsFromSavepoint(localSavepoint));
      if (backupObjectUuids != null) {
        List<String> savepointUuids = withoutBlanks(integration.getChildSavepointUuidsFromSavepoint(localSavepoint));
        return new ChildPoints(true, backupObjectUuids, savepointUuids == null ? List.of() : savepointUuids);
      }
    }

    BackupObject localBackupObject = gr.reattach(backupObject);
    return new ChildPoints(false,
        (localBackupObject == null ? backupObject : localBackupObject).getChildBackupObjectUuidList(), List.of());
  }

  private Savepoint getNamedChildSavepoint(BackupObject childBackupObject, List<String> savepointUuids) throws Exception {
    return gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> T execute() throws Exception {
        // Among savepoints whose UUID is named, excluding federated-invalid and pending-removal
        // ones, this picks the latest created, breaking ties by id; nulls sort first, so any
        // non-null value wins. Created times equal with ids 5 and 7 gives 7.
        return (T) backupObjectService.getSavepoints(childBackupObject).stream()
            .filter(sp -> savepointUuids.contains(sp.getUuid()))
            .filter(sp -> !sp.getCheckState().isFederatedRepositoryInvalidState())
            .filter(sp -> !sp.isPendingRemoval())
            .max(Comparator.comparing(Savepoint::getCreated, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(Savepoint::getId, Comparator.nullsFirst(Comparator.naturalOrder())))
            .orElse(null);
      }
    });
  }

  /**
   * A non-federated child repository always resolves to run's target repository. For a federated
   * one, the member is looked up by the savepoint's actual repository id; if that is the target
   * itself, it is reused without rechecking. Any other member must support object lock and be
   * attached; otherwise null is returned and the caller warns and skips the child.
   */
  private @N BackupRepository getChildStorage(BackupRepository childRepository,
                                              BackupRepository backupRepository,
                                              Savepoint childSavepoint) {
    if (!childRepository.isFederatedRepository()) {
      return backupRepository;
    }

    Long memberId = childSavepoint.getActualRepositoryId();
    if (memberId == null) {
      return null;
    }

    if (memberId.equals(backupRepository.getId())) {
      return backupRepository;
    }

    BackupRepository member = gr.get(BackupRepository.class, memberId);
    if (member != null
        && member.isImmutableObjectLockSupported()
        && member.getStateInfo() != null
        && Boolean.TRUE.equals(member.getStateInfo().getAttached())) {
      return member;
    }
    return null;
  }

  /**
   * Null is kept as null so getChildPoints can tell "no list from the integration" apart from an
   * empty list.
   */
  private static List<String> withoutBlanks(@N List<String> uuids) {
    return uuids == null
        ? null
        : uuids.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
  }

  /**
   * fromPointMetadata records how the children were found, which decides both how a child
   * savepoint is chosen and whether a missing child is warned about.
   */
  private static final class ChildPoints {

    private final boolean fromPointMetadata;
    private final List<String> backupObjectUuids;
    private final List<String> savepointUuids;

    private ChildPoints(boolean fromPointMetadata, List<String> backupObjectUuids, List<String> savepointUuids) {
      this.fromPointMetadata = fromPointMetadata;
      this.backupObjectUuids = backupObjectUuids;
      this.savepointUuids = savepointUuids;
    }
  }

  private Savepoint getLastSavepoint(BackupObject backupObject) throws Exception {
    return gr.readAndReturn(new ExecuteAndReturnClosure() {
      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        BackupObject localBackupObject = gr.reattach(backupObject);
        return (T) localBackupObject.getLastSavepoint();
      }
    });
  }

  /**
   * Set immutable lock to savepoint object
   */
  private void setImmutableLockSavepointObject(BackupRepository backupRepository,
                                               BackupObject backupObject,
                                               Savepoint savepoint, long retentionTime) throws BackupServiceException {
    LockContainer lock = null;
    try {
      //lock backup object as shared on the target repository member
      lock = lockSharedOnMember(backupObject, backupRepository, savepoint,
          toLockOwner(Lang.get("services.backup.repo.lock.sp.lock.object")), LockingConstants.LOCK_REASON.LOCK_SAVEPOINT);

      // These are reattached only after the shared lock is held, and the reattached copies are
      // what the repository call receives.
      backupObject = gr.reattach(backupObject);
      savepoint = gr.reattach(savepoint);
      backupRepository = gr.reattach(backupRepository);

      RepositoryCallResponse repositoryResponse =
          backupDiscoveryService.setImmutableLockSavepointObject(backupRepository, backupObject, savepoint, retentionTime);

      // The retention time is stored only on an OK result; any other result leaves stored dates
      // unchanged and raises no error.
      if (repositoryResponse.getResult() == REPOSITORY_RESULT.OK) {
        //save savepoint retention time
        updateRetentionTime(backupObject, savepoint, retentionTime);
      }
    } catch (Throwable t) {
      throw new BackupServiceException(t);
    } finally {
      lockService.unlock(lock);
    }
  }

  /**
   * Errors here are only logged, so a lock already applied on the repository is not reported as
   * failed because of bookkeeping.
   */
  private void updateRetentionTime(BackupObject backupObject, Savepoint savepoint, long retentionTime) {
    try {
      // Save retention time on the savepoint and on its preceding chain back to the full savepoint
      DateTime immutableExpiredDate = new DateTime(retentionTime);
      gr.write(() -> {
        Savepoint sp = gr.reattach(savepoint);
        // The stored date only ever moves later: an existing 12:00 with a new 11:00 stays at
        // 12:00.
        if (sp.getImmutableExpired() == null || sp.getImmutableExpired().isBefore(immutableExpiredDate)) {
          sp.setImmutableExpired(immutableExpiredDate);
          gr.save(sp);
        }

        // For a non-full savepoint, entries before it in the list from getSavepoints, with
        // migration-state ones removed, are walked toward index 0. Entries on another member are
        // skipped, while a null actual repository id counts as the same member. The walk stops at
        // the first full savepoint on that member; the return exits only this write block. With
        // [F, I1, I2] and I2 locked, I1 and then F are updated.
        if (savepoint.getType() != Savepoint.TYPE.FULL) {
          List<Savepoint> spList = backupObjectService.getSavepoints(backupObject);
          spList.removeIf(Savepoint::isMigrationState);
          int lockedIndex = indexOf(spList, savepoint);
          // An index of -1 (not in the list) or 0 (nothing before it) means there is no chain to
          // update.
          if (lockedIndex > 0) {
            int firstChainIndex = lockedIndex - 1;
            for (int i = firstChainIndex; i >= 0; i--) {
              Savepoint chainSp = gr.reattach(spList.get(i));
              if (chainSp.getActualRepositoryId() == null || chainSp.getActualRepositoryId().equals(savepoint.getActualRepositoryId())) {
                if (chainSp.getImmutableExpired() == null || chainSp.getImmutableExpired().isBefore(immutableExpiredDate)) {
                  chainSp.setImmutableExpired(immutableExpiredDate);
                  gr.save(chainSp);
                }

                if (chainSp.getType() == Savepoint.TYPE.FULL) {
                  return;
                }
              }
            }
          }
        }
      });
    } catch (Exception e) {
      alerter.error(e);
    }
  }

  /**
   * Matches by id rather than by object equality, since list entries and the passed savepoint may
   * be different instances.
   */
  private static int indexOf(List<Savepoint> savepoints, Savepoint savepoint) {
    for (int i = 0; i < savepoints.size(); i++) {
      if (Objects.equals(savepoints.get(i).getId(), savepoint.getId())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Get repository time and calculate retention time
   */
  private long getObjectLockRetentionTimestamp(BackupRepository br, Integer immutableMinutes) throws BackupServiceException {
    try {
      // The base is the repository's clock, not local time, so the retention period counts from
      // the repository's own time.
      DateTime repositoryTime = repositoryService.getRepositoryTime(br);
      // calculate retention time for backup object locking
      repositoryTime = repositoryTime.plusMinutes(immutableMinutes);
      alerter.l7info("services.backup.bo.lock.retention.time", repositoryTime,
          repositoryTime.getMillis(), immutableMinutes, DatetimeUtils.toDays(immutableMinutes));
      return repositoryTime.getMillis();
    } catch (Throwable t) {
      throw new BackupServiceException(t);
    }
  }

}
