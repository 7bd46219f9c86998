/*
 * Runs the precondition checks for backup-style job objects before a run, deciding whether the run
 * goes ahead, fails or is skipped, and returning that as a RunJobObjectActionResponse. Each check
 * first asks the inherited checkSourceRepositoryReadyForUse for a definite verdict, then checks
 * repositories for maintenance, then checks whether they are attached inside gr.readAndReturn
 * closures. Federated repositories are handled apart from the others: the combined check skips
 * their attachment test, and the source check resolves the member repository that actually holds
 * the savepoint. failTransporterNotSecure turns a transporter certificate failure into a raised
 * alarm and a failed response that cannot be retried.
 */
package com.company.product.services.job.run.processing.action.jobObject.precondition;

import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.dto.Pair;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.event.EventNovpn1;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public abstract class AbstractEnforcePreconditionsForBackups extends AbstractEnforcePreconditions {

  /**
   * The lambda is evaluated on every call, so it reports stop whenever a stop listener exists and
   * the run is stopped, or the parent context exists and its schedule end time is no longer in
   * limits.
   */
  protected StopCheckCallback refreshStopCheck(JobObjectRunContext context) {
    return () -> {
      return (getStopListener() != null && isStopped()) || (context.getParentContext() != null && !context.getParentContext()
          .isScheduleEndTimeInLimits());
    };
  }

  /**
   * checks if source and target storage are ready to be accessed.
   * 
   * @param request
   *          request with job and source object
   * @return response with details what is to be done with job next
   * @throws Exception
   *           in case of some unforeseen errors
   */
  protected RunJobObjectActionResponse checkSourceAndTargetStorage(final RunJobObjectActionRequest request) throws Exception {
    final Job job = request.getContext().getJob();
    final SourceObject sourceObject = request.getContext().getSourceObject();

    // A null result means no definite verdict yet; any non-null response is returned as the final
    // answer.
    RunJobObjectActionResponse readiness = checkSourceRepositoryReadyForUse(job, sourceObject);
    if (readiness != null) {
      // if we can be sure that repository is not usable, then there is no point checking secondary conditions
      return readiness;
    }

    // check the source repository and, if the target storage is a BackupRepository, the target one for maintenance
    BackupRepository br = gr.readAndReturn(new ExecuteAndReturnClosure() {
      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        // The cast assumes the source item is a BackupObject; any other inventory type throws a
        // ClassCastException, which leaves this method as an exception.
        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        return (T) ((BackupObject) sourceItem).getRepository();
      }
    });
    // if BR is in maintenance, stop job and skip run
    if (br != null) {
      // The maintenance checks for the source and target repositories run outside the read
      // closures and before any attachment check.
      checkAndInterruptMaintenance(br);
    }

    // The target storage may be something other than a BackupRepository, or null; in both cases
    // instanceof is false and the target maintenance and attachment checks are skipped.
    StorageType targetStorageType = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
    if (targetStorageType instanceof BackupRepository) {
      checkAndInterruptMaintenance((BackupRepository) targetStorageType);
    }

    // The target is checked before the source, so a detached target produces the target failure
    // reason, marked as related to the target repository, even when the source is also detached.
    // Neither failure allows a retry.
    return gr.readAndReturn(new ExecuteAndReturnClosure() {

      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        if (targetStorageType instanceof BackupRepository) {
          BackupRepository br = InventoryUtils.get(gr, sourceObject.getTargetStorageVid());
          
          // shouldCheckRepoAttached makes a null or federated repository pass without an
          // attachment check.
          if (shouldCheckRepoAttached(br) && !checkAndAlarmRepoAttached(job, sourceItem, br, true)) {
            return (T) RunJobObjectActionResponse.failed().setReason(getTargetRepositoryFailureReason(br)).setCanRetry(false)
                .setRelatedToTargetRepository(true);
          }
        }

        BackupRepository br = ((BackupObject) sourceItem).getRepository();
        if (shouldCheckRepoAttached(br) && !checkAndAlarmRepoAttached(job, sourceItem, br, false)) {
          return (T) RunJobObjectActionResponse.failed()
              .setReason(Lang.toKey("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent")).setCanRetry(false);
        } else {
          return (T) RunJobObjectActionResponse.succeeded();
        }
      }
    });
  }

  /**
   * True only for a non-null repository that is not federated.
   */
  private boolean shouldCheckRepoAttached(BackupRepository br) {
    return br != null && !br.isFederatedRepository();
  }

  /**
   * checks if source storage is ready to be accessed.
   * 
   * @param job
   *          job object
   * @param sourceObject
   *          source object
   * @return response with details what is to be done with job next
   * @throws Exception
   *           in case of some unforeseen errors
   */
  @Override
  protected RunJobObjectActionResponse checkSourceRepository(final Job job, final SourceObject sourceObject) throws Exception {
    if (job.isRecoveryTapeBackup()) {
      // in RECOVERY_TAPE there is nothing to check on source side
      return RunJobObjectActionResponse.succeeded();
    }

    RunJobObjectActionResponse readiness = checkSourceRepositoryReadyForUse(job, sourceObject);
    if (readiness != null) {
      // if we can be sure that repository is not usable, then there is no point checking secondary conditions
      return readiness;
    }

    // Resolves the VID of the repository to check. For a federated source repository, the
    // savepoint comes from the source object's savepoint VID, where the second element of the
    // parsed pair is the numeric savepoint id. If no VID is set or no savepoint is found, the
    // item's last savepoint is used, and its actual repository id gives the member repository. For
    // any other repository, its own VID is used.
    final String sourceStorageVid = gr.readAndReturn(new ExecuteAndReturnClosure() {

      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        BackupRepository backupRepository = sourceItem.getRepository();
        if (backupRepository.isFederatedRepository()) {
          Savepoint savepoint = null;
          if (sourceObject.getSavepointVid() != null) {
            Pair<String, Long> spInfo = InventoryTypeService.fromVid(sourceObject.getSavepointVid());
            savepoint = gr.get(Savepoint.class, spInfo.getTwo());
          }
          if (savepoint == null) {
            savepoint = sourceItem.getLastSavepoint();
          }
          backupRepository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }
        return (T) InventoryTypeService.toVid(backupRepository);
      }
    });
    
    // The VID overload used here also runs the maintenance check on the resolved repository before
    // testing attachment.
    if (!checkAndAlarmRepoAttached(job, sourceObject.getSourceVid(), sourceStorageVid, false)) {
      return RunJobObjectActionResponse.failed()
          .setReason(Lang.toKey("services.jobrunner.jo.action.reason.source.br.detached.or.inconsistent")).setCanRetry(false);
    } else {
      return RunJobObjectActionResponse.succeeded();
    }
  }

  /**
   * Verifies that the target repository is attached, except for backup-copy-to-tape jobs, whose
   * target need not be a repository.
   */
  protected RunJobObjectActionResponse checkTargetRepository(final Job job, final String sourceVid, final String targetStorageVid)
      throws Exception {
    if (job.isBackupCopyToTape()) {
      // target does not need to be a BR
      return RunJobObjectActionResponse.succeeded();
    }

    if (!checkAndAlarmRepoAttached(job, sourceVid, targetStorageVid, true)) {
      // relatedToTargetRepository is set only when the target is a member of a federated
      // repository; a detached standalone target fails without that flag.
      return RunJobObjectActionResponse.failed().setReason(getTargetRepositoryFailureReason(targetStorageVid)).setCanRetry(false)
          .setRelatedToTargetRepository(isFederatedRepositoryMember(targetStorageVid));
    }
    return RunJobObjectActionResponse.succeeded();
  }

  /**
   * Returns true only when the storage is a BackupRepository marked as a federated member whose
   * parent repository exists and has type FEDERATED. A null VID, any other storage type or a
   * missing parent gives false, and Boolean.TRUE.equals also turns a null closure result into
   * false.
   */
  private boolean isFederatedRepositoryMember(final String storageVid) throws Exception {
    if (storageVid == null) {
      return false;
    }
    Boolean member = gr.readAndReturn(new ExecuteAndReturnClosure() {

      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        Object storage = InventoryUtils.get(gr, storageVid);
        if (storage instanceof BackupRepository && ((BackupRepository) storage).isFederatedRepositoryMember()) {
          BackupRepository parent = gr.get(BackupRepository.class, ((BackupRepository) storage).getFederatedRepositoryId());
          return (T) Boolean.valueOf(parent != null && BackupRepository.TYPE.FEDERATED == parent.getType());
        }
        return (T) Boolean.FALSE;
      }
    });
    return Boolean.TRUE.equals(member);
  }

  /**
   * VID overload: the maintenance check runs first, outside the transaction. Both VIDs are then
   * resolved in one read, and the work is delegated to the object-based overload, which raises the
   * alarm.
   */
  @Override
  protected Boolean checkAndAlarmRepoAttached(final Job job, final String sourceVid, final String storageVid, final boolean isTarget)
      throws Exception {
    // storage may be in maintenance
    checkAndInterruptMaintenance(storageVid);

    return gr.readAndReturn(new ExecuteAndReturnClosure() {

      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
        BackupRepository targetStorage = InventoryUtils.getExisting(gr, storageVid);
        return (T) checkAndAlarmRepoAttached(job, sourceItem, targetStorage, isTarget);
      }
    });
  }

  /**
   * checks target backup of the source object
   * @param job job object
   * @param sourceObject source object
   * @throws SavepointServiceException in case of problem with obtaining savepoint
   */
  protected void checkTargetBackup(Job job, SourceObject sourceObject) throws SavepointServiceException {    
    // Delegates to the preconditions service together with this action's activity, so a problem
    // with obtaining the savepoint is raised as SavepointServiceException.
    jobRunPreConditionsService.checkTargetBackup(activity, job, sourceObject);
  }

  
  /**
   * Returns null, meaning not handled, when the failure maps to no certificate reason key, when
   * the repository or transporter host is missing, or when building the alarm throws. The
   * repository's current transporter host is preferred over its desired one. Otherwise it builds
   * an EventNovpn1 alarm with a localized reason, raises it and returns a failed response that
   * cannot be retried.
   */
  protected RunJobObjectActionResponse failTransporterNotSecure(final Job job, final String sourceVid, final BackupRepository repository,
      final Throwable failure) {
    String reasonKey = BackupDiscoveryUtils.getTransporterCertificateReasonKey(failure);

    if (reasonKey == null || repository == null) {
      return null;
    }
    TransporterHost transporterHost = repository.getTransporterHost() != null ? repository.getTransporterHost()
        : repository.getTransporterHostDesired();
    if (transporterHost == null) {
      return null;
    }

    EventNovpn1 alarm;
    try {
      alarm = gr.readAndReturn(new ExecuteAndReturnClosure() {

        @SuppressWarnings("unchecked")
        @Override
        public <T> T execute() throws Exception {
          final Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceVid);
          return (T) new EventNovpn1(job, sourceItem, transporterHost, describe(job, sourceVid), Lang.get(reasonKey));
        }
      });
    } catch (Throwable t) {
      // Errors while building the alarm are only logged, so the caller falls back to its own
      // handling of the original failure.
      alerter.error(t);
      return null;
    }

    alarm(alarm);

    // The alarm's description is already localized text, so it is flagged as preformatted instead
    // of being treated as a Lang key.
    return RunJobObjectActionResponse.failed() //
        .setReason(alarm.getDescription()) //
        .setReasonPreformatted(true) //
        .setThrowable(failure) //
        .setCanRetry(false);
  }
  
}
