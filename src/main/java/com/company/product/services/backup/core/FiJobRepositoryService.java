/*
 * Imports the job sub-folders found under a federated fi job repository as separate normal
 * repositories linked to it. It also keeps those child repositories' settings in step with their
 * parent and removes the children that belong to a job. importFiJobRepositories discovers the
 * sub-folders and drops those already registered as members. It then opens, saves and attaches
 * each new folder through importRepository, removing any child that fails or ends up unusable. A
 * static map of reference-counted locks, keyed by tenant and repository, serialises imports of the
 * same repository across threads. syncFiJobRepositoryToChildBabyRepositories copies parent
 * settings into each child inside a transaction and runs the resulting attaches only after commit.
 */
package com.company.product.services.backup.core;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
public class FiJobRepositoryService {

  /**
   * Static, so every instance of the service shares it; entries are reference-counted and dropped
   * once no thread holds or waits on them.
   */
  private static final ConcurrentMap<ImportLockKey, ImportLock> IMPORT_LOCKS = new ConcurrentHashMap<>();
  /**
   * How long an import waits for a running import of the same repository before it is skipped as
   * busy.
   */
  private static final long IMPORT_LOCK_TIMEOUT_SECONDS = 60;

  @Autowired
  @Qualifier("AlerterBackup")
  protected Alerter alerter;

  @Autowired
  protected GenericResolver gr;

  @Autowired
  protected BackupService backupService;

  @Autowired
  protected BackupDiscoveryService backupDiscoveryService;

  @Autowired
  private BackupDtoConverter backupDtoConverter;

  @Autowired
  private BackupRepositoryService backupRepositoryService;

