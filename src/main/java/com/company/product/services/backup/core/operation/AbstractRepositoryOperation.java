/*
 * Provides the shared helpers that repository operations use to lock backup repositories, backup
 * objects and savepoints, and to report repository call results. handleRepositoryResponse turns a
 * RepositoryCallResponse into cleared or raised alarms, free-space warnings and user-facing
 * alerts, and builds lock-takeover offers when a repository is refused as in use. The lock helpers
 * build one list of LockRequests covering transporters, repositories, federated members, FI job
 * repair targets, backup objects and savepoints. They submit that list in a single
 * lockService.lock call, power on the transporters once every lock is granted, and unlock whatever
 * was taken if a step throws. Progress listeners push progress to a repository or object, and
 * optionally to an event, under a system run-as context.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.api.plugin.features.repository.call.RepositoryLockDetail;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.AwsEc2CloudFactory;
import com.company.product.hypervisors.physical.bmr.core.services.BareMetalRecoveryService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupObjectRefreshThrottleService;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.event.EventError154;
import com.company.product.services.backup.core.event.EventError22;
import com.company.product.services.backup.core.event.EventError250;
import com.company.product.services.backup.core.event.EventError251;
import com.company.product.services.backup.core.event.EventError283;
import com.company.product.services.backup.core.event.EventError292;
import com.company.product.services.backup.core.event.EventError293;
import com.company.product.services.backup.core.event.EventError340;
import com.company.product.services.backup.core.event.EventError370;
import com.company.product.services.backup.core.event.EventError39;
import com.company.product.services.backup.core.event.EventError458;
import com.company.product.services.backup.core.event.EventError46;
import com.company.product.services.backup.core.event.EventError47;
import com.company.product.services.backup.core.event.EventError470;
import com.company.product.services.backup.core.event.EventError48;
import com.company.product.services.backup.core.event.EventError482;
import com.company.product.services.backup.core.event.EventError489;
import com.company.product.services.backup.core.event.EventError49;
import com.company.product.services.backup.core.event.EventError492;
import com.company.product.services.backup.core.event.EventError496;
import com.company.product.services.backup.core.event.EventError50;
import com.company.product.services.backup.core.event.EventError51;
import com.company.product.services.backup.core.event.EventError52;
import com.company.product.services.backup.core.event.EventError533;
import com.company.product.services.backup.core.event.EventError83;
import com.company.product.services.backup.core.event.EventError84;
import com.company.product.services.backup.core.event.EventError95;
import com.company.product.services.backup.core.event.EventError97;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.core.model.RepositoryLockRefusal;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryStateRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryStats;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractObjectProgressReportingRequest;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.Response;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.StopAllJobVmsRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.StopBackupSystemRequest;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Subclasses reach the backup, lock, job, transporter and settings services through the autowired
 * fields below. The static semaphore is shared by every instance of every subclass.
 */
public abstract class AbstractRepositoryOperation
{
  /**
   * Qualified alerter through which every alarm, event, error log and localized log line in this
   * class is sent.
   */
  @Autowired @Qualifier("AlerterBackup") protected Alerter alerter;
  /**
   * Used to reattach detached entities, load entities by id, and run reads in a session. Most
   * methods reattach before they follow lazy associations such as the transporter, the stats or
   * the savepoints.
   */
  @Autowired protected GenericResolver gr;
  @Autowired protected BackupRepositoryService repositoryService;
  @Autowired protected LockService lockService;
  @Autowired protected OperationService operationService;
  @Autowired protected BackupDiscoveryService backupDiscoveryService;
  @Autowired protected BrandingResolver brandingResolver;
  @Autowired protected JobService jobService;
  @Autowired protected BackupObjectService backupObjectService;
  @Autowired protected VolatileObjectService volatileObjectService;
  @Autowired protected TransporterService transporterService;
  @Autowired protected TransporterHostService transporterHostService;
  @Autowired @Qualifier("SettingsService") protected SettingsService settingsService;
  @Autowired private SelfBackupService selfBackupService;
  @Autowired protected SavepointService savepointService;
  @Autowired protected BackupService backupService;
  @Autowired protected BackupObjectRefreshThrottleService backupObjectRefreshThrottleService;
  @Autowired   protected IctService ictService;
  @Autowired private BareMetalRecoveryService bareMetalRecoveryService;

  @Autowired protected BackupRepositoryService backupRepositoryService;
  private static final int TRANSPORTER_LOCK_RETRY_COUNT = 5;
  private static final int TRANSPORTER_LOCK_RETRY_DELAY = 6000;
  private static final int LOCK_RETRY_COUNT = 5; //number of retries to asynchronously lock the object
  private static final int LOCK_RETRY_DELAY = 6000; //number of miliseconds between retries
  /**
   * Threshold for shouldStopFiRepositoryMaintenance: three consecutive failures stop maintenance,
   * and two do not.
   */
  private static final int MAX_FI_REPO_MAINTENANCE_REPEATED_FAILURE = 3;
  /**
   * Permit count for FI_CONCURRENT_PARENT_SLOTS below, so at most eight holders can take a slot at
   * once.
   */
  protected static final int MAX_CONCURRENT_FI_PARENTS = 8;
  /**
   * Used by resolveJobFiConcurrency when the setting has no value; results are clamped to
   * 1..MAX_JOBFI_CONCURRENCY.
   */
  protected static final int DEFAULT_JOBFI_CONCURRENCY = 2;
  protected static final int MAX_JOBFI_CONCURRENCY = 16;
  /**
   * Static, so its permits are shared across all operations in the JVM rather than held per
   * instance.
   */
  protected static final Semaphore FI_CONCURRENT_PARENT_SLOTS = new Semaphore(MAX_CONCURRENT_FI_PARENTS);

  // Members of an FI job repository always report silently.
  protected boolean silentForFiJobMember(BackupRepository br, boolean silent) {
    // For example, silent=false on an FI job member still yields true, so alarms raised for
    // members are transient.
    return silent || br.isFiJobRepositoryMember();
  }

  // Reserves per-transporter refresh slots, only when refreshing a backup object.
  private List<Runnable> acquireRefreshSlots(LockingConstants.LOCK_REASON lockReason, List<TransporterHost> transporterHosts)
    throws BackupServiceException
  {
    // Slots are reserved only for backup object refreshes with at least one transporter. Every
    // other reason returns null, which releaseSlotsNow and deferReleaseToUnlock both treat as
    // nothing to release.
    if (lockReason == LockingConstants.LOCK_REASON.REFRESH_BACKUP_OBJECT && !CollectionUtils.isNullOrEmpty(transporterHosts))
    {
      try
      {
        // Returns the callbacks that give back the reserved slots; the caller owns them until they
        // are run or handed to a lock container.
        return backupObjectRefreshThrottleService.acquireTransporterRefreshSlots(transporterHosts);
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag before wrapping, so code further up the stack still sees
        // that the thread was interrupted.
        Thread.currentThread().interrupt();
        throw new BackupServiceException(e);
      }
    }
    return null;
  }

  private void releaseSlotsNow(List<Runnable> releases)
  {
    if (CollectionUtils.isNullOrEmpty(releases))
    {
      return;
    }
    // Releases run in the reverse order of acquisition, and each one runs even when an earlier one
    // throws.
    for (int i = releases.size() - 1; i >= 0; i--)
    {
      try
      {
        releases.get(i).run();
      }
      catch (Throwable t) // release failures are only logged
      {
        // Logged and swallowed so that one failing release cannot keep the remaining slots
        // reserved.
        alerter.error(t);
      }
    }
  }

  // The slots are released after the lock container is unlocked.
  private void deferReleaseToUnlock(LockContainer lockContainer, List<Runnable> releases)
  {
    if (CollectionUtils.isNullOrEmpty(releases))
    {
      return;
    }
    for (Runnable release : releases)
    {
      // Each release becomes an after-unlock hook, so a slot stays reserved for exactly as long as
      // the locks it was taken for.
      lockContainer.addAfterUnlockHook(release);
    }
  }

  /**
   * Carries what a preceding detach returned, plus the transporter it detached from. toAlert uses
   * this to word a REPO_IN_USE result that follows a failed detach and to offer taking the lock
   * back from that transporter.
   */
  protected record DetachOutcome(REPOSITORY_RESULT result, String previousTransporterName,
                                 String previousTransporterUuid) {}

  protected void handleRepositoryResponse(BackupRepository br, RepositoryCallResponse response,
                                          boolean skipInconsistentAlarm,
                                          boolean silent, AbstractRequest.ERROR_TARGET preferredErrorTarget)
  {
    // Passing a null outcome means a REPO_IN_USE result is always worded through the lock holder,
    // never as a lock left by a failed detach.
    handleRepositoryResponse(br, response, skipInconsistentAlarm, silent, preferredErrorTarget, null);
  }

