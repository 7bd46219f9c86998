package com.company.product.services.job.jobExecution;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.ClosureRunner;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.call.FinishJobExecutionRequest;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.call.ReportExecutionProgressRequest;
import com.company.product.services.job.jobExecution.call.UpdateSummaryStatisticsRequest;
import com.company.product.services.job.jobExecution.dto.LiveJobRunStatisticsInfo;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobExecution.operations.KillExpiredJobExecutionsOperation;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.job.run.jobRunner.call.StartJobExecutionRequest;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Runs jobs: each queued run gets a job execution record and a thread of its own, in which the job
 * runner works through the job. The threads are kept by job id, so a running job can be stopped,
 * sent messages and asked for its live statistics. Only one run of a job goes on at a time.
 */
@Service
public class JobExecutionService {

    /**
     * How long stopAll waits between checks of the threads still running.
     */
    private static final long STOP_POLL_MILLIS = 1000L;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobExecutionDao jobExecutionDao;

    @Autowired
    @Lazy
    private JobRunnerService jobRunnerService;

    @Autowired
    @Lazy
    private JobService jobService;

    @Autowired
    @Lazy
    private JobSchedulingService jobSchedulingService;

    @Autowired
    @Lazy
    private KillExpiredJobExecutionsOperation killExpiredJobExecutionsOperation;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    private final Map<Long, Thread> runningJobs = new ConcurrentHashMap<>();

    /**
     * False until the product allows runs, and while all runs are being stopped.
     */
    private volatile boolean acceptingRuns;

    // Running.

