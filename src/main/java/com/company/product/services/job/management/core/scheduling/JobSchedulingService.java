/*
 * Keeps a job's entries in the shared scheduler in step with its stored schedule properties, and
 * starts runs when those entries fire. Job create, enable, disable and modify events all call
 * scheduleRuns, which reloads the job and, for each slot position, removes or re-adds a REGULAR_
 * entry whose JobScheduleCallback later calls initiateJobRun. When another job ends,
 * scheduleTriggeredRun matches this job's trigger schedules and either runs the job at once or
 * registers a one-shot TRIGGER_ entry; its pending time is stored through jobService and cleared
 * when the entry fires. Before queueing a run, initiateJobRun checks processing state, licensing,
 * retention priority between the job's own schedules and whether the job is already running.
 * Scheduler entries are found only by the UUIDs built from the job vid and position, so creation
 * and removal must number positions the same way.
 */
package com.company.product.services.job.management.core.scheduling;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.call.QueueJobRunRequest;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.calendar.JobCalendarService;
import com.company.product.services.job.management.core.events.EventJoex35;
import com.company.product.services.job.management.core.events.JobCreatedEvent;
import com.company.product.services.job.management.core.events.JobDisabledEvent;
import com.company.product.services.job.management.core.events.JobEnabledEvent;
import com.company.product.services.job.management.core.events.JobModifiedEvent;
import com.company.product.services.job.management.core.events.ScheduledRunSkippedAlreadyRunningEvent;
import com.company.product.services.job.management.core.events.dto.SkippedJobRunEventInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import jakarta.annotation.PostConstruct;

