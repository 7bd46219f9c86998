package com.company.product.services.job.executionStep;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.api.plugin.features.job.model.progress.BottleneckStageStats;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.call.ReportStepDataCopyProgressRequest;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.dto.JobExecutionStepStateAndFullBackupDto;
import com.company.product.services.job.executionStep.integration.JobExecutionStepIntegration;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The execution steps of job runs: one per job object and run, with its progress, data transfer,
 * logical steps and waiting state. Reporting methods log failures instead of throwing, so a failed
 * report never stops a run.
 */
@Service
@RequiredArgsConstructor
public class JobExecutionStepService {

    private final GenericResolver gr;
    private final JobExecutionStepDao jobExecutionStepDao;
    private final IntegrationLocatorService integrationLocatorService;
    @Qualifier("AlerterJobs")
    private final Alerter alerter;

    @Transactional(rollbackFor = Throwable.class)
    public JobExecutionStep create(Job job, JobExecution jobExecution, SourceObject sourceObject, JobExecutionStep.STATE initial,
                                   JobExecutionStep.VERIFICATION_STATE verificationState, DateTime jobStarted, Long jobScheduleId)
            throws JobExecutionStepServiceException {
        try {
            Job localJob = gr.reattach(job);
            JobExecutionStep step = new JobExecutionStep()
                    .setJob(localJob)
                    .setJobExecution(gr.reattach(jobExecution))
                    .setSourceVid(sourceObject.getSourceVid())
                    .setState(initial)
                    .setVerificationState(verificationState)
                    .setStarted(jobStarted)
                    .setProgress(0)
                    .setProcessedItem(0L)
                    .setNewProcessedItem(0L)
                    .setRunCount(1)
                    .setJobScheduleId(jobScheduleId);
            JobExecutionStepIntegration integration = integrationLocatorService.getIntegrations(JobExecutionStepIntegration.class).get(localJob.getHvType());
            List<LogicalStep.STEP> steps = integration == null ? null : integration.getLogicalSteps(localJob.getType(), sourceObject.getSourceVid());
            if (CollectionUtils.isNotNullAndNotEmpty(steps)) {
                for (LogicalStep.STEP logicalStep : steps) {
                    step.getLogicalSteps().add(new LogicalStep(logicalStep, LogicalStep.STATE.WAITING).setProcessedItem(0L).setNewProcessedItem(0L).setRunCount(1).setJobExecutionStep(step));
                }
            }
            return gr.save(step);
        } catch (Throwable t) {
            throw new JobExecutionStepServiceException("Failed to create JobExecutionStep", t);
        }
    }

    @Transactional(readOnly = true)
    public List<JobExecutionStep> getByJobExecution(JobExecution jobExecution) {
        return gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", jobExecution);
    }

    @Transactional(readOnly = true)
    public List<String> getSourcesFromJobExecutionStepsForJob(Job job) {
        return jobExecutionStepDao.getSourcesFromJobExecutionStepsForJob(job);
    }

    /**
     * The last two steps of the source item in the job's runs, the newest first.
     */
    @Transactional(readOnly = true)
    public List<JobExecutionStep> getTwoLastExecutionSteps(Job job, String sourceVid) {
        return gr.getMultipleByAttribute(JobExecutionStep.class, null, "job", job, "sourceVid", sourceVid).stream()
                .sorted((a, b) -> Long.compare(b.getId(), a.getId()))
                .limit(2)
                .collect(Collectors.toList());
    }

    /**
     * Whether the last run of the source item failed while making a full backup.
     */
    @Transactional(readOnly = true)
    public boolean checkLastFullFailed(Job job, String sourceVid) {
        JobExecutionStepStateAndFullBackupDto last = jobExecutionStepDao.getLastJobExecutionStepStateAndFullBackup(job, sourceVid);
        return last != null && last.getState() == JobExecutionStep.STATE.FAILED && Boolean.TRUE.equals(last.getFullBackup());
    }

