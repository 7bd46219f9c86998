package com.company.product.services.job.jobStatistics;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobStatistics.call.AddJobRunInfoRequest;
import com.company.product.services.job.jobStatistics.model.JobDataCopyReport;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The statistics of jobs: one observation per run and one per day, for the charts of the job
 * summary. Only the latest observations are kept.
 */
@Service
public class JobStatisticsService {

    /**
     * How many run observations, and how many daily ones, a job keeps.
     */
    static final int KEPT_OBSERVATIONS = 30;

    @Autowired
    private GenericResolver gr;

    @Transactional(rollbackFor = Throwable.class)
    public void addJobRunInfo(AddJobRunInfoRequest request) {
        Job job = gr.reattach(request.getJob());
        JobStatistics statistics = job.getStatistics();
        if (statistics == null) {
            statistics = JobStatistics.newEmpty();
            job.setStatistics(statistics);
        }
        int failed = request.getStepStates() == null ? 0 : request.getStepStates().getOrDefault(JobExecutionStep.STATE.FAILED, 0);
        long transferred = request.getDataTransferred() == null ? 0L : request.getDataTransferred();
        long uncompressed = request.getDataTransferredUncompressed() == null ? 0L : request.getDataTransferredUncompressed();
        long speed = request.getSpeed() == null ? 0L : request.getSpeed();
        long duration = request.getDuration() == null ? 0L : request.getDuration();

        List<JobDataCopyReport> reports = new ArrayList<>();
        if (request.getLiveData() != null) {
            for (com.company.product.services.job.run.jobRunner.reporting.JobDataCopyReport live : request.getLiveData()) {
                reports.add(new JobDataCopyReport()
                        .setReportTime(live.getReportTime())
                        .setTotalTransferredData(live.getTotalDataCopied())
                        .setTotalTransferredDataUncompressed(live.getTotalDataCopiedUncompressed())
                        .setAverageSpeed(live.getAverageSpeed()));
            }
        }
        statistics.getRunObservations().add(new JobSummaryObservation()
                .setTarget(request.getFinished())
                .setDataTransferred(transferred)
                .setDataTransferredUncompressed(uncompressed)
                .setSpeed(speed)
                .setDuration(duration)
                .setEvents(failed)
                .setSampleCount(1)
                .setJobDataCopyReports(reports));
        trim(statistics.getRunObservations());

        DateTime day = request.getStarted().withTimeAtStartOfDay();
        JobSummaryObservation daily = statistics.getDailyObservations().stream()
                .filter(observation -> Objects.equals(observation.getTarget(), day))
                .findFirst()
                .orElse(null);
        if (daily == null) {
            daily = new JobSummaryObservation().setTarget(day).setDataTransferred(0L).setDataTransferredUncompressed(0L).setSpeed(0L)
                    .setDuration(0L).setEvents(0).setSampleCount(0);
            statistics.getDailyObservations().add(daily);
        }
        int samples = daily.getSampleCount() + 1;
        daily.setDataTransferred(daily.getDataTransferred() + transferred)
                .setDataTransferredUncompressed(daily.getDataTransferredUncompressed() + uncompressed)
                .setDuration(daily.getDuration() + duration)
                .setEvents(daily.getEvents() + failed)
                .setSpeed((daily.getSpeed() * daily.getSampleCount() + speed) / samples)
                .setSampleCount(samples);
        trim(statistics.getDailyObservations());

        statistics.setRunCount((statistics.getRunCount() == null ? 0 : statistics.getRunCount()) + 1).setUpdated(DateTime.now());
        gr.save(statistics);
        gr.save(job);
    }

    private static void trim(List<JobSummaryObservation> observations) {
        while (observations.size() > KEPT_OBSERVATIONS) {
            observations.remove(0);
        }
    }
}