  /**
   * Returns silently when the repository is not an fi job repository or has no sub-folders. Only
   * folder discovery can throw; a failure on one folder is alerted and the loop moves on to the
   * next.
   */
  public void importFiJobRepositories(BackupRepository br, ProgressListener pl) throws BackupServiceException {
    if (!br.isFiJobRepository()) {
      return;
    }

    final List<String> fiFolders = getFiJobFolders(br);

    if (fiFolders.isEmpty()) {
      return;
    }

    alerter.l7info(CustomOptions.prefixedBy(br), "services.backup.br.fi.import.start", br.getName(),
        String.join(",", fiFolders));

    // Keying on the tenant identifier as well as the repository id serialises imports per tenant
    // and repository.
    final ImportLockKey importLockKey = new ImportLockKey(MultitenancyInfoService.getTenantIdentifierEvenIfEmpty(),
        br.getId());
    // The caller is counted as a user before it waits, so another thread's release cannot remove
    // the entry meanwhile. Every exit path below must therefore call releaseImportLock exactly
    // once.
    final ImportLock importLock = acquireImportLock(importLockKey);

    final boolean acquired;
    try {
      acquired = importLock.lock.tryLock(IMPORT_LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (final InterruptedException e) {
      // The lock was never obtained, so only the user count is given back, and the interrupt flag
      // is restored for the caller.
      releaseImportLock(importLockKey);
      Thread.currentThread().interrupt();
      alerter.l7info(CustomOptions.prefixedBy(br), "services.backup.br.fi.import.skip.busy", br.getName());
      return;
    }

    if (!acquired) {
      releaseImportLock(importLockKey);

      alerter.l7info(CustomOptions.prefixedBy(br), "services.backup.br.fi.import.skip.busy", br.getName());
      return;
    }

    try {
      final List<BackupRepository> members = backupService.getAllFederatedRepositoryMember(br);
      final List<String> memberPaths = new ArrayList<>();

      for (final BackupRepository member : members) {
        // Members that are themselves fi job repositories are skipped; the paths of the rest are
        // reduced to folder names so they can be compared with the discovered folders.
        if (!member.isFiJobRepository()) {
          memberPaths.add(FiJobRepositoryUtils.getFiJobRepoFolderByPath(member.getPath()));
        }
      }

      // exclude detected folders that are already members of the fi backup (baby repositories)
      final List<String> newFolders = new ArrayList<>();
      for (final String fiFolder : fiFolders) {
        // A folder qualifies only if it carries the fi job prefix and is not already a member.
        if (fiFolder.startsWith(FiJobRepositoryUtils.getFiJobRepoPrefix()) && !memberPaths.contains(fiFolder)) {
          newFolders.add(fiFolder);
        }
      }

      // import new folders as non-fi repository defined by the fi
      int processedFolders = 0;
      for (final String fiFolder : newFolders) {
        try {
          processedFolders++;
          // Progress is reported before each import. For 4 new folders this gives 25, 50, 75 and
          // 100, so 100 appears before the last folder is done. Multiplying before dividing keeps
          // integer precision, and the divisor is at least 1 inside the loop.
          pl.report((processedFolders * 100) / newFolders.size());

          final BackupRepository jobBr = importRepository(br, fiFolder);

          alerter.info("services.backup.br.fi.import.success", fiFolder, jobBr.toString());
        } catch (final Throwable t) {
          alerter.error("services.backup.br.fi.import.failed", fiFolder, br.getName(), Utils.getDescription(t));
        }
      }
    } finally {
      // Unlock first, then drop the user count, so the map entry is removed only after the lock is
      // free.
      importLock.lock.unlock();
      releaseImportLock(importLockKey);
    }
  }

  /**
   * compute runs atomically per key. The first user creates the lock, and each later user
   * increments the count, so two concurrent imports of one repository share one lock with users
   * equal to 2.
   */
  private static ImportLock acquireImportLock(final ImportLockKey importLockKey) {
    return IMPORT_LOCKS.compute(importLockKey, (key, importLock) -> {
      final ImportLock result = importLock != null ? importLock : new ImportLock();
      result.users++;
      return result;
    });
  }

  private static void releaseImportLock(final ImportLockKey importLockKey) {
    // Returning null removes the entry. With users at 1, a release takes it to 0 and deletes it,
    // so the next acquire creates a fresh lock.
    IMPORT_LOCKS.computeIfPresent(importLockKey, (key, importLock) -> --importLock.users == 0 ? null : importLock);
  }

  /**
   * Opens the folder as a repository, may reuse a UUID found by getRepositoryUuid, links it to the
   * parent, saves it and attaches it synchronously. Any failure alerts, removes the partly created
   * repository and rethrows. A child that comes back with a change status other than NONE, or that
   * is not accessible, is removed as well, and an exception is thrown.
   */
  private BackupRepository importRepository(final BackupRepository fiRepository, final String fiFolder)
      throws BackupServiceException {
    BackupRepository jobRepository = null;
    try {
      final OpenBackupRepositoryRequest request = buildRepoImportRequest(fiRepository, fiFolder);

      jobRepository = backupService.open(request);
      final String babyRepoUuid = getRepositoryUuid(fiRepository, jobRepository);
      if (babyRepoUuid != null) {
        jobRepository.setUuid(babyRepoUuid);
      }

      jobRepository.setFederatedRepositoryId(fiRepository.getId());

      gr.save(jobRepository);

      final AttachBackupRepositoryRequest ar = new AttachBackupRepositoryRequest().setBr(jobRepository);
      // The attach is synchronous, so the state read after it reflects the attach result.
      ar.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
          .setInitiator(AbstractRequest.INITIATOR.USER);

      backupService.attach(ar);

      // Reloaded so the state info checked below is current rather than the copy saved before the
      // attach.
      jobRepository = gr.reattach(jobRepository);
    } catch (final Throwable t) {
      alerter.error(t);

      if (jobRepository != null) {
        cleanupImportRepository(jobRepository);
      }

      throw t;
    }

    final StateInfo.CHANGE_STATUS changeStatus = jobRepository.getStateInfo().getChangeStatus();
    if (changeStatus == StateInfo.CHANGE_STATUS.NONE && jobRepository.isAccessible()) {
      return jobRepository;
    }

    cleanupImportRepository(jobRepository);
    // The message is the change status when it is not NONE; otherwise it is the repository state.
    throw new BackupServiceException(
        String.valueOf(changeStatus != StateInfo.CHANGE_STATUS.NONE ? changeStatus : jobRepository.getState()));
  }

  /**
   * Works only in multitenancy mode. On the master tenant, it runs as the fi repository's tenant,
   * finds that tenant's copy of the fi repository (same path, pointing back via masterTenantVid)
   * and returns the UUID of its child with the same path. On another tenant whose fi repository
   * has a masterTenantVid, it runs as the master system and looks for the child under the master
   * repository id.
   */
  private String getRepositoryUuid(final BackupRepository fiRepository, final BackupRepository jobRepository) {
    if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
      return null;
    }

    String babyRepoUuid = null;

    try {
      if (MultitenancyInfoService.isMasterTenant()) {
        if (fiRepository.getTenant() == null) {
          return null;
        }

        final String tid = gr.reattach(fiRepository.getTenant()).getUuid();
        // A one-element array lets the anonymous closure report the missing case, since captured
        // locals must be effectively final.
        final boolean[] tenantRepositoryMissing = {false};

        babyRepoUuid = new RunAsClosure() {
          @SuppressWarnings("unchecked")
          @Override
          public <T> T execute() throws Exception {
            final BackupRepository localTenantFiRepo = gr.getSingleByAttribute(BackupRepository.class, null, //
                "path", fiRepository.getPath(), //
                "masterTenantVid", InventoryTypeService.toVid(fiRepository));

            if (localTenantFiRepo == null) {
              tenantRepositoryMissing[0] = true;
              return null;
            }

            final BackupRepository localTenantBabyRepo = gr.getSingleByAttribute(BackupRepository.class, null, //
                "path", jobRepository.getPath(), //
                "federatedRepositoryId", localTenantFiRepo.getId());

            return (T) (localTenantBabyRepo != null ? localTenantBabyRepo.getUuid() : null);
          }
        }.runAs(tid);

        // Only a warning; the null UUID makes the import keep the UUID that open assigned.
        if (tenantRepositoryMissing[0]) {
          alerter.l7warn(CustomOptions.prefixedBy(fiRepository), "services.backup.br.fi.uuid.lookup.missing", //
              fiRepository.getPath(), jobRepository.getPath());
        }
      } else if (fiRepository.getMasterTenantVid() != null) {
        babyRepoUuid = new RunAsClosure() {
          @SuppressWarnings("unchecked")
          @Override
          public <T> T execute() throws Exception {
            final BackupRepository masterTenantBabyRepo = gr.getSingleByAttribute(BackupRepository.class, null, //
                "path", jobRepository.getPath(), //
                "federatedRepositoryId", InventoryTypeService.getIdFromVid(fiRepository.getMasterTenantVid()));

            return (T) (masterTenantBabyRepo != null ? masterTenantBabyRepo.getUuid() : null);
          }

        }.runAsMasterSystemNoException();
      }
    } catch (final Throwable t) {
      // Lookup failures are alerted but not propagated, and null is returned so the import still
      // proceeds.
      alerter.l7error(CustomOptions.prefixedBy(fiRepository), "services.backup.br.fi.uuid.lookup.failed", //
          jobRepository.getPath(), Utils.getDescription(t));
      alerter.error(t);
    }

    return babyRepoUuid;
  }

  /**
   * Queues an asynchronous removal with the destroy flag off. Errors are only alerted, so they
   * never mask the failure that triggered the cleanup.
   */
  private void cleanupImportRepository(final BackupRepository repository) {
    try {
      final RemoveBackupRepositoryRequest removeRequest = new RemoveBackupRepositoryRequest()
          .setBackupRepository(repository).setDestroy(false);

      removeRequest.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);

      backupService.remove(removeRequest);
    } catch (final Throwable t) {
      alerter.error(t);
    }
  }

