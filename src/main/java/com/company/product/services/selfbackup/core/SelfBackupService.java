/*
 * Coordinates the system's own configuration backup: it runs backup, stop, restore and retention
 * jobs, keeps the list of repositories that receive these backups, and saves the settings that
 * drive them. Each of the four job entry points runs its operation either inline or as a queued
 * task under the system account; a queued task reports its outcome through the request's success
 * or failure callbacks rather than by throwing. The current job status lives in one static state
 * object behind a lock, so every instance reads and writes the same status. Saving settings first
 * rewrites the repository mappings and options inside one write block, then reloads the schedule
 * and queues a retention run.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.call.ApplyRetentionPolicyRequest;
import com.company.product.services.selfbackup.core.call.ApplySettingsRequest;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.call.StartRestoreSystemRequest;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.core.model.SelfBackupTarget;
import com.company.product.services.selfbackup.core.operation.ApplyRetentionPolicyOperation;
import com.company.product.services.selfbackup.core.operation.ReloadBackupSystemScheduleOperation;
import com.company.product.services.selfbackup.core.operation.RunBackupSystemOperation;
import com.company.product.services.selfbackup.core.operation.RunRestoreSystemOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SelfBackupService {

  /**
   * The four operation beans do the real work; this service only chooses sync or async execution
   * and wraps failures in SelfBackupServiceException.
   */
  @Autowired private RunBackupSystemOperation runBackupSystemOperation;
  @Autowired private RunRestoreSystemOperation runRestoreSystemOperation;
  @Autowired private ApplyRetentionPolicyOperation applyRetentionPolicyOperation;
  @Autowired private ReloadBackupSystemScheduleOperation reloadBackupSystemScheduleOperation;

  @Autowired protected BackupService backupService;
  @Autowired private TaskExecutorService taskExecutorService;

  @Autowired private GenericResolver gr;
  @Autowired private SystemFormatsResolver systemFormatsResolver;
  @Autowired private TimezoneManagementService timezoneManagementService;
  @Autowired private ScheduleCalculationService scheduleCalculationService;
  @Autowired protected LicensingService licensingService;

  @Autowired
  @Qualifier("AlerterSelfBackup")
  private Alerter alerter;

  /**
   * Passed to the schedule calculation in hasScheduleConflicts as the estimation window, in
   * minutes, for deciding whether two schedules collide.
   */
  private static final int MAX_ESTIMATION_WITHIN_MINUTES = 2;

  /**
   * Static, so all instances and callers share one status; every read or write goes through
   * STATE_LOCK, and readers get a copy from getStateCopy.
   */
  private static final SelfBackupState SELF_BACKUP_STATE = new SelfBackupState();

  private static final Object STATE_LOCK = new Object();

  /**
   * Returns null in async mode because the result is only known once the queued task finishes; in
   * sync mode it returns the operation's final state, which checkAndRunSelfBackup compares with
   * SUCCEEDED.
   */
  public SelfBackupState.STATE startBackupSystem(final StartBackupSystemRequest request)
      throws SelfBackupServiceException {
    try {

      if (request.isAsync()) {
        enqueue(
            "selfbackup.start.backup.system.task",
            factory -> {
              // The task catches everything and hands it to request.failure, so a failed queued
              // run never reaches the outer catch, which only sees enqueue errors or sync-mode
              // failures.
              try {
                runBackupSystemOperation.run(request);
                request.success();
              } catch (Throwable t) {
                request.failure(t);
              }
            });
        return null;
      } else {
        return runBackupSystemOperation.run(request);
      }

    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Follows the same sync-or-queue pattern as startBackupSystem but produces no state value.
   */
  public void stopBackupSystem(final StopBackupSystemRequest request)
      throws SelfBackupServiceException {
    try {
      if (request.isAsync()) {
        enqueue(
            "selfbackup.stop.backup.system.task",
            factory -> {
              try {
                runBackupSystemOperation.stop(request);
                request.success();
              } catch (Throwable t) {
                request.failure(t);
              }
            });
      } else {
        runBackupSystemOperation.stop(request);
      }

    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Restore is queued under its own task name; sync callers see operation failures as
   * SelfBackupServiceException.
   */
  public void startRestoreSystem(final StartRestoreSystemRequest request)
      throws SelfBackupServiceException {
    try {
      if (request.isAsync()) {
        enqueue(
            "selfbackup.restore.system.task",
            factory -> {
              try {
                runRestoreSystemOperation.run(request);
                request.success();
              } catch (Throwable t) {
                request.failure(t);
              }
            });
      } else {
        runRestoreSystemOperation.run(request);
      }

    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Also called from applyOptions with an async request after settings change.
   */
  public void applyRetentionPolicy(ApplyRetentionPolicyRequest request)
      throws SelfBackupServiceException {
    try {
      if (request.isAsync()) {
        enqueue(
            "selfbackup.restore.apply.retention.policy.task",
            factory -> {
              try {
                applyRetentionPolicyOperation.run(request);
                request.success();
              } catch (Throwable t) {
                request.failure(t);
              }
            });
      } else {
        applyRetentionPolicyOperation.run(request);
      }

    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Any exception while parsing the JSON metadata or reading its flag is swallowed, so unreadable
   * metadata counts as unencrypted, just like a null metadata string.
   */
  public boolean isEncrypted(Savepoint sp) {
    String metadataString = sp.getMetadata();
    boolean isEncrypted = false;
    if (metadataString != null) {
      SelfBackupMetadata metadata;
      try {
        metadata =
            SerializationUtils.getSharedGsonInstance()
                .fromJson(metadataString, SelfBackupMetadata.class);
        isEncrypted = metadata.isEncrypted();
      } catch (Throwable t) {
        // suppressed
      }
    }
    return isEncrypted;
  }

  /**
   * The checked backup-service exception is rethrown unchecked so callers can use this as a plain
   * boolean test.
   */
  public boolean hasSelfBackups() {
    try {
      long count = backupService.getSelfBackupCount();
      return count > 0;
    } catch (BackupServiceException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Copying under the lock gives the caller a consistent snapshot that later updateState calls
   * cannot change.
   */
  public SelfBackupState getStateCopy() {
    SelfBackupState state;
    synchronized (STATE_LOCK) {
      state = new SelfBackupState(SELF_BACKUP_STATE);
    }
    return state;
  }

  /**
   * Only a finished job (terminal state) is cleared to ABSENT; a running job is left untouched so
   * its progress stays visible.
   */
  public void dismissState() {
    synchronized (STATE_LOCK) {
      if (SELF_BACKUP_STATE.getState().isTerminal()) {
        updateState(SelfBackupState.STATE.ABSENT, null, null, null);
      }
    }
  }

  /**
   * All four fields are set together under the lock, so readers never see a new state paired with
   * an old mode or failure reason; passing null clears mode, reason and listener.
   */
  public void updateState(
      SelfBackupState.STATE state,
      @N SelfBackupState.MODE mode,
      @N String failureReason,
      @N ProgressListener progressListener) {
    synchronized (STATE_LOCK) {
      SELF_BACKUP_STATE
          .setState(state)
          .setMode(mode)
          .setFailureReason(failureReason)
          .setProgressListener(progressListener);
    }
  }

  /**
   * Does nothing when the repository is already covered, either by all-repositories mode or by an
   * existing target row; the info alert fires only when doAddMapping actually saved a new target.
   */
  @Transactional(rollbackFor = Throwable.class)
  public void addMapping(BackupRepository backupRepository) throws SelfBackupServiceException {
    try {
      if (containMapping(backupRepository)) return;
      if (doAddMapping(backupRepository)) {
        alerter.l7info("selfbackup.mapping.added", backupRepository.getName());
      }
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Logs the message before wrapping it, so a failed password check is recorded even if the caller
   * discards the exception.
   */
  public boolean isMatchedPassword(StartRestoreSystemRequest request)
      throws SelfBackupServiceException {
    try {
      return runRestoreSystemOperation.isMatchedPassword(request);
    } catch (Exception ex) {
      alerter.error(ex.getMessage());
      throw new SelfBackupServiceException(ex);
    }
  }

  /**
   * Returns false without saving when the repository cannot be reattached, is not ready, or is a
   * kind excluded by isUnsupportedSelfBackupTarget. New targets start with destroy-on-remove off
   * and equal added and updated times.
   */
  private boolean doAddMapping(BackupRepository backupRepository) throws SelfBackupServiceException {
    try {
      backupRepository = gr.reattach(backupRepository);
      if (backupRepository == null
          || backupRepository.isNotReadyForUse()
          || isUnsupportedSelfBackupTarget(backupRepository)) return false;

      SelfBackupTarget target =
          new SelfBackupTarget()
              .setDestroyBackupsOnRemove(false)
              .setRepository(backupRepository)
              .setUpdated(DatetimeUtils.getCurrentDatetime())
              .setAdded(DatetimeUtils.getCurrentDatetime());

      gr.save(target);
      return true;
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * The boolean from doAddMapping is ignored here, so skipped repositories are dropped silently
   * with no alert.
   */
  private void addMapping(List<Long> brIdList) throws SelfBackupServiceException {
    try {
      for (Long brId : brIdList) {
        BackupRepository br = gr.get(BackupRepository.class, brId);
        doAddMapping(br);
      }
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Deletes every target row whose repository attribute matches; existing backups in the
   * repository are left alone.
   */
  public void removeMapping(BackupRepository backupRepository) throws SelfBackupServiceException {
    try {
      gr.removeByAttribute(SelfBackupTarget.class, null, "repository", backupRepository);
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Called when switching to all-repositories mode, where explicit target rows are no longer
   * consulted.
   */
  private void removeAllMappings() throws SelfBackupServiceException {
    try {
      gr.removeByAttribute(SelfBackupTarget.class, null);
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  private void removeMappingAndSavepoints(List<Long> brIdList) throws SelfBackupServiceException {
    try {
      for (Long brId : brIdList) {
        removeMappingAndSavepoints(brId);
      }
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Only the first target found for the repository is checked. When its destroy-on-remove flag is
   * set, the first self-backup object in that repository is removed by a silent async request with
   * destroy enabled; the mapping row is removed either way.
   */
  private void removeMappingAndSavepoints(Long brId) throws SelfBackupServiceException {
    try {

      BackupRepository br = gr.get(BackupRepository.class, brId);

      List<SelfBackupTarget> targets =
          gr.getMultipleByAttribute(SelfBackupTarget.class, null, "repository", br);
      if (targets.isEmpty()) return;

      SelfBackupTarget target = targets.get(0);
      if (target.getDestroyBackupsOnRemove()) {
        List<BackupObject> boList = backupService.getSelfBackupObject(br);
        if (!boList.isEmpty()) {
          final RemoveBackupObjectRequest request =
              new RemoveBackupObjectRequest(
                      BackupObject.REMOVE_ACTION.SELF_BACKUP)
                  .setBo(boList.get(0))
                  .setDestroy(true);
          request.setAsync(true);
          request.setSilent(true);
          backupService.removeBackupObject(request);
        }
      }
      removeMapping(br);

    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Syncs stored targets with the requested id list by difference. For example, existing [1, 2]
   * and requested [2, 3] give addIds [3] and removeIds [1]; repository 2 is untouched. Removal
   * goes through removeMappingAndSavepoints, so a removed target may also have its backups
   * destroyed.
   */
  @Transactional(rollbackFor = Throwable.class)
  public void setMappings(List<Long> brIdList) throws SelfBackupServiceException {
    try {

      List<Long> removeIds = new ArrayList<>();
      List<Long> addIds = new ArrayList<>();

      List<SelfBackupTarget> existingList = gr.getAll(SelfBackupTarget.class);
      List<Long> existingBrIds =
          existingList.stream()
              .map(target -> target.getRepository().getId())
              .collect(Collectors.toList());

      for (Long brId : brIdList) {
        if (!existingBrIds.contains(brId)) addIds.add(brId);
      }

      for (Long brId : existingBrIds) {
        if (!brIdList.contains(brId)) removeIds.add(brId);
      }

      // Additions run before removals; both run inside this transaction and roll back on any
      // Throwable.
      addMapping(addIds);
      removeMappingAndSavepoints(removeIds);

    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Settings are saved before applyOptions, because the schedule reload reads the options record
   * that saveSettings just wrote.
   */
  public void applySettings(ApplySettingsRequest request) throws SelfBackupServiceException {
    try {
      saveSettings(
          request.isAllRepositories(),
          request.getRepositoryIds(),
          request.getRetention(),
          request.getSchedule(),
          request.getEncryptionPasswordId(),
          request.isIncludeFileIndexingData());

      applyOptions();

      alerter.l7info("selfbackup.settings.applied", request);
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  private void saveSettings(
      final boolean allRepositories,
      final List<Long> repositoryIds,
      final int retention,
      final String schedule,
      @N final Long encryptionPasswordId,
      final boolean includeFileIndexingData)
      throws SelfBackupServiceException {
    try {
      // Mapping changes and the options update run in one write block, so either all of them are
      // stored or none.
      gr.write(
          () -> {
            if (allRepositories) {
              removeAllMappings();
            } else {
              setMappings(repositoryIds);
            }

            SelfBackupOptions sbOptions = getSelfBackupOptions();

            Schedule newSchedule = ScheduleUtils.fromDailyScheduleString(schedule);
            Schedule oldSchedule = ScheduleUtils.fromDailyScheduleString(sbOptions.getSchedule());

            // A change only counts when an old schedule existed. For example, a daily run moved
            // from 02:00 to 03:00 counts as changed, while a first-time schedule with no old value
            // does not.
            boolean isScheduleChanged = oldSchedule != null && !oldSchedule.equals(newSchedule);

            sbOptions
                .setAllRepositories(allRepositories)
                .setSchedule(schedule)
                .setRetention(retention)
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setIncludeFileIndexingData(includeFileIndexingData)
                .setEncryptionPasswordId(encryptionPasswordId);

            // Clearing the last attempt makes the new schedule start fresh rather than measuring
            // from a run made under the old timing.
            if (isScheduleChanged) sbOptions.setLastScheduledRunAttempt(null);
            gr.save(sbOptions);
          });
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * The retention request is queued, so this returns without waiting; a failure to queue is only
   * logged, leaving the saved settings and reloaded schedule in place.
   */
  private void applyOptions() {
    reloadBackupSystemScheduleOperation.run(getSelfBackupOptions());

    try {
      ApplyRetentionPolicyRequest applyRequest = new ApplyRetentionPolicyRequest(null);
      applyRequest.setAsync(true);
      applyRetentionPolicy(applyRequest);
    } catch (SelfBackupServiceException e) {
      alerter.error(e);
    }
  }

  /**
   * Reattaches first so the change is made on a managed entity, then stamps updated with the
   * current time.
   */
  @Transactional(rollbackFor = Throwable.class)
  public void setDestroyBackupsOnRemove(SelfBackupTarget target, boolean isDestroy)
      throws SelfBackupServiceException {
    try {
      target = gr.reattach(target);
      target.setDestroyBackupsOnRemove(isDestroy).setUpdated(DatetimeUtils.getCurrentDatetime());
      gr.save(target);
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * True in all-repositories mode regardless of the repository, otherwise only if a target row
   * points at it.
   */
  public boolean containMapping(BackupRepository backupRepository) throws SelfBackupServiceException {
    SelfBackupOptions sbOptions = getSelfBackupOptions();
    return (sbOptions.getAllRepositories() || isBackupTarget(backupRepository));
  }

  public boolean isBackupTarget(BackupRepository br) throws SelfBackupServiceException {
    try {
      int targetSize = gr.getInstanceCount(SelfBackupTarget.class, null, "repository", br);
      return (targetSize > 0);
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  /**
   * Treats the first stored options record as the active one; returns null when none exists.
   */
  public SelfBackupOptions getSelfBackupOptions() {
    List<SelfBackupOptions> options = gr.getAll(SelfBackupOptions.class);

    if (options.size() == 0) return null;
    return options.get(0);
  }

  /**
   * The GT criterion is strict, so options updated exactly at lastUpdated are not returned; null
   * means nothing changed after that time.
   */
  public SelfBackupOptions getSelfBackupOptionsByUpdated(DateTime lastUpdated) {
    List<FilterCriterion> cris = new ArrayList<>();
    cris.add(FilterCriterion.create("updated", FilterCriterion.TYPE.GT, lastUpdated));

    List<SelfBackupOptions> options = gr.getList(SelfBackupOptions.class, Filter.create().setCriteria(cris)).getList();

    if (options.size() == 0) return null;
    return options.get(0);
  }

  /**
   * Drops repositories that are not ready, so this list holds only usable destinations for a run.
   */
  public List<BackupRepository> getSelfBackupTargets() {
    List<BackupRepository> brList = getConfiguredSelfBackupTargets();
    return brList.stream().filter(br -> br != null && !br.isNotReadyForUse()).collect(Collectors.toList());
  }

  /**
   * Unlike getSelfBackupTargets, this keeps repositories that are not ready and drops only those
   * whose create or import is pending.
   */
  public List<BackupRepository> getPresentableSelfBackupTargets() {
    return getConfiguredSelfBackupTargets().stream()
        .filter(br -> br != null && !br.isCreateOrImportPending())
        .collect(Collectors.toList());
  }

  /**
   * In all-repositories mode every supported repository is returned; otherwise the mapped
   * repositories are reattached, with nulls filtered before and after reattaching.
   */
  public List<BackupRepository> getConfiguredSelfBackupTargets() {
    SelfBackupOptions options = getSelfBackupOptions();
    if (options.getAllRepositories()) {
      return filterUnsupportedSelfBackupTargets(gr.getAll(BackupRepository.class));
    } else {
      List<SelfBackupTarget> sbTargets = gr.getAll(SelfBackupTarget.class);
      List<BackupRepository> brList =
          gr.reattach(
              sbTargets.stream()
                  .map(SelfBackupTarget::getRepository)
                  .filter(Objects::nonNull)
                  .collect(Collectors.toList()));
      return brList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }
  }

  /** Warns when targets are configured but none of them is ready for a self-backup. */
  private void warnIfEveryTargetWasSkipped() {
    // Called when no configured target is ready; an empty configured list means nothing is set up,
    // which is not worth a warning.
    List<BackupRepository> configured = getConfiguredSelfBackupTargets();
    if (configured.isEmpty()) {
      return;
    }
    alerter.l7warn("selfbackup.all.targets.skipped", CommonUtils.toNamesString(configured));
  }

  /**
   * Builds 02:00 on the current day using Joda's default zone, then pairs it with a daily schedule
   * on all days in the system's timezone, detecting the zone when the setting is
   * AUTOMATIC_DETECTION.
   */
  public Schedule getDefaultSchedule() {
    DateTime current = DatetimeUtils.getCurrentDatetime();
    DateTime dateTime =
        new DateTime(current.getYear(), current.getMonthOfYear(), current.getDayOfMonth(), 2, 0);
    Time startTimeOfDay = new Time(dateTime.getMillis());
    String defaultTimezone = systemFormatsResolver.getDefaultTimezone();
    if ("AUTOMATIC_DETECTION".equalsIgnoreCase(defaultTimezone))
      defaultTimezone = timezoneManagementService.detectTimezone();

    return Schedule.createDaily(
        null, null, startTimeOfDay, null, defaultTimezone, Integer.valueOf(ScheduleConstants.ALL_DAYS), null);
  }

  /**
   * Null entries are dropped along with unsupported ones; the input list is not modified.
   */
  public List<BackupRepository> filterUnsupportedSelfBackupTargets(List<BackupRepository> brList) {
    List<BackupRepository> list = new ArrayList<>();
    for (BackupRepository br : brList) if (br != null && !isUnsupportedSelfBackupTarget(br)) list.add(br);
    return list;
  }

  /**
   * A repository is excluded when any one of the four checks holds: the device-type check, SaaS
   * data storage, a federated repository, or a member of one.
   */
  private boolean isUnsupportedSelfBackupTarget(BackupRepository br) {
    return br.isDellEmcDevice()
        || br.getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY
        || br.isFederatedRepository()
        || br.isFederatedRepositoryMember();
  }

  /**
   * Measures the self-backup schedule from its last scheduled run attempt and uses the system's
   * first day of week. It reports no conflict when no schedule is stored or its on-value is not
   * positive, and only then asks the calculation service.
   */
  public boolean hasScheduleConflicts(Schedule target) {
    SelfBackupOptions selfBackupOptions = getSelfBackupOptions();
    String selfBackupScheduleString = selfBackupOptions.getSchedule();
    Schedule selfBackupSchedule = ScheduleUtils.fromDailyScheduleString(selfBackupScheduleString);
    ScheduleConstants.FIRST_DAY_OF_WEEK fdow =
        DtoHelperService.convertTo(
            ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
    if (selfBackupSchedule != null) {
      selfBackupSchedule.setReferenceTime(
          selfBackupOptions.getLastScheduledRunAttempt());
    }
    return selfBackupSchedule != null
        && selfBackupSchedule.getOn().intValue() > 0
        && scheduleCalculationService.hasScheduleConflicts(
            selfBackupSchedule, target, MAX_ESTIMATION_WITHIN_MINUTES, fdow);
  }

  /**
   * Returns true when there is nothing to run: no license to start, multitenancy mode, or no ready
   * targets. Otherwise it runs synchronously and returns true only if the final state is
   * SUCCEEDED; any exception is logged and gives false.
   */
  public boolean checkAndRunSelfBackup() {
    try {
      boolean selfBackupCanStart =
          licensingService.canDo(
              LicensingConstants.PROPERTY.SELF_BACKUP_CAN_START, false);
      if (!selfBackupCanStart || MultitenancyInfoService.isMultitenancyModeEnabled()) {
        return true;
      }
      List<BackupRepository> brList = getSelfBackupTargets();
      if (brList.size() <= 0) {
        warnIfEveryTargetWasSkipped();
        return true;
      }
      Long protectionPasswordId = getSelfBackupOptions().getEncryptionPasswordId();
      final StartBackupSystemRequest request =
          new StartBackupSystemRequest(brList, protectionPasswordId);
      // Forced synchronous so the caller can learn the outcome from the returned state.
      request.setAsync(false).setInitiator(AbstractRequest.INITIATOR.USER);
      return SelfBackupState.STATE.SUCCEEDED == startBackupSystem(request);
    } catch (Throwable t) {
      alerter.error(t);
    }
    return false;
  }

  /**
   * Task names are localized keys, and every queued task runs under a system account rather than
   * the calling user.
   */
  private void enqueue(String taskNameKey, TaskClosure closure) {
    taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
  }

  /**
   * The credential may be removed only if no options record uses its id as encryptionPasswordId;
   * the blocking records are returned with the check result.
   */
  public OperationCheckResponse canRemove(Credential credential) throws SelfBackupServiceException {
    try {
      List<SelfBackupOptions> dependentItems = getByCredentialId(credential.getId());
      return new OperationCheckResponse(dependentItems, null, dependentItems.isEmpty());
    } catch (Throwable t) {
      throw new SelfBackupServiceException(t);
    }
  }

  private List<SelfBackupOptions> getByCredentialId(Long id) {
    return gr.getMultipleByAttribute(SelfBackupOptions.class, null, "encryptionPasswordId", id);
  }
}
