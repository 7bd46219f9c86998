/*
 * Creates per-job child ("baby") repositories inside federated target repositories for jobs in FI
 * mode, and removes unused ones after a failed run. run() first selects target storages in one
 * read closure, locking any baby that already exists so it can be reused, then builds a folder,
 * repository, volatile-object record and synchronous attachment for each remaining storage. Ids of
 * new babies go on the JobRunContext, where postRun reads them after a failed execution to destroy
 * those no savepoint references. The locks list is instance state shared by run, postRun and the
 * failure paths, and is released only through cleanupLocks.
 */
package com.company.product.services.job.run.processing.action.job.FiJobRepository;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.FiJobRepositoryService;
import com.company.product.services.backup.core.FiJobRepositoryUtils;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.event.FiJobRepository004Error;
import com.company.product.services.backup.core.event.FiJobRepository005Error;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.DefaultVolatileObjectServiceIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance for each lookup of this bean, so each instance
 * starts with its own empty locks list.
 */
@Component(CreateJobRepository.BEAN_NAME)
@Scope("prototype")
public class CreateJobRepository extends AbstractJobAction implements SupportsMainRun, SupportsPostRun {

    public static final String BEAN_NAME = "CreateJobRepository";

    /**
     * run passes this set to assertSupportedJob before it checks FI mode or touches any
     * repository.
     */
    protected static final Set<Job.TYPE> SUPPORTED_JOB_TYPE
            = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.FILE_LEVEL);

    /**
     * Compared against the federated member count minus one: a storage whose member list has 51
     * entries counts as 50 babies and makes getAndLockCreationRepositories throw.
     */
    private static final int MAX_FI_JOB_BABY_REPOSITORY = 50;

    @Autowired
    private BackupService backupService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupDtoConverter backupDtoConverter;
    @Autowired
    private BackupDiscoveryService backupDiscoveryService;
    @Autowired
    private VolatileObjectService volatileObjectService;
    @Autowired
    private LockService lockService;
    @Autowired
    private FiJobRepositoryService fiJobRepositoryService;

    /**
     * Holds only lock containers that were fully granted for babies that still exist. They stay
     * held after a successful run and are released by postRun's finally block, or by run's catch
     * on failure.
     */
    private List<LockContainer> locks = new ArrayList<>();

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            final StopListener stopListener = request.getJobRunListener().getProgressListener();

            Job job = jobRunContext.getJob();
            // Runs before the FI-mode check, so an unsupported job type reaches the catch block
            // even when FI mode is off.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            if (!job.isFiMode()) {
                return RunJobActionResponse.skipped();
            }

            // Maps each job object's vid to its step metadata; only objects whose run type is RUN
            // are considered for repository creation.
            final ExecutionStepState executionSteps = jobRunContext.getActionState(ExecutionStepState.class);
            Pair<List<BackupRepository>, Boolean> repositoryCreation =
                    getAndLockCreationRepositories(job, executionSteps.getJobObjectToStep());
            final List<BackupRepository> newBabyRepositories = repositoryCreation.getOne();
            // Stays true only when no running object has a target vid and every handled storage
            // supports FI repositories, is attached and has no existing baby; only then can
            // createJobRepositories report failure.
            final boolean failOnCreationError = repositoryCreation.getTwo();
            // Existing babies locked during selection stay in locks even when this returns
            // skipped; postRun's finally releases them.
            if (newBabyRepositories.isEmpty()) {
                return RunJobActionResponse.skipped();
            }

            final boolean creationSucceeded = createJobRepositories(jobRunContext, job, newBabyRepositories, stopListener, failOnCreationError);
            if (creationSucceeded) {
                return RunJobActionResponse.succeeded();
            }

            // abortReason returns null when the run was stopped, so a stopped run fails without a
            // reason text.
            String reason = abortReason(jobRunContext, newBabyRepositories, stopListener.isStopped());
            return reason == null
                    ? RunJobActionResponse.failed().setCanRetry(false)
                    : RunJobActionResponse.failed(reason).setCanRetry(false);

        } catch (Throwable t) {
            // Releases every lock taken so far, including locks on reused babies, so a failure
            // during selection or creation leaves no baby locked.
            alerter.error(t);
            cleanupLocks();
            return RunJobActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Returns true and keeps the lock when the lock is fully granted and the baby still exists;
     * returns false with the lock released when the baby has disappeared; throws otherwise.
     * Because the catch wraps every Throwable, the RuntimeException thrown below also reaches the
     * caller as a BackupServiceException whose message contains the first one.
     */
    private boolean earlyLockBabyRepository(BackupRepository babyRepository, Job job) throws BackupServiceException {
        LockOwner lockOwner = LockOwner.create(job);
        // Only jobs for which isBackupJob is true use the backup-run reason; every other supported
        // type locks with the backup-copy reason.
        LockingConstants.LOCK_REASON lockReason = job.isBackupJob() ?
                LockingConstants.LOCK_REASON.BACKUP_JOB_RUN : LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;

        try {
            LockContainer targetBabyRepositoryLock =
                    backupService.lockBackupRepositoryForProcessing(babyRepository,
                            lockOwner, false, true, lockReason);

            if (!targetBabyRepositoryLock.areAllGranted()) {
                BlockingLockInfo blockingLockInfo = targetBabyRepositoryLock.getFirstBlockingLockInfo();
                // Without blocking info the reason stays null, the repository is never treated as
                // removed, and the error message gets an empty reason argument.
                LockingConstants.LOCK_REASON blockingReason = blockingLockInfo != null ? blockingLockInfo.getLockReason() : null;

                // The partially granted container is released before any decision, so neither the
                // removed nor the throwing path keeps part of the lock.
                lockService.unlock(targetBabyRepositoryLock);
                // The baby counts as removed only when a delete lock blocked it and a fresh lookup
                // no longer finds it; a delete still in progress on an existing baby is an error.
                boolean isBabyRepositoryRemoved = blockingReason == LockingConstants.LOCK_REASON.DELETE_BACKUP_REPOSITORY
                        && !isExistingBabyRepository(babyRepository);

                if (isBabyRepositoryRemoved) { // DELETE_REPO lock is unlocked and repository removed
                    return false;
                }

                throw new RuntimeException(Lang.get("services.jobrunner.job.action.create.job.repo.lock.failed",
                        blockingReason != null ? blockingReason.getValue() : ""));
            }

            // Rechecks existence after the lock is granted, since the baby may have been deleted
            // between selection and locking; the caller then queues a new baby for this storage.
            if (!isExistingBabyRepository(babyRepository)) {
                lockService.unlock(targetBabyRepositoryLock);
                return false;
            }

            locks.add(targetBabyRepositoryLock);
            return true;
        } catch (Throwable e) {
            alerter.error(e);
            throw new BackupServiceException(Lang.get("services.jobrunner.job.action.create.job.repo.lock.failed",
                    e.getMessage()));
        }
    }

    /**
     * Looks the id up inside readAndReturnInNew and returns whether a row came back; the unchecked
     * cast works because the caller binds T to boolean.
     */
    private boolean isExistingBabyRepository(BackupRepository babyRepository) throws Exception {
        return gr.readAndReturnInNew(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                BackupRepository finalTranLocal = gr.get(BackupRepository.class, babyRepository.getId());
                Boolean isExist = finalTranLocal != null;
                return (T) isExist;
            }
        });
    }

    /**
     * Unlocks each non-null container but does not clear the list, so later calls see the same
     * containers again.
     */
    protected void cleanupLocks() {
        for (LockContainer lock : locks) {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // The main run counts with weight 1, while postRun counts 0 below.
        return 1;
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getContext();
            final JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

            // A missing JobExecution makes isSucceeded throw; the catch turns that into a failed
            // response and the finally still unlocks.
            if (jobExecution.isSucceeded() ||
                    jobRunContext.getCreatedBabyRepositoryIds() == null || jobRunContext.getCreatedBabyRepositoryIds().isEmpty()) {
                return RunJobActionResponse.skipped();
            }

            // Ids are re-read one by one with gr.get; cleanupFailedRepository returns at once for
            // a null repository, so an id that no longer resolves is skipped.
            List<Long> redundantRepositoryIds = getRedundantFiJobRepository(jobRunContext);
            for (Long repoId : redundantRepositoryIds) {
                BackupRepository createdRepository = gr.get(BackupRepository.class, repoId);
                cleanupFailedRepository(jobRunContext.getJob(), createdRepository);
            }

            // Repositories that are still used survive; only their volatile tracking is ended
            // here.
            for (Long repoId : jobRunContext.getCreatedBabyRepositoryIds()) {
                if (!redundantRepositoryIds.contains(repoId)) {
                    BackupRepository createdRepository = gr.get(BackupRepository.class, repoId);
                    reportRemovalBabyRepositoryVolatileObject(createdRepository);
                }
            }

            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Unlike run, this failure does not set canRetry.
            return RunJobActionResponse.failed(t);
        } finally {
            cleanupLocks();
        }
    }

    /**
     * Starts from the created ids and subtracts, for each job object whose target is a backup, the
     * actual repository id of every savepoint. For example, created [7, 9] with one backup whose
     * savepoints sit in repositories 9 and 3 leaves [7], so only 7 is destroyed. The loop stops
     * early once the list is empty.
     */
    private List<Long> getRedundantFiJobRepository(final JobRunContext jobRunContext) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Copied so that removeAll does not change the context's list, which postRun
                // iterates again afterwards.
                List<Long> repositoryIds = new ArrayList<>(jobRunContext.getCreatedBabyRepositoryIds());

                Job job = gr.reattach(jobRunContext.getJob());
                alerter.l7info(Options.prefixedBy(job), "services.jobrunner.job.action.fi.repo.cleanup",
                        StringUtils.join(repositoryIds, ", "));

                for (JobObject jobObject : job.getObjects()) {
                    // Objects without a target or whose target is not a backup are skipped, so
                    // their savepoints never protect a repository.
                    if (jobObject.getTargetVid() != null && InventoryTypeService.isBackup(jobObject.getTargetVid())) {
                        BackupObject bo = InventoryUtils.get(gr, jobObject.getTargetVid());
                        // A backup target that cannot be resolved protects nothing and the scan
                        // moves on.
                        if (bo == null) {
                            continue;
                        }

                        List<Long> usedRepositoryIds = bo.getSavepoints().stream()
                                .map(Savepoint::getActualRepositoryId)
                                .collect(Collectors.toList());

                        repositoryIds.removeAll(usedRepositoryIds);

                        alerter.l7info(Options.prefixedBy(job), "services.jobrunner.job.action.fi.repo.cleanup.check",
                                bo.getName(), StringUtils.join(usedRepositoryIds, ", "), StringUtils.join(repositoryIds, ", "));

                        if (repositoryIds.isEmpty()) {
                            break;
                        }
                    }
                }

                alerter.l7info(Options.prefixedBy(job), "services.jobrunner.job.action.fi.repo.cleanup.check.result",
                        StringUtils.join(repositoryIds, ", "));

                return (T) repositoryIds;
            }
        });
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 0;
    }

    /**
     * Walks the running job objects once and decides, per storage, whether a new baby is needed.
     * It returns the storages to create babies in, paired with the failOnCreationError flag.
     * Storages are normally handled once through processedStorageIds, but the skip branches return
     * before marking the storage, so a later object on the same storage is evaluated again.
     */
    private Pair<List<BackupRepository>, Boolean> getAndLockCreationRepositories(final Job job,
                                                                        final Map<String, ExecutionStepMetadata> jobStepMetadata
    ) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Reattaches the job inside this read so its objects can be traversed here.
                final Job localJob = gr.reattach(job);
                Set<String> processedStorageIds = new HashSet<>();
                List<BackupRepository> targetRepositories = new ArrayList<>();
                boolean failOnCreationError = true;
                for (JobObject jobObject : localJob.getObjects()) {
                    if (!isRunningJobObject(jobStepMetadata, jobObject)) {
                        continue;
                    }

                    String targetVid = jobObject.getTargetVid();
                    String storageVid = jobObject.getTargetStorageVid();
                    // Fully qualified because the imported StringUtils is the commons one.
                    boolean hasTargetVid = !com.company.product.utils.StringUtils.isEmpty(targetVid);
                    if (hasTargetVid) {
                        // Any object with an existing target turns off failure on creation errors
                        // for the whole run.
                        failOnCreationError = false;
                    }

                    final BackupRepository repository = InventoryUtils.getExisting(gr, storageVid);
                    if (!processedStorageIds.contains(storageVid)) {
                        // A storage without FI repository support or not attached is skipped
                        // without failing the run.
                        if (!repository.isSupportFiJobRepository()) {
                            failOnCreationError = false;
                            continue;
                        }

                        if (!repository.getStateInfo().getAttached()) {
                            failOnCreationError = false;
                            continue;
                        }

                        // For a target that is already a backup, no baby is created when its first
                        // savepoint has no resolvable repository, already lives in an FI job
                        // repository, or lives in a member of this storage. Only a backup stored
                        // elsewhere leads to a new baby.
                        if (hasTargetVid && InventoryTypeService.isBackup(targetVid)) {
                            BackupRepository actualBackupRepository = getActualRepository(targetVid);

                            if (actualBackupRepository == null || actualBackupRepository.isFiJobRepository()
                                    || repository.getId().equals(actualBackupRepository.getFederatedRepositoryId())) {
                                continue;
                            }
                        }

                        BackupRepository babyRepository = getBabyJobRepository(repository, localJob.getFiJobUuid());
                        if (babyRepository != null) {
                            failOnCreationError = false;
                            // A baby that vanished before locking is replaced by queuing its
                            // parent storage; a baby locked successfully is reused and nothing is
                            // created for it.
                            if (!earlyLockBabyRepository(babyRepository, localJob)) {
                                targetRepositories.add(repository);
                            }
                            processedStorageIds.add(storageVid);
                            continue;
                        } else {
                            // Exceeding the cap throws, which aborts selection; run's catch then
                            // fails the run and releases the locks taken so far.
                            int existingBabyCount = backupService.getAllFederatedRepositoryMember(repository).size() - 1;
                            if (existingBabyCount >= MAX_FI_JOB_BABY_REPOSITORY) {
                                throw new BackupServiceException(Lang.get(
                                        "services.jobrunner.job.action.fi.repo.cap.exceeded", repository.getName(),
                                        MAX_FI_JOB_BABY_REPOSITORY));
                            }

                            targetRepositories.add(repository);
                        }
                    }
                    processedStorageIds.add(storageVid);
                }
                // The unchecked cast relies on the caller expecting this pair type.
                return (T) new ImmutablePair<>(targetRepositories, failOnCreationError);
            }
        });
    }

    /**
     * Initializes the savepoints collection inside the read closure so getActualRepository can use
     * the list after the closure returns.
     */
    private BackupObject getTargetBackupObject(final String targetVid) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final BackupObject backupObject = InventoryUtils.getExisting(gr, targetVid);
                gr.initialize(backupObject.getSavepoints());
                return (T) backupObject;
            }
        });
    }

    /**
     * Uses the first savepoint's actual repository. An empty list, a null id or any exception
     * gives null, and the caller then skips the storage.
     */
    private BackupRepository getActualRepository(final String targetVid) {
        try {
            BackupObject targetBackupObject = getTargetBackupObject(targetVid);
            List<Savepoint> savepoints = targetBackupObject.getSavepoints();
            if (CollectionUtils.isNullOrEmpty(savepoints)) {
                return null;
            }

            // List.getFirst requires Java 21 or later.
            Long actualRepoId = savepoints.getFirst().getActualRepositoryId();
            if (actualRepoId == null) {
                return null;
            }

            return gr.get(BackupRepository.class, actualRepoId);
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }
    }

    private boolean isRunningJobObject(Map<String, ExecutionStepMetadata> jobStepMetadata, JobObject jobObject) {
        // Missing metadata, or any run type other than RUN, means the object is not running and is
        // ignored.
        ExecutionStepMetadata stepMetadata = jobStepMetadata.get(InventoryTypeService.toVid(jobObject));
        return stepMetadata != null && stepMetadata.getRunType() == ExecutionStepMetadata.RUN_TYPE.RUN;
    }

    // checks if a compatible Job Repository exists based on fi job uuid
    private BackupRepository getBabyJobRepository(final BackupRepository repository, final String fiJobUuid
    ) throws BackupServiceException {
        // The expected path comes from the job's FI uuid and the parent repository; the first
        // federated member with exactly that path counts as the baby, and null means none exists
        // yet.
        String jobRepositoryPath = FiJobRepositoryUtils.getTargetJobRepositoryPath(fiJobUuid, repository);

        return backupService.getAllFederatedRepositoryMember(repository)
                .stream()
                .filter(member -> jobRepositoryPath.equals(member.getPath()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Creates one baby per storage in order and records each new id on the context. It returns
     * false at once when the job is stopped or a failure leaves the thread interrupted. Otherwise
     * it returns false only when failOnError is set and every creation failed: with failOnError
     * set and three storages, three failures give false, while two give true.
     */
    private boolean createJobRepositories(final JobRunContext jobRunContext,
                                          final Job job,
                                          final List<BackupRepository> repositories,
                                          final StopListener stopListener,
                                          final boolean failOnError) {
        int failCount = 0;
        for (BackupRepository repository : repositories) {
            try {
                if (!stopListener.isStopped()) {
                    BackupRepository newRepository = createJobRepository(job, repository);

                    // The id list is created lazily on the context; postRun treats a null list as
                    // nothing created.
                    if (jobRunContext.getCreatedBabyRepositoryIds() == null) {
                        jobRunContext.setCreatedBabyRepositoryIds(new ArrayList<>());
                    }
                    jobRunContext.getCreatedBabyRepositoryIds().add(newRepository.getId());
                    alerter.l7info("services.jobrunner.job.action.fi.repo.create.repository.success",
                            newRepository.getName(), repository.getName());
                } else {
                    // Babies created before the stop keep their ids on the context, so postRun can
                    // still remove them.
                    return false;
                }
            } catch (Throwable t) {
                handleCreationError(jobRunContext, job, repository, t);
                failCount++;
                // createJobRepository restores the interrupt flag after an InterruptedException,
                // which this check reads.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
            }
        }

        // Fails only when failOnError is set and every repository creation failed
        return !failOnError || failCount != repositories.size();
    }

    /*
     * Records the failure reason on the run context and raises an alarm: a transporter alarm when the
     * transporter was unavailable, otherwise a job repository creation alarm with the target path.
     */
    void handleCreationError(JobRunContext jobRunContext, Job job, BackupRepository repository, Throwable t) {
        // The failure text is keyed by the parent repository's id, the same key abortReason reads.
        jobRunContext.recordForeverIncrementalJobRepositoryCreationFailure(repository.getId(), describeCreationFailure(t));

        // Transporter trouble is detected only by the result name appearing in the exception
        // message.
        boolean transporterIssue = t instanceof BackupServiceException
                && t.getMessage().contains(REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE.name());
        if (transporterIssue) {
            alerter.alarmError(EventConstants.SOURCE.JOB,
                    new FiJobRepository005Error(job, repository.getTransporterHost()));
        } else {
            String path = FiJobRepositoryUtils.getTargetJobRepositoryPath(job.getFiJobUuid(), repository);
            alerter.alarmError(EventConstants.SOURCE.JOB,
                    new FiJobRepository004Error(job, repository, path));
        }
    }

    /*
     * Returns the repository alert text when present, otherwise the most specific message in the cause chain.
     */
    static String describeCreationFailure(Throwable t) {
        if (t == null) {
            return null;
        }

        // Repository alert text takes priority over anything in the cause chain.
        String alertText = BackupServiceException.findRepositoryAlertText(t);
        if (alertText != null) {
            return alertText;
        }

        /*
         * Walk from the root cause outwards and skip messages that merely repeat their cause's toString().
         */
        List<Throwable> chain = ExceptionUtils.getThrowableList(t);
        // Example: chain [A("x failed"), B(message equal to C.toString()), C(no message)]. C is
        // skipped as blank, B only repeats its cause, so "x failed" from A is returned.
        for (int i = chain.size() - 1; i >= 0; i--) {
            Throwable link = chain.get(i);
            String message = link.getMessage();
            if (message == null || message.isBlank()) {
                continue;
            }
            Throwable cause = link.getCause();
            // Exceptions built from a cause alone take the cause's toString() as their message,
            // which is what this comparison filters out.
            if (cause == null || !message.equals(cause.toString())) {
                return message;
            }
        }

        // Null makes abortReason omit this repository's reason.
        return null;
    }

    /**
     * Joins one localized sentence per storage that has a recorded failure, with spaces. For
     * example, three storages of which only one has a recorded failure give a single sentence, and
     * none give null.
     */
    static String abortReason(JobRunContext jobRunContext, List<BackupRepository> repositories, boolean stopped) {
        if (stopped) {
            return null;
        }

        List<String> reasons = new ArrayList<>();
        for (BackupRepository repository : repositories) {
            String reason = jobRunContext.getForeverIncrementalJobRepositoryCreationFailure(repository.getId());
            if (reason != null) {
                reasons.add(Lang.get("services.jobrunner.job.action.fi.repo.create.aborted", repository.getName(), reason));
            }
        }

        return reasons.isEmpty() ? null : String.join(" ", reasons);
    }

    /**
     * Creation order: folder, repository record, link to the parent, save, volatile record, then a
     * synchronous attach. Any failure after the repository exists destroys it, restores the
     * interrupt flag for InterruptedException and rethrows as BackupServiceException. The saved
     * repository is returned reattached.
     */
    private BackupRepository createJobRepository(Job job, BackupRepository repository
    ) throws BackupServiceException {
        BackupRepository jobRepo = null;
        try {
            createJobRepoFolder(job, repository);

            jobRepo = backupService.create(buildRepoCreationRequest(job, repository));
            // This federated id is what getAndLockCreationRepositories compares against the
            // storage id to recognise a backup that already lives in one of its members.
            jobRepo.setFederatedRepositoryId(repository.getId());
            gr.save(jobRepo);
            // Registered before attaching, so an attach failure leaves a tracked object that
            // cleanupFailedRepository reports as removed or marks obsolete.
            createBabyRepositoryVolatileObject(jobRepo);
            AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(jobRepo);
            attachRequest.setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT).setInitiator(AbstractRequest.INITIATOR.USER);
            backupService.attach(attachRequest);
        } catch (Throwable t) {
            if (jobRepo != null) {
                cleanupFailedRepository(job, jobRepo);
            }
            // The interrupted status, which may come from the sleep in createJobRepoFolder, is set
            // again so that createJobRepositories can stop the loop.
            if (t instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new BackupServiceException(t);
        }
        return gr.reattach(jobRepo);
    }

    /**
     * Destroys the repository synchronously and ends its volatile tracking: reported as removed
     * when the callback reports success, marked obsolete when the removal throws. No error leaves
     * this method.
     */
    private void cleanupFailedRepository(Job job, BackupRepository repository) {
        if (repository == null) {
            return;
        }

        try {
            alerter.l7info(Options.prefixedBy(job), "services.jobrunner.job.action.fi.repo.cleanup.remove", repository.toString());
            RemoveBackupRepositoryRequest removeRequest = new RemoveBackupRepositoryRequest().setBackupRepository(repository).setDestroy(true);
            removeRequest.setAsync(false).setInitiator(AbstractRequest.INITIATOR.USER);
            removeRequest.setCallback((success, e, o) -> {
                if (success) {
                    reportRemovalBabyRepositoryVolatileObject(repository);
                }
            });
            backupService.remove(removeRequest);
        } catch (Throwable cleanupError) {
            markObsoleteBabyRepositoryVolatileObject(repository);
            alerter.error(cleanupError);
        }
    }

    /**
     * Tries to create the job's folder at most twice, two seconds apart. A first failure is logged
     * and retried; a second failure throws with the folder, repository and last message. An
     * interrupted sleep propagates as InterruptedException.
     */
    private void createJobRepoFolder(final Job job, final BackupRepository repository) throws BackupServiceException, InterruptedException {
        String folderPath = FiJobRepositoryUtils.getFiJobRepoFolder(job.getFiJobUuid());
        int attempt = 0;
        while (attempt < 2) {// At most 2 attempts.
            try {
                backupDiscoveryService.createSubFolder(repository, folderPath);
                return;
            } catch (Throwable t) {
                alerter.error(t);
                if (attempt == 1) {
                    throw new BackupServiceException(Lang.get("services.jobrunner.job.action.fi.repo.create.folder.failed",
                            folderPath, repository.getName(), t.getMessage()));
                }
                ++attempt;
                Thread.sleep(2000);
            }
        }
    }

    private CreateBackupRepositoryRequest buildRepoCreationRequest(
            Job job, BackupRepository repository) throws Exception {
        // The same folder path that createJobRepoFolder creates is passed into the cloned DTO.
        String fiRepoFolder = FiJobRepositoryUtils.getFiJobRepoFolder(job.getFiJobUuid());

        // Clones the parent's settings into a DTO for the FI folder; storage type, compression,
        // deduplication and encryption are then copied from the parent before fillData merges the
        // DTO into the request.
        BackupRepositoryDto dto = fiJobRepositoryService.createCloneRepositoryDto(repository, fiRepoFolder);
        CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                .setDataStorageType(repository.getDataStorageType())
                .setCompression(repository.getCompression())
                .setDeduplication(repository.getDeduplication())
                .setEncryption(repository.getEncryption());

        backupDtoConverter.fillData(dto, request);
        return request;
    }

    private void createBabyRepositoryVolatileObject(BackupRepository babyRepository) {
        try {
            // obsoleteImmediately is false, so the record is not obsolete from the start; removal
            // or obsolescence comes later through postRun or cleanupFailedRepository.
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.FI_JOB_BACKUP_REPOSITORY.toString())
                    .setObjectType(ResourceConstants.TYPE.BACKUP_REPOSITORY)
                    .setObjectIdentifier(babyRepository.getId().toString())
                    .setObjectName(babyRepository.getName()).setObsoleteImmediately(false);
            volatileObjectService.create(createRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Errors from the volatile object service are logged and swallowed, so a tracking failure
     * never fails cleanup or postRun.
     */
    private void reportRemovalBabyRepositoryVolatileObject(BackupRepository babyRepository) {
        try {
            ReportObjectRemovedRequest request = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.FI_JOB_BACKUP_REPOSITORY.toString())
                    .setObjectType(ResourceConstants.TYPE.BACKUP_REPOSITORY)
                    .setObjectIdentifier(babyRepository.getId().toString());
            volatileObjectService.reportRemoval(request);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Used when destroying the repository threw; wraps the repository as a single created-object
     * entry in a mark-obsolete request, and logs any service error instead of throwing it.
     */
    private void markObsoleteBabyRepositoryVolatileObject(BackupRepository babyRepository) {
        try {
            List<ReportObjectCreatedRequest> reportObjectCreatedRequestList = new ArrayList<>();
            reportObjectCreatedRequestList.add(new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(DefaultVolatileObjectServiceIntegration.OBJECT_TYPE.FI_JOB_BACKUP_REPOSITORY.toString())
                    .setObjectType(ResourceConstants.TYPE.BACKUP_REPOSITORY)
                    .setObjectIdentifier(babyRepository.getId().toString()));

            MarkObsoleteRequest obsoleteRequest = new MarkObsoleteRequest()
                    .setObjects(reportObjectCreatedRequestList);
            volatileObjectService.markObsolete(obsoleteRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }
}