  private OpenBackupRepositoryRequest buildRepoImportRequest(final BackupRepository fiRepository,
      final String babyFolder) throws BackupServiceException {
    final BackupRepositoryDto dto = createCloneRepositoryDto(fiRepository, babyFolder);
    final OpenBackupRepositoryRequest request = new OpenBackupRepositoryRequest()
        .setDataStorageType(fiRepository.getDataStorageType());

    backupDtoConverter.fillData(dto, request);
    // The child inherits the parent's pending import-approval state.
    request.setAwaitImportApproval(fiRepository.isImportApprovalPending());

    return request;
  }

  /**
   * Builds the child's DTO from the parent, read inside gr.readAndReturn after reattaching it. The
   * id is cleared, and the name and path come from FiJobRepositoryUtils for the given folder. Any
   * exception is wrapped in BackupServiceException.
   */
  public BackupRepositoryDto createCloneRepositoryDto(final BackupRepository fiRepository, final String babyRepoFolder)
      throws BackupServiceException {
    try {
      final BackupRepositoryDto dto = gr.readAndReturn(new ExecuteAndReturnClosure() {

        @SuppressWarnings("unchecked")
        @Override
        public <T> T execute() throws Exception {
          final BackupRepository localRepo = gr.reattach(fiRepository);
          return (T) backupDtoConverter.toDto(localRepo, DatetimeUtils.getCurrentDatetime());
        }
      });

      final Pair<String, String> repoInfo = FiJobRepositoryUtils.getBabyRepoInfoWithFolder(fiRepository.getPath(),
          fiRepository.getName(), babyRepoFolder);
      dto.setId(null);
      dto.setName(repoInfo.getOne());
      dto.setPath(repoInfo.getTwo());
      dto.setMaintenanceInterrupted(false);
      // The self-heal flag keeps the parent's value, while every per-repository schedule is
      // cleared and its override flags are turned off.
      dto.setSelfHeal(dto.isSelfHeal()).setUseSelfHealSchedule(false).setSelfHealSchedule(null)
          .setSelfHealOverrideJobs(false).setUseVerificationSchedule(false).setVerificationSchedule(null)
          .setVerificationOverrideJobs(false).setUseConsolidationSchedule(false)
          .setConsolidationSchedule(null).setConsolidationOverrideJobs(false).setUseDetachSchedule(false)
          .setDetachSchedule(null).setAttachSchedule(null).setDeleteAndRecreateOnAttach(false);

      // always use normal repository type
      dto.setRepositoryType(BackupRepositoryDto.REPOSITORY_TYPE.NORMAL);

      // The password is the parent's desired password, not its current one; encryption settings
      // are copied unchanged.
      dto.setPassword(fiRepository.getPasswordDesired())//
          .setEncryptionPassword(fiRepository.getEncryptionPassword())//
          .setEncryption(fiRepository.getEncryption());
      // an Amazon EBS repository is cloned as a local repository
      if (fiRepository.getType().equals(BackupRepository.TYPE.AMAZON_EBS)) {
        // The AWS-specific storage fields are cleared so the local clone carries none of them.
        dto.setType(BackupRepositoryDto.TYPE.LOCAL).setAwsAccountId(null).setRegionId(null).setBucketId(null)
            .setAutoSize(false).setStorageSize(null).setChunkSize(null).setVolumeType(null);
      }

      return dto;
    } catch (final Exception e) {
      throw new BackupServiceException(e);
    }
  }