    @Transactional(rollbackFor = Throwable.class)
    public void reportStepProgress(ReportStepProgressRequest request) {
        try {
            DateTime finished = request.getState() != null && request.getState().isTerminal() ? DateTime.now() : null;
            jobExecutionStepDao.update(request.getProgress(), request.getStarted(), request.getState(), finished, request.getJobExecutionStep().getId());
            if (request.getRunCount() != null) {
                JobExecutionStep step = gr.get(JobExecutionStep.class, request.getJobExecutionStep().getId());
                gr.save(step.setRunCount(request.getRunCount()));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void reportStepDataCopyProgress(ReportStepDataCopyProgressRequest request) {
        try {
            jobExecutionStepDao.update(request.getSpeed(), request.getDataTransferred(), request.getDataTransferredUncompressed(),
                    request.getDataTransferredLastRetry(), request.getDataTransferredUncompressedLastRetry(), request.getDuration(),
                    request.getBandwidthLimit(), request.getJobExecutionStep().getId());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void reportUsedTransporters(Long jobExecutionStepId, Long sourceTransporterId, Long targetTransporterId) {
        try {
            jobExecutionStepDao.updateUsedTransporters(jobExecutionStepId, transporterVid(sourceTransporterId), transporterVid(targetTransporterId));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private String transporterVid(Long transporterId) {
        TransporterHost transporter = transporterId == null ? null : gr.get(TransporterHost.class, transporterId);
        return transporter == null ? null : InventoryTypeService.toVid(transporter);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void reportBottleneckStageStats(Long jobExecutionStepId, BottleneckStageStats stats) {
        try {
            jobExecutionStepDao.updateBottleneckStageStats(jobExecutionStepId, stats.getSourcePercent(), stats.getSourceTransporterPercent(),
                    stats.getNetworkPercent(), stats.getTargetTransporterPercent(), stats.getTargetWritePercent());
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Saves the bottleneck statistics that were kept in memory while the run went on.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void flushLiveBottleneckToDb(Map<Long, BottleneckStageStats> liveBottleneckByStep) {
        if (liveBottleneckByStep != null) {
            liveBottleneckByStep.forEach(this::reportBottleneckStageStats);
        }
    }

    /**
     * Keeps the transport modes the step used, those of the source or of the target side.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void reportTransportModes(Long jobExecutionStepId, Set<JobOptions.TRANSPORTER_MODE> transportModes, boolean isSource) {
        try {
            JobExecutionStep step = gr.get(JobExecutionStep.class, jobExecutionStepId);
            if (step == null || transportModes == null || transportModes.isEmpty()) {
                return;
            }
            String modes = transportModes.stream().map(Enum::name).sorted().collect(Collectors.joining(","));
            gr.save(isSource ? step.setTransporterModes(modes) : step.setTargetTransporterModes(modes));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateScreenshotPath(JobExecutionStep step, File screenshot) {
        try {
            JobExecutionStep local = gr.reattach(step);
            gr.save(local.setVerificationScreenshotName(screenshot == null ? null : screenshot.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateVerificationState(JobExecutionStep step, JobExecutionStep.VERIFICATION_STATE state) {
        try {
            gr.save(gr.reattach(step).setVerificationState(state));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public JobExecutionStep updateLastRunBackupType(JobExecutionStep step, boolean fullBackup) {
        return gr.save(gr.reattach(step).setFullBackup(fullBackup));
    }

    /**
     * Puts the step in WAITING for a resource, for at most timeout milliseconds.
     */
    @Transactional(rollbackFor = Throwable.class)
    public JobExecutionStep markWaiting(JobExecutionStep step, JobExecutionStep.WAITING_REASON reason, String waitingForVid, DateTime startedWaiting,
                                       Long timeout) {
        JobExecutionStep local = gr.reattach(step);
        return gr.save(local.setState(JobExecutionStep.STATE.WAITING)
                .setWaitingReason(reason)
                .setWaitingForVid(waitingForVid)
                .setStartedWaiting(startedWaiting)
                .setWaitingTimeout(timeout));
    }

    @Transactional(rollbackFor = Throwable.class)
    public JobExecutionStep markWaitingWithoutTimeout(JobExecutionStep step, JobExecutionStep.WAITING_REASON reason) {
        return markWaiting(step, reason, null, DateTime.now(), null);
    }

    @Transactional(rollbackFor = Throwable.class)
    public JobExecutionStep markNotWaiting(JobExecutionStep step) {
        JobExecutionStep local = gr.reattach(step);
        return gr.save(local.setState(JobExecutionStep.STATE.RUNNING)
                .setWaitingReason(null)
                .setWaitingForVid(null)
                .setStartedWaiting(null)
                .setWaitingTimeout(null));
    }

    /**
     * Updates the logical steps from what the plugin reported. Returns whether any of them changed.
     */
    @Transactional(rollbackFor = Throwable.class)
    public boolean reportLogicalStep(JobExecutionStep step, List<LogicalStepInfo> logicalStepsInfo, int runCount) {
        boolean changed = false;
        try {
            for (LogicalStepInfo info : logicalStepsInfo) {
                LogicalStep logicalStep = findLogicalStep(step, LogicalStep.STEP.valueOf(info.getStep()), runCount);
                if (logicalStep == null) {
                    continue;
                }
                LogicalStep.STATE state = LogicalStep.STATE.valueOf(info.getState());
                if (logicalStep.getState() != state || !java.util.Objects.equals(logicalStep.getProcessedProgress(), info.getProgress())) {
                    stamp(logicalStep, state);
                    gr.save(logicalStep.setProcessedProgress(info.getProgress()));
                    changed = true;
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return changed;
    }

    /**
     * Reports the progress of one logical step, given as the part between progressStart and
     * progressFinish of the step's whole progress. Returns whether the step changed.
     */
    @Transactional(rollbackFor = Throwable.class)
    public boolean reportLogicalStep(JobExecutionStep step, Integer progress, LogicalStep.STEP logicalStepType, int runCount, int progressStart,
                                     int progressFinish) {
        try {
            LogicalStep logicalStep = findLogicalStep(step, logicalStepType, runCount);
            if (logicalStep == null || progress == null) {
                return false;
            }
            int span = Math.max(progressFinish - progressStart, 1);
            int processed = Math.min(100, Math.max(0, (progress - progressStart) * 100 / span));
            if (java.util.Objects.equals(logicalStep.getProcessedProgress(), processed)) {
                return false;
            }
            stamp(logicalStep, processed >= 100 ? LogicalStep.STATE.SUCCEEDED : LogicalStep.STATE.RUNNING);
            gr.save(logicalStep.setProcessedProgress(processed).setMaxProgress(100));
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateLogicalStep(JobExecutionStep step, LogicalStep.STEP logicalStepType, LogicalStep.STATE state, int runCount) {
        try {
            LogicalStep logicalStep = findLogicalStep(step, logicalStepType, runCount);
            if (logicalStep != null) {
                stamp(logicalStep, state);
                gr.save(logicalStep);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Ends the logical steps still waiting or running: they take the step's final state.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void finishLogicalStepRun(JobExecutionStep step, LogicalStep.STATE finalState) {
        try {
            JobExecutionStep local = gr.reattach(step);
            for (LogicalStep logicalStep : local.getLogicalSteps()) {
                if (logicalStep.getState() == LogicalStep.STATE.WAITING || logicalStep.getState() == LogicalStep.STATE.RUNNING) {
                    stamp(logicalStep, logicalStep.getState() == LogicalStep.STATE.WAITING && finalState == LogicalStep.STATE.SUCCEEDED
                            ? LogicalStep.STATE.SKIPPED : finalState);
                    gr.save(logicalStep);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Ends the logical steps with the state matching that of the step.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void finishLogicalStepRun(JobExecutionStep step) {
        JobExecutionStep local = gr.reattach(step);
        finishLogicalStepRun(local, local.getState() == null ? LogicalStep.STATE.STOPPED : LogicalStep.STATE.valueOf(local.getState().name()));
    }

    private LogicalStep findLogicalStep(JobExecutionStep step, LogicalStep.STEP logicalStepType, int runCount) {
        List<LogicalStep> found = gr.getMultipleByAttribute(LogicalStep.class, null, LogicalStep.JOB_EXECUTION_STEP_FIELD, step,
                LogicalStep.STEP_FIELD, logicalStepType);
        LogicalStep latest = null;
        for (LogicalStep candidate : found) {
            if (candidate.getRunCount() != null && candidate.getRunCount() == runCount) {
                return candidate;
            }
            if (latest == null || (candidate.getRunCount() != null && latest.getRunCount() != null && candidate.getRunCount() > latest.getRunCount())) {
                latest = candidate;
            }
        }
        if (latest != null && latest.getRunCount() != null && latest.getRunCount() < runCount) {
            // A retry runs the logical step again: it gets its own row.
            LogicalStep retry = new LogicalStep(logicalStepType, LogicalStep.STATE.WAITING).setProcessedItem(0L).setNewProcessedItem(0L).setRunCount(runCount)
                    .setJobExecutionStep(latest.getJobExecutionStep());
            return gr.save(retry);
        }
        return latest;
    }

    private static void stamp(LogicalStep logicalStep, LogicalStep.STATE state) {
        DateTime now = DateTime.now();
        if (state == LogicalStep.STATE.RUNNING && logicalStep.getStarted() == null) {
            logicalStep.setStarted(now);
        } else if (state != LogicalStep.STATE.RUNNING && state != LogicalStep.STATE.WAITING && logicalStep.getFinished() == null) {
            logicalStep.setFinished(now);
        }
        logicalStep.setState(state);
    }

    /**
     * Points the steps of the job from the old source item to the new one, as when an item was
     * replaced.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void updateSourceVid(Job job, String oldSourceVid, String newSourceVid) {
        for (JobExecutionStep step : gr.getMultipleByAttribute(JobExecutionStep.class, null, "job", job, "sourceVid", oldSourceVid)) {
            gr.save(step.setSourceVid(newSourceVid));
        }
    }

    @Transactional(rollbackFor = Throwable.class)
    public void removeByJobAndSource(Job job, String sourceVid) {
        gr.getMultipleByAttribute(JobExecutionStep.class, null, "job", job, "sourceVid", sourceVid).forEach(gr::remove);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void removeByJobExecution(JobExecution jobExecution) {
        gr.getMultipleByAttribute(JobExecutionStep.class, null, "jobExecution", jobExecution).forEach(gr::remove);
    }
}