import java.sql.Time;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JobSchedulingService {

	/**
	 * Ascending by position; schedules whose position is null sort after every positioned one.
	 */
	private static final Comparator<JobScheduleProperties> BY_POSITION = Comparator.comparing(JobScheduleProperties::getPosition, Comparator.nullsLast(Comparator.naturalOrder()));

	/**
	 * Reversing a nulls-first natural order puts the highest retention type first and schedules
	 * without a retention type last.
	 */
	private static final Comparator<JobScheduleProperties> BY_RETENTION_TYPE_DESCENDING = Comparator.comparing(
		JobScheduleProperties::getScheduleRetentionType, Comparator.nullsFirst(Comparator.naturalOrder())
	).reversed();

	@Autowired
	private ScheduleService scheduleService;

	@Autowired
	private ScheduleCalculationService scheduleCalculationService;

	@Autowired
	private JobExecutionService jobExecutionService;

	@Autowired
	private JobService jobService;

	/**
	 * Used to reload detached entities, read entities by id and run read closures; every entry
	 * point here reloads before reading schedule state.
	 */
	@Autowired
	private GenericResolver gr;

	/**
	 * Job-specific alerter; it logs, raises alarms and, through init, delivers this bean's events.
	 */
	@Autowired @Qualifier("AlerterJobs")
	private Alerter alerter;

	@Autowired
	private LicensingService licensingService;

	@Autowired
	private JobSchedulePropertiesService jobSchedulePropertiesService;

	@Autowired
	private JobCalendarService jobCalendarService;
	
	@Autowired @Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * Runs after field injection, which it needs because it uses alerter.
	 */
	@PostConstruct
	private void init()
	{
		// Registers this instance so the @EventListener methods below receive job events; without
		// it no event reaches scheduleRuns.
		alerter.addListenersForInstance(this);
	}

	/**
	 * Enabling and disabling take the same path because scheduleRuns itself removes every entry of
	 * a job that is not enabled for processing.
	 */
	@EventListener
	private void onJobEnabled(JobEnabledEvent event)
	{
		try
		{
			// Failures are logged and not rethrown, so the code that raised the event is not
			// interrupted.
			scheduleRuns(event.getJob());
		} catch (JobServiceException e)
		{
			alerter.error(e);
		}
	}

	/**
	 * Same rebuild as on enable; scheduleRuns sees the disabled state and removes the job's
	 * entries.
	 */
	@EventListener
	private void onJobDisabled(JobDisabledEvent event)
	{
		try
		{
			scheduleRuns(event.getJob());
		} catch (JobServiceException e)
		{
			alerter.error(e);
		}
	}

	/**
	 * Handles the scheduling of a newly created job.
	 */
	@EventListener
	private void onJobCreated(JobCreatedEvent event)
	{
		// A new job gets its scheduler entries built by the same full rebuild that modifications
		// use.
		try
		{
			scheduleRuns(event.getJob());
		} catch (JobServiceException e)
		{
			alerter.error(e);
		}
	}

	/**
	 * Handles the rescheduling of a modified job.
	 */
	@EventListener
	private void onJobModified(JobModifiedEvent event)
	{
		// scheduleRuns rebuilds every slot, so changed, added and deleted schedules are all
		// handled by this one call.
		try
		{
			scheduleRuns(event.getJob());
		} catch (JobServiceException e)
		{
			alerter.error(e);
		}
	}

	/**
	 * Removes all schedules of job (REGULAR and TRIGGER type schedules).
	 * @param job
	 */
	public void remove(Job job, List<JobScheduleProperties> jobScheduleProperties)
	{
		// Errors are only logged, never thrown.
		try
		{
			// Sorting puts every positioned schedule ahead of the unpositioned ones, which then
			// take free slots in list order.
			jobScheduleProperties = jobScheduleProperties
					.stream()
					.sorted(BY_POSITION)
					.collect(Collectors.toList());
			// Positions are 1-based, matching the slot loop in scheduleRuns, so the rebuilt UUIDs
			// name the same entries.
			int nextFreePosition = 1;
			for (JobScheduleProperties jobSchedule : jobScheduleProperties)
			{
				// A schedule without a position sits at the next position no positioned schedule
				// takes, as in scheduleRuns.
				while (jobSchedule.getPosition() == null && getScheduleAtPosition(jobScheduleProperties, nextFreePosition) != null)
				{
					++nextFreePosition;
				}
				// Example: schedules at positions 1 and 3 plus two without a position; the first
				// unpositioned one skips slot 1 and takes 2, the second skips 3 and takes 4, so
				// entries for slots 1 to 4 are removed.
				int position = jobSchedule.getPosition() != null ? jobSchedule.getPosition() : nextFreePosition++;

				String regularScheduleUuid = createRegularUuid(job, position);
				String triggerScheduleUuid = createTriggerUuid(job, position);
				// Both the regular entry and any pending triggered entry of the slot are removed
				// together.
				scheduleService.remove(Arrays.asList(regularScheduleUuid, triggerScheduleUuid));
			}
		} catch (Throwable t)
		{
			// Catching Throwable keeps removal from ever throwing to its caller; a failure on one
			// schedule stops removal of the rest.
			alerter.error(t);
		}
	}

	/**
	 * Evaluates and potentially runs the schedules triggered by completion of another job.
	 * @param job the job that is being evaluated.
	 * @param triggeredJobVid the vid of the job that have just ended.
	 * @param sourceJobName the name of the job that have just ended.
	 * @param lastExecutionState the last execution state of the job that has just ended.
	 * @param lastExecutionRunType the last execution run type of the job that has just ended.
	 * @param triggerScheduleId the id of the schedule of the job that has just ended.
	 */
	public void scheduleTriggeredRun(
		Job job, String triggeredJobVid, String sourceJobName, JobExecution.STATE lastExecutionState,
		JobExecution.RUN_TYPE lastExecutionRunType, Long triggerScheduleId)
		throws JobServiceException
	{
		try
		{
			// Reload the job before evaluating its schedules
			job = gr.reattach(job);
			// Reads this job's schedules; only trigger schedules that point at the finished job
			// can pass the filter below.
			List<JobScheduleProperties> jobSchedules = jobSchedulePropertiesService.get(job);
			for (JobScheduleProperties jobSchedule : jobSchedules)
			{
				// Current time in the schedule's own time zone; the effective date check uses it
				// and the delayed path passes it on.
				DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(jobSchedule.resolveTimezone());
				// A schedule fires only if enabled, of trigger kind, pointed at the finished job's
				// vid and already effective; a null triggerScheduleId or a schedule with no
				// trigger item schedule matches any source schedule, otherwise the ids must be
				// equal.
				if (jobSchedule.getEnabled() &&
					jobSchedule.isTrigger() &&
					(triggerScheduleId == null || jobSchedule.getTriggerItemSchedule() == null || triggerScheduleId.equals(jobSchedule.getTriggerItemSchedule())) &&
					triggeredJobVid.equals(jobSchedule.getTriggerItem()) &&
					(jobSchedule.getEffectiveDate() == null || !jobSchedule.getEffectiveDate().isAfter(nowTz)))
				{
					// Rechecks the trigger events against how the source job ended, from a fresh
					// read of the schedule.
					HasTriggerRunResponse checkResponse = hasTriggerRunNow(jobSchedule, lastExecutionState);
					if (checkResponse.isValidJob())
					{
						ScheduleConstants.TriggerRunType triggerRunType = checkResponse.getTriggerRunType();
						// The account the run will be queued under, passed to both the immediate
						// and the delayed path.
						BasicAccountInfo accountInfo = getRunJobAccount();

						// IMMEDIATELY queues the run now; DELAYED registers a one-shot scheduler
						// entry that fires after the schedule's delay.
						switch (triggerRunType)
						{
							case IMMEDIATELY:
								processImmediateTrigger(job, sourceJobName, accountInfo, lastExecutionState, lastExecutionRunType, jobSchedule);
								break;
							case DELAYED:
								processDelayedTrigger(job, sourceJobName, accountInfo, lastExecutionState, lastExecutionRunType, jobSchedule, nowTz);
								break;
							default:
								// An unknown run type throws, which is wrapped below and stops
								// evaluation of this job's remaining schedules.
								throw new FeatureNotSupportedException("unsupported run type " + triggerRunType);
						}
					}
				}
			}
		} catch (Throwable t)
		{
			// Any failure, including one for a single schedule, aborts the loop and reaches the
			// caller wrapped in JobServiceException.
			throw new JobServiceException(t);
		}
	}

	/**
	 * Starts a triggered run at once; the null deadline is passed to initiateJobRun, whereas
	 * scheduler-driven runs pass the firing deadline.
	 */
	private void processImmediateTrigger(
		Job job, String sourceJobName, BasicAccountInfo accountInfo,
		JobExecution.STATE lastExecutionState, JobExecution.RUN_TYPE lastExecutionRunType,
		JobScheduleProperties jobSchedule)
		throws JobServiceException, JobExecutionServiceException
	{
		alerter.l7info(
			"services.job.execution.triggered.found1",
			job.getName(), sourceJobName, lastExecutionState, lastExecutionRunType,
			jobSchedule.getPosition()
		);
		
		// Custom retention is passed only when the job uses schedule retention and the schedule
		// has custom retention info; otherwise both stay null.
		Integer customKeepSavepointCount = null;
		JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType = null;
		// Both conditions must hold; with retention off the schedule's custom values are ignored
		// even if set.
		if (job.getScheduleRetention() && jobSchedule.hasCustomRetentionSettingInfo())
		{
			customKeepSavepointCount = jobSchedule.getCustomKeepSavepointCount();
			customKeepSavepointType = jobSchedule.getCustomKeepSavepointType();
		}
		
		// The source job's run type is mapped to the run type of the new run; a null source type
		// yields ALL.
		initiateJobRun(job, accountInfo, null, determineRunType(lastExecutionRunType), customKeepSavepointCount, customKeepSavepointType, jobSchedule.getId());
	}

	private void processDelayedTrigger(
		Job job, String sourceJobName, BasicAccountInfo accountInfo,
		JobExecution.STATE lastExecutionState, JobExecution.RUN_TYPE lastExecutionRunType,
		JobScheduleProperties jobSchedule, DateTime nowTz)
		throws JobServiceException
	{
		// The position decides the TRIGGER_ UUID, so one pending delayed run can exist per job and
		// slot.
		Integer position = jobSchedule.getPosition();
		String scheduleUuid = createTriggerUuid(job, position);
		
		if (scheduleService.get(scheduleUuid) != null)
		{
			// proceed only if schedule does not exist, there should be only one delay schedule run pending at a time
			// if another schedule run is running or pending, just skip such a request
			alerter.l7info(
				"services.job.execution.triggered.found2",
				job.getName(), sourceJobName, lastExecutionState, lastExecutionRunType, position
			);
			return;
		}

		alerter.l7info(
			"services.job.execution.triggered.found3",
			job.getName(), sourceJobName, lastExecutionState, lastExecutionRunType, position
		);

		// Zero unless the schedule is DELAYED; for example every 10 with MINUTE gives 600,000 ms.
		long delayMillis = getDelayMillis(jobSchedule);

		// The reference time is five seconds before now in the schedule's time zone, and the start
		// time below is counted from it.
		DateTime referenceTime = DatetimeUtils.getCurrentDatetimeInTz(
			jobSchedule.getTimezone()
		).minusSeconds(5);
		DateTime startDate = referenceTime.plus(delayMillis);
		// Only the time of day is kept; example: now 10:00:05, delay 10 minutes, reference
		// 10:00:00, start time 10:10:00.
		Time startTime = new Time(
			startDate.getHourOfDay(), startDate.getMinuteOfHour(), startDate.getSecondOfMinute()
		);

		// The entry is built as periodical from the schedule's every type and count, anchored at
		// the reference time and bounded by the effective date.
		Schedule schedule = Schedule.createPeriodical(
			scheduleUuid,
			Lang.get(
				"services.job.execution.triggered.name1",
				job.getName(), sourceJobName, position
			),
			jobSchedule.getEveryType(), jobSchedule.getEvery(), referenceTime,
			jobSchedule.getEffectiveDate(), startTime, jobSchedule.getTimezone()
		);
		// Marks the entry as one-shot so it fires a single time.
		schedule.runOnce();

		// The computed next run is stored with the source run type, and rescheduleTriggerRun reads
		// that stored time and type back for this schedule.
		DateTime nextTriggeredRunDate = scheduleCalculationService.getNextRunDate(schedule, nowTz, referenceTime);
		jobService.updateNextTriggeredRunDate(job, jobSchedule, nextTriggeredRunDate, lastExecutionRunType);

		JobScheduleCallback scheduleCallback;
		// Custom retention goes into the callback only with schedule retention on and a non-null
		// custom count.
		if (job.getScheduleRetention() && jobSchedule.getCustomKeepSavepointCount() != null)
		{
			scheduleCallback = new JobScheduleCallback(job.getId(), jobSchedule.getId(), accountInfo, determineRunType(lastExecutionRunType), jobSchedule.getCustomKeepSavepointCount(), jobSchedule.getCustomKeepSavepointType());
		}
		else
		{
			scheduleCallback = new JobScheduleCallback(job.getId(), jobSchedule.getId(), accountInfo, determineRunType(lastExecutionRunType));
		}
		// Registering through the wrapper clears the stored triggered time before the run itself
		// is started.
		addTriggerRunToScheduling(schedule, accountInfo, job, jobSchedule, scheduleCallback);
	}

	/**
	 * Rebuilds every scheduler entry of the job from its current schedules; callers catch the
	 * JobServiceException it throws for any failure.
	 */
	public void scheduleRuns(Job job)
		throws JobServiceException
	{
		try {
			// A null job is a no-op rather than an error.
			if (job == null) {
				return;
			}
			// Schedules are read for the reloaded job, so changes committed since the event was
			// built are seen.
			Job targetJob = gr.reattach(job);
			List<JobScheduleProperties> jobSchedules = jobSchedulePropertiesService.get(targetJob);

			// Schedules without a position, ordered by id, fill the slots that no positioned
			// schedule occupies, one per slot in that order.
			Deque<JobScheduleProperties> schedulesWithoutPosition = jobSchedules
				.stream()
				.filter(it -> it.getPosition() == null)
				.sorted(Comparator.comparing(JobScheduleProperties::getId))
				.collect(Collectors.toCollection(ArrayDeque::new));

			// getScheduleAtPosition returns the first match, so this ordering only decides which
			// schedule wins when several share a position.
			if (job.getPrioritySchedule())
			{
				// In exact or forever mode ties break on retention type, then position; otherwise
				// the longer retention date comes before position.
				if(jobService.isOnExactOrForeverMode(job))
				{
					jobSchedules = jobSchedules
						.stream()
						.sorted(
							BY_RETENTION_TYPE_DESCENDING
								.thenComparing(BY_POSITION)
						)
						.collect(Collectors.toList());
				}
				else
				{
					// Within one retention type, schedules with a later retention end date come
					// first and those with no custom retention last.
					jobSchedules = jobSchedules
						.stream()
						.sorted(
							BY_RETENTION_TYPE_DESCENDING
								.thenComparing(
									Comparator.comparing(it -> calcRetentionDateBaseOnCustomRetentionInfo((JobScheduleProperties) it), Comparator.nullsFirst(Comparator.naturalOrder()))
										.reversed()
								)
								.thenComparing(BY_POSITION)
						)
						.collect(Collectors.toList());
				}
			}
			else
			{
				// Without priority scheduling the list is in plain position order.
				jobSchedules = jobSchedules
					.stream()
					.sorted(BY_POSITION)
					.collect(Collectors.toList());
			}



			// Five slots by default; with schedule retention the count is the larger of the
			// schedule count and the job's queued regular entries.
			int schedulePerJob = getProcessSchedulePerJobCount(job);

			// Slots run from 1 to the count, so a slot with a leftover entry but no schedule has
			// that entry removed.
			for (int position = 1; position <= schedulePerJob; ++position) {
				JobScheduleProperties jobSchedule = getScheduleAtPosition(jobSchedules, position);
				boolean positionMissing = false;

				// A slot with no positioned schedule takes the next unpositioned one, and the
				// warning below reports this.
				if (jobSchedule == null && !schedulesWithoutPosition.isEmpty()) {
					jobSchedule = schedulesWithoutPosition.poll();
					positionMissing = true;
				}

				// Both UUIDs are built from the slot number, not from the schedule's own position,
				// so an unpositioned schedule is keyed by the slot it filled.
				String regularScheduleUuid = createRegularUuid(targetJob, position);
				String triggerScheduleUuid = createTriggerUuid(targetJob, position);

				// A missing or disabled schedule, or a job not enabled for processing, leaves the
				// slot with no entries at all.
				if (jobSchedule == null || !jobSchedule.getEnabled() || !targetJob.getEnabledForProcessing()) {
					scheduleService.remove(Arrays.asList(regularScheduleUuid, triggerScheduleUuid));
					if (jobSchedule != null) {
						// Clears any stored pending triggered run so it is not restored by
						// rescheduleTriggerRun after its entry was removed.
						resetNextTriggerScheduleRunTime(job, jobSchedule);
					}
					continue;
				}

				// Without a stored next run the reference time stays null and the schedule builder
				// works without one.
				boolean nextRunUndetermined = jobSchedule.getNextRun() == null;
				DateTime referenceTime;
				if (nextRunUndetermined) {
					referenceTime = null;
				} else if (jobSchedule.isPeriodic()) {
					// Periodic schedules take their reference time from the job calendar service.
					referenceTime = jobCalendarService.resolveReferenceTimeForScheduler(jobSchedule);
				} else {
					// Other schedules use the stored next run, shifted into the schedule's
					// resolved time zone.
					referenceTime = jobSchedule.getNextRun().
										withZone(DateTimeZone.forTimeZone(TimeZone.getTimeZone(jobSchedule.resolveTimezone())));
				}

				// Schedule types, or retention types, that are not in their next-run sets get no
				// regular entry.
				if (
						(jobSchedule.getType() != null && !ScheduleConstants.HAVE_NEXT_RUN.contains(jobSchedule.getType())) ||
								(jobSchedule.getScheduleRetentionType() != null && !JobScheduleConstants.HAVE_NEXT_RUN_SCHEDULE_RETENTION.contains(jobSchedule.getScheduleRetentionType()))
				) {
					scheduleService.remove(regularScheduleUuid);
					// For such a schedule the pending triggered entry is dropped only when its
					// next run is undetermined; otherwise it is kept.
					if (nextRunUndetermined) {
						scheduleService.remove(triggerScheduleUuid);
						resetNextTriggerScheduleRunTime(job, jobSchedule);
					}
					continue;
				}

				// Schedules that get a regular entry lose any pending triggered entry and its
				// stored time.
				scheduleService.remove(triggerScheduleUuid);
				resetNextTriggerScheduleRunTime(job, jobSchedule);

				// Warns only after the enabled and type checks pass, so disabled unpositioned
				// schedules produce no warning.
				if (positionMissing) {
					alerter.l7warn(
						Options.prefixedBy(targetJob),
						"services.job.execution.schedule.position.missing", position
					);
				}

				Long jobId = targetJob.getId();
				BasicAccountInfo accountInfo = getRunJobAccount();

				// The scheduler entry is built from the stored schedule properties under the
				// slot's regular UUID.
				Schedule schedule = DtoHelperService.createFromJobSchedule(regularScheduleUuid, targetJob.getName(), referenceTime, jobSchedule);

				JobScheduleCallback scheduleCallback;
				// Regular runs always use run type ALL; custom retention is added only with
				// schedule retention on and a non-null custom count.
				if (job.getScheduleRetention() && jobSchedule.getCustomKeepSavepointCount() != null) {
					scheduleCallback = new JobScheduleCallback(jobId, jobSchedule.getId(), accountInfo, JobRunTask.RUN_TYPE.ALL, jobSchedule.getCustomKeepSavepointCount(), jobSchedule.getCustomKeepSavepointType());
				} else {
					scheduleCallback = new JobScheduleCallback(jobId, jobSchedule.getId(), accountInfo, JobRunTask.RUN_TYPE.ALL);
				}
				// The callback fires initiateJobRun and writes each newly computed next run date
				// back to the schedule.
				scheduleService.add(schedule, accountInfo, scheduleCallback);
			}
		}
		catch (Throwable t) {
			throw new JobServiceException(t);
		}
	}

	/**
	 * Falls back to five slots, and returns the value reached so far, if reading schedules or the
	 * queue count fails.
	 */
	private int getProcessSchedulePerJobCount(Job job) {
		int count = 5;
		try {
			// Without schedule retention the count stays five, so schedules at positions above
			// five get no entries.
			if (Boolean.valueOf(job.getScheduleRetention())) {
				List<JobScheduleProperties> jobScheduleProperties = jobSchedulePropertiesService.get(job);
				count = jobScheduleProperties.size();
				// Counts queued entries whose UUID starts with this job's regular prefix.
				int scheduleInQueueCount = scheduleService.getJobScheduleInQueueCount(createPrefixJobScheduleRegularUuid(job));
				// Example: three schedules and four queued entries give four slots, so slot four
				// is visited and its leftover entry removed when no schedule fills it.
				count = count > scheduleInQueueCount ? count : scheduleInQueueCount;
			}
		} catch (Exception e) {
			// The error is logged and the count reached so far is returned instead of failing the
			// rebuild.
			alerter.error(e);
		}
		return count;
	}

	/**
	 * Re-creates a pending delayed triggered run from the time stored on the schedule, if none is
	 * registered yet.
	 */
	public void rescheduleTriggerRun(Job job, JobScheduleProperties jobSchedule)
		throws JobServiceException
	{
		try
		{
			if (job == null)
			{
				return;
			}

			job = gr.reattach(job);
			jobSchedule = gr.reattach(jobSchedule);

			// Nothing stored means no triggered run is pending for this schedule.
			DateTime nextRunTime = jobSchedule.getNextTriggeredRun();
			if (nextRunTime == null)
			{
				return;
			}

			Integer position = jobSchedule.getPosition();

			// A stored time already in the past is only logged; no entry is created and the stored
			// time is left as it is.
			if (nextRunTime.isBeforeNow())
			{
				alerter.l7info(
					"services.job.execution.triggered.outdated",
					job.getName(), nextRunTime, position
				);
			}
			else
			{
				String scheduleUuid = createTriggerUuid(job, position);
				// An existing entry under the same UUID is left alone, keeping at most one pending
				// triggered run per slot.
				if (scheduleService.get(scheduleUuid) == null)
				{
					BasicAccountInfo accountInfo = getRunJobAccount();
					// A one-shot daily entry whose time of day comes from the stored run time,
					// bounded to start at that time.
					Schedule schedule = Schedule.createDaily(
						scheduleUuid,
						Lang.get("services.job.execution.triggered.name2", job.getName(), position),
						new Time(nextRunTime.getMillis()), null,
						jobSchedule.getTimezone(),
						127, null, nextRunTime
					);
					// One-shot, like the entry made in processDelayedTrigger.
					schedule.runOnce();
					// Built without custom retention values, and the run type comes from the
					// stored triggered run type.
					JobScheduleCallback scheduleCallback = new JobScheduleCallback(job.getId(), jobSchedule.getId(), accountInfo, determineRunType(jobSchedule.getNextTriggeredRunType()));
					addTriggerRunToScheduling(schedule, accountInfo, job, jobSchedule, scheduleCallback);
				}
				else
				{
					alerter.l7info(
						"services.job.execution.triggered.already.exists",
						job.getName(), nextRunTime, position
					);
				}
			}
		}
		catch (Throwable t)
		{
			throw new JobServiceException(t);
		}
	}

	/**
	 * Adds the schedule for trigger run.
	 * @param schedule the schedule to add.
	 * @param accountInfo the account information.
	 * @param job the job associated with the schedule.
	 * @param jobSchedule the job schedule associated with the schedule.
	 * @param scheduleCallback the callback invoked when the schedule expires.
	 */
	private void addTriggerRunToScheduling(
		Schedule schedule, BasicAccountInfo accountInfo, Job job,
		JobScheduleProperties jobSchedule, JobScheduleCallback scheduleCallback)
	{
		// Wraps the callback so the stored triggered time is cleared before the run starts.
		scheduleService.add(schedule, accountInfo, new ScheduleCallback() {

			@Override
			public void execute(DateTime deadline)
			{
				// A failure while clearing is logged and the run still proceeds.
				try
				{
					resetNextTriggerScheduleRunTime(job, jobSchedule);
				}
				catch (JobServiceException e)
				{
					alerter.error(e);
				}
				// The deadline from the scheduler is handed on to initiateJobRun through the
				// callback.
				scheduleCallback.execute(deadline);
			}

			@Override
			public void onNextRunDateDetermined(DateTime nextRunTz)
			{
				// Next run dates pass straight to the callback, which stores them with
				// updateNextRunDate.
				scheduleCallback.onNextRunDateDetermined(nextRunTz);
			}
		});
	}

	/**
	 * Resets the next triggered run time of the specified job schedule (in the application).
	 * @param job
	 * @param jobSchedule
	 */
	private void resetNextTriggerScheduleRunTime(Job job, JobScheduleProperties jobSchedule)
		throws JobServiceException
	{
		// Clears both the stored triggered run time and its run type.
		jobService.updateNextTriggeredRunDate(job, jobSchedule, null, null);
	}

	private BasicAccountInfo getRunJobAccount()
	{
		// scheduled runs are executed under the system account
		return BasicAccountInfo.createSystem();
	}

	/**
	 * Delay of the schedule's own trigger settings; zero unless it is DELAYED.
	 */
	public long getDelayMillis(JobScheduleProperties jobSchedule)
	{
		return getDelayMillis(jobSchedule.getTriggerRunType(), jobSchedule.getEveryType(), jobSchedule.getEvery());
	}

	public long getDelayMillis(Schedule schedule)
	{
		return getDelayMillis(schedule.getTriggerRunType(), schedule.getEveryType(), schedule.getEvery());
	}

	/**
	 * Non-DELAYED types give zero; for DELAYED, everyType and every must both be non-null or
	 * unboxing and the switch fail.
	 */
	private long getDelayMillis(ScheduleConstants.TriggerRunType runType, ScheduleConstants.EveryType everyType, Integer every)
	{
		long delayMillis = 0;
		// Only DELAYED has a delay; IMMEDIATELY and other types return zero.
		if (runType == ScheduleConstants.TriggerRunType.DELAYED)
		{
			switch (everyType)
			{
				case SECOND:
					// Long literals keep the product in long; every 30 with DAY gives
					// 2,592,000,000 ms, which would overflow int.
					delayMillis = every * 1000L;
					break;
				case MINUTE:
					delayMillis = every * 60000L;
					break;
				case HOUR:
					delayMillis = every * 3600000L;
					break;
				case DAY:
					delayMillis = every * 86400000L;
					break;
				default:
					// Delays in other units are rejected.
					throw new FeatureNotSupportedException("Unsupported everyType: " + everyType);
			}
		}
		return delayMillis;
	}

	/**
	 * Linear scan returning the first schedule at the given position, or null when none has it.
	 */
	private JobScheduleProperties getScheduleAtPosition(List<JobScheduleProperties> schedules, int position) {
		for (JobScheduleProperties schedule : schedules) {
			// The null check must come first because comparing with the int unboxes the position.
			if (schedule.getPosition() != null && position == schedule.getPosition()) {
				return schedule;
			}
		}
		return null;
	}
	
	/**
	 * Determines whether the specified job schedule has a trigger run now.
	 * @param jobSchedule
	 * @param lastExecutionState the state of the previous job execution.
	 * @return a response telling whether the job execution has a trigger run now, with the schedule's trigger run type
	 */
	private HasTriggerRunResponse hasTriggerRunNow(JobScheduleProperties jobSchedule, JobExecution.STATE lastExecutionState)
			throws Exception {
		// Runs inside a read closure and reloads the schedule by id, so the check uses its stored
		// trigger events.
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				// Reads by id; the passed-in instance supplies only the id.
				JobScheduleProperties gJobSchedule = gr.get(JobScheduleProperties.class, jobSchedule.getId());
				ScheduleConstants.TriggerEvent[] triggerEvents = gJobSchedule.getTriggerEvents();
				boolean validJob = false;
				// validJob is overwritten on each event, so the loop stops at the first match;
				// events [RUN_FAILURE, RUN_SUCCESS] with SUCCEEDED give false, then true and stop.
				for (ScheduleConstants.TriggerEvent e : triggerEvents) {
					switch (e) {
						case RUN_SUCCESS:
							validJob = (lastExecutionState == JobExecution.STATE.SUCCEEDED);
							break;
						case RUN_FAILURE:
							validJob = (lastExecutionState == JobExecution.STATE.FAILED);
							break;
						case RUN_STOP:
							validJob = (lastExecutionState == JobExecution.STATE.STOPPED);
							break;
						default:
							break;
					}
					// Breaking here keeps a true result from being overwritten by a later
					// non-matching event.
					if (validJob) {
						break;
					}
				}
				// The trigger run type is returned even when no event matched, and callers act on
				// it only for a valid job.
				return (T)new HasTriggerRunResponse(validJob, gJobSchedule.getTriggerRunType());
			}
		});
	}

	/**
	 * Creates a schedule UUID for the regular run for the given job and schedule position.
	 * @param job
	 * @param schedulePosition
	 * @return a schedule UUID for the regular run for the given job and schedule position.
	 */
	private String createRegularUuid(Job job, int schedulePosition)
	{
		// Example: a job with vid V at position 3 gets REGULAR_V_3.
		return createPrefixJobScheduleRegularUuid(job) + schedulePosition;
	}

	/**
	 * Creates a prefix schedule UUID for the regular job run.
	 * @param job
	 */
	private String createPrefixJobScheduleRegularUuid(Job job) {
		// The prefix alone is what getJobScheduleInQueueCount matches, so it must stay identical
		// to the start of createRegularUuid.
		return "REGULAR_" + InventoryTypeService.toVid(job) + "_";
	}

	/**
	 * Creates a schedule UUID for a triggered run for the given job and schedule position.
	 * @param job
	 * @param schedulePosition
	 * @return a schedule UUID for a triggered run for the given job and schedule position.
	 */
	private String createTriggerUuid(Job job, int schedulePosition)
	{
		// Same shape as the regular UUID but with the TRIGGER_ prefix, keeping the two kinds of
		// entries apart.
		return "TRIGGER_" + InventoryTypeService.toVid(job) + "_" + schedulePosition;
	}

	/**
	 * Initiate or schedule the specified job for running to be run.
	 * @param job
	 * @param accountInfo
	 * @param deadline
	 * @param runType
	 * @param customKeepSavepointCount custom keep savepoint count
	 * @param customKeepSavepointType custom keep savepoint type
	 * @param jobScheduleId job schedule id
	 */
	private void initiateJobRun(
			Job job,
			BasicAccountInfo accountInfo,
			DateTime deadline,
			JobRunTask.RUN_TYPE runType,
			Integer customKeepSavepointCount,
			JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType,
			Long jobScheduleId
	) throws JobServiceException, JobExecutionServiceException {
		// Runs that fail these checks return without recording an attempt.
		if (!job.getEnabledForProcessing())
		{
			alerter.l7warn("services.job.execution.cannot.run2", job.getName());
			return;
		}
		// Scheduled runs need the scheduled-run license property.
		if (!licensingService.canDo(LicensingConstants.PROPERTY.JOB_CAN_RUN_SCHEDULED, true))
		{
			alerter.l7warn("services.job.execution.cannot.run4", job.getName());
			return;
		}

		// The schedule is read by id for naming, logging and the priority check.
		final JobScheduleProperties schedule = gr.get(JobScheduleProperties.class, jobScheduleId);
		String jobScheduleName = JobUtils.renderJobScheduleName(schedule);
		boolean hasHigherPrioritySchedule = false;
		JobScheduleProperties scheduleHigherPriority = null;
		
		alerter.l7info(Options.prefixedBy(job), "services.job.execution.schedule.info", StringUtils.toString(schedule));
		
		// Priority between schedules is checked only when the job uses schedule retention;
		// otherwise no run is skipped for priority.
		if (job.getScheduleRetention()) {
			DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(schedule.resolveTimezone());
			Pair<Boolean, JobScheduleProperties> listPair = getHigherPrioritySchedule(job, schedule, nowTz);
			hasHigherPrioritySchedule = listPair.getOne();
			scheduleHigherPriority = listPair.getTwo();
		}

		// A higher-priority schedule for the same day means this run is skipped and a warning
		// alarm names both schedules.
		if (hasHigherPrioritySchedule)
		{
			String scheduleSkippedNumber = Lang.get("service.rendering.schedule.number.text", new Object[] {schedule.getPosition()});
			String scheduleSkippedType = JobUtils.renderJobScheduleRetentionTypeText(schedule.getScheduleRetentionType());
			// Retention texts are rendered against the job's maximum savepoint count.
			String scheduleSkippedRetention = JobUtils.renderJobScheduleRetentionText(schedule.getCustomKeepSavepointCount(), schedule.getCustomKeepSavepointType(), job.getJobOptions().getMaxSavepointCount());

			String scheduleHigherNumber = Lang.get("service.rendering.schedule.number.text", new Object[]{scheduleHigherPriority.getPosition()});
			String scheduleHigherType = JobUtils.renderJobScheduleRetentionTypeText(scheduleHigherPriority.getScheduleRetentionType());
			String scheduleHigherRetention = JobUtils.renderJobScheduleRetentionText(scheduleHigherPriority.getCustomKeepSavepointCount(), scheduleHigherPriority.getCustomKeepSavepointType(), job.getJobOptions().getMaxSavepointCount());

			alerter.alarmWarning(
				EventConstants.SOURCE.JOB_EXECUTION,
				new EventJoex35(job, jobScheduleName, scheduleSkippedNumber, scheduleSkippedType, scheduleSkippedRetention, scheduleHigherNumber, scheduleHigherType, scheduleHigherRetention, new SkippedJobRunEventInfo(accountInfo, runType, customKeepSavepointCount, customKeepSavepointType, jobScheduleId))
			);
		}
		// skip the run while the job is still running
		else if (jobExecutionService.isRunningNow(job))
		{
			alerter.alarmError(
				EventConstants.SOURCE.JOB_EXECUTION,
				new ScheduledRunSkippedAlreadyRunningEvent(job, jobScheduleName, new SkippedJobRunEventInfo(accountInfo, runType, customKeepSavepointCount, customKeepSavepointType, jobScheduleId))
			);
		} else {
			// Checks whether the job may run now, using the TEST site recovery run type.
			boolean canRun = jobService.canRun(job, JobExecution.SITE_RECOVERY_RUN_TYPE.TEST);

			// When the job cannot run, it is logged and the post-job tasks still run as if it had
			// succeeded.
			if (!canRun) {
				if (job.isSiteRecovery()) {
					alerter.l7info("services.job.execution.cannot.run.sr", job.getName());
				} else {
					alerter.l7info("services.job.execution.cannot.run", job.getName());
				}
				// The run type is converted to the execution run type for the post-job tasks.
				jobExecutionService.runPostJobTasks(job, JobExecution.STATE.SUCCEEDED, DtoHelperService.convertTo(JobExecution.RUN_TYPE.class, runType), null, schedule);
			} else {
				// The system account is passed as both accounts, and the deadline and custom
				// retention are passed through.
				jobExecutionService.queueJobRun(
						new QueueJobRunRequest(
							job,
							accountInfo,
							accountInfo,
							deadline,
							true,
							runType,
							null, null, null, null, null, null, null,
							customKeepSavepointCount, customKeepSavepointType,
							jobScheduleId, false
						));
			}
		}

		// Reached for skipped, already running, cannot-run and queued runs alike, but not after
		// the early returns above.
		jobService.markJobAttempt(job, true);
	}
	
	/**
	 * Maps the execution run type to the run type of the job run task.
	 * @param runType
	 * @return the run type of the job run task.
	 */
	private JobRunTask.RUN_TYPE determineRunType(JobExecution.RUN_TYPE runType)
	{
		// No source run type, as with a missing stored type, maps to ALL.
		if (runType == null)
		{
			return JobRunTask.RUN_TYPE.ALL; // default
		}

		// Every supported type collapses to ALL, so a triggered run never narrows to specific
		// items.
		switch (runType)
		{
			case ALL:
			case SPECIFIC:
			case NOT_PROCESSED_ON_LAST_RUN:
				return JobRunTask.RUN_TYPE.ALL;

			default:
				// Any other execution run type throws.
				throw new FeatureNotSupportedException("unsupported run type: " + runType);
		}
	}

	/**
	 * Determines whether there are higher priority schedule than given job schedule by retention.
	 * If Job take priority of schedules, only above schedules with more higher type priority and same running time are considered.
	 * An otherwise, if job does not take priority of schedules, only above schedules with more higher type priority, same running time,
	 * more longer retention, and lower position are considered.
	 * @param job
	 * @param schedule
	 * @return Pair<Boolean, JobScheduleProperties>
	 * Pair#one is a Boolean indicating whether there is at least one higher priority schedule with the same running time.
	 * Pair#two is a JobScheduleProperties is a schedule with the highest priority and the same running time.
	 */
	public Pair<Boolean, JobScheduleProperties> getHigherPrioritySchedule(Job job, JobScheduleProperties schedule, DateTime nowTz)
			throws JobServiceException {
		try {
			// skip schedule run if no schedule retention type.
			if (schedule.getScheduleRetentionType() == null) {
				alerter.l7warn(
						Options.prefixedBy(job),
						"services.job.execution.schedule.retention.type.missing",
						schedule.getPosition(), schedule.getType()
				);
				return new ImmutablePair<>(false, null);
			}

			// With priority scheduling the check uses retention-type lists; without it, start
			// times, type rank, retention length and position.
			if (job.getPrioritySchedule())
			{
				return getHigherPriorityScheduleInCasePriorityScheduleEnabled(job, schedule, nowTz);
			}
			else
			{
				return getHigherPriorityScheduleInCasePriorityScheduleDisabled(job, schedule, nowTz);
			}
		} catch (Throwable t) {
			throw new JobServiceException(t);
		}
	}

	/**
	 * Determines whether there are higher priority schedule than given job schedule by retention.
	 * @param job
	 * @param schedule
	 * @return Pair<Boolean, JobScheduleProperties>
	 * Pair#one is a Boolean indicating whether there is at least one higher priority schedule with the same running time.
	 * Pair#two is a JobScheduleProperties is a schedule with the highest priority and the same running time.
	 */
	public Pair<Boolean, JobScheduleProperties> getHigherPriorityScheduleInCasePriorityScheduleEnabled(Job job, JobScheduleProperties schedule, DateTime nowTz)
			throws JobServiceException {
		try {
			boolean hasHigherPrioritySchedule = false;
			JobScheduleProperties higherPrioritySchedule = null;
			// Candidates are schedules of this type and of the types listed above it; example:
			// PERIODIC checks YEARLY, MONTHLY, WEEKLY and PERIODIC.
			JobScheduleConstants.ScheduleRetentionType scheduleRetentionType = schedule.getScheduleRetentionType();

			List<JobScheduleConstants.ScheduleRetentionType> SCHEDULE_RETENTION_TYPES;

			// Any type not named here, YEARLY included, compares against YEARLY only.
			if (scheduleRetentionType.equals(JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB)) {
				SCHEDULE_RETENTION_TYPES = CollectionUtils.arl(JobScheduleConstants.ScheduleRetentionType.YEARLY, JobScheduleConstants.ScheduleRetentionType.MONTHLY, JobScheduleConstants.ScheduleRetentionType.WEEKLY, JobScheduleConstants.ScheduleRetentionType.PERIODIC, JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB);
			} else if (scheduleRetentionType.equals(JobScheduleConstants.ScheduleRetentionType.PERIODIC)) {
				SCHEDULE_RETENTION_TYPES = CollectionUtils.arl(JobScheduleConstants.ScheduleRetentionType.YEARLY, JobScheduleConstants.ScheduleRetentionType.MONTHLY, JobScheduleConstants.ScheduleRetentionType.WEEKLY, JobScheduleConstants.ScheduleRetentionType.PERIODIC);
			} else if (scheduleRetentionType.equals(JobScheduleConstants.ScheduleRetentionType.WEEKLY)) {
				SCHEDULE_RETENTION_TYPES = CollectionUtils.arl(JobScheduleConstants.ScheduleRetentionType.YEARLY, JobScheduleConstants.ScheduleRetentionType.MONTHLY, JobScheduleConstants.ScheduleRetentionType.WEEKLY);
			} else if (scheduleRetentionType.equals(JobScheduleConstants.ScheduleRetentionType.MONTHLY)) {
				SCHEDULE_RETENTION_TYPES = CollectionUtils.arl(JobScheduleConstants.ScheduleRetentionType.YEARLY, JobScheduleConstants.ScheduleRetentionType.MONTHLY);
			} else {
				SCHEDULE_RETENTION_TYPES = CollectionUtils.arl(JobScheduleConstants.ScheduleRetentionType.YEARLY);
			}

			// Loads only this job's schedules with one of the candidate retention types.
			List<JobScheduleProperties> jobSchedules = jobSchedulePropertiesService.getByScheduleRetentionType(job, SCHEDULE_RETENTION_TYPES);

			// With no candidates the result is (false, null).
			if(!jobSchedules.isEmpty())
			{
				alerter.l7info(Options.prefixedBy(job), "services.job.execution.schedules.priority.check", nowTz, StringUtils.toString(jobSchedules));

				// Run-after-job schedules compare by trigger settings instead of retention dates.
				if (schedule.getScheduleRetentionType().equals(JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB)) {

					return getHigherPriorityScheduleWithRunAfterJobSchedule(jobSchedules, schedule, nowTz);

				} else {
					// This schedule's retention end date; null when it has no custom retention,
					// which then rules out wins by longer retention.
					DateTime retentionDate1 = calcRetentionDateBaseOnCustomRetentionInfo(schedule);

					higherPrioritySchedule = jobSchedules
							.stream()
							.filter(s -> {
								// The schedule itself and disabled schedules never count as
								// higher.
								if (s.getId().equals(schedule.getId())
									|| !s.getEnabled())
								{
									return false;
								}

								boolean isScheduleRetentionTypeTheSame = s.getScheduleRetentionType() == scheduleRetentionType;
								// Same day is judged with the candidate's next run moved into its
								// own time zone, against now in this schedule's zone.
								boolean isNextRunTheSame = s.getNextRun() != null && DatetimeUtils.isSameDay(DatetimeUtils.toTimezone(s.getNextRun(), s.getTimezone()), nowTz);
								// A previous planned run on the same day also counts, so a
								// schedule whose next run already moved on still competes today.
								boolean isPrePlanRunTimeTheSame = s.getPreviousNextRun() != null && DatetimeUtils.isSameDay(DatetimeUtils.toTimezone(s.getPreviousNextRun(), s.getTimezone()), nowTz);
								boolean isRunSameDay = isNextRunTheSame || isPrePlanRunTimeTheSame;
								boolean hasLongerRetention = false;
								DateTime retentionDate2 = calcRetentionDateBaseOnCustomRetentionInfo(s);

								// Longer retention matters only between schedules of the same type
								// with both retention dates set.
								if (isScheduleRetentionTypeTheSame && retentionDate2 != null && retentionDate1 != null) {
									hasLongerRetention = retentionDate2.isAfter(retentionDate1);
								}

								alerter.l7info(Options.prefixedBy(job), "services.job.execution.schedules.priority.check.result", schedule.getScheduleName(), s.getScheduleName(), isScheduleRetentionTypeTheSame, hasLongerRetention, isNextRunTheSame, isPrePlanRunTimeTheSame);

								// Another type from the list wins just by running today; the same
								// type wins only with a later retention date. Example: two WEEKLY
								// schedules today keeping 2 and 4 weeks; the 2-week run is
								// skipped.
								return (isScheduleRetentionTypeTheSame && isRunSameDay && hasLongerRetention)
										|| (!isScheduleRetentionTypeTheSame && isRunSameDay);
							})
							.findFirst()
							.orElse(null);

					// The first match in list order is returned as the higher schedule.
					if (higherPrioritySchedule != null)
						hasHigherPrioritySchedule = true;

					return new ImmutablePair<>(hasHigherPrioritySchedule, higherPrioritySchedule);
				}
			}

			return new ImmutablePair<>(hasHigherPrioritySchedule, higherPrioritySchedule);

		} catch (Throwable t) {
			throw new JobServiceException(t);
		}
	}


	/**
	 * Determines whether there are higher priority schedule than given job schedule by priority.
	 * @param job
	 * @param schedule
	 * @return Pair<Boolean, JobScheduleProperties>
	 * Pair#one is a Boolean indicating whether there is at least one higher priority schedule with the same running time.
	 * Pair#two is a JobScheduleProperties is a schedule with the highest priority and the same running time.
	 */
	private Pair<Boolean, JobScheduleProperties> getHigherPriorityScheduleInCasePriorityScheduleDisabled(Job job, JobScheduleProperties schedule, DateTime nowTz)
			throws JobServiceException {
		try {
			boolean hasHigherPrioritySchedule = false;

			// All schedules of the job are candidates, not only those of higher types.
			List<JobScheduleProperties> jobScheduleProperties = jobSchedulePropertiesService.get(job);

			JobScheduleProperties higherPrioritySchedule =
					jobScheduleProperties
							.stream()
							.filter(
									s ->
									{
										// Schedules with no retention type, trigger schedules,
										// disabled ones and this schedule itself are never higher.
										if (s.getId().equals(schedule.getId())
											|| s.getScheduleRetentionType() == null
											|| s.isTrigger()
											|| !s.getEnabled())
										{
											return false;
										}


										// A missing start time is replaced by now to the second,
										// so two schedules without start times compare as equal.
										Time timeStartSchedule = schedule.getStartTime() != null ? schedule.getStartTime() : Time.valueOf(nowTz.toLocalTime().toString("HH:mm:ss"));
										Time timeStartCandidate = s.getStartTime() != null ? s.getStartTime() : Time.valueOf(nowTz.toLocalTime().toString("HH:mm:ss"));
										// Only schedules starting at exactly the same time of day
										// compete.
										boolean sameStartTime = timeStartCandidate.compareTo(timeStartSchedule) == 0;
										boolean hasHigherType = false;
										boolean hasLongerRetention = false;
										boolean hasLowerPosition = false;

										if (sameStartTime) {
											// Same day is judged on the raw next-run values here,
											// without the time zone shift of the enabled variant.
											boolean isNextRunTheSame = (s.getNextRun() != null && DatetimeUtils.isSameDay(s.getNextRun(), nowTz));
											boolean isPreNextRunTheSame = (s.getPreviousNextRun() != null && DatetimeUtils.isSameDay(s.getPreviousNextRun(), nowTz));

											if (isNextRunTheSame || isPreNextRunTheSame) {
												// Compares the looked-up priority values of the
												// candidate's type and this schedule's type.
												int compareType = compareScheduleRetentionTypePriority(s.getScheduleRetentionType(), schedule.getScheduleRetentionType());

												// Only a result of exactly 1 makes the candidate's
												// type rank higher.
												if (compareType == 1) {
													hasHigherType = true;
												} else if (compareType == 0) {
													DateTime retentionDate1 = calcRetentionDateBaseOnCustomRetentionInfo(schedule);
													DateTime retentionDate2 = calcRetentionDateBaseOnCustomRetentionInfo(s);

													if (retentionDate2 != null && retentionDate1 != null) {
														hasLongerRetention = retentionDate2.isAfter(retentionDate1);
														// A tie on the retention end day is broken by
														// position; example: both keep 7 days, positions 2
														// and 4, so the schedule at 4 is skipped.
														if (DatetimeUtils.isSameDay(retentionDate2, retentionDate1)) {
															// Both positions must be non-null here, or the
															// comparison throws.
															hasLowerPosition = s.getPosition().compareTo(schedule.getPosition()) < 0;
														}
													}
												}
												alerter.l7info(Options.prefixedBy(job), "services.job.execution.schedules.priority.check.result2", schedule.getScheduleName(), s.getScheduleName(), hasHigherType, hasLongerRetention, hasLowerPosition);
											}
										}

										return sameStartTime && (hasHigherType || hasLongerRetention || hasLowerPosition);
									}
							)
							.findFirst()
							.orElse(null);

			if (higherPrioritySchedule != null)
				hasHigherPrioritySchedule = true;

			// Returns the first winning candidate with true, or (false, null) when none wins.
			return new ImmutablePair<>(hasHigherPrioritySchedule, higherPrioritySchedule);
		}
		catch (Throwable t)
		{
			throw new JobServiceException(t);
		}
	}

	private Pair<Boolean, JobScheduleProperties> getHigherPriorityScheduleWithRunAfterJobSchedule(List<JobScheduleProperties> jobSchedules, JobScheduleProperties schedule, DateTime nowTz) {

		// This schedule's retention end date; null disables every longer-retention win below.
		DateTime retentionDate1 = calcRetentionDateBaseOnCustomRetentionInfo(schedule);
		boolean hasHigherPrioritySchedule = false;
		// Placeholder text used in log entries for values a branch does not compute.
		String naStr = Lang.get("common.na");

		JobScheduleProperties higherPrioritySchedule = jobSchedules
				.stream()
				.filter(s -> {
					// Same ID, ignore
					if (s.getId().equals(schedule.getId())
							|| !s.getEnabled()) {
						return false;
					}

					// A candidate's retention type must be non-null here, or the equals call
					// throws.
					boolean isScheduleRetentionTypeTheSame = s.getScheduleRetentionType().equals(JobScheduleConstants.ScheduleRetentionType.RUN_AFTER_JOB);

					// A candidate of a higher type wins just by having a next or previous planned
					// run today.
					if (!isScheduleRetentionTypeTheSame) {
						boolean isNextRunTheSame = s.getNextRun() != null && DatetimeUtils.isSameDay(s.getNextRun(), nowTz);
						boolean isPrePlanRunTimeTheSame = s.getPreviousNextRun() != null && DatetimeUtils.isSameDay(s.getPreviousNextRun(), nowTz);

						alerter.l7info("services.job.execution.schedules.priority.check.result", schedule.getScheduleName(), s.getScheduleName(), isScheduleRetentionTypeTheSame, naStr, isNextRunTheSame, isPrePlanRunTimeTheSame);
						return isNextRunTheSame || isPrePlanRunTimeTheSame;
					} else {
						// Must be same trigger items, same event, either both trigger schedules are null or one of them are null or same
						if (!(s.getTriggerItem().equals(schedule.getTriggerItem())
							&& s.getTriggerEvents()[0].equals(schedule.getTriggerEvents()[0])
							&& (
								s.getTriggerItemSchedule() == null
										|| schedule.getTriggerItemSchedule() == null
										|| s.getTriggerItemSchedule().equals(schedule.getTriggerItemSchedule())))) {
							return false;
						}
						// Same trigger run type, greater retention date
						if (s.getTriggerRunType().equals(ScheduleConstants.TriggerRunType.IMMEDIATELY) && schedule.getTriggerRunType().equals(ScheduleConstants.TriggerRunType.IMMEDIATELY)) {
							DateTime retentionDate2 = calcRetentionDateBaseOnCustomRetentionInfo(s);
							boolean hasLongerRetention = false;

							if (retentionDate2 != null && retentionDate1 != null) {
								hasLongerRetention = retentionDate2.isAfter(retentionDate1);
							}

							alerter.l7info("services.job.execution.schedules.priority.check.result3", schedule.getScheduleName(), s.getScheduleName(), schedule.getTriggerRunType(), s.getTriggerRunType(), hasLongerRetention, naStr);
							return hasLongerRetention;
						} else if (schedule.getTriggerRunType().equals(ScheduleConstants.TriggerRunType.DELAYED)) {
							// Looks up execution steps recorded under the candidate's schedule id.
							List<JobExecutionStep> jobExecutionSteps = gr.getMultipleByAttribute(JobExecutionStep.class, null, "scheduleId", s.getId());
							boolean hasHigher;

							// Any step started today makes the candidate higher, whatever its
							// retention.
							if(!jobExecutionSteps.isEmpty()) {
								hasHigher = jobExecutionSteps.stream().anyMatch(val -> DatetimeUtils.isSameDay(val.getStarted(), nowTz));
								alerter.l7info("services.job.execution.schedules.priority.check.result3", schedule.getScheduleName(), s.getScheduleName(), schedule.getTriggerRunType(), s.getTriggerRunType(), naStr, hasHigher);
							} else {
								// With no steps, the candidate's own delay estimates when it would
								// start.
								long delayMillis = getDelayMillis(s.getTriggerRunType(), s.getEveryType(), s.getEvery());
								DateTime estStartDate = nowTz.plus(delayMillis);
								// Example: 23:00 now plus a 2-hour delay lands next day, so the
								// candidate does not win.
								boolean hasRunTimeTheSame = DatetimeUtils.isSameDay(estStartDate, nowTz);
								boolean hasLongerRetention = false;
								DateTime retentionDate2 = calcRetentionDateBaseOnCustomRetentionInfo(s);

								if (retentionDate2 != null && retentionDate1 != null) {
									hasLongerRetention = retentionDate2.isAfter(retentionDate1);
								}

								hasHigher = hasRunTimeTheSame && hasLongerRetention;
								alerter.l7info("services.job.execution.schedules.priority.check.result3", schedule.getScheduleName(), s.getScheduleName(), schedule.getTriggerRunType(), s.getTriggerRunType(), hasLongerRetention, hasRunTimeTheSame);
							}

							return hasHigher;
						} else if (s.getTriggerRunType().equals(ScheduleConstants.TriggerRunType.DELAYED) && schedule.getTriggerRunType().equals(ScheduleConstants.TriggerRunType.IMMEDIATELY)) {
							alerter.l7info("services.job.execution.schedules.priority.check.result3", schedule.getScheduleName(), s.getScheduleName(), schedule.getTriggerRunType(), s.getTriggerRunType(), naStr, naStr);
							return false;
						}
					}

					// Any case not handled above is not higher.
					return false;
				})
				.findFirst()
				.orElse(null);

		if (higherPrioritySchedule != null)
			hasHigherPrioritySchedule = true;
		
		return new ImmutablePair<>(hasHigherPrioritySchedule, higherPrioritySchedule);
	}

	private int compareScheduleRetentionTypePriority(JobScheduleConstants.ScheduleRetentionType type1, JobScheduleConstants.ScheduleRetentionType type2)
	{
		// Both types must have an entry in the priority map, or unboxing the missing value throws.
		return JobScheduleConstants.SCHEDULE_RETENTION_TYPE_PRIORITY.get(type1).compareTo(
				JobScheduleConstants.SCHEDULE_RETENTION_TYPE_PRIORITY.get(type2)
		);
	}

	/**
	 * Retention end date for a schedule with both custom type and count; otherwise null.
	 */
	public DateTime calcRetentionDateBaseOnCustomRetentionInfo(JobScheduleProperties jobScheduleProperties) {
		JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType = jobScheduleProperties.getCustomKeepSavepointType();
		Integer customKeepSavepointCount = jobScheduleProperties.getCustomKeepSavepointCount();

		// Either value missing means no custom retention, and callers treat null as not
		// comparable.
		if (customKeepSavepointType != null && customKeepSavepointCount != null) {
			DateTime currentRetentionDate = DatetimeUtils.getCurrentDatetimeInTz(jobScheduleProperties.resolveTimezone());
			DateTime startDateTime = currentRetentionDate;
			Time startTime = jobScheduleProperties.getStartTime();

			// With a start time, the base is today at that hour and minute with seconds zeroed, in
			// the schedule's time zone; without one it is now.
			if (startTime != null) {
				startDateTime = currentRetentionDate.withHourOfDay(startTime.getHours())
						.withMinuteOfHour(startTime.getMinutes())
						.withSecondOfMinute(0)
						.withMillisOfSecond(0);
			}

			// Example: start time 22:30 and 2 WEEKS give today 22:30 plus 14 days.
			return calcRetentionDateBaseOnCustomRetentionInfo(startDateTime, customKeepSavepointType, customKeepSavepointCount);
		} else {
			return null;
		}
	}

	/**
	 * Null when either value is missing or the type has no case below.
	 */
	public DateTime calcRetentionDateBaseOnCustomRetentionInfo(DateTime spCreatedDate, JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType, Integer customKeepSavepointCount) {
		if (customKeepSavepointType == null || customKeepSavepointCount == null) {
			return null;
		}

		// DAYS go through a system setting; the other units add calendar weeks, months or years.
		switch (customKeepSavepointType) {
			case DAYS:
				// A one-element array carries the result out of the anonymous closure, whose
				// captured locals must be effectively final.
				Integer[] minutes = {null};
				Integer days = customKeepSavepointCount;
				// a system setting may treat the day count as minutes
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						// The setting is read as the master system account; when it is true, 3
						// days become 3 minutes.
						Boolean treatDaysAsMinutes = settingsService.getBooleanValue("system.job.run.test.treat.keep.backup.days.as.minutes", false);
						minutes[0] = treatDaysAsMinutes ? days : DatetimeUtils.toMinutes(days);
						return null;
					}
				}.runAsMasterSystemNoException();
				// Adds the minutes to the base date.
				return spCreatedDate.plusMinutes(minutes[0]);
			case WEEKS:
				return spCreatedDate.plusWeeks(customKeepSavepointCount);
			case MONTHS:
				return spCreatedDate.plusMonths(customKeepSavepointCount);
			case YEARS:
				return spCreatedDate.plusYears(customKeepSavepointCount);
			// Any other retention unit gives no retention date.
			default:
				return null;
		}
	}

	/**
	 * Holds ids rather than entities, so each firing reloads the current job and schedule.
	 */
	private class JobScheduleCallback implements ScheduleCallback
	{
		private final Long jobId;
		private final Long jobScheduleId;
		private final BasicAccountInfo accountInfo;
		private final JobRunTask.RUN_TYPE runType;
		/**
		 * Stay null when the four-argument constructor is used, and null then means no custom
		 * retention.
		 */
		private Integer customKeepSavepointCount;
		private JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType;

		/**
		 * Used for runs without custom retention settings.
		 */
		public JobScheduleCallback(Long jobId, Long jobScheduleId, BasicAccountInfo accountInfo, JobRunTask.RUN_TYPE runType)
		{
			this.jobId = jobId;
			this.jobScheduleId = jobScheduleId;
			this.accountInfo = accountInfo;
			this.runType = runType;
		}
		
		public JobScheduleCallback(
				Long jobId,
				Long jobScheduleId,
				BasicAccountInfo accountInfo,
				JobRunTask.RUN_TYPE runType,
				Integer customKeepSavepointCount,
				JobScheduleConstants.CustomKeepSavepointType customKeepSavepointType)
		{
			this.jobId = jobId;
			this.jobScheduleId = jobScheduleId;
			this.accountInfo = accountInfo;
			this.runType = runType;
			this.customKeepSavepointCount = customKeepSavepointCount;
			this.customKeepSavepointType = customKeepSavepointType;
		}

		/**
		 * Fired by the scheduler; the deadline is passed on to initiateJobRun.
		 */
		@Override
		public void execute(DateTime deadline)
		{
			try
			{
				// The job is read again at firing time, so changes since scheduling are seen.
				Job job = gr.get(Job.class, jobId);
				
				initiateJobRun(job, accountInfo, deadline, runType, customKeepSavepointCount, customKeepSavepointType, jobScheduleId);
			}
			catch (Throwable t)
			{
				alerter.error(t);
			}
		}

		/**
		 * The next run date may be null, and it is stored as given.
		 */
		@Override
		public void onNextRunDateDetermined(@N DateTime nextRunTz)
		{
			try
			{
				Job job = gr.get(Job.class, jobId);
				JobScheduleProperties jobSchedule = gr.get(JobScheduleProperties.class, jobScheduleId);
				// Stops quietly if the job or schedule no longer exists.
				if (job == null || jobSchedule == null)
				{
					return;
				}
				jobService.updateNextRunDate(job, jobSchedule, nextRunTz);
			}
			catch (Throwable t)
			{
				alerter.error(t);
			}
		}
	}
}
