/*
 * Records the lifecycle of repository maintenance executions: createExecution persists a CREATED
 * row, startExecution moves it to RUNNING, and finishExecution stamps a final state and finish
 * time. The remaining methods remove, bulk-fail or query rows through gr or the DAO. Writes run
 * either inside gr.write lambdas or under Spring @Transactional, and entities passed in are
 * reattached with gr.reattach before they are changed. Every method wraps any Throwable in
 * RepoMaintenanceExecutionServiceException, so callers deal with one checked exception type.
 */
package com.company.product.services.backup.repository.execution;

import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RepositoryMaintenanceExecutionService {

    /**
     * Only removeOlderThan uses this alerter, to log each execution it removes.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private RepositoryMaintenanceExecutionDao repositoryMaintenanceExecutionDao;

    public MaintenanceExecution createExecution(BackupRepository backupRepository,
                                                MaintenanceExecution.TYPE maintenanceType)
            throws RepoMaintenanceExecutionServiceException {
        try {
            // A lambda cannot assign an enclosing local, so this one-element array carries the
            // saved execution out of the gr.write block to the return statement.
            final MaintenanceExecution[] execution = new MaintenanceExecution[1];
            gr.write( () -> {
                // The repository is reattached inside the write block so the new execution
                // references the instance belonging to this unit of work, not the caller's copy.
                BackupRepository localBackupRepository = gr.reattach(backupRepository);
                // The same instant is used for added and started; startExecution later overwrites
                // started with the real start time.
                DateTime now = DatetimeUtils.getCurrentDatetime();

                // The name is a random UUID, the state is CREATED and finished is left unset until
                // finishExecution or a bulk failure fills it.
                execution[0] = new MaintenanceExecution()
                        .setName(UUID.randomUUID().toString())
                        .setRepository(localBackupRepository)
                        .setAdded(now)
                        .setStarted(now)
                        .setType(maintenanceType)
                        .setState(MaintenanceExecution.STATE.CREATED);

                gr.save(execution[0]);
            });
            // Reached only if gr.write returned normally; any failure inside the block goes to the
            // catch and is wrapped instead.
            return execution[0];
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Moves a created execution to RUNNING and replaces the creation-time started value with the
     * current time, so started measures the actual run.
     */
    public void startExecution(MaintenanceExecution execution)
            throws RepoMaintenanceExecutionServiceException {
        try {
            gr.write( () -> {
                MaintenanceExecution localExecution = gr.reattach(execution);

                localExecution.setState(MaintenanceExecution.STATE.RUNNING)
                        .setStarted(DatetimeUtils.getCurrentDatetime());
                gr.save(localExecution);
            });
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public void removeByRepository(BackupRepository repository)
            throws RepoMaintenanceExecutionServiceException {
        try {
            gr.removeByAttribute(MaintenanceExecution.class, null,
                    new Object[]{"repository", repository});
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public void removeOlderThan(final DateTime killAllBefore)
            throws RepoMaintenanceExecutionServiceException {
        try {
            // The DAO receives killAllBefore and a callback; each execution passed to the callback
            // is logged at l7info with its repository name and added time.
            gr.write( () ->
                    repositoryMaintenanceExecutionDao.removeOlderThan(killAllBefore, execution ->
                            alerter.l7info("services.backup.repo.maintenance.execution.removing.execution",
                            new Object[]{execution.getRepository().getName(), execution.getAdded()}))
            );
        } catch (Throwable t) {
            throw new  RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Runs in a Spring transaction rather than gr.write; rollbackFor Throwable makes checked
     * exceptions roll back too, not only runtime ones.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public MaintenanceExecution finishExecution(MaintenanceExecution execution, MaintenanceExecution.STATE state)
            throws RepoMaintenanceExecutionServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            execution = gr.reattach(execution);
            // If the execution never got a start time, it gets the same now as finished, so the
            // row has a zero-length run instead of a null start.
            if (execution.getStarted() == null) {
                execution.setStarted(now);
            }
            execution.setState(state).setFinished(now);
            // Returns whatever gr.save returns, not the reattached instance, so callers should use
            // the returned object.
            return gr.save(execution);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Writes a STOPPED or FAILED SPACE_RECLAIM row for an FI job repository: with no executionId a
     * new execution is created with added and started set to the given started time, otherwise the
     * existing one is loaded and checked. Either way finished is set to the current time; any
     * broken precondition throws inside the write block and is wrapped.
     */
    public void recordInterruptedFiSpaceReclaim(Long repositoryId, Long executionId,
                                                DateTime started, MaintenanceExecution.STATE state)
            throws RepoMaintenanceExecutionServiceException {
        try {
            gr.write(() -> {
                // Preconditions: repositoryId and started non-null and state STOPPED or FAILED;
                // anything else, including RUNNING, reaches the IllegalArgumentException below.
                // started is required even when executionId is given, though only a new row uses
                // it.
                if (repositoryId != null && started != null &&
                        (state == MaintenanceExecution.STATE.STOPPED ||
                                state == MaintenanceExecution.STATE.FAILED)) {
                    BackupRepository repository = gr.get(BackupRepository.class, repositoryId);
                    // A missing repository and a non-FI repository are rejected the same way.
                    if (repository != null && repository.isFiJobRepository()) {
                        MaintenanceExecution execution;
                        if (executionId == null) {
                            execution = new MaintenanceExecution()
                                    .setName(UUID.randomUUID().toString())
                                    .setRepository(repository)
                                    .setAdded(started)
                                    .setStarted(started)
                                    .setType(MaintenanceExecution.TYPE.SPACE_RECLAIM);
                        } else {
                            execution = gr.get(MaintenanceExecution.class, executionId);
                            // Ownership check, compared with Long.equals rather than ==: for
                            // repositoryId 7 and an execution whose repository id is 9, or one of
                            // another type, this throws IllegalStateException.
                            if (execution == null || execution.getType() != MaintenanceExecution.TYPE.SPACE_RECLAIM ||
                                    execution.getRepository() == null ||
                                    !repositoryId.equals(execution.getRepository().getId())) {
                                throw new IllegalStateException(
                                        "Maintenance execution does not belong to this FI space reclaim");
                            }
                        }
                        execution.setState(state).setFinished(DatetimeUtils.getCurrentDatetime());
                        gr.save(execution);
                    } else {
                        throw new IllegalArgumentException("Expected an FI job repository");
                    }
                } else {
                    throw new IllegalArgumentException("Expected an interrupted FI space reclaim");
                }
            });
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Bulk state change done entirely by the DAO; the transaction rolls back on any Throwable.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void failNotFinishedExecutions()
            throws RepoMaintenanceExecutionServiceException {
        try {
            repositoryMaintenanceExecutionDao.failNotFinishedExecutions();
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * The read-only query methods below only delegate to the DAO and wrap failures.
     */
    @Transactional(readOnly = true)
    public MaintenanceExecution getRecentExecution(BackupRepository repository,
                                                   MaintenanceExecution.TYPE maintenanceType)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getRecentExecution(repository, maintenanceType);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getSucceededExecutions(int maxResults)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getSucceededExecutions(maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getRunningExecutions(int maxResults)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getRunningExecutions(maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getFinishedExecutions(start, finish, maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public MaintenanceExecution getLastExecution(BackupRepository repository)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return gr.getSingleByAttribute(MaintenanceExecution.class, Restriction.desc("id"),
                    new Object[]{"repository", repository});
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * lastStartedExecution is passed to the DAO unchanged and interpreted there.
     */
    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getAllFinishedExecutionByRepo(BackupRepository repository,
                                                                    DateTime lastStartedExecution)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getAllFinishedExecutionByRepo(repository, lastStartedExecution);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Long> getFinishedExecutionIds(Long repositoryId)
            throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getFinishedExecutionIds(repositoryId);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }
}
