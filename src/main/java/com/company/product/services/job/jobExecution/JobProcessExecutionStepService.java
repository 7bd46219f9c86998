/*
 * Manages pre- and post-job-process execution steps and their logical sub-steps: creating them
 * with the logical steps the job's integration lists, recording progress and state, closing them
 * when a job execution ends, and deleting them. Each public method runs in a read-write
 * transaction that rolls back on any Throwable. Most methods catch every failure and pass it to
 * the jobs alerter instead of throwing, while create and removeByJobExecution wrap it in a service
 * exception. Bulk writes go through the two DAOs, and updates that close a step may also close its
 * logical steps with the same timestamp.
 */
package com.company.product.services.job.jobExecution;

import com.company.product.dto.ImmutablePair;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.executionStep.JobExecutionStepServiceException;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.jobExecution.call.ReportStepProgressRequest;
import com.company.product.services.job.jobExecution.call.UpdateJobProcessLogicalStepRequest;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobProcessExecutionStep;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class JobProcessExecutionStepService {

    private final GenericResolver gr;
    private final JobProcessExecutionStepDao jobProcessExecutionStepDao;
    private final JobProcessLogicalStepDao jobProcessLogicalStepDao;
    private final IntegrationLocatorService integrationLocatorService;
    @Qualifier("AlerterJobs")
    private final Alerter alerter;

    /**
     * Builds a new step of the given type with progress 0 and one WAITING logical step, with run
     * count 1, for each step the job's integration lists, then saves it. Any failure during the
     * lookup or the save becomes a JobProcessExecutionStepServiceException.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public JobProcessExecutionStep create(final JobExecution jobExecution, final JobProcessExecutionStep.STATE initial, final DateTime jobStarted,
                                          final JobProcessExecutionStep.TYPE type)
            throws JobProcessExecutionStepServiceException {
        try {

            JobExecution localJobExecution = gr.reattach(jobExecution);
            Job localJob = localJobExecution.getJob();

            JobProcessExecutionStep jobExecutionStep = new JobProcessExecutionStep()
                    .setJobExecution(localJobExecution)
                    .setProgress(0)
                    .setState(initial)
                    .setStarted(jobStarted)
                    .setType(type);

            JobExecutionStepIntegration jobExecutionStepIntegration = integrationLocatorService.getIntegrations(JobExecutionStepIntegration.class).get(localJob.getHvType());

            // POST_JOB_PROCESS takes the post-process list, and every other type, including
            // PRE_JOB_PROCESS, takes the pre-process list.
            List<JobProcessLogicalStep.STEP> steps = type == JobProcessExecutionStep.TYPE.POST_JOB_PROCESS ?
                    jobExecutionStepIntegration.getPostJobProcessLogicalSteps(localJob.getType()) : jobExecutionStepIntegration.getPreJobProcessLogicalSteps(localJob.getType());
            // When the integration lists no steps, the logical steps are set to null rather than
            // to an empty list.
            List<JobProcessLogicalStep> logicalSteps = null;
            if (CollectionUtils.isNotNullAndNotEmpty(steps)) {
                logicalSteps = new ArrayList<>();
                for (JobProcessLogicalStep.STEP logicalStep : steps) {
                    logicalSteps.add(new JobProcessLogicalStep(logicalStep, JobProcessLogicalStep.STATE.WAITING)
                            .setRunCount(1)
                            .setJobProcessExecutionStep(jobExecutionStep));
                }
            }
            jobExecutionStep.setLogicalSteps(logicalSteps);

            return gr.save(jobExecutionStep);
        } catch (Throwable t) {
            throw new JobProcessExecutionStepServiceException("Failed to create JobProcessExecutionStep", t);
        }
    }

    /**
     * Records a state change of one logical step. It does nothing when the step has no logical
     * steps or the named one isn't found, and it sends failures to the alerter instead of
     * throwing.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateLogicalStep(final JobProcessExecutionStep jobExecutionStep, final JobProcessLogicalStep.STEP step, final JobProcessLogicalStep.STATE state) {
        try {
            JobProcessExecutionStep localJobExecutionStep = gr.reattach(jobExecutionStep);

            if (CollectionUtils.isNullOrEmpty(localJobExecutionStep.getLogicalSteps())) {
                return;
            }
            DateTime currentTime = DateTime.now();
            JobProcessLogicalStep logicalStep = gr.getSingleByAttribute(JobProcessLogicalStep.class, null, "jobProcessExecutionStep", jobExecutionStep,
                    "step", step);
            if (logicalStep == null) {
                return;
            }
            // Only the first move to RUNNING sets started, and every other call stamps finished.
            // For example, WAITING to RUNNING with no start gives started=now and finished=null, a
            // later RUNNING after started is set gives finished=now, and SUCCEEDED gives
            // started=null and finished=now.
            boolean isRunning = state.equals(JobProcessLogicalStep.STATE.RUNNING) && Objects.isNull(logicalStep.getStarted());
            DateTime started = isRunning ? currentTime : null;
            DateTime finished = !isRunning ? currentTime : null;

            final var request = new UpdateJobProcessLogicalStepRequest()
                    .setJobExecutionStep(jobExecutionStep)
                    .setLogicalStep(step)
                    .setState(state)
                    .setStarted(started)
                    .setFinished(finished);
            jobProcessLogicalStepDao.update(request);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void reportStepProgress(final ReportStepProgressRequest request) {
        try {
            // Finished is stamped only for a terminal state, and a null state leaves it null. The
            // DAO then writes a duration only if the request also carries started, measured from
            // that start to now.
            DateTime finished = (request.getState() != null && request.getState().isTerminal()) ? DateTime.now() : null;
            jobProcessExecutionStepDao.update(request.getProgress(), request.getStarted(), request.getState(), finished, request.getJobExecutionStep().getId());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeByJobExecution(final List<Long> jobExecutionIds)
            throws JobExecutionStepServiceException {
        try {
            // Logical steps are deleted before the execution steps they reference, and both
            // deletes share this transaction.
            List<Long> jobProcessExecutionStepIds = jobProcessExecutionStepDao.getJobProcessExecutionStepIds(jobExecutionIds);
            // No matching steps means nothing to delete, and returning here also avoids running
            // the IN queries with an empty list.
            if (CollectionUtils.isNullOrEmpty(jobProcessExecutionStepIds)) {
                return;
            }
            jobProcessLogicalStepDao.deleteJobProcessLogicalSteps(jobProcessExecutionStepIds);
            jobProcessExecutionStepDao.deleteJobProcessExecutionSteps(jobProcessExecutionStepIds);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException(t);
        }
    }


    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateFinishedOnJobExecutionStoppedOrFailed(final JobExecution jobExecution) {
        try {
            DateTime now = DateTime.now();
            // Passing a null state stamps finished on every non-terminal step of the execution but
            // leaves each step's state unchanged.
            jobProcessExecutionStepDao.updateJobProcessExecutionSteps(now,
                    null,
                    jobExecution,
                    JobProcessExecutionStep.TERMINAL_STATES);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Closes one step and ignores any non-terminal final state. Because started is null, the DAO
     * writes the state and finished time but no duration. The step's logical steps are then
     * finished with the same timestamp only when the state maps to FAILED or STOPPED.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void finishJobProcessExecutionStep(final JobProcessExecutionStep jobProcessExecutionStep, final JobProcessExecutionStep.STATE finalState) {
        try {
            if (!finalState.isTerminal()) {
                return;
            }
            DateTime finishedTime = DateTime.now();
            jobProcessExecutionStepDao.update(null,
                    null,
                    finalState,
                    finishedTime,
                    jobProcessExecutionStep.getId());
            finishLogicalStepsOnJobExecutionStoppedOrFailed(Collections.singletonList(jobProcessExecutionStep.getId()), finalState, finishedTime);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }


    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateJobStepStateOnJobExecutionStoppedOrFailed(final JobExecution jobExecution, final JobProcessExecutionStep.STATE finalState) {
        try {
            DateTime finishedTime = DateTime.now();
            // The ids cover every step of the execution, including steps already in a terminal
            // state that the update below leaves alone.
            List<Long> jobProcessExecutionStepIds = jobProcessExecutionStepDao
                    .getJobProcessExecutionStepIds(Collections.singletonList(jobExecution.getId()));
            // Only the non-terminal steps receive the final state and the shared finished time.
            jobProcessExecutionStepDao.updateJobProcessExecutionSteps(finishedTime,
                    finalState,
                    jobExecution,
                    JobProcessExecutionStep.TERMINAL_STATES);
            finishLogicalStepsOnJobExecutionStoppedOrFailed(jobProcessExecutionStepIds, finalState, finishedTime);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }


    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void skipNonTerminalLogicalSteps(final JobProcessExecutionStep jobProcessExecutionStep) {
        try {
            // Marks the step's logical steps SKIPPED with the current time, passing the
            // logical-step terminal states so that the DAO can limit which rows change.
            jobProcessLogicalStepDao.updateFinishedDateAndState(DateTime.now(),
                    Collections.singletonList(jobProcessExecutionStep.getId()),
                    JobProcessLogicalStep.TERMINAL_STATES,
                    JobProcessLogicalStep.STATE.SKIPPED);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Both calls to create are self-invocations, so they run inside this method's transaction. If
     * creating the post-run step throws, its exception propagates and the pre-run step is rolled
     * back with it.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public ImmutablePair<JobProcessExecutionStep, JobProcessExecutionStep> createPreAndPostRunJob(final JobExecution jobExecution)
            throws JobProcessExecutionStepServiceException {
        JobProcessExecutionStep preRun = create(jobExecution,
                JobProcessExecutionStep.STATE.WAITING,
                null,
                JobProcessExecutionStep.TYPE.PRE_JOB_PROCESS);
        JobProcessExecutionStep postRun = create(jobExecution,
                JobProcessExecutionStep.STATE.WAITING,
                null,
                JobProcessExecutionStep.TYPE.POST_JOB_PROCESS);

        return new ImmutablePair<>(preRun, postRun);
    }

    /**
     * Maps each execution-step state to the logical-step state of the same name, and any constant
     * without a case throws IllegalArgumentException.
     */
    private JobProcessLogicalStep.STATE convertToJobProcessLogicalStepState(@NN final JobProcessExecutionStep.STATE state) {
        return switch (state) {
            case FAILED -> JobProcessLogicalStep.STATE.FAILED;
            case STOPPED -> JobProcessLogicalStep.STATE.STOPPED;
            case SKIPPED -> JobProcessLogicalStep.STATE.SKIPPED;
            case SUCCEEDED -> JobProcessLogicalStep.STATE.SUCCEEDED;
            case RUNNING -> JobProcessLogicalStep.STATE.RUNNING;
            case WAITING -> JobProcessLogicalStep.STATE.WAITING;
            default -> throw new IllegalArgumentException("unsupported state: " + state);
        };
    }

    private void finishLogicalStepsOnJobExecutionStoppedOrFailed(@NN final List<Long> jobProcessExecutionStepIds,
                                                                 @NN final JobProcessExecutionStep.STATE jobProcessExecutionStepState,
                                                                 @NN final DateTime finishedTime) {
        JobProcessLogicalStep.STATE state = convertToJobProcessLogicalStepState(jobProcessExecutionStepState);
        // Only FAILED or STOPPED finish the logical steps, so SUCCEEDED or SKIPPED leave them as
        // they are. An unmapped state throws, and the public caller catches that and sends it to
        // the alerter.
        if (JobProcessLogicalStep.STATE.FAILED == state || JobProcessLogicalStep.STATE.STOPPED == state) {
            jobProcessLogicalStepDao.updateFinishedDateAndState(finishedTime,
                    jobProcessExecutionStepIds,
                    JobProcessLogicalStep.TERMINAL_STATES,
                    state);
        }
    }
}