  /**
   * Wraps any throwable from sub-folder discovery, including unchecked ones, in
   * BackupServiceException.
   */
  private List<String> getFiJobFolders(BackupRepository br) throws BackupServiceException {
    List<String> fiFolders;
    try {
      fiFolders = backupDiscoveryService.getSubFolders(br);
    } catch (Throwable t) {
      throw new BackupServiceException(t);
    }
    return fiFolders;
  }

  /**
   * Runs in one transaction that rolls back on any throwable. For each non-fi child, it computes
   * the expected name and path from the parent and the UUID parsed from the child's path. It sets
   * desired name, path, transporter and explicit file-system sync only when they differ. Mount
   * options, credentials and encryption are always copied.
   */
  @Transactional(rollbackFor = Throwable.class)
  public void syncFiJobRepositoryToChildBabyRepositories(BackupRepository fiJobRepository)
      throws RepositoryServiceException, BackupServiceException {
    if (!fiJobRepository.isFiJobRepository()) {
      return;
    }

    fiJobRepository = gr.reattach(fiJobRepository);
    final List<BackupRepository> repositories = backupRepositoryService.getAllFederatedRepositoryMember(fiJobRepository);

    final List<AttachBackupRepositoryRequest> attachRequests = new ArrayList<>();
    for (BackupRepository babyRepo : repositories) {
      if (babyRepo.isFiJobRepository()) {
        continue;
      }

      final String babyRepoPath = FiJobRepositoryUtils.getBabyRepoMainPath(babyRepo.getPath());
      final String babyRepoUuid = FiJobRepositoryUtils.parseFiJobUuid(babyRepo.getPath());
      final Pair<String, String> babyRepoInfo = FiJobRepositoryUtils.getBabyRepoInfoByBabyUuid(
          fiJobRepository.getPath(), fiJobRepository.getName(), babyRepoUuid);
      // Compares the parent's path with the main path derived from the child's path, not with the
      // child's full path.
      final boolean hasChangePath = !fiJobRepository.getPath().equals(babyRepoPath);
      final boolean hasChangeName = !babyRepoInfo.getOne().equals(babyRepo.getName());
      final boolean hasChangeTransporter = !fiJobRepository.getTransporterHost().getId()
          .equals(babyRepo.getTransporterHost().getId());
      final boolean hasChangeExplicitFileSystem = !Objects.equals(fiJobRepository.getEnforceExplicitFileSystemSync(),
          babyRepo.getEnforceExplicitFileSystemSync());

      if (hasChangeName) {
        babyRepo.setNameDesired(babyRepoInfo.getOne());
      }

      if (hasChangePath) {
        babyRepo.setPathDesired(babyRepoInfo.getTwo());
      }

      if (hasChangeTransporter) {
        babyRepo.setTransporterHostDesired(fiJobRepository.getTransporterHost());
      }

      if (hasChangeExplicitFileSystem) {
        babyRepo.setEnforceExplicitFileSystemSyncDesired(fiJobRepository.getEnforceExplicitFileSystemSync());
      }

      babyRepo.setAdvancedMountOptionsDesired(fiJobRepository.getAdvancedMountOptions())//
          .setUsernameDesired(fiJobRepository.getUsername())//
          .setPasswordDesired(fiJobRepository.getPassword())//
          .setEncryptionPassword(fiJobRepository.getEncryptionPassword())//
          .setEncryption(fiJobRepository.getEncryption());

      // With critical changes, an attached child keeps its desired values unapplied and is marked
      // change pending; a detached child applies them at once.
      if (babyRepo.areCriticalChanges()) {
        babyRepo.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);

        if (!babyRepo.getStateInfo().getAttached()) {
          babyRepo.applyEditChanges();
        }
      } else {
        babyRepo.applyEditChanges();
      }

      babyRepo.setUpdated(DatetimeUtils.getCurrentDatetime());
      babyRepo.getStateInfo().setAlert(null);

      // save returns the instance to keep using; the state info is saved separately because its
      // alert and status were changed above.
      babyRepo = gr.save(babyRepo);
      gr.save(babyRepo.getStateInfo());

      alerter.l7info(Options.prefixedBy(babyRepo), "services.br.fi.baby.sync", fiJobRepository.getName(),
          babyRepo.toString());

      // Attach requests are only collected here; running them inside the loop would act on
      // uncommitted data.
      if (babyRepo.areCriticalChanges()) {
        final AttachBackupRepositoryRequest ar = new AttachBackupRepositoryRequest().setBr(babyRepo);
        ar.setAsync(true).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
            .setInitiator(AbstractRequest.INITIATOR.USER);

        attachRequests.add(ar);
      }
    }