    /**
     * Creates the execution record of the run and starts it in a thread of its own.
     */
    public JobExecution queueJobRun(QueueJobRunRequest request) throws JobExecutionServiceException {
        Job job = request.getJob();
        synchronized (runningJobs) {
            if (!acceptingRuns) {
                throw new JobExecutionServiceException("Job runs are not allowed at the moment: " + job.getName());
            }
            if (isRunningNow(job)) {
                throw new JobExecutionServiceException("The job is already running: " + job.getName());
            }
            try {
                JobExecution jobExecution = gr.writeAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        Job localJob = gr.reattach(job);
                        JobExecutionSummary summary = gr.save(new JobExecutionSummary()
                                .setScheduledRun(request.isScheduled())
                                .setProgress(0));
                        JobExecution execution = new JobExecution()
                                .setJob(localJob)
                                .setName(localJob.getName())
                                .setState(JobExecution.STATE.CREATED)
                                .setAdded(DateTime.now())
                                .setRunType(convert(JobExecution.RUN_TYPE.class, request.getRunType()))
                                .setBackupType(convert(JobExecution.BACKUP_TYPE.class, request.getBackupType()))
                                .setFullBackupMode(convert(JobExecution.FULL_BACKUP_MODE.class, request.getFullBackupMode()))
                                .setSiteRecoveryRunType(convert(JobExecution.SITE_RECOVERY_RUN_TYPE.class, request.getSiteRecoveryRunType()))
                                .setRecoveryTimeObjectiveType(convert(com.company.product.services.job.management.core.model.JobOptions.RECOVERY_TIME_OBJECTIVE_TYPE.class,
                                        request.getRecoveryTimeObjectiveType()))
                                .setRecoveryTimeObjective(request.getRecoveryTimeObjective())
                                .setFailoverType(convert(com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetails.FAILOVER_TYPE.class,
                                        request.getFailoverType()))
                                .setCustomKeepSavepointCount(request.getCustomKeepSavepointCount())
                                .setCustomKeepSavepointType(request.getCustomKeepSavepointType())
                                .setUseLastRunSavepointRetentionSetting(request.isUseLastRunSavepointRetentionSetting())
                                .setJobPriority(localJob.getJobOptions() == null ? null : localJob.getJobOptions().getJobPriority())
                                .setSummary(summary);
                        execution.setSourceVids(request.getSourceVids());
                        return (T) gr.save(execution);
                    }
                });
                Long initiatedByUserId = request.getInitiatedBy() == null ? null : request.getInitiatedBy().getUserId();
                StartJobExecutionRequest start = new StartJobExecutionRequest()
                        .setJobExecution(jobExecution)
                        .setInitiatedByUserId(initiatedByUserId)
                        .setDeadline(request.getDeadline())
                        .setJobScheduleId(request.getJobScheduleId())
                        .setScheduled(request.isScheduled());
                // The run keeps the user and tenant that queued it.
                Thread thread = new Thread(() -> ClosureRunner.runAsNoException(() -> run(job.getId(), start), request.getAccountInfo()),
                        "JobRun-" + job.getId());
                runningJobs.put(job.getId(), thread);
                thread.start();
                return jobExecution;
            } catch (Throwable t) {
                runningJobs.remove(job.getId());
                throw new JobExecutionServiceException(t);
            }
        }
    }

    private void run(Long jobId, StartJobExecutionRequest request) {
        try {
            jobRunnerService.start(request);
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            runningJobs.remove(jobId, Thread.currentThread());
        }
    }

    private static <E extends Enum<E>> E convert(Class<E> type, Enum<?> value) {
        return value == null ? null : Enum.valueOf(type, value.name());
    }

    /**
     * How many jobs are running now.
     */
    public int getRunningCount() {
        return (int) runningJobs.values().stream().filter(Thread::isAlive).count();
    }

    public boolean isRunningNow(Job job) {
        Thread thread = runningJobs.get(job.getId());
        return thread != null && thread.isAlive();
    }

    public void stopJob(Job job, JobRunTask.STOP_TYPE stopType, String[] sourceVids, JobRunTask.STOP_REASON reason, I18nKey reasonDescription) {
        Thread thread = runningJobs.get(job.getId());
        if (thread != null && thread.isAlive()) {
            jobRunnerService.stop(thread, stopType, sourceVids, reason, reasonDescription);
        }
    }

    /**
     * Sends the message to the job's current run; returns false when it does not run.
     */
    public boolean postMessage(Job job, CommonConstants.JOB_MESSAGE message) {
        Thread thread = runningJobs.get(job.getId());
        return thread != null && thread.isAlive() && jobRunnerService.postMessage(thread, message);
    }

    /**
     * Stops every running job and waits up to timeoutSeconds for them to end. Returns whether all
     * ended; no new run starts until restartWorkers.
     */
    public boolean stopAll(int timeoutSeconds, JobRunTask.STOP_REASON reason, I18nKey reasonDescription) {
        List<Thread> threads;
        synchronized (runningJobs) {
            acceptingRuns = false;
            threads = new ArrayList<>(runningJobs.values());
        }
        for (Thread thread : threads) {
            if (thread.isAlive()) {
                jobRunnerService.stop(thread, JobRunTask.STOP_TYPE.ALL, null, reason, reasonDescription);
            }
        }
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (runningJobs.values().stream().anyMatch(Thread::isAlive) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(STOP_POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return runningJobs.values().stream().noneMatch(Thread::isAlive);
    }

    /**
     * Lets runs start again after stopAll.
     */
    public void restartWorkers() {
        runningJobs.values().removeIf(thread -> !thread.isAlive());
        acceptingRuns = true;
    }

    /**
     * Allows runs once the product has started.
     */
    public void authorizeRuns() {
        acceptingRuns = true;
    }

    public void handleTenantDisable(boolean stopJobs) {
        if (stopJobs) {
            stopAll(0, JobRunTask.STOP_REASON.TENANT_DISABLE, null);
        } else {
            acceptingRuns = false;
        }
    }

    public String getCurrentActionName(Job job) {
        Thread thread = runningJobs.get(job.getId());
        return thread == null || !thread.isAlive() ? null : jobRunnerService.getCurrentActionName(thread);
    }

    /**
     * Live statistics of the job's current run; null when it does not run.
     */
    public LiveJobRunStatisticsInfo getLiveJobRunStatisticInfo(Job job) {
        Thread thread = runningJobs.get(job.getId());
        JobRunStatistics statistics = thread == null || !thread.isAlive() ? null : jobRunnerService.getLiveJobRunStatistics(thread);
        if (statistics == null) {
            return null;
        }
        return new LiveJobRunStatisticsInfo()
                .setDataCopyFinished(statistics.isDataCopyFinished())
                .setDataCopyStarting(statistics.isDataCopyStarting())
                .setDataCopyInProgress(statistics.isDataCopyInProgress())
                .setJobStarted(statistics.getJobStarted())
                .setFinalJobDataCopyReport(statistics.getFinalJobDataCopyReport())
                .setJobLiveDataCopyReports(statistics.getJobLiveDataCopyReports())
                .setCurrentBottleneck(statistics.getCurrentBottleneck());
    }

    /**
     * After a run (or a skipped one), starts the runs of the jobs that this job triggers.
     */
    public void runPostJobTasks(Job job, JobExecution.STATE state, JobExecution.RUN_TYPE runType, JobExecution jobExecution,
                                JobScheduleProperties schedule) {
        try {
            String jobVid = InventoryTypeService.toVid(job);
            for (Job triggeredJob : jobService.getTriggeredJobs(job)) {
                jobSchedulingService.scheduleTriggeredRun(triggeredJob, jobVid, job.getName(), state, runType, schedule == null ? null : schedule.getId());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Recording the run.

    public void startExecution(JobExecution jobExecution) throws JobExecutionServiceException {
        try {
            gr.write(() -> gr.save(gr.reattach(jobExecution).setState(JobExecution.STATE.RUNNING).setStarted(DateTime.now())));
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public JobExecution finishExecution(FinishJobExecutionRequest request) throws JobExecutionServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    JobExecution execution = gr.reattach(request.getJobExecution());
                    execution.setState(request.getState()).setFinished(DateTime.now()).setStoppedByUserId(request.getStoppedByInfo() == null ? null : request.getStoppedByInfo().getUserId());
                    return (T) gr.save(execution);
                }
            });
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    public JobExecutionSummary updateSummaryStatistics(UpdateSummaryStatisticsRequest request) throws JobExecutionServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    JobExecution execution = gr.reattach(request.getJobExecution());
                    JobExecutionSummary summary = execution.getSummary();
                    List<JobExecutionStep> steps = gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", execution);
                    long transferred = steps.stream().mapToLong(step -> step.getDataTransferred() == null ? 0L : step.getDataTransferred()).sum();
                    long uncompressed = steps.stream()
                            .mapToLong(step -> step.getDataTransferredUncompressed() == null ? 0L : step.getDataTransferredUncompressed()).sum();
                    summary.setDuration(request.getDuration())
                            .setSpeed(request.getSpeed())
                            .setDataTransferred(transferred)
                            .setDataTransferredUncompressed(uncompressed)
                            .setCompressionRatio(uncompressed == 0 ? 0 : (int) (100 - transferred * 100 / uncompressed))
                            .setVmPlannedCount(steps.size())
                            .setVmOkCount(count(steps, JobExecutionStep.STATE.SUCCEEDED))
                            .setVmFailedCount(count(steps, JobExecutionStep.STATE.FAILED))
                            .setVmSkippedCount(count(steps, JobExecutionStep.STATE.SKIPPED))
                            .setVmStoppedCount(count(steps, JobExecutionStep.STATE.STOPPED))
                            .setProgress(100);
                    return (T) gr.save(summary);
                }
            });
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }

    private static int count(List<JobExecutionStep> steps, JobExecutionStep.STATE state) {
        return (int) steps.stream().filter(step -> step.getState() == state).count();
    }

    public void reportExecutionProgress(ReportExecutionProgressRequest request) {
        try {
            gr.write(() -> {
                JobExecution execution = gr.reattach(request.getJobExecution());
                JobExecutionSummary summary = execution.getSummary();
                summary.setProgress(request.getProgress());
                if (request.getPlannedJobObjects() != null) {
                    summary.setVmPlannedCount(request.getPlannedJobObjects());
                }
                if (request.getDataTransferred() != null) {
                    summary.setDataTransferred(request.getDataTransferred());
                }
                if (request.getDataTransferredUncompressed() != null) {
                    summary.setDataTransferredUncompressed(request.getDataTransferredUncompressed());
                }
                if (request.getStates() != null) {
                    summary.setVmOkCount(request.getStates().getOrDefault(JobExecutionStep.STATE.SUCCEEDED, 0))
                            .setVmFailedCount(request.getStates().getOrDefault(JobExecutionStep.STATE.FAILED, 0))
                            .setVmSkippedCount(request.getStates().getOrDefault(JobExecutionStep.STATE.SKIPPED, 0))
                            .setVmStoppedCount(request.getStates().getOrDefault(JobExecutionStep.STATE.STOPPED, 0));
                }
                gr.save(summary);
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Upkeep.

    /**
     * Marks as failed the executions still recorded as running that no thread runs any more.
     */
    public void cleanupOrphans() {
        try {
            gr.write(() -> {
                List<JobExecution> unfinished = new ArrayList<>(jobExecutionDao.getByState(JobExecution.STATE.RUNNING, Integer.MAX_VALUE));
                unfinished.addAll(jobExecutionDao.getByState(JobExecution.STATE.CREATED, Integer.MAX_VALUE));
                for (JobExecution execution : unfinished) {
                    if (execution.getJob() == null || !isRunningNow(execution.getJob())) {
                        alerter.l7info("services.job.execution.orphan.failed", execution.getName());
                        gr.save(execution.setState(JobExecution.STATE.FAILED).setFinished(DateTime.now()));
                    }
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public void runPeriodicWatchdog() {
        runningJobs.values().removeIf(thread -> !thread.isAlive());
        cleanupOrphans();
    }

    public void killExpiredJobExecutions() {
        killExpiredJobExecutionsOperation.run();
    }

    /**
     * Enables again the jobs that were disabled by the product rather than by a user.
     */
    public void activateDisabledJobs() {
        try {
            for (Job job : jobService.getListJobsByEnabledState(false)) {
                if (job.getDisableReason() != Job.DISABLE_REASON.USER) {
                    jobService.setEnabledState(job, true, Job.DISABLE_REASON.NONE);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Starts again the enabled real-time replication jobs, which run without end.
     */
    public void resumeRealtimeReplicationJobs() {
        try {
            for (Job job : jobService.getListJobsByEnabledState(true)) {
                if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION && !isRunningNow(job)) {
                    queueJobRun(new QueueJobRunRequest(job, null, null, null, true, JobRunTask.RUN_TYPE.ALL,
                            null, null, null, null, null, null, null, null, null, null, false));
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Schedules the next runs of every enabled job.
     */
    public void queueScheduled() {
        try {
            for (Job job : jobService.getListJobsByEnabledState(true)) {
                jobSchedulingService.scheduleRuns(job);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Schedules again the runs that other jobs trigger.
     */
    public void queueTriggered() {
        try {
            for (Job job : jobService.getListJobsByEnabledState(true)) {
                for (JobScheduleProperties schedule : job.getJobSchedules()) {
                    if (schedule.isTrigger() && Boolean.TRUE.equals(schedule.getEnabled())) {
                        jobSchedulingService.rescheduleTriggerRun(job, schedule);
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // Queries.

    public List<JobExecution> getFinishedExecutions(DateTime from, DateTime to, int max) throws JobExecutionServiceException {
        return read(() -> jobExecutionDao.getFinished(from, to, max));
    }

    public List<JobExecution> getRunningExecutions(int max) throws JobExecutionServiceException {
        return read(() -> jobExecutionDao.getByState(JobExecution.STATE.RUNNING, max));
    }

    public List<JobExecution> getSucceededExecutions(Job job, int max) throws JobExecutionServiceException {
        return read(() -> jobExecutionDao.getLatest(job, List.of(JobExecution.STATE.CREATED, JobExecution.STATE.RUNNING, JobExecution.STATE.FAILED,
                JobExecution.STATE.STOPPED, JobExecution.STATE.SKIPPED), max));
    }

    public List<JobExecution> getExecutions(Job job, DateTime start, DateTime finish) throws JobExecutionServiceException {
        return read(() -> jobExecutionDao.getBetween(job, start, finish));
    }

    public List<JobExecution> getTwoLastExecutionsWithSkipped(Job job) throws JobExecutionServiceException {
        return read(() -> jobExecutionDao.getLatest(job, Collections.emptyList(), 2));
    }

    public List<JobExecution> getTwoLastExecutionsWithoutSkipped(Job job) throws JobExecutionServiceException {
        return read(() -> jobExecutionDao.getLatest(job, List.of(JobExecution.STATE.SKIPPED), 2));
    }

    private <T> List<T> read(java.util.function.Supplier<List<T>> query) throws JobExecutionServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <R> R execute() {
                    return (R) query.get();
                }
            });
        } catch (Throwable t) {
            throw new JobExecutionServiceException(t);
        }
    }
}