  /**
   * @param br - repository entity
   * @param response - repository action call response
   * @param skipInconsistentAlarm - skip adding 'repository not consistent' alarm
   * @param silent - transient alarm: resolved automatically when repository checking succeeds
   * @param preferredErrorTarget - where the error should be displayed
   * @param detachOutcome - result of a preceding detach, may be null
   */
  protected void handleRepositoryResponse(BackupRepository br, RepositoryCallResponse response,
                                          boolean skipInconsistentAlarm,
                                          boolean silent, AbstractRequest.ERROR_TARGET preferredErrorTarget,
                                          DetachOutcome detachOutcome)
  {
    // Reattached so that the state info, the stats and the maintenance info can be read. Only the
    // local variable is rebound; the caller's reference is unchanged.
    br = gr.reattach(br);

    // The three pending flags are read once, up front, and only pick the alert title through
    // alertTitle.
    boolean isEdit = br.isChangePending();
    boolean isCreate = br.isCreatePending();
    boolean isImport = br.isImportPending();

    // A corrupted or missing repository that supports immutable object locks is always reported as
    // an alarm, even when the caller asked for an alert, so that the immutable-lock alarm
    // selection below applies.
    boolean canRepairRepository = canRepairRepository(br, response);
    if (!preferredErrorTarget.isAlarm() && canRepairRepository)
    {
      preferredErrorTarget = AbstractRequest.ERROR_TARGET.ALARM;
    }

    // A successful call clears every connection, path, credential and repository error alarm
    // listed here, so failures reported by earlier checks resolve themselves.
    if (response.getResult().equals(REPOSITORY_RESULT.OK))
    {
      alerter.clearAlarmsForItem(br,
        EventError46.class, EventError47.class, EventError48.class, EventError49.class, EventError50.class,
        EventError51.class, EventError52.class, EventError83.class,
        EventError283.class, EventError250.class, EventError251.class,
        EventError470.class, EventError482.class, EventError489.class, EventError496.class,
        EventError97.class, EventError292.class, EventError293.class, EventError533.class, EventError492.class);

      // This immutability alarm is cleared only when immutability is supported or desired on the
      // repository.
      if (Boolean.TRUE.equals(br.getBackupImmutabilitySupport()) || Boolean.TRUE.equals(br.getBackupImmutabilitySupportDesired()))
      {
        //repository successfully connected
        alerter.clearAlarmsForItem(br, EventError370.class);
      }
    }
    // With skipInconsistentAlarm set, the consistency alarms are neither raised nor cleared.
    if (!skipInconsistentAlarm)
    {
      if (!br.getStateInfo().getConsistent())
      {
        // if maintenance operation was interrupted then show alarm about manual repair
        // otherwise alarm about 'repository not consistent' is shown
        alerter.alarmError(EventConstants.SOURCE.BACKUP,
          br.getStateInfo().getMaintenanceInterrupted()
            ? new EventError154(br, brandingResolver).setTransient(silent)
            : new EventError84(br, br.getMaintenanceInfo().getSelfHealDesired()).setTransient(silent));
      }
      else
      {
        // A consistent repository clears the plain inconsistency alarm, the manual repair alarm
        // and one more.
        alerter.clearAlarmsForItem(br, EventError84.class, EventError154.class, EventError340.class);
      }
    }

    // Without stats, the free-space alarms are neither raised nor cleared, so an existing warning
    // stays as it was.
    BackupRepositoryStats stats = br.getStats();
    if (stats != null)
    {
      // Both thresholds are read on every call, so a changed setting takes effect at the next
      // check.
      Integer minFreeSpacePercent = settingsService.getIntegerValue("system.repository.min.free.space.percent");
      Long minFreeSpaceByte = settingsService.getLongValue("system.repository.min.free.space.byte");
      if (stats.isFreeLowerPercent(minFreeSpacePercent))
      {
        // The old warning is cleared before a new one is raised, so only one warning, carrying the
        // current threshold, remains.
        alerter.clearAlarmsForItem(br, EventError39.class);
        alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
          new EventError39(br, minFreeSpacePercent).setTransient(silent));
      }
      else
      {
        alerter.clearAlarmsForItem(br, EventError39.class);
      }
      // Same pattern as the percentage check, but against an absolute byte count; both warnings
      // can be active together.
      if (stats.isFreeLowerAbs(minFreeSpaceByte))
      {
        alerter.clearAlarmsForItem(br, EventError22.class);
        alerter.alarmWarning(EventConstants.SOURCE.BACKUP,
          new EventError22(br, minFreeSpaceByte).setTransient(silent));
      }
      else
      {
        alerter.clearAlarmsForItem(br, EventError22.class);
      }
    }
    try
    {
      // The ERROR_TARGET decides whether the result becomes an alert attached to the repository or
      // an alarm. Any target other than these two is rejected unless the call is silent.
      switch (preferredErrorTarget)
      {
        case ALERT:
        // a lock read failure always raises an alarm
        if (isLockReadFailure(response))
        {
          EventError492 alarm = lockReadFailureAlarm(br, response.getLockDetail());
          // Transient when silent, or when this is an FI job repository, so the alarm resolves
          // once a later check succeeds.
          alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm.setTransient(silent || br.isFiJobRepository()));
        }
        if (!silent)
        {
          // The alert may be null: OK, CALL_STOPPED and CALL_CANNOT_RESUME produce no text, and so
          // no alert is attached.
          Alert alert = toAlert(br, response, detachOutcome, alertTitle(isCreate, isEdit, isImport));
          if (alert != null)
          {
            repositoryService.attachAlert(br, alert);
          }
        }
        break;
        case ALARM:
        // Null for results that have no alarm, such as MAINTENANCE_IN_PROGRESS or NO_FREE_SPACE,
        // in which case nothing is raised.
        AbstractEvent alarm = getRepositoryResponseAlarm(br, response, canRepairRepository);
        if (alarm != null)
        {
          alerter.alarmError(EventConstants.SOURCE.BACKUP, alarm.setTransient(silent || br.isFiJobRepository()));
        }
        break;
        default:
        // A FeatureNotSupportedException is not caught by the RepositoryServiceException handler
        // below, so it reaches the caller.
        if (!silent)
        {
          throw new FeatureNotSupportedException("unknown error target " + preferredErrorTarget);
        }
        break;
      }
      // a lock refusal also gets an alert when lock takeover is supported
      if ((preferredErrorTarget.isAlarm() || silent) && isLockRefusal(response) && br.isLockTakeoverSupported())
      {
        repositoryService.attachAlert(br, toAlert(br, response, detachOutcome, alertTitle(isCreate, isEdit, isImport)));
      }
    }
    catch (RepositoryServiceException e)
    {
      // A failure to attach an alert is only logged, so the alarms already raised remain.
      alerter.error(e);
    }
  }

  /**
   * Checks run in a fixed order: a lock read failure first, then any result other than REPO_IN_USE
   * as plain text, then a lock left by a failed detach, and last a lock held by another party.
   */
  private Alert toAlert(BackupRepository br, RepositoryCallResponse response, DetachOutcome detachOutcome,
                        String title)
  {
    RepositoryLockDetail detail = response.getLockDetail();
    if (isLockReadFailure(response))
    {
      String text = Lang.get("services.backup.alert.repo.lock.read.failed",
        attachingTransporterName(br), lockReadReason(detail));
      return alert(BackupRepository.LOCK_TAKEOVER_OFFER.NONE, title, text);
    }
    if (REPOSITORY_RESULT.REPO_IN_USE != response.getResult())
    {
      String text = getRepositoryResponseAlertText(br, response);
      return text == null ? null : alert(BackupRepository.LOCK_TAKEOVER_OFFER.NONE, title, text);
    }
    // Computed once and shared by both takeover branches below.
    boolean takeoverPossible = br.isLockTakeoverPossible();
    if (isLockedAfterFailedDetach(response, detachOutcome) && isPreviousTransporterHolder(detail, detachOutcome))
    {
      // The previous transporter is offered only when takeover is possible and a transporter
      // change is pending; otherwise the alert only explains the lock.
      BackupRepository.LOCK_TAKEOVER_OFFER offer = takeoverPossible && br.isTransporterChangePending()
        ? BackupRepository.LOCK_TAKEOVER_OFFER.PREVIOUS_TRANSPORTER
        : BackupRepository.LOCK_TAKEOVER_OFFER.NONE;
      String text = Lang.get("services.backup.alert.repo.locked.after.failed.detach",
        detachOutcome.previousTransporterName());
      return alert(offer, title, text);
    }
    // A LOCK_HOLDER offer needs a HELD_BY_OTHER detail. A refusal without detail, or with another
    // failure, gets the holder text with no offer.
    BackupRepository.LOCK_TAKEOVER_OFFER offer = takeoverPossible && isHeldByOther(detail)
      ? BackupRepository.LOCK_TAKEOVER_OFFER.LOCK_HOLDER
      : BackupRepository.LOCK_TAKEOVER_OFFER.NONE;
    String holder = lockHolderText(detail);
    Alert alert = alert(offer, title,
      Lang.get("services.backup.alert.repo.locked.by.holder", br.getNameDesired(), holder));
    // The holder text is stored as custom info only with an offer, so toLockRefusal can pass it on
    // to the refusal it builds.
    return offer == BackupRepository.LOCK_TAKEOVER_OFFER.LOCK_HOLDER ? alert.setCustomInfo(holder) : alert;
  }

  private static Alert alert(BackupRepository.LOCK_TAKEOVER_OFFER offer, String title, String text)
  {
    // The offer's error code becomes the alert id. toLockRefusal maps it back with
    // LOCK_TAKEOVER_OFFER.fromErrorCode, so the two must stay in step.
    return new Alert(Long.valueOf(offer.getErrorCode()), title, text);
  }

  private static String alertTitle(boolean isCreate, boolean isEdit, boolean isImport)
  {
    // Precedence runs create, then edit, then import, so a repository with both create and edit
    // pending gets the create title.
    return Lang.get(isCreate ? "services.backup.alert.title1"
      : isEdit ? "services.backup.alert.title2"
      : isImport ? "services.backup.alert.title4"
      : "services.backup.alert.title3");
  }

  /**
   * Returns null unless the result is REPO_IN_USE and not a lock read failure. The refusal reuses
   * toAlert's text, offer and holder, plus the attaching transporter's id.
   */
  protected RepositoryLockRefusal toLockRefusal(BackupRepository br, RepositoryCallResponse response,
                                                DetachOutcome detachOutcome)
  {
    if (!isLockRefusal(response))
    {
      return null;
    }
    Alert alert = toAlert(br, response, detachOutcome,
      alertTitle(br.isCreatePending(), br.isChangePending(), br.isImportPending()));
    BackupRepository.LOCK_TAKEOVER_OFFER offer = BackupRepository.LOCK_TAKEOVER_OFFER.fromErrorCode(alert.getErrorCode());
    TransporterHost transporter = attachingTransporter(br);
    // The transporter id is null when the repository has neither a desired nor a current
    // transporter.
    return new RepositoryLockRefusal(offer, alert.getTitle(), alert.getDescription(), alert.getCustomInfo(),
      transporter == null ? null : transporter.getId());
  }

  private static boolean isLockReadFailure(RepositoryCallResponse response)
  {
    // An OK result never counts as a read failure, even when a READ_FAILED detail is attached.
    return response != null && response.getResult() != REPOSITORY_RESULT.OK
      && hasLockFailure(response.getLockDetail(), RepositoryLockDetail.LockFailure.READ_FAILED);
  }

  private static boolean isLockRefusal(RepositoryCallResponse response)
  {
    // A REPO_IN_USE result whose lock could not be read is a read failure, not a refusal, so no
    // takeover is offered for it.
    return response != null && REPOSITORY_RESULT.REPO_IN_USE == response.getResult() && !isLockReadFailure(response);
  }

  private static boolean isHeldByOther(RepositoryLockDetail detail)
  {
    return hasLockFailure(detail, RepositoryLockDetail.LockFailure.HELD_BY_OTHER);
  }

  private static boolean hasLockFailure(RepositoryLockDetail detail, RepositoryLockDetail.LockFailure failure)
  {
    // A null detail matches no failure kind.
    return detail != null && detail.failure() == failure;
  }

  private static String lockReadReason(RepositoryLockDetail detail)
  {
    String cause = detail.cause();
    // A null or empty cause is replaced by the localized unknown-reason text, so the alarm always
    // carries a reason.
    return StringUtils.isEmpty(cause) ? Lang.get("notification.error492.reason.unknown") : cause;
  }

  private static EventError492 lockReadFailureAlarm(BackupRepository br, RepositoryLockDetail detail)
  {
    return new EventError492(br, attachingTransporter(br), lockReadReason(detail));
  }

  // the desired transporter if set, otherwise the current one
  private static TransporterHost attachingTransporter(BackupRepository br)
  {
    return br.getTransporterHostDesired() != null ? br.getTransporterHostDesired() : br.getTransporterHost();
  }

  private static String attachingTransporterName(BackupRepository br)
  {
    TransporterHost transporter = attachingTransporter(br);
    // An empty name, not null, when no transporter is set, so the alert text still renders.
    return transporter == null ? "" : transporter.getName();
  }

  private String resolveHolderTransporterName(RepositoryLockDetail detail)
  {
    // Returns null when there is no detail or owner uuid, when the lookup throws (the error is
    // logged), or when the transporter has no name. lockHolderText then falls back to the host.
    String uuid = detail == null ? null : detail.ownerUuid();
    if (uuid == null)
    {
      return null;
    }
    TransporterHost holder = null;
    try
    {
      holder = transporterHostService.getByUuid(uuid);
    }
    catch (Exception e)
    {
      alerter.l7warn("services.backup.br.lock.holder.lookup.failed", uuid, String.valueOf(e));
    }
    return holder != null && !StringUtils.isEmpty(holder.getName()) ? holder.getName() : null;
  }

  private String lockHolderText(RepositoryLockDetail detail)
  {
    // Fallback order: the holder's transporter name, then the raw host from the detail, then the
    // localized unknown-holder text.
    String name = resolveHolderTransporterName(detail);
    if (name != null)
    {
      return Lang.get("services.backup.lock.holder.transporter", name);
    }
    return detail != null && !StringUtils.isEmpty(detail.host())
      ? Lang.get("services.backup.lock.holder.host", detail.host())
      : Lang.get("services.backup.lock.holder.unknown");
  }

  /**
   * Treats the lock as left by the previous transporter when no HELD_BY_OTHER detail exists, or
   * when the holder has neither uuid nor host. Otherwise the owner uuid must equal the previous
   * transporter's uuid. It is reached only after isLockedAfterFailedDetach has checked that
   * detachOutcome is not null.
   */
  private static boolean isPreviousTransporterHolder(RepositoryLockDetail detail, DetachOutcome detachOutcome)
  {
    if (!isHeldByOther(detail))
    {
      return true;
    }
    String ownerUuid = detail.ownerUuid();
    if (ownerUuid == null)
    {
      return StringUtils.isEmpty(detail.host());
    }
    return ownerUuid.equals(detachOutcome.previousTransporterUuid());
  }

  private static boolean isLockedAfterFailedDetach(RepositoryCallResponse response, DetachOutcome detachOutcome)
  {
    // All three must hold: the current call was refused as in use, the preceding detach could not
    // reach its transporter, and that transporter's name is known.
    return detachOutcome != null && REPOSITORY_RESULT.REPO_IN_USE == response.getResult()
      && REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE == detachOutcome.result()
      && !StringUtils.isEmpty(detachOutcome.previousTransporterName());
  }

  /**
   * Renders the alert text for a repository call result.
   */
  public static String getRepositoryResponseAlertText(BackupRepository br, RepositoryCallResponse response)
  {
    // Links the repository in credential texts by default.
    return getRepositoryResponseAlertText(br, response, true);
  }

  /**
   * Renders the alert text for a repository call result.
   */
  public static String getRepositoryResponseAlertText(BackupRepository br, RepositoryCallResponse response, boolean linkRepository)
  {
    // Several results name the desired transporter, not the current one, because the text
    // describes the transporter being attached to.
    TransporterHost th = br.getTransporterHostDesired();

    String alertText = null;
    switch (response.getResult())
    {
      case TRANSPORTER_UNAVAILABLE:
      alertText = Lang.get("services.backup.alert.text2", th.getName());
      break;
      case TRANSPORTER_OUT_OF_DATE:
        alertText = Lang.get("services.backup.alert.text21", th.getName(), br.getNameDesired());
      break;
      case PATH_NOT_EXIST:
      alertText = Lang.get("services.backup.alert.text3", br.getPathDesired());
      break;
      case PATH_INSUFFICIENT_PERMISSION:
      alertText = Lang.get("services.backup.alert.text6", th.getName(), br.getPathDesired());
      break;
      case SHARE_UNREACHABLE:
      alertText = Lang.get("services.backup.alert.text4", br.getPathDesired(), th.getName());
      break;
      case SHARE_INCORRECT_CREDENTIALS:
        // Cloud repositories reuse the connection-denied wording; the others name the repository.
        if (BackupRepository.TYPE.isCloudRepository(br.getType()))
        {
          alertText = getCloudConnectionDeniedAlertText(br);
        }
        else
        {
          String brName = br.getNameDesired();
          // member alert should be without link
          Object repositoryRef = linkRepository && !br.isFiJobRepositoryMember()
            ? Lang.toKey("common.itemLink", InventoryTypeService.toVid(br), brName)
            : brName;
          alertText = Lang.get("notification.error50.text", repositoryRef);
        }
      break;
      case REPO_DEFAULT_RETENTION:
        alertText = getCloudConnectionDeniedAlertText(br);
      break;
      case REPO_CORRUPTED:
      alertText = Lang.get("services.backup.alert.text7");
      break;
      case REPO_NOT_EXIST:
      alertText = Lang.get("services.backup.alert.text8", br.getPathDesired());
      break;
      case REPO_IN_USE:
      alertText = Lang.get("services.backup.alert.text10");
      break;
      case MAINTENANCE_IN_PROGRESS:
      alertText = Lang.get("services.backup.alert.text11", br.getNameDesired());
      break;
      case REPO_EXIST:
      alertText = Lang.get("services.backup.alert.text12", br.getPathDesired());
      break;
      case INCORRECT_ENCRYPTION_PASSWORD:
      alertText = Lang.get("services.backup.alert.text13");
      break;
      case NO_FREE_SPACE:
        // 5 GiB
        alertText = BackupRepository.TYPE.isS3Compatible(br.getTypeDesired())
          ? Lang.get("services.backup.alert.text14.over.quota")
          : Lang.get("services.backup.alert.text14", RenderingUtils.prettyBytes(Long.valueOf(5368709120L)));
      break;
      case HPE_CONNECTION_UNAVAILABLE:
      alertText = Lang.get("services.backup.alert.text15", br.getConnectionTypeDesired());
      break;
      case HPE_CATALYST_STORE_NOT_EXIST:
      alertText = Lang.get("services.backup.alert.text16", br.getCatalystStoreNameDesired());
      break;
      case NAS_INSUFFICIENT_RESOURCES:
        alertText = Lang.get("services.backup.alert.text17");
      break;
      case REPO_SHIFTED:
      alertText = Lang.get("services.backup.alert.text18");
      break;
      case REPO_IN_OTHER_TENANT:
        alertText = Lang.get("services.backup.alert.text19");
      break;
      case WORM_NOT_SUPPORTED:
      case RETENTION_LOCK_NOT_SUPPORTED:
        // Both results share one text; the device type picks both the feature name and the device
        // name.
        String worm = Lang.get((BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType())
                ? "name.immutability.config.worm" : "name.immutability.config.retention.lock");
        String deviceType = Lang.get((BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType())
                ? "name.hydrastor" : "name.dellemc");
        alertText = Lang.get("notification.error370.title", worm, deviceType);
      break;
      case REPO_STORAGE_API_LIMIT:
      //API limit reached
        alertText = BackupRepository.DEVICE_TYPE.HPE == br.getDeviceTypeDesired()
                ? Lang.get("services.backup.alert.text20", br.getNameDesired())
                : getCloudConnectionDeniedAlertText(br);
      break;
      case ENCRYPTION_NOT_SUPPORTED:
      alertText = Lang.get("notification.error458.text", th.getName());
      break;
      case TRANSPORTER_CERTIFICATE_FORGED:
      case TRANSPORTER_CERTIFICATE_CHAIN_FORGED:
        // A missing desired transporter yields an empty name, and the reason key is chosen per
        // certificate result.
        alertText = Lang.get("notification.error482.text", th == null
            ? StringUtils.EMPTY
            : th.getName(),
          Lang.get(getCertificateVerificationReasonKey(response.getResult())));
        break;
      case BACKUP_OBJECT_CORRUPTED:
        alertText = Lang.get("services.backup.alert.backup.object.corrupted");
          break;
      case OTHER:
      case CALL_NO_RESULT:
      alertText = Lang.get("services.backup.alert.text9", br.getNameDesired());
      break;
      // These results produce no text, so the method returns null for them.
      case OK:
      case CALL_STOPPED:
      case CALL_CANNOT_RESUME:
      break;
      // Any REPOSITORY_RESULT without a branch throws here and in getRepositoryResponseAlarm, so a
      // new result value needs a branch in both.
      default:
      throw new FeatureNotSupportedException("Unsupported repository result: " + response.getResult());
    }
    return alertText;
  }

  private static String getCloudConnectionDeniedAlertText(BackupRepository br)
  {
    // QUOBJECT repositories get their own connection-denied key; every other type shares text5.
    // Both get the desired path.
    return Lang.get(BackupRepository.TYPE.QUOBJECT == br.getType() ? "services.backup.alert.text22" : "services.backup.alert.text5", br.getPathDesired());
  }

  protected AbstractEvent getRepositoryResponseAlarm(BackupRepository br, RepositoryCallResponse response, boolean canRepairRepository)
  {
    // Alarms use the current transporter, unlike the alert texts; only the certificate branch
    // below uses the desired one.
    TransporterHost th = br.getTransporterHost();

    // Checked before the switch, so a REPO_IN_USE result with an unreadable lock gets the
    // read-failure alarm instead of the in-use alarm.
    if (isLockReadFailure(response))
    {
      return lockReadFailureAlarm(br, response.getLockDetail());
    }
    AbstractEvent alarm = null;
    switch (response.getResult())
    {
      case TRANSPORTER_UNAVAILABLE:
      alarm = new EventError46(br, th);
      break;
      case TRANSPORTER_OUT_OF_DATE:
        alarm = new EventError470(br, th);
      break;
      case PATH_NOT_EXIST:
      // FI job members raise no alarm for a missing path.
      alarm = br.isFiJobRepositoryMember() ? null : new EventError48(br);
      break;
      case PATH_INSUFFICIENT_PERMISSION:
      alarm = new EventError51(br, th);
      break;
      case SHARE_UNREACHABLE:
      alarm = new EventError49(br, th);
      break;
      case SHARE_INCORRECT_CREDENTIALS:
      alarm = new EventError50(br);
      break;
      case REPO_DEFAULT_RETENTION:
      alarm = new EventError489(br);
      break;
      case REPO_CORRUPTED:
        // canRepairRepository is true only for object-lock repositories; they get the
        // immutable-lock selection with isJobRunning false.
        if (canRepairRepository)
        {
          alarm = getErrorAlarmRelatedToImmutableLockRepository(br, response.getResult(), false);
        }
        else
        {
          alarm = new EventError52(br);
        }
      break;
      case REPO_NOT_EXIST:
        if (canRepairRepository)
        {
          alarm = getErrorAlarmRelatedToImmutableLockRepository(br, response.getResult(), false);
        }
        else
        {
          alarm = new EventError47(br);
        }
      break;
      case REPO_IN_USE:
      case REPO_IN_OTHER_TENANT:
      alarm = new EventError97(br);
      break;
      // no alarm for the following results
      case MAINTENANCE_IN_PROGRESS:
      case REPO_EXIST:
      case INCORRECT_ENCRYPTION_PASSWORD:
      case NO_FREE_SPACE:
      case BACKUP_OBJECT_CORRUPTED:
      case OK:
      case CALL_STOPPED:
      case CALL_CANNOT_RESUME:
      break;
      case HPE_CONNECTION_UNAVAILABLE:
      alarm = new EventError292(br);
      break;
      case HPE_CATALYST_STORE_NOT_EXIST:
      alarm = new EventError293(br);
      break;
      case NAS_INSUFFICIENT_RESOURCES:
      case OTHER:
      case CALL_NO_RESULT:
      alarm = new EventError283(br);
      break;
      case REPO_SHIFTED:
      alarm = new EventError154(br, brandingResolver);
      break;
      case WORM_NOT_SUPPORTED:
      case RETENTION_LOCK_NOT_SUPPORTED:
      alarm = new EventError370(br);
      break;
      case REPO_STORAGE_API_LIMIT:
      alarm = new EventError496(br);
      break;
      case ENCRYPTION_NOT_SUPPORTED:
      // Which of the two alarms is raised depends only on whether a create is pending.
      alarm = br.isCreatePending() ? new EventError458(br) : new EventError533(br);
      break;
      case TRANSPORTER_CERTIFICATE_FORGED:
      case TRANSPORTER_CERTIFICATE_CHAIN_FORGED:
        alarm = new EventError482(br, br.getTransporterHostDesired(), Lang.get(getCertificateVerificationReasonKey(response.getResult())));
      break;
      default:
      throw new FeatureNotSupportedException("Unsupported repository result: " + response.getResult());
    }
    return alarm;
  }

  /**
   * Returns null for every result except the two certificate results; both callers pass only
   * those.
   */
  static String getCertificateVerificationReasonKey(REPOSITORY_RESULT result)
  {
    return switch (result) {
      case TRANSPORTER_CERTIFICATE_FORGED -> "services.transporter.reason.certificate.integrity.verification.failed";
      case TRANSPORTER_CERTIFICATE_CHAIN_FORGED -> "services.transporter.reason.ca.chain.verification.failed";
      default -> null;
    };
  }

  /**
   * Creates a progress listener that updates Repository state and (optionally) newly-created event
   */
  protected ProgressListener getProgressListener(final @N AbstractEvent toCreate, final BackupRepository br, PlatformEventConstants.TYPE eventType, @N DateTime deadline)
  {
    // Progress runs from 0 to 100 by default.
    return getProgressListener(toCreate, br, eventType, deadline, 100);
  }

  protected ProgressListener getProgressListener(final @N AbstractEvent toCreate, final BackupRepository br, PlatformEventConstants.TYPE eventType, @N DateTime deadline,
    int progressFinish)
  {
    // The event or alarm is created once, when the listener is built, not on each update: EVENT
    // type creates an event, any other type an alarm.
    final Event event = toCreate != null ? (eventType == PlatformEventConstants.TYPE.EVENT ? alerter.eventInfo(EventConstants.SOURCE.BACKUP, toCreate)
      : alerter.alarmInfo(EventConstants.SOURCE.BACKUP, toCreate)) : null;
    // System account whose tenant identifier every progress update runs under, whichever thread
    // reports it.
    final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
    // FI job repositories and their members reload the repository and event by id on each update
    if (br.isFiJobRepository() || br.isFiJobRepositoryMember())
    {
      // Ids are captured instead of entities, so each update loads the current repository and
      // event.
      return fiJobProgressListener(br.getId(), event == null ? null : event.getId(), accountInfo, deadline, progressFinish);
    }
    // Each reported value runs in a new system run-as closure; exceptions in the body are caught
    // inside, so one failed update does not stop reporting.
    return ProgressListener
      .create(0, progressFinish, progress -> new RunAsClosure()
      {
        @Override
        public <T> T execute() throws Exception
        {
          try
          {
            // A failed repository update is logged, and the event update is still attempted.
            repositoryService.setProgress(br, progress);
          }
          catch (RepositoryServiceException e)
          {
            alerter.error(e);
          }

          if (event != null)
          {
            try
            {
              alerter.updateProgressAndDescription(event, progress, null);
            }
            catch (EventServiceException e)
            {
              alerter.error(e);
            }
          }
          return null;
        }
      }.runAsSystemNoException(accountInfo.getTenantIdentifier())).
      setParentStopListener(() -> deadline != null && deadline.isBeforeNow()).
      setSkipUnchangedProgress(true);
  }

  private ProgressListener fiJobProgressListener(Long repositoryId, Long eventId,
                                                 BasicAccountInfo accountInfo, DateTime deadline, int progressFinish)
  {
    return ProgressListener
      .create(0, progressFinish, progress -> new RunAsClosure()
      {
        @Override
        public <T> T execute() throws Exception
        {
          try
          {
            // The repository is loaded by id inside each update; any exception, including a failed
            // load, is only logged.
            repositoryService.setProgress(gr.get(BackupRepository.class, repositoryId), progress);
          }
          catch (Exception e) // a failed progress update is only logged
          {
            alerter.error(e);
          }
          if (eventId != null)
          {
            try
            {
              Event event = gr.get(Event.class, eventId);
              // An event deleted since the listener was built is skipped without error.
              if (event != null)
              {
                alerter.updateProgressAndDescription(event, progress, null);
              }
            }
            catch (Exception e) // a failed progress update is only logged
            {
              alerter.error(e);
            }
          }
          return null;
        }
      }.runAsSystemNoException(accountInfo.getTenantIdentifier()))
      .setParentStopListener(() -> deadline != null && deadline.isBeforeNow())
      .setSkipUnchangedProgress(true);
  }

  /**
   * Creates a progress listener that updates Object state and (optionally) newly-created event
   */
  protected ProgressListener getProgressListener(final @N AbstractEvent toCreate, final BackupObject bo, PlatformEventConstants.TYPE eventType)
  {
    // Same event handling as the repository variant, but the range is fixed at 0..100, and no
    // deadline stop or skipping of unchanged progress is set.
    final Event event = toCreate != null ? (eventType == PlatformEventConstants.TYPE.EVENT ? alerter.eventInfo(EventConstants.SOURCE.BACKUP, toCreate)
      : alerter.alarmInfo(EventConstants.SOURCE.BACKUP, toCreate)) : null;
    final BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
    return ProgressListener
      .create(0, 100, progress -> new RunAsClosure()
      {
        @Override
        public <T> T execute() throws Exception
        {
          try
          {
            backupObjectService.setProgress(bo, progress);
          }
          catch (BackupObjectServiceException e)
          {
            alerter.error(e);
          }

          if (event != null)
          {
            try
            {
              alerter.updateProgressAndDescription(event, progress, null);
            }
            catch (EventServiceException e)
            {
              alerter.error(e);
            }
          }
          return null;
        }
      }.runAsSystemNoException(accountInfo.getTenantIdentifier()));
  }
  
  protected LockOwner toLockOwner(String actionName)
  {
    // The owner label is the localized base text with the action name filled in.
    return LockOwner.create(Lang.get("services.backup.repo.lock.owner.base", actionName));
  }

  protected LockContainer lockBackupRepositoryOnlyExclusively(BackupRepository br, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws LockServiceException
  {
    // Unlike lockExclusively, this requests only the repository: no transporter, federated parent
    // or FI lease, and no transporter is powered on.
    LockRequest requestBr = LockRequest.exclusive(br, owner, bindToThread, lockReason);
    LockContainer lockContainer = lockService.lock(CollectionUtils.arl(requestBr), null);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }

  protected LockContainer lockExclusively(BackupRepository br, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
  {
    // Exclusive, bound to the thread, with a shared lock on the federated parent when the
    // repository is a member.
    LockContainer lockContainer = lock(br, owner, true, true, lockReason);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }
  
  protected LockContainer lockExclusively(List<BackupRepository> backupRepositories, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
  {
    LockContainer lockContainer = null;
    List<LockRequest> lockRequests = new ArrayList<>();
    for (BackupRepository br : backupRepositories)
    {
      // One exclusive repository request each, without retry settings, and no transporter locks or
      // power-on; all are submitted in a single lock call.
      LockRequest requestSp = LockRequest.exclusive(br, owner, true, lockReason);
      lockRequests.add(requestSp);
    }
    lockContainer = lockService.lock(lockRequests, null);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }
  
  protected LockContainer lockShared(BackupRepository br, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
  {
    // The repository is locked shared, but its transporter and any federated parent are locked
    // shared too, as in every lockRepository call.
    LockContainer lockContainer = lock(br, owner, false, true, lockReason);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }

  protected LockContainer lock(BackupRepository br, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException
  {
    // The federated parent, if any, is locked shared.
    return lock(br, owner, exclusive, bindToThread, lockReason, false);
  }

  protected LockContainer lockExclusivelyWithExclusiveParent(BackupRepository br, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
  {
    // The only path here that locks a federated parent exclusively, for example when a member's
    // change must also keep the parent from being used.
    LockContainer lockContainer = lock(br, owner, true, true, lockReason, true);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }

  protected LockContainer lock(BackupRepository br, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, boolean exclusiveParent) throws BackupServiceException
  {
    return lockRepository(br, owner, exclusive, bindToThread, lockReason, exclusiveParent, false);
  }

  /**
   * Builds the full request list. A federated parent of a member comes first, then the FI repair
   * lease, then the transporter and repository requests for each repository. With repairLeaseOwned
   * set, the member's read lease is left out because the caller already holds the repair target.
   */
  private LockContainer lockRepository(BackupRepository br, LockOwner owner, boolean exclusive, boolean bindToThread,
    LockingConstants.LOCK_REASON lockReason, boolean exclusiveParent, boolean repairLeaseOwned)
    throws BackupServiceException
  {
    LockContainer lockContainer = null;
    try
    {
      List<BackupRepository> repositories = new ArrayList<>();
      List<LockRequest> lockRequests = new ArrayList<>();
      List<TransporterHost> transporterHosts = new ArrayList<>();
      repositories.add(br);
      // A plain federated repository locks all of its members with it; an FI job repository does
      // not pull in its members here.
      if (br.isFederatedRepository() && !br.isFiJobRepository())
      {
        repositories.addAll(backupService.getAllFederatedRepositoryMember(br));
      }

      //members also lock their parent federated repository
      if (br.isFederatedRepositoryMember() && !br.isFiJobDefaultMember())
      {
        // A default FI job member does not lock its parent.
        BackupRepository federatedRepository = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
        // Parent mode follows exclusiveParent, independently of how the repository itself is
        // locked.
        LockRequest requestFbr = exclusiveParent ? LockRequest.exclusive(federatedRepository, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason)
          : LockRequest.shared(federatedRepository, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
        lockRequests.add(requestFbr);
      }
      if (br.isFiJobRepositoryMember() && !repairLeaseOwned)
      {
        //FI job member read lease against repair
        lockRequests.add(LockRequest.shared(LockingConstants.fiJobRepositoryRepairTarget(br.getId()), owner,
          lockReason, bindToThread));
      }
      for (BackupRepository repository : repositories)
      {
        TransporterHost th = repository.getTransporterHostDesired();
        // Each transporter added here gets a shared lock and is powered on after a full grant.
        if (repository.isFiJobRepository() || !repository.isFederatedRepository()) //no transporter lock for a plain federated repository
        {
          LockRequest requestTh = LockRequest.shared(th, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
          lockRequests.add(requestTh);
          transporterHosts.add(th);
        }

        // Members of a plain federated repository are locked in the same mode as the repository
        // itself.
        LockRequest requestBr = exclusive ? LockRequest.exclusive(repository, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason)
          : LockRequest.shared(repository, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
        lockRequests.add(requestBr);
      }

      // One lock call for the whole list, so the caller holds either the set as granted by the
      // service or a container reporting what was refused.
      lockContainer = lockService.lock(lockRequests, null);

      // A partial grant is returned without unlocking, so callers of lock() must check
      // areAllGranted themselves; the assert wrappers do so with LockUtils.assertLocked.
      if (!lockContainer.areAllGranted())
      {
        //unable to lock, nothing further to do
        return lockContainer;
      }

      //lock acquired, do all needed logic post-lock
      for (TransporterHost th : transporterHosts)
      {
        handleAfterLock(th);
      }
    }
    catch (Throwable t)
    {
      // On any throwable, including a failed power-on, the locks are released. lockContainer is
      // still null if the lock call itself threw.
      lockService.unlock(lockContainer);
      throw new BackupServiceException(t);
    }

    return lockContainer;
  }

  /**
   * Returns the FI job repository of the given repository: the repository itself when it is one,
   * its parent when it is a member of one, otherwise {@code null}.
   */
  @N
  protected BackupRepository getFiJobTopology(BackupRepository repository) throws BackupServiceException
  {
    if (repository.isFiJobRepository())
    {
      return repository;
    }
    if (!repository.isFiJobRepositoryMember())
    {
      return null;
    }
    // The parent is loaded by its federated repository id.
    BackupRepository parent = gr.get(BackupRepository.class, repository.getFederatedRepositoryId());
    if (parent == null)
    {
      // A vanished parent raises an error instead of returning null, so null always means the
      // repository is not part of an FI job.
      throw new BackupServiceException("Repository no longer exists: " + repository.getFederatedRepositoryId());
    }
    return parent.isFiJobRepository() ? parent : null;
  }

  /**
   * Locks an FI job repository member exclusively. A default member is locked directly together with
   * its transporter and, unless already owned, the exclusive repair target.
   */
  protected LockContainer lockFiJobRepositoryMember(BackupRepository br, LockOwner owner,
    LockingConstants.LOCK_REASON reason, boolean repairLeaseOwned)
    throws BackupServiceException, LockServiceException
  {
    // Only default members take the path below; other members go through lockRepository
    // exclusively. repairLeaseOwned is passed on, so a caller holding the repair target does not
    // request its lease again.
    if (!br.isFiJobDefaultMember())
    {
      //not a default member: standard repository lock
      LockContainer locks = lockRepository(br, owner, true, true, reason, false, repairLeaseOwned);
      LockUtils.assertLocked(locks);
      return locks;
    }
    LockContainer locks = null;
    try
    {
      List<LockRequest> requests = new ArrayList<>();
      if (!repairLeaseOwned)
      {
        // Exclusive on the repair target, unlike the shared read lease that processing takes. This
        // keeps processing locks out while the member is being changed.
        requests.add(LockRequest.exclusive(LockingConstants.fiJobRepositoryRepairTarget(br.getId()), owner,
          Integer.valueOf(LOCK_RETRY_COUNT), Integer.valueOf(LOCK_RETRY_DELAY), reason));
      }
      // The transporter and the member are locked shared; exclusivity against other users comes
      // from the repair target.
      requests.add(LockRequest.shared(br.getTransporterHostDesired(), owner, true,
        LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, reason));
      requests.add(LockRequest.shared(br, owner, true, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, reason));
      locks = lockService.lock(requests, null);
      LockUtils.assertLocked(locks);
      // The transporter is powered on only after the assert has passed, so a partial grant never
      // starts it.
      handleAfterLock(br.getTransporterHostDesired());
      return locks;
    }
    catch (Throwable t)
    {
      lockService.unlock(locks);
      // LockServiceException is rethrown as is, so callers can tell a lock refusal from other
      // failures, which are wrapped.
      if (t instanceof LockServiceException lockServiceException)
      {
        throw lockServiceException;
      }
      throw new BackupServiceException(t);
    }
  }

  /**
   * Processing lock for a repository; a default FI job member additionally takes a shared lease on its
   * repair target.
   */
  protected LockContainer lockPhysicalRepositoryForProcessing(BackupRepository br, LockOwner owner,
    boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON reason)
    throws BackupServiceException
  {
    // Non-default repositories get the plain repository lock. A default member first takes the
    // repository locks, then the lease, so a refused lease never leaves the repository locks held.
    if (!br.isFiJobDefaultMember())
    {
      return lock(br, owner, exclusive, bindToThread, reason);
    }
    LockContainer lease = null;
    LockContainer repositoryLocks = null;
    try
    {
      repositoryLocks = lock(br, owner, exclusive, bindToThread, reason);
      if (!repositoryLocks.areAllGranted())
      {
        // A partial repository grant is returned as is; no lease is requested.
        return repositoryLocks;
      }
      lease = lockService.lock(List.of(LockRequest.shared(LockingConstants.fiJobRepositoryRepairTarget(br.getId()),
        owner, reason, bindToThread)), null);
      if (!lease.areAllGranted())
      {
        // The repository locks are released and the refused lease container is returned, so the
        // caller sees the refusal.
        lockService.unlock(repositoryLocks);
        return lease;
      }
      // The two containers are merged, so one unlock releases both.
      return LockContainer.mergeSuccessfulLocks(lease, repositoryLocks);
    }
    catch (Throwable t)
    {
      try
      {
        // The finally block makes sure the repository locks are released even when unlocking the
        // lease throws.
        lockService.unlock(lease);
      }
      finally
      {
        lockService.unlock(repositoryLocks);
      }
      throw new BackupServiceException(t);
    }
  }

  /**
   * Adds a shared lease on the repair target of an FI job member.
   */
  private void addFiMemberReadLease(List<LockRequest> requests, BackupRepository repository, LockOwner owner,
    LockingConstants.LOCK_REASON reason, boolean bindToThread)
  {
    // Adds the lease only for FI job members or default members; other repositories add nothing.
    if (repository.isFiJobRepositoryMember() || repository.isFiJobDefaultMember())
    {
      requests.add(LockRequest.shared(LockingConstants.fiJobRepositoryRepairTarget(repository.getId()), owner,
        reason, bindToThread));
    }
  }
  
  protected LockContainer lockExclusively(BackupObject bo, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
  {
    // The object is locked exclusively; its repositories and transporters are locked shared.
    LockContainer lockContainer = lock(bo, owner, true, true, lockReason);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }

  protected LockContainer lockShared(BackupObject bo, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
  {
    LockContainer lockContainer = lock(bo, owner, false, true, lockReason);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }
  
  protected LockContainer lockSharedWithSavepoints(BackupObject bo, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
  {
    // lockSavepoints adds a shared lock on every savepoint of the object and an exclusive lock on
    // its savepoint mutation target.
    LockContainer lockContainer = lock(bo, owner, false, true, lockReason, true);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }
  
  protected LockContainer lockShared(BackupObject bo, Savepoint sp, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
  {
    // Locks one given savepoint shared in addition to the object.
    LockContainer lockContainer = lock(bo, owner, false, true, lockReason, false, sp);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }

  /**
   * Shared lock that, for a federated repository, locks only the given member.
   */
  protected LockContainer lockSharedOnMember(BackupObject bo, @N BackupRepository member, LockOwner owner,
                                             LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
  {
    // A null or foreign member falls back to locking every federated member of the object.
    LockContainer lockContainer = lock(bo, owner, false, true, lockReason, false, null, member);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }

  /**
   * Shared lock on a savepoint that, for a federated repository, locks only the given member.
   */
  protected LockContainer lockSharedOnMember(BackupObject bo, @N BackupRepository member, Savepoint sp, LockOwner owner,
                                             LockingConstants.LOCK_REASON lockReason) throws LockServiceException, BackupServiceException
  {
    LockContainer lockContainer = lock(bo, owner, false, true, lockReason, false, sp, member);
    LockUtils.assertLocked(lockContainer);
    return lockContainer;
  }

  protected LockContainer lockSharedWithoutMembers(BackupObject bo, LockOwner owner, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException
  {
    // For a plain federated repository only the repository and the object are locked: no members,
    // transporters, power-on or refresh slots. The returned container is not asserted, so callers
    // must check the grant.
    BackupRepository br = gr.reattach(bo.getRepository());
    if (br.isFederatedRepository() && !br.isFiJobRepository())
    {
      try
      {
        //lock only the federated repository, not its members
        return lockService.lock(List.of(
          LockRequest.shared(br, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason),
          LockRequest.shared(bo, owner, bindToThread, lockReason)), null);
      }
      catch (Throwable t)
      {
        throw new BackupServiceException(t);
      }
    }
    else
    {
      // FI job and non-federated repositories take the full object lock, shared.
      return lock(bo, owner, false, bindToThread, lockReason);
    }
  }
  
  protected LockContainer lock(BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException
  {
    return lock(bo, owner, exclusive, bindToThread, lockReason, false);
  }

  private LockContainer lock(BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, boolean lockSavepoints) throws BackupServiceException
  {
    return lock(bo, owner, exclusive, bindToThread, lockReason, lockSavepoints, null);
  }

  private LockContainer lock(BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, boolean lockSavepoints, @N Savepoint savepointToLock) throws BackupServiceException
  {
    return lock(bo, owner, exclusive, bindToThread, lockReason, lockSavepoints, savepointToLock, null);
  }

  /**
   * Request order: FI leases, transporters, the repository and then its members, the object, the
   * savepoints and mutation target, then the single savepoint. Refresh slots are reserved before
   * the lock call and, on success, tied to the container's unlock.
   */
  private LockContainer lock(BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, boolean lockSavepoints, @N Savepoint savepointToLock, @N BackupRepository onlyMember) throws BackupServiceException
  {
    LockContainer lockContainer = null;
    List<Runnable> refreshSlotReleases = null;
    try
    {
      List<LockRequest> lockRequests = new ArrayList<>();
      List<TransporterHost> transporterHosts = new ArrayList<>();
      List<BackupRepository> backupRepositories = new ArrayList<>();
      BackupRepository br = gr.reattach(bo.getRepository());
      backupRepositories.add(br);
      if (br.isFederatedRepository())
      {
        // onlyMember is honoured only when it belongs to this plain federated repository;
        // otherwise every member of the object is locked.
        BackupRepository scopedMember = getOwnFederatedMember(br, onlyMember);
        List<BackupRepository> backupRepositoryMembers = scopedMember != null
          ? List.of(scopedMember)
          : backupObjectService.getFederatedRepositoryMembers(bo);
        for (BackupRepository backupRepository : backupRepositoryMembers)
        {
          // On an object delete, a member covered by FiJobRepairCleanup.covers gets no read lease;
          // every other reason always adds the lease for FI members.
          if (lockReason != LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT
            || !FiJobRepairCleanup.covers(backupRepository.getId()))
          {
            addFiMemberReadLease(lockRequests, backupRepository, owner, lockReason, bindToThread);
          }
          // Only member transporters are locked for a federated repository; the parent's own
          // transporter is not added.
          transporterHosts.add(backupRepository.getTransporterHostDesired());
          //save member as it holds connection parameters
          backupRepositories.add(backupRepository);
        }
        
      }
      else
      {
        if (lockReason != LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT
          || !FiJobRepairCleanup.covers(br.getId()))
        {
          addFiMemberReadLease(lockRequests, br, owner, lockReason, bindToThread);
        }
        transporterHosts.add(br.getTransporterHostDesired());
      }
      for (TransporterHost transporterHost : transporterHosts)
      {
        LockRequest requestTh = LockRequest.shared(transporterHost, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
        lockRequests.add(requestTh);  
      }
      for (BackupRepository backupRepository : backupRepositories)
      {
        // Repositories are always locked shared, even when the object is locked exclusively.
        LockRequest requestBr = LockRequest.shared(backupRepository, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
        lockRequests.add(requestBr);
      }
      LockRequest requestBo = exclusive ? LockRequest.exclusive(bo, owner, bindToThread, lockReason) : LockRequest.shared(bo, owner, bindToThread, lockReason);
      lockRequests.add(requestBo);
      if (lockSavepoints)
      {
        // Savepoints are read in a session on a reattached object, so the lazy collection can be
        // loaded.
        gr.read(() ->
        {
          BackupObject backupObject = gr.reattach(bo);
          for (Savepoint savepoint : backupObject.getSavepoints())
          {
            lockRequests.add(LockRequest.shared(savepoint, owner, bindToThread, lockReason));
          }
        });
        //exclusive lock on the savepoint mutation target of the object
        lockRequests.add(LockRequest.exclusive(LockingConstants.savepointMutationTarget(bo.getId()), owner,
          Integer.valueOf(LOCK_RETRY_COUNT), Integer.valueOf(LOCK_RETRY_DELAY), lockReason));
      }

      //also lock the given savepoint shared
      if (savepointToLock != null)
      {
        lockRequests.add(LockRequest.shared(savepointToLock, owner, bindToThread, lockReason));
      }

      //reserve the refresh slots before taking the locks
      refreshSlotReleases = acquireRefreshSlots(lockReason, transporterHosts);
      // Reserving slots first means a failed or interrupted reservation aborts before any lock is
      // requested.
      lockContainer = lockService.lock(lockRequests, null);

      if (!lockContainer.areAllGranted())
      {
        //unable to lock, nothing further to do
        releaseSlotsNow(refreshSlotReleases);
        return lockContainer;
      }

      //the slots are released when the container is unlocked
      deferReleaseToUnlock(lockContainer, refreshSlotReleases);
      // Cleared once the container owns the releases, so the catch blocks cannot release slots a
      // second time.
      refreshSlotReleases = null;

      //lock acquired, do all needed logic post-lock
      for (TransporterHost transporterHost : transporterHosts)
      {
        // If a power-on throws, the catch unlocks the container, and its after-unlock hooks then
        // release the slots.
        handleAfterLock(transporterHost);
      }
    }
    catch (BackupServiceException e)
    {
      // A BackupServiceException, such as an interrupted slot reservation, is rethrown unwrapped
      // after cleanup.
      releaseSlotsNow(refreshSlotReleases);
      lockService.unlock(lockContainer);
      throw e;
    }
    catch (Throwable t)
    {
      releaseSlotsNow(refreshSlotReleases);
      lockService.unlock(lockContainer);
      throw new BackupServiceException(t);
    }

    return lockContainer;
  }

  // Returns the candidate only if it is a member of the given (non FI job) federated repository.
  @N
  private BackupRepository getOwnFederatedMember(BackupRepository federatedRepository, @N BackupRepository candidate)
  {
    // Null for a null candidate, for a repository that is not federated, for an FI job repository,
    // and for a candidate that is not a member of this repository.
    if (candidate == null || !federatedRepository.isFederatedRepository() || federatedRepository.isFiJobRepository())
    {
      return null;
    }
    return candidate.isFederatedRepositoryMember()
      ? (Objects.equals(candidate.getFederatedRepositoryId(), federatedRepository.getId()) ? candidate : null)
      : null;
  }
  
  /**
   * Savepoints are locked exclusively while the object, repositories and transporters are locked
   * shared. The container goes through LockUtils.assertLocked inside the try, so anything it
   * throws is caught and what was granted is unlocked.
   */
  protected LockContainer lockExclusively(List<Savepoint> savepoints, BackupObject bo, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException
  {
    LockContainer lockContainer = null;
    try
    {
      bo = gr.reattach(bo);
      BackupRepository br = gr.reattach(bo.getRepository());
      
      List<TransporterHost> transporterHosts = new ArrayList<>();
      List<BackupRepository> federatedRepositoryMembers = new ArrayList<>();
      
      if (br.isFederatedRepository())
      {
        // One entry per distinct actual repository, so two savepoints on the same member add its
        // transporter once.
        List<Long> repositoryIds = savepoints.stream().map(Savepoint::getActualRepositoryId).distinct().toList();
        for (Long repositoryId : repositoryIds)
        {
          //a null or zero id means the savepoint lives in the repository itself
          if (repositoryId == null || repositoryId <= 0L)
          {
            // The parent's transporter is added only once, however many savepoints live in the
            // parent itself.
            if (!transporterHosts.contains(br.getTransporterHost()))
            {
              transporterHosts.add(br.getTransporterHost());
            }
            continue;
          }
          // Members are loaded by id and locked shared below.
          BackupRepository frm = gr.get(BackupRepository.class, repositoryId);
          TransporterHost th = frm.getTransporterHost();
          federatedRepositoryMembers.add(frm);
          transporterHosts.add(th);
        }
      }
      else
      {
        // A non-federated repository uses its current transporter.
        transporterHosts.add(br.getTransporterHost());
      }
      List<LockRequest> lockTransporterRequests = new ArrayList<>();
      List<LockRequest> lockFederatedRepositoryMemberRequests = new ArrayList<>();
      for (TransporterHost th : transporterHosts)
      {
        LockRequest requestTh = LockRequest.shared(th, owner, true, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
        lockTransporterRequests.add(requestTh);
      }

      LockRequest requestBr = LockRequest.shared(br, owner, true, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
      
      for (BackupRepository frm : federatedRepositoryMembers)
      {
        LockRequest requestFrm = LockRequest.shared(frm, owner, true, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
        lockFederatedRepositoryMemberRequests.add(requestFrm);
      }
      
      LockRequest requestBo = LockRequest.shared(bo, owner, true, lockReason);

      // Order: transporters, FI leases, the repository, its members, the object, each savepoint
      // exclusively, then the mutation target shared.
      List<LockRequest> lockRequests = new LinkedList<>(lockTransporterRequests);
      // FI job member read leases, unless covered by a repair cleanup
      for (BackupRepository member : federatedRepositoryMembers)
      {
        if (!FiJobRepairCleanup.covers(member.getId()))
        {
          addFiMemberReadLease(lockRequests, member, owner, lockReason, true);
        }
      }
      // For a non-federated repository, the repository itself may be an FI member and gets the
      // lease unless cleanup covers it.
      if (!br.isFederatedRepository() && !FiJobRepairCleanup.covers(br.getId()))
      {
        addFiMemberReadLease(lockRequests, br, owner, lockReason, true);
      }
      lockRequests.add(requestBr);
      lockRequests.addAll(lockFederatedRepositoryMemberRequests);
      lockRequests.add(requestBo);
      for (Savepoint sp : savepoints)
      {
        LockRequest requestSp = LockRequest.exclusive(sp, owner, true, lockReason);
        lockRequests.add(requestSp);
      }
      //shared lock on the savepoint mutation target of the object
      lockRequests.add(LockRequest.shared(LockingConstants.savepointMutationTarget(bo.getId()), owner, lockReason));
      
      lockContainer = lockService.lock(lockRequests, null);
      LockUtils.assertLocked(lockContainer);
      
      //lock acquired, do all needed logic post-lock
      for (TransporterHost th : transporterHosts)
      {
        // Transporters are powered on only after every lock is confirmed.
        handleAfterLock(th);
      }
    }
    catch (Throwable t)
    {
      lockService.unlock(lockContainer);
      throw new BackupServiceException(t);
    }
    
    return lockContainer;
  }

  /**
   * Locks transporter, repository and savepoint for processing it downstream.
   * If the repository is FIR, lock the underlying member.
   */
  public LockContainer lock(Savepoint sp, BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException
  {
    // No custom target is locked.
    return lock(sp, bo, owner, exclusive, bindToThread, lockReason, null);
  }

  /**
   * @param sp - savepoint to lock
   * @param bo - parent backup object
   * @param owner - lock owner
   * @param exclusive - whether savepoint being locked exclusively
   * @param bindToThread - bind lock to thread or container object
   * @param exclusiveCustomTarget - give extra lock to target to prevent from concurrent access
   * Locks transporter, repository and savepoint for processing it downstream.
   * If the repository is FIR, lock the underlying member.
   */
  public LockContainer lock(Savepoint sp, BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, @N String exclusiveCustomTarget) throws BackupServiceException
  {
    // No FLR point ids, so the savepoint itself is locked, unless the repository is SaaS.
    return lock(sp, bo, owner, exclusive, bindToThread, lockReason, exclusiveCustomTarget, null);
  }

  /**
   * {@code flrPointIds}, when provided and the repository is not a SaaS repository, replaces the
   * savepoint lock with shared locks on the given points.
   */
  private LockContainer lock(Savepoint sp, BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, @N String exclusiveCustomTarget, @N List<Long> flrPointIds) throws BackupServiceException
  {
    // Locks one transporter, the repository, the object, the savepoints, an optional member, and
    // an optional exclusive custom target. Only that one transporter is powered on, after a full
    // grant.
    LockContainer lockContainer = null;
    try
    {
      bo = gr.reattach(bo);
      BackupRepository br = gr.reattach(bo.getRepository());
      BackupRepository frm = null;
      TransporterHost th;
      // For a plain federated repository, a savepoint with a positive actual repository id is
      // processed on that member, so the member's current transporter is locked.
      if (br.isFederatedRepository() && !br.isFiJobRepository() && sp.getActualRepositoryId() != null && sp.getActualRepositoryId() > 0L)
      {
        frm = gr.get(BackupRepository.class, sp.getActualRepositoryId());
        th = frm.getTransporterHost();
      }
      else
      {
        th = br.getTransporterHost();
        // an FI job repository also locks the actual member of the savepoint
        if (br.isFiJobRepository())
        {
          // For an FI job repository, the savepoint's actual repository is also locked, unless it
          // is the FI job repository itself.
          BackupRepository member = gr.get(BackupRepository.class, sp.getActualRepositoryId());
          if (member != null && !Objects.equals(member.getId(), br.getId()))
          {
            frm = member;
          }
        }
      }

      LockRequest requestTh = LockRequest.shared(th, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
      LockRequest requestBr = LockRequest.shared(br, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason);
      // The object lock is taken without a bindToThread argument, unlike the transporter and
      // repository requests.
      LockRequest requestBo = LockRequest.shared(bo, owner, lockReason);

      List<LockRequest> locks = new ArrayList<>();
      if (br.isFiJobRepository() || br.isFiJobRepositoryMember())
      {
        // The lease is placed on the member when one was resolved, otherwise on the repository.
        addFiMemberReadLease(locks, frm != null ? frm : br, owner, lockReason, bindToThread);
      }
      locks.add(requestTh);
      locks.add(requestBr);
      locks.add(requestBo);
        
      //SaaS repositories lock all savepoints of the backup object
      if (Objects.equals(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY, br.getDataStorageType()))
      {
        // SaaS repositories lock every savepoint of the object in the requested mode; any FLR
        // point ids are ignored.
        lockAllSavepointsInBackupObject(bo, owner, exclusive, bindToThread, lockReason, locks);
      }
      else if (flrPointIds != null)
      {
        for (Long id : flrPointIds)
        {
          // A stub carrying only the id, so the savepoint lock is requested without loading it;
          // these locks are always shared and not bound to the thread.
          Savepoint point = new Savepoint();
          point.setId(id);
          locks.add(LockRequest.shared(point, owner, false, lockReason));
        }
      }
      else
      {
        lockSavepoint(sp, owner, exclusive, bindToThread, lockReason, locks);
      }
      if (frm != null)
      {
        locks.add(LockRequest.shared(frm, owner, bindToThread, LOCK_RETRY_COUNT, LOCK_RETRY_DELAY, lockReason));
      }
      if (exclusiveCustomTarget != null)
      {
        // The custom target is exclusive with retries, so a second session on the same target is
        // refused.
        locks.add(LockRequest.exclusive(exclusiveCustomTarget, owner, Integer.valueOf(LOCK_RETRY_COUNT),
          Integer.valueOf(LOCK_RETRY_DELAY), lockReason, false));
      }
      lockContainer = lockService.lock(locks, null);

      // A partial grant is returned without unlocking; callers must check it.
      if (!lockContainer.areAllGranted())
      {
        //unable to lock, nothing further to do
        return lockContainer;
      }

      //lock acquired, do all needed logic post-lock
      handleAfterLock(th);
    }
    catch (Throwable t)
    {
      lockService.unlock(lockContainer);
      throw new BackupServiceException(t);
    }

    return lockContainer;
  }

  /**
   * Locks the selected savepoint together with its chain back to the full savepoint. The chain is read
   * again after locking and the locking is retried while it changes concurrently.
   */
  protected LockContainer lockFlrSavepointChain(Savepoint selected, BackupObject bo, LockOwner owner)
      throws BackupServiceException
  {
    try
    {
      // Storage type is read in a session on the reattached object.
      boolean saas = (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute()
        {
          return (T)Boolean.valueOf(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY
              .equals(gr.reattach(bo).getRepository().getDataStorageType()));
        }
      });
      if (saas)
      {
        // SaaS repositories take a single lock on the selected savepoint with the session target;
        // lock() then locks all savepoints of the object, so no chain is read.
        return lock(selected, bo, owner, false, false, LockingConstants.LOCK_REASON.GRANULAR_RECOVERY,
          LockingConstants.guestItemRecoverySessionTarget(selected.getId()));
      }

      // Up to LOCK_RETRY_COUNT + 1 attempts, six with the current constant.
      for (int attempt = 0; attempt <= LOCK_RETRY_COUNT; attempt++)
      {
        FlrChainSnapshot before = readFlrChainSnapshot(selected.getId(), bo);
        // If the object has moved to another repository, or the savepoint to another member, since
        // the caller loaded them, the call fails at once instead of retrying.
        if (!Objects.equals(before.repositoryId(), bo.getRepository().getId())
            || !Objects.equals(before.actualRepositoryId(), selected.getActualRepositoryId()))
        {
          throw new ConcurrentModificationException();
        }

        // A stub with the actual repository id, so lock() resolves the right member and
        // transporter.
        Savepoint value = new Savepoint().setActualRepositoryId(before.actualRepositoryId());
        value.setId(selected.getId());
        // The chain ids from the snapshot replace the single savepoint lock with shared locks on
        // each point of the chain.
        LockContainer acquired = lock(value, bo, owner, false, false,
          LockingConstants.LOCK_REASON.GRANULAR_RECOVERY,
          LockingConstants.guestItemRecoverySessionTarget(selected.getId()),
          before.ids());
        // A refused lock is returned to the caller without a retry.
        if (!acquired.areAllGranted())
        {
          return acquired;
        }

        boolean retained = false;
        try
        {
          // The chain is read again under the lock. Records compare all components, including the
          // id list, so any new, removed or reordered point fails the check, and finally releases
          // the locks before the next attempt.
          if (Objects.equals(before, readFlrChainSnapshot(selected.getId(), bo)))
          {
            retained = true;
            return acquired;
          }
        }
        finally
        {
          if (!retained) {lockService.unlock(acquired);}
        }
      }

      // Reached only after every attempt saw the chain change; the exception is wrapped below.
      throw new ConcurrentModificationException();
    }
    catch (Throwable t)
    {
      throw new BackupServiceException(t);
    }
  }

  private FlrChainSnapshot readFlrChainSnapshot(Long selectedId, BackupObject object) throws Exception
  {
    return (FlrChainSnapshot) gr.readAndReturn(
      new ExecuteAndReturnClosure()
      {
        @Override
        public <T> T execute() throws Exception
        {
          return (T) readFlrChainSnapshotInSession(selectedId, object);
        }
      });
  }

  /**
   * Builds the chain from the savepoint list of the object in creation order. Only points on the
   * same member as the selected one are included, and the walk stops at the first full point.
   */
  private FlrChainSnapshot readFlrChainSnapshotInSession(Long selectedId, BackupObject object)
    throws Exception
  {
    BackupObject bo = gr.reattach(object);
    Long repositoryId = bo.getRepository().getId();
    List<SavepointDao.SavepointChainInfo> points = new ArrayList<>(savepointService.getSavepointChainInfo(bo.getId()));
    // Oldest first, undated points before dated ones, with ties broken by id so that repeated
    // reads give the same order.
    points.sort(Comparator.comparing(SavepointDao.SavepointChainInfo::created, Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(SavepointDao.SavepointChainInfo::id));
    int index = -1;
    for (int i = 0; i < points.size(); i++)
    {
      if (Objects.equals(points.get(i).id(), selectedId))
      {
        index = i;
        break;
      }
    }
    // A selected id that is no longer in the chain fails the call.
    if (index < 0)
    {
      throw new BackupServiceException(Lang.get("services.flr.error.no.target.sp"));
    }

    SavepointDao.SavepointChainInfo selected = points.get(index);
    // A null or non-positive actual id means the point lives in the repository itself.
    Long member = selected.actualRepositoryId() != null && selected.actualRepositoryId() > 0L
      ? selected.actualRepositoryId()
      : repositoryId;
    List<Long> ids = new ArrayList<>();
    ids.add(selectedId);
    // A full or any other non-incremental point locks only itself.
    if (selected.type() == Savepoint.TYPE.INCREMENTAL)
    {
      for (int i = index - 1; i >= 0; i--)
      {
        SavepointDao.SavepointChainInfo parent = points.get(i);
        Long parentMember = parent.actualRepositoryId() != null && parent.actualRepositoryId() > 0L
          ? parent.actualRepositoryId()
          : repositoryId;
        // Points on other members, or in a federated invalid state, are skipped. For example, with
        // F1, I2, I3 on one member and I3 selected, ids are [I3, I2, F1]; if I2 sat on another
        // member, they would be [I3, F1].
        if (Objects.equals(member, parentMember)
          && (parent.checkState() == null || !parent.checkState().isFederatedRepositoryInvalidState()))
        {
          ids.add(parent.id());
          if (parent.type() == Savepoint.TYPE.FULL)
          {
            break;
          }
        }
      }
    }
    // Copied to an immutable list so that snapshot equality reflects only this read.
    return new FlrChainSnapshot(repositoryId, selected.actualRepositoryId(), selected.type(), List.copyOf(ids));
  }

  /**
   * Compared as a whole by lockFlrSavepointChain to detect a chain that changed while it was being
   * locked.
   */
  private record FlrChainSnapshot(Long repositoryId, Long actualRepositoryId, Savepoint.TYPE type, List<Long> ids)
  {
  }

  private void lockAllSavepointsInBackupObject(BackupObject bo, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, List<LockRequest> locks) throws Exception
  {
    // Savepoints are loaded in a session on the reattached object, and requests are appended to
    // the caller's list.
    gr.read(() ->
    {
      BackupObject backupObject = gr.reattach(bo);
      for (Savepoint savepoint : backupObject.getSavepoints())
      {
        LockRequest requestSp = exclusive ? LockRequest.exclusive(savepoint, owner, bindToThread, lockReason)
          : LockRequest.shared(savepoint, owner, bindToThread, lockReason);
        
        locks.add(requestSp);
      }
    });
  }

  private void lockSavepoint(Savepoint savepoint, LockOwner owner, boolean exclusive, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, List<LockRequest> locks)
  {
    // A null savepoint adds no request.
    if (savepoint == null)
    {
      return;
    }
    LockRequest requestSp = exclusive ? LockRequest.exclusive(savepoint, owner, bindToThread, lockReason)
      : LockRequest.shared(savepoint, owner, bindToThread, lockReason);
    locks.add(requestSp);
  }
  
  private void handleAfterLock(TransporterHost th) throws TransporterServiceException
  {
    // Run after locking because every lock helper holds a shared lock on the transporter it powers
    // on.
    transporterService.powerOnTransporter(th);
  }
  
  protected PluginBackupRepository toPluginType(final BackupRepository repository, final boolean useDesiredValues) throws Exception
  {
    // Reattach and conversion happen in one read session, so lazy associations resolve; desired or
    // current values are chosen by useDesiredValues.
    return (PluginBackupRepository)gr.readAndReturn(new ExecuteAndReturnClosure()
    {
      @Override
      public <T> T execute() throws Exception
      {
        BackupRepository br = gr.reattach(repository);
        return (T)PluginDtoHelperService.toPluginType(gr, br, useDesiredValues);
      }
    });
  }

  protected boolean stopAllDependentProcesses(final BackupRepository br, final AbstractRequest.INITIATOR initiator, final BackupService.REPO_ACTION action)
      throws JobServiceException, SelfBackupServiceException
  {
    //self-backup is only stopped outside of multitenancy mode
    if (!MultitenancyInfoService.isMultitenancyModeEnabled() && selfBackupService.containMapping(br))
    {
      // The self-backup stop waits up to 30 seconds.
      StopBackupSystemRequest request = (StopBackupSystemRequest) new StopBackupSystemRequest()
        .setSecondsToWait(30).setInitiator(initiator);
      selfBackupService.stopBackupSystem(request);
    }

    // Recovery sessions using the repository as their source are stopped for every action.
    bareMetalRecoveryService.stopAllRunningRecoverySessionsBySourceRepository(br, action);

    //stop repository related jobs
    GetDependentJobsResponse response =
      jobService.getDependentJobs(GetDependentJobsRequest.create(br, Job.FILTER_TYPE.ALL));
    // Only blocking jobs are stopped, with up to 300 seconds to wait; each processed job raises an
    // alarm naming the repository and action.
    if (!response.getBlockingJobs().isEmpty())
    {
      StopAllJobVmsRequest request = (StopAllJobVmsRequest) new StopAllJobVmsRequest()
        .setJobs(response.getBlockingJobs()).setSecondsToWait(300).setReason(JobRunTask.STOP_REASON.REPOSITORY_DETACH)
        .setReasonDescription(Lang.toKey("services.backup.repo.stop.reason", action))
        .setObjectProcessedHandler(
          (AbstractObjectProgressReportingRequest.ObjectProcessedHandler<Job>) job -> alerter.alarmError(
            EventConstants.SOURCE.JOB_EXECUTION, new EventError95(br, job, action)))
        .setInitiator(initiator);
      Response stopResponse = jobService.stop(request);
      // Returns whether the stop succeeded. With no blocking jobs the result is true, even if
      // nothing else was stopped.
      return stopResponse.isSuccess();
    }
    return true;
  }

  /** Returns the configured job FI concurrency, clamped to 1..MAX_JOBFI_CONCURRENCY. */
  protected int resolveJobFiConcurrency()
  {
    // A setting of 0 becomes 1, 40 becomes 16, and a missing value becomes the default of 2.
    return Math.min(MAX_JOBFI_CONCURRENCY,
      Math.max(1, settingsService.getIntegerValue("system.repository.jobfi.concurrency",
        Integer.valueOf(DEFAULT_JOBFI_CONCURRENCY))));
  }

  // Logs only in debug mode.
  protected void debugInfo(String key, Object... args)
  {
    // Nothing is logged unless debug mode is on.
    if (GlobalSettingsService.isDebugMode())
    {
      alerter.l7info(key, args);
    }
  }

  /**
   * Marks the members from the given index on as INACCESSIBLE; a failure is logged and does not
   * affect the other members.
   */
  protected void markRemainingMembersInaccessible(List<BackupRepository> repositoryMembers, int fromIndex)
  {
    // A fromIndex at or beyond the size updates nothing.
    for (int i = fromIndex; i < repositoryMembers.size(); i++)
    {
      try
      {
        repositoryService.updateRepositoryState(
          new UpdateRepositoryStateRequest(repositoryMembers.get(i), Stateful.STATE.INACCESSIBLE));
      }
      catch (RepositoryServiceException e)
      {
        alerter.error(e);
      }
    }
  }

  /**
   * Builds a {@link GetVolumeInfoRequest} targeting the EC2 instance of the repository's desired transporter.
   */
  protected GetVolumeInfoRequest constructGetVolumeInfoRequest(BackupRepository repository) throws Exception
  {
    // Filled in a read session, because the transporter, its deployment info and its region are
    // lazy associations of the reattached repository.
    GetVolumeInfoRequest request = new GetVolumeInfoRequest();
    gr.read(() ->
    {
      BackupRepository br = gr.reattach(repository);
      TransporterHost th = br.getTransporterHostDesired();
      // The cloud client is built for the region of the desired transporter's EC2 instance.
      Region region = th.getAwsDeploymentInfo().getEc2Instance().getRegion();
      AwsDiscoveryItem di = region.getDiscoveryItem();
      AwsEc2Cloud cloud = AwsEc2CloudFactory.create(di, region.getUuid(), alerter, brandingResolver, volatileObjectService);
      AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
      String instanceId = deploymentInfo.getEc2Instance().getInstanceId();
      request.setCloud(cloud).setInstanceId(instanceId);
    });
    return request;
  }
  /**
   * Determines if the given backup repository can be repaired or not.
   * @param br The backup repository to be check
   * @param response The repository response
   * @return True if the backup repository can be repaired and False otherwise.
   */
  private boolean canRepairRepository(BackupRepository br, RepositoryCallResponse response)
  {
  	// Only corrupted or missing repositories that support immutable object locks count as
  	// repairable.
  	if(!response.isOneOf(REPOSITORY_RESULT.REPO_CORRUPTED, REPOSITORY_RESULT.REPO_NOT_EXIST))
  	{
  		return false;
  	}

  	return br.isImmutableObjectLockSupported();
  }

  /**
   * Determine which error alarm will be created based on the repository result. 
   * @param br The backup repository to be discovered
   * @param repositoryResult The current repository result.
   * @param isJobRunning True if the current job is running and False otherwise.
   * @return The error alarm that will be created.
   */
  public AbstractEvent getErrorAlarmRelatedToImmutableLockRepository(BackupRepository br, REPOSITORY_RESULT repositoryResult, boolean isJobRunning)
  {
  	final boolean repoNotExist = repositoryResult.equals(REPOSITORY_RESULT.REPO_NOT_EXIST);
  	final boolean repoCorrupted = repositoryResult.equals(REPOSITORY_RESULT.REPO_CORRUPTED);
  	//this method should be called only for repository not exist or repository corrupted
  	if(!repoNotExist && !repoCorrupted)
  	{
  		throw new FeatureNotSupportedException();
  	}
  	final boolean isLocalImmutableLock = br.isLocalImmutableObjectLockSupported();
  	// Object lock support that is not the local kind.
  	final boolean isOtherImmutableObjectLock = !isLocalImmutableLock && br.isImmutableObjectLockSupported();

  	// A missing repository gets the other-lock alarm only for non-local object lock; every other
  	// repository gets the missing-repository alarm.
  	if(repoNotExist)
  	{
  		final AbstractEvent alarm;
  		if(isOtherImmutableObjectLock)
  		{
  			alarm = new EventError250(br);
  		}
  		else
  		{
  			alarm = new EventError47(br);

  		}
  		return alarm;
  	}

  	// From here the result is REPO_CORRUPTED; non-local object lock again gets the other-lock
  	// alarm without checking savepoints.
  	if(isOtherImmutableObjectLock)
  	{
  		return new EventError250(br);
  	}
  	// Looked up only on this path, so the savepoint query runs only for corrupted repositories
  	// with local or no object lock.
  	final boolean hasImmutableSavepoint = repositoryService.hasImmutableSavepoint(br);
  	//with a running job and no immutable savepoint the plain corruption alarm is used
  	//priority - in case repo CORRUPTED and has immutable SP the alarm will be Error251 (the general one)
  	if(isJobRunning && isLocalImmutableLock && !hasImmutableSavepoint)
  	{
  		return new EventError52(br);
  	}
  	// Local object lock otherwise gets the alarm that carries whether immutable savepoints exist.
  	if(isLocalImmutableLock)
  	{
  		return new EventError251(br, hasImmutableSavepoint);
  	}

  	// Repositories without object lock get the plain corruption alarm.
  	return new EventError52(br);
  }

  protected void updateRepositoryStateOnError(BackupRepository br, RepositoryCallResponse response) throws RepositoryServiceException
  {
    //a shifted repository is marked as having interrupted maintenance
    if (response.getResult().equals(REPOSITORY_RESULT.REPO_SHIFTED))
    {
      // Other error results leave the repository state untouched.
      repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br).setMaintenanceInterrupted(true));
    }
  }

  /**
   * Reverts the repository metadata under an exclusive repository lock.
   */
  public void revertRepositoryMetadata(BackupRepository br) throws BackupServiceException
  {
    LockContainer lock = null;
    try
    {
      alerter.l7info("services.backup.repo.revert.metadata.start", br.getName());
      // The repository is reattached only after the exclusive lock is held, so the state read by
      // doRevertMetadata is current.
      lock = lockExclusively(br, toLockOwner(Lang.get("services.backup.repo.lock.revert.metadata")), LockingConstants.LOCK_REASON.ROLLBACK);
      br = gr.reattach(br);
      doRevertMetadata(br);
    }
    catch (Throwable t)
    {
      // Errors are logged before wrapping; the FI member variant wraps without logging.
      alerter.error(t);
      throw new BackupServiceException(t);
    }
    finally
    {
      // Runs even when locking failed and lock is still null.
      lockService.unlock(lock);
    }
  }

  // Reverts the metadata of an FI job member under its member lock.
  public void revertFiJobMemberMetadata(BackupRepository br) throws BackupServiceException
  {
    LockContainer locks = null;
    try
    {
      // repairLeaseOwned is false, so a default member takes its repair target exclusively for the
      // revert.
      locks = lockFiJobRepositoryMember(br,
        toLockOwner(Lang.get("services.backup.repo.lock.revert.metadata")), LockingConstants.LOCK_REASON.ROLLBACK, false);
      doRevertMetadata(gr.reattach(br));
    }
    catch (Throwable t)
    {
      throw new BackupServiceException(t);
    }
    finally
    {
      lockService.unlock(locks);
    }
  }

  private void doRevertMetadata(BackupRepository br) throws Exception
  {
    try
    {
      // The repository is marked inaccessible before the revert. A failure to do so is logged and
      // the revert still runs, and the state is not changed back on success here.
      repositoryService.updateRepositoryState(new UpdateRepositoryStateRequest(br, Stateful.STATE.INACCESSIBLE));
    }
    catch (RepositoryServiceException e)
    {
      alerter.error(e);
    }

    RepositoryCallResponse response = backupDiscoveryService.revertRepositoryMetadata(br);
    boolean isOk = response.getResult().equals(REPOSITORY_RESULT.OK);

    if (isOk)
    {
      return;
    }

    // Any non-OK result fails the call with its alert text. For CALL_STOPPED the text is null, so
    // the message is null.
    String errorText = getRepositoryResponseAlertText(br, response);
    throw new BackupServiceException(errorText);
  }

  /**
   * Extracts the quoted blocking activity from the exception message.
   */
  protected String getBlockingActivityMessage(Throwable t)
  {
    // Takes the text between the first double quote and the next quote followed by a closing
    // parenthesis. For example, blocked by "Job A") gives Job A; null when no such pair exists.
    return StringUtils.substringBetween(t.getMessage(), "\"", "\")");
  }

  protected LockContainer lockRepositoryForByReason(BackupRepository br, LockingConstants.LOCK_REASON lockReason, boolean isSharedLock) throws LockServiceException, BackupServiceException
  {
    String actionName;
    // Maintenance reasons share one action name; any other reason throws before a lock is
    // requested.
    switch (lockReason)
    {
      case ATTACH:
        actionName = Lang.get("services.backup.repo.lock.attach");
        break;
      case DETACH:
        actionName = Lang.get("services.backup.repo.lock.detach");
        break;
      case REPAIR:
        actionName = Lang.get("services.backup.repo.lock.repair");
        break;
      case SELF_HEALING:
      case SPACE_RECLAIM:
      case BACKUP_VERIFICATION:
        actionName = Lang.get("services.backup.repo.lock.maintenance");
        break;
      default:
        throw new FeatureNotSupportedException("unsupported lock for reason:" + lockReason);
    }
    // Shared or exclusive repository locking, both asserted, with the owner label built from the
    // action name.
    if (isSharedLock) 
      return lockShared(br, toLockOwner(actionName), lockReason);
    else
      return lockExclusively(br, toLockOwner(actionName), lockReason);
  }

  /**
   * Decides whether trigger maintenance processes should be stopped due to having this number
   * of consecutive repeated failure on checking repository result or repository maintenance runner.
   */
  protected boolean shouldStopFiRepositoryMaintenance(int repeatedFailedCount)
  {
    // For example, a count of 3 stops maintenance and 2 does not.
    return repeatedFailedCount >= MAX_FI_REPO_MAINTENANCE_REPEATED_FAILURE;
  }

  /**
   * Is FI repository result checking error. Currently only TRANSPORTER_UNAVAILABLE is checked.
   *
   * @param repositoryResult the repository result which is being checked
   * @return true for error that considered to be serious error.
   */
  protected boolean isFiRepositoryResultCheckingError(REPOSITORY_RESULT repositoryResult)
  {
    // Every other result, including OK, is not treated as a checking error.
    return REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE == repositoryResult;
  }

  /**
   * Sets the last result of checking FI repository members.
   *
   * @param lastResult The last result of checking fi repository member.
   * @param repositoryResult The repository result in iteration.
   */
  protected void setLastResult(REPOSITORY_RESULT[] lastResult, REPOSITORY_RESULT repositoryResult)
  {
    // A null or empty array is ignored; element 0 acts as an out-parameter for the caller.
    if (lastResult == null || lastResult.length == 0)
    {
      return;
    }
    lastResult[0] = repositoryResult;
  }

  /**
   * Marks the repository out of space when the result is a quota refusal; returns whether it was one.
   */
  protected boolean markOutOfSpaceOnQuotaRefusal(BackupRepository br, REPOSITORY_RESULT result)
  {
    // Returns true for a quota refusal even when setting the flag throws, because that failure is
    // only logged.
    if (!BackupDiscoveryUtils.isQuotaRefusal(br, result))
    {
      return false;
    }
    try
    {
      repositoryService.setOutOfSpace(br, true);
    }
    catch (Throwable t)
    {
      alerter.error(t);
    }
    return true;
  }

}
