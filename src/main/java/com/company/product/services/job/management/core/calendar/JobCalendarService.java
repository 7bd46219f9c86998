/*
 * Builds calendar events for jobs. Past runs come from finished executions and current runs from
 * running executions. Future runs are projected from enabled schedules over a date window. For
 * projections, calculateFromSchedules picks the visible jobs with enabled schedules, turns their
 * non-trigger schedules into Schedule objects anchored at a reference time, and hands them to
 * calculate. That method finds run dates, sizes each run by a duration estimate and adds events
 * for the tree of jobs triggered after each run. Trigger schedules of a job still being edited
 * without a saved job are added to that tree as entries with no Job.
 */
package com.company.product.services.job.management.core.calendar;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.calendar.core.CalendarScheduleUtils;
import com.company.product.services.calendar.core.integration.dto.CalendarEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless apart from injected services, so all methods can be called in any order.
 */
@Service
public class JobCalendarService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private JobSchedulingService jobSchedulingService;

    @Autowired
    private ScheduleCalculationService scheduleCalculationService;

    @Autowired
    private JobService jobService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * Depth at which getTriggeredJobs stops looking for saved triggered jobs. Saved jobs are
     * followed five levels below the top job, which also ends trigger cycles.
     */
    private static final int MAX_RECURSIVE_DEEP = 5;


    /**
     * Skips executions whose job type the user may not view or whose job is disabled.
     * maxEventCount limits the executions fetched, so fewer events can come back. A state outside
     * the four mapped in getColorId makes the call fail.
     */
    public List<CalendarEvent> collectFromFinishedJobExecutions(DateTime fromDate, DateTime toDate, int maxEventCount)
            throws JobCalendarServiceException {
        try {
            List<JobExecution> jobExecutions = jobExecutionService.getFinishedExecutions(fromDate, toDate, maxEventCount);
            List<CalendarEvent> result = new ArrayList<>(jobExecutions.size());
            for (JobExecution jobExecution : jobExecutions) {
                if (!JobSecurityCheckService.hasViewByType(jobExecution.getJob().getType()) ||
                    !jobExecution.getJob().getEnabledState()) {
                    continue;
                }

                CalendarEvent eventDto = new CalendarEvent()
                        .setType(CalendarEvent.TYPE.JOB)
                        .setTitle(jobExecution.getJob().getName())
                        .setColorId(getColorId(jobExecution.getState()))
                        .setTargetVid(InventoryTypeService.toVid(jobExecution.getJob()))
                        .setTargetSubVid(InventoryTypeService.toVid(jobExecution))
                        .setStartDate(jobExecution.getStarted())
                        .setEndDate(jobExecution.getFinished())
                        .setHasActualEndDate(true);

                result.add(eventDto);
            }
            return result;
        } catch (JobExecutionServiceException e) {
            throw new JobCalendarServiceException(e);
        }
    }

    /**
     * Unlike finished executions, running ones are not filtered by the job's enabled state.
     */
    public List<CalendarEvent> collectFromRunningJobExecutions(int maxEventCount) throws JobCalendarServiceException {
        try {
            // Read once before the loop, so every running event ends at the same instant; the end
            // is not real, hence hasActualEndDate is false.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            List<JobExecution> jobExecutions = jobExecutionService.getRunningExecutions(maxEventCount);
            List<CalendarEvent> result = new ArrayList<>(jobExecutions.size());

            for (JobExecution jobExecution : jobExecutions) {
                if (!JobSecurityCheckService.hasViewByType(jobExecution.getJob().getType())) {
                    continue;
                }

                CalendarEvent eventDto = new CalendarEvent()
                        .setType(CalendarEvent.TYPE.JOB)
                        .setTitle(jobExecution.getJob().getName())
                        .setColorId(CalendarEvent.COLOR_ID.RUNNING)
                        .setTargetVid(InventoryTypeService.toVid(jobExecution.getJob()))
                        .setStartDate(jobExecution.getStarted())
                        .setEndDate(now)
                        .setHasActualEndDate(false);

                result.add(eventDto);
            }
            return result;
        } catch (JobExecutionServiceException e) {
            throw new JobCalendarServiceException(e);
        }
    }

    /**
     * Any failure, including unchecked ones, is wrapped in JobCalendarServiceException, and the
     * read-only transaction is not marked for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<CalendarEvent> calculateFromSchedules(
            @N Job currentJob,
            @N List<Schedule> currentJobSchedules,
            DateTime fromDate,
            DateTime toDate,
            int maxEventCount) throws JobCalendarServiceException {
        try {
            List<CalendarEvent> result = new ArrayList<>();
            // A null schedule list is treated as empty.
            currentJobSchedules = currentJobSchedules != null ? currentJobSchedules : Collections.emptyList();

            List<Job> jobs = jobService.getListJobsByEnabledState(true);
            boolean hasCurrentJob = currentJob != null;
            UserAuthenticationToken auth = AuthenticationInfoService.getUserAuthentication();
            List<Schedule> unsavedTriggerSchedules = new ArrayList<>();

            // With no current job, the given schedules belong to a job not yet saved; its trigger
            // schedules are gathered so they can appear after runs of the saved jobs they point
            // at.
            if (!hasCurrentJob) {
                for (Schedule schedule : currentJobSchedules) {
                    if (schedule.isTrigger()) {
                        unsavedTriggerSchedules.add(schedule);
                    }
                }
            }

            // The current job is projected from the given schedules rather than its stored ones;
            // the loop below skips its stored copy so it is not shown twice.
            if (hasCurrentJob && auth != null && JobSecurityCheckService.hasView(auth, currentJob.getType())) {
                result.addAll(calculate(currentJobSchedules, currentJob, Collections.<Schedule>emptyList(), fromDate, toDate));
            }

            for (Job job : jobs) {
                if (auth == null || !JobSecurityCheckService.hasView(auth, job.getType()) ||
                    !job.hasEnabledSchedules() ||
                    (hasCurrentJob && currentJob.getId().equals(job.getId()))) {
                    continue;
                }
                // Checked before each job, so the result can pass maxEventCount by one job's
                // events, and events of the current job count toward it.
                if (result.size() >= maxEventCount) {
                    break;
                }
                List<Schedule> schedules = new ArrayList<>();
                for (JobScheduleProperties jobSchedule : job.getJobSchedules()) {
                    // Trigger schedules are left out here because their runs are derived from
                    // parent runs inside calculate.
                    if (jobSchedule.getEnabled() && !jobSchedule.isTrigger()) {
                        DateTime referenceTime = resolveReferenceTimeForScheduler(jobSchedule);
                        Schedule schedule = DtoHelperService.createFromJobSchedule(null, null, referenceTime, jobSchedule);
                        schedules.add(schedule);
                    }
                }
                if (!schedules.isEmpty()) {
                    result.addAll(calculate(schedules, job, unsavedTriggerSchedules, fromDate, toDate));
                }
            }

            // Projected with a null job, so these events get no title or target and use the
            // default one-hour duration.
            if (!hasCurrentJob && !currentJobSchedules.isEmpty()) {
                result.addAll(calculate(currentJobSchedules, null, Collections.<Schedule>emptyList(), fromDate, toDate));
            }

            return result;

        } catch (Throwable e) {
            throw new JobCalendarServiceException(e);
        }
    }

    /**
     * Produces events for one job's schedules plus every job triggered by it; job may be null for
     * a job not yet saved, in which case no triggered jobs are looked up.
     */
    private List<CalendarEvent> calculate(
            List<Schedule> schedules,
            @N Job job,
            List<Schedule> unsavedTriggerSchedules,
            DateTime fromDate,
            DateTime toDate) throws JobCalendarServiceException {
        try {
            List<CalendarEvent> runs = new ArrayList<>();
            long estimatedMillis = getEstimatedMillis(job);
            List<TriggeredJob> triggeredJobs = Collections.emptyList();
            if (job != null) {
                job = gr.reattach(job);
                triggeredJobs = getTriggeredJobs(job, unsavedTriggerSchedules, 0);
            }
            // Longest time from the end of a parent run to the end of its last triggered
            // descendant. It is added to the length passed to getRunDateTimes, while the events
            // themselves use only duration.
            long triggeredMillis = getTriggeredMillis(triggeredJobs);


            for (Schedule schedule : schedules) {
                long duration = estimatedMillis;
                boolean hasActualEndDate = false;

                // One-time and daily schedules with an end time use their own span. For example,
                // start 22:00 and end 02:00 give -72,000,000 ms, plus 86,400,000 makes 14,400,000
                // ms (4 hours). Such events are marked as having an actual end.
                if ( (!schedule.isPeriodic() || schedule.getEveryType().equals(ScheduleConstants.EveryType.DAY))
                     && schedule.getEndTime() != null) {
                    duration = schedule.getEndTime().getTime() - schedule.getStartTime().getTime();
                    // end time lies on the following day
                    if (duration < 0) {
                        duration += 86400000L;
                    }
                    hasActualEndDate = true;
                }

                List<DateTime> runDates = CalendarScheduleUtils.getRunDateTimes(
                        scheduleCalculationService,
                        schedule,
                        fromDate,
                        toDate,
                        duration + triggeredMillis,
                        DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class,
                            systemFormatsResolver.getFirstDayOfWeek()));

                for (DateTime runDate : runDates) {
                    runs.add(createEvent(job, runDate, runDate.plus(duration), hasActualEndDate));
                }
            }

            List<CalendarEvent> result = new ArrayList<>();
            // Parent runs ending before the window are dropped here, but all runs are still passed
            // on. That way a run before fromDate can place its triggered jobs inside the window.
            addReachingInto(fromDate, runs, result);
            calculateTriggeredJobs(triggeredJobs, runs, result, fromDate, toDate);
            return result;

        } catch (Throwable t) {
            throw new JobCalendarServiceException(t);
        }
    }

    /**
     * A null job gives a null title and target and the ENABLED color; a job not enabled for
     * processing is shown as DISABLED.
     */
    private CalendarEvent createEvent(@N Job job, DateTime startDate, DateTime endDate, boolean hasActualEndDate) {
        return new CalendarEvent()
                .setType(CalendarEvent.TYPE.JOB)
                .setTitle(job != null ? job.getName() : null)
                .setColorId(job != null && !job.getEnabledForProcessing()
                        ? CalendarEvent.COLOR_ID.DISABLED : CalendarEvent.COLOR_ID.ENABLED)
                .setTargetVid(job != null ? InventoryTypeService.toVid(job) : null)
                .setStartDate(startDate)
                .setEndDate(endDate)
                .setHasActualEndDate(hasActualEndDate);
    }

    /**
     * Keeps an event unless it both starts before fromDate and ends at or before it. With fromDate
     * 10:00, 08:00–09:30 and 08:00–10:00 are dropped, while 09:00–10:30 is kept.
     */
    private static void addReachingInto(DateTime fromDate, List<CalendarEvent> events, List<CalendarEvent> result) {
        for (CalendarEvent event : events) {
            if (!event.getStartDate().isBefore(fromDate) || event.getEndDate().isAfter(fromDate)) {
                result.add(event);
            }
        }
    }

    /**
     * Averages the durations of the first size − 1 of up to 11 succeeded executions, so at most
     * ten are used. An execution missing a start or finish adds zero but still counts in the
     * divisor. With fewer than two executions, or a null job, the default 3,600,000 ms (one hour)
     * is returned. Example: three executions whose first two took 10 and 20 minutes give 1,800,000
     * / 2 = 900,000 ms.
     */
    public long getEstimatedMillis(@N Job job) throws JobExecutionServiceException {
        long estimatedMillis = 3600000L;
        if (job != null) {
            List<JobExecution> jobExecutions = jobExecutionService.getSucceededExecutions(job, 11);
            if (jobExecutions.size() > 1) {
                long totalTime = 0;
                for (int i = 0; i < jobExecutions.size() - 1; i++) {
                    JobExecution jobExecution = jobExecutions.get(i);
                    if (jobExecution.getFinished() != null && jobExecution.getStarted() != null) {
                        totalTime += jobExecution.getFinished().getMillis() - jobExecution.getStarted().getMillis();
                    }
                }
                estimatedMillis = totalTime / (jobExecutions.size() - 1);
            }
        }
        return estimatedMillis;
    }

    /**
     * Builds the tree of jobs started after parentJob ends, each node holding an estimated
     * duration and the delays after the parent's end.
     */
    private List<TriggeredJob> getTriggeredJobs(
            Job parentJob,
            List<Schedule> unsavedTriggerSchedules,
            int recursiveDeep) throws JobServiceException, JobExecutionServiceException {
        List<TriggeredJob> result = new ArrayList<>();
        String parentJobVid = InventoryTypeService.toVid(parentJob);

        List<Long> unsavedDelaysMillis = new ArrayList<>();
        for (Schedule schedule : unsavedTriggerSchedules) {
            if (parentJobVid.equals(schedule.getTriggerItem())) {
                unsavedDelaysMillis.add(jobSchedulingService.getDelayMillis(schedule));
            }
        }

        // All unsaved trigger schedules aimed at this parent form a single node with no job, the
        // default estimate and no children.
        if (!unsavedDelaysMillis.isEmpty()) {
            result.add(new TriggeredJob(null, getEstimatedMillis(null), unsavedDelaysMillis, Collections.<TriggeredJob>emptyList()));
        }

        // Checked after the unsaved node is added, so that node appears even at the deepest level.
        if (recursiveDeep == MAX_RECURSIVE_DEEP) {
            return result;
        }

        for (Job triggeredJob : jobService.getTriggeredJobs(parentJob)) {
            List<Long> delaysMillis = new ArrayList<>();
            for (JobScheduleProperties jobSchedule : triggeredJob.getJobSchedules()) {
                // Only enabled trigger schedules pointing at this parent count. A triggered job
                // with no such schedule gets an empty delay list and yields no events or time.
                if (jobSchedule.getEnabled() && jobSchedule.isTrigger() && parentJobVid.equals(jobSchedule.getTriggerItem())) {
                    delaysMillis.add(jobSchedulingService.getDelayMillis(jobSchedule));
                }
            }
            result.add(new TriggeredJob(
                    triggeredJob,
                    getEstimatedMillis(triggeredJob),
                    delaysMillis,
                    getTriggeredJobs(triggeredJob, unsavedTriggerSchedules, recursiveDeep + 1)));
        }
        return result;
    }

    /**
     * For each node, run time is its estimate plus the longest chain below it, and each delay adds
     * to that. Example: delay 5 min, estimate 30 min, one child with delay 0 and estimate 10 min
     * gives 5 + 30 + 10 = 45 minutes. The maximum over all nodes and delays is returned.
     */
    private static long getTriggeredMillis(List<TriggeredJob> triggeredJobs) {
        long result = 0;
        for (TriggeredJob triggeredJob : triggeredJobs) {
            long runMillis = triggeredJob.estimatedMillis + getTriggeredMillis(triggeredJob.triggeredJobs);
            for (long delayMillis : triggeredJob.delaysMillis) {
                result = Math.max(result, delayMillis + runMillis);
            }
        }
        return result;
    }

    /**
     * Each pair of a delay and a parent run yields a run starting delay after the parent's end and
     * lasting the node's estimate. Runs starting after toDate are skipped. The rest recurse as
     * parents of the next level.
     */
    private void calculateTriggeredJobs(
            List<TriggeredJob> triggeredJobs,
            List<CalendarEvent> parentRuns,
            List<CalendarEvent> allResult,
            DateTime fromDate, DateTime toDate) {
        for (TriggeredJob triggeredJob : triggeredJobs) {
            List<CalendarEvent> runs = new ArrayList<>();
            for (long delayMillis : triggeredJob.delaysMillis) {
                for (CalendarEvent parentRun : parentRuns) {
                    DateTime startDate = parentRun.getEndDate().plus(delayMillis);
                    DateTime endDate = startDate.plus(triggeredJob.estimatedMillis);
                    if (startDate.isAfter(toDate.withZone(startDate.getZone()))) {
                        continue;
                    }
                    runs.add(createEvent(triggeredJob.job, startDate, endDate, false));
                }
            }

            // As in calculate, the unfiltered runs become parents, so filtering by fromDate does
            // not cut off later levels.
            addReachingInto(fromDate, runs, allResult);
            calculateTriggeredJobs(triggeredJob.triggeredJobs, runs, allResult, fromDate, toDate);
        }
    }

    /** Resolves reference time for periodic/one-time schedulers. */
    public DateTime resolveReferenceTimeForScheduler(JobScheduleProperties jobSchedule) {
        // Steps back one interval from the stored next run in the schedule's timezone; for
        // example, next run 12:00 repeating every 2 hours gives 10:00. One-time schedules step
        // back one millisecond. Without a next run, periodic schedules start from now and one-time
        // schedules return null.
        DateTime nextRun = jobSchedule.getNextRun();
        if (nextRun == null) {
            return jobSchedule.isPeriodic() ? DatetimeUtils.getCurrentDatetimeInTz(jobSchedule.resolveTimezone()) : null;
        }
        DateTimeZone tz = DatetimeUtils.toDateTimeZone(jobSchedule.resolveTimezone());
        DateTime nextRunTz = nextRun.withZone(tz);
        if (!jobSchedule.isPeriodic()) {
            return nextRunTz.minusMillis(1); 
        }
        int every = jobSchedule.getEvery();
        switch (jobSchedule.getEveryType()) {
            case SECOND:
                return nextRunTz.minusSeconds(every);
            case MINUTE:
                return nextRunTz.minusMinutes(every);
            case HOUR:
                return nextRunTz.minusHours(every);
            case DAY:
                return nextRunTz.minusDays(every);
            default:
                // Any other interval type throws FeatureNotSupportedException, naming the schedule
                // type or, when that is null, its retention type.
                throw new FeatureNotSupportedException("Unsupported schedule type: " + 
                        (jobSchedule.getType() != null ? jobSchedule.getType() : jobSchedule.getScheduleRetentionType()));
        }
    }

    /**
     * Only these four execution states are mapped; any other state throws
     * FeatureNotSupportedException.
     */
    public CalendarEvent.COLOR_ID getColorId(JobExecution.STATE state) {
        switch (state) {
            case SUCCEEDED: return CalendarEvent.COLOR_ID.SUCCEEDED;
            case FAILED: return CalendarEvent.COLOR_ID.FAILED;
            case STOPPED: return CalendarEvent.COLOR_ID.STOPPED;
            case SKIPPED: return CalendarEvent.COLOR_ID.SKIPPED;
            default:
                throw new FeatureNotSupportedException("Unsupported job execution state: " + state);
        }
    }


    /**
     * Node of the triggered-job tree built by getTriggeredJobs. job is null for the node made from
     * unsaved trigger schedules.
     */
    private static final class TriggeredJob {
        private final Job job;
        private final long estimatedMillis;
        /**
         * One entry per trigger schedule linking this job to its parent; each produces a separate
         * run after every parent run.
         */
        private final List<Long> delaysMillis;
        private final List<TriggeredJob> triggeredJobs;

        private TriggeredJob(
                @N Job job,
                long estimatedMillis,
                List<Long> delaysMillis,
                List<TriggeredJob> triggeredJobs) {
            this.job = job;
            this.estimatedMillis = estimatedMillis;
            this.delaysMillis = delaysMillis;
            this.triggeredJobs = triggeredJobs;
        }
    }
}