    // Runs after the loop so that every child is saved before any attach is queued.
    attachAfterCommit(attachRequests);
  }

  /**
   * With no transaction synchronization active, attaches run at once and the first failure
   * propagates. Otherwise they run after commit, each failure is alerted on its own, and a
   * rollback means none of them runs.
   */
  private void attachAfterCommit(List<AttachBackupRepositoryRequest> attachRequests) throws BackupServiceException {
    if (!TransactionSynchronizationManager.isSynchronizationActive()) {
      for (AttachBackupRepositoryRequest attachRequest : attachRequests) {
        backupService.attach(attachRequest);
      }

      return;
    }

    TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
      @Override
      public void afterCommit() {
        for (AttachBackupRepositoryRequest attachRequest : attachRequests) {
          try {
            backupService.attach(attachRequest);
          } catch (Throwable t) {
            alerter.error(t);
          }
        }
      }
    });
  }

  /**
   * Does nothing for jobs without an fi job UUID. Job objects are loaded inside gr.readAndReturn.
   * Each object targeting an fi job repository has its non-fi members checked, and members whose
   * path parses to this job's UUID are passed to checkAndRemoveFiJobRepoMember. Errors are alerted
   * per object and overall, so the method never throws.
   */
  public void removeEmptyBabyRepositories(Job job) {
    final String fiJobUuid = job.getFiJobUuid();
    if (fiJobUuid == null) {
      return;
    }

    try {
      final List<JobObject> jobObjects = gr.readAndReturn(new ExecuteAndReturnClosure() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> T execute() {
          final Job jobLocal = gr.reattach(job);
          final List<JobObject> jobObjects = gr.reattach(jobLocal.getObjects());

          return (T) gr.reattach(jobObjects);
        }
      });

      for (final JobObject jobObject : jobObjects) {
        try {
          final String storageVid = jobObject.getTargetStorageVid();

          // The first element of the parsed VID is the type name; objects stored anywhere other
          // than a backup repository are skipped.
          if (!ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeName()
              .equals(InventoryTypeService.fromVid(storageVid).getOne())) {
            continue;
          }

          final BackupRepository br = (BackupRepository) InventoryUtils.getExisting(gr, storageVid);
          if (!br.isFiJobRepository()) {
            continue;
          }

          final List<BackupRepository> repositories = backupRepositoryService.getAllFederatedRepositoryMember(br);
          for (BackupRepository babyRepo : repositories) {
            if ((!babyRepo.isFiJobRepository())
                && (fiJobUuid.equals(FiJobRepositoryUtils.parseFiJobUuid(babyRepo.getPath())))) {

              backupService.checkAndRemoveFiJobRepoMember(babyRepo.getId());
            }
          }
        } catch (Throwable t) {
          alerter.error(t);
        }
      }
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Record equality over both fields makes it usable as the map key.
   */
  private record ImportLockKey(String tenantId, Long fiRepositoryId) {
  }

  private static final class ImportLock {
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Read and changed only inside the map's compute lambdas, which serialise access per key.
     */
    private int users;
  }
}
