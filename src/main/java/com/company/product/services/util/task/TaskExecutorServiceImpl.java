/*
 * Runs background tasks on a bounded ThreadPoolExecutor that is built from settings when the
 * master tenant starts, and watches that pool for overload. The master enable call also queues two
 * silent periodic tasks: a ten-minute watchdog that logs pool and queue counters, and a one-minute
 * check that can clear the task-limit alarm. As a rejection listener, onTaskRejected tracks
 * rejection episodes and raises the alarm once rejections have gone on for 90 seconds. The alarm
 * flag is shared with checkTaskLimitCondition, which dismisses the alarm once rejections stop and
 * the queue has room.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.event.TaskLimitReachedEvent;
import com.company.product.services.util.task.model.Task;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service public class TaskExecutorServiceImpl extends AbstractTaskExecutorService implements TenantLifecycleAware, TaskRejectionListener {
	@Autowired @Qualifier("SettingsService") private SettingsService settingsService;
	@Autowired @Qualifier("AlerterMain") private Alerter alerter;

	/**
	 * True while a TaskLimitReachedEvent alarm is raised; compareAndSet lets the raise and the
	 * dismiss each happen once per episode.
	 */
	private final AtomicBoolean taskLimitAlarmActive = new AtomicBoolean(false);
	/**
	 * Rejected count seen by the previous limit check; a change means new rejections happened
	 * since then.
	 */
	private volatile int taskLimitLastRejectedCount = 0;
	private final Object taskLimitLock = new Object();
	/**
	 * Start and latest times of the current rejection episode in milliseconds, -1 before the first
	 * rejection; both are touched only under taskLimitLock.
	 */
	private long taskLimitEpisodeStartMs = -1L;
	private long taskLimitLastRejectionMs = -1L;

	@PostConstruct public void init() {
		// Registers this service so that onTaskRejected is called when a task is rejected.
		addRejectionListener(this);
	}

	@PreDestroy private void destroyMe() {
		if (executor != null) {
			// shutdownNow interrupts running tasks and drops queued ones when the context shuts
			// down.
			executor.shutdownNow();
		}
	}

	public TaskFuture queue(String name, TaskClosure closure) {
		return queue(name, BasicAccountInfo.create(), closure);
	}

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		if (request.isMasterTenant()) {
			if (request.isStartup()) {
				// Each setting is unboxed into the pool constructor, so a missing value throws
				// NullPointerException; ThreadPoolExecutor also rejects a max of zero or below
				// min, and ArrayBlockingQueue needs a length above zero.
				final Integer min = settingsService.getIntegerValue("system.task.pool.thread.min");
				final Integer max = settingsService.getIntegerValue("system.task.pool.thread.max");
				final Integer idle = settingsService.getIntegerValue("system.task.pool.idle.seconds");
				final Integer queueLength = settingsService.getIntegerValue(
					"system.task.pool.queue.length"
				);

				alerter.l7info("services.task.info", queueLength, min, max, idle);
				// With a bounded queue the pool grows past min threads only when the queue is
				// full, and a task is rejected once both the queue and max threads are used up.
				executor = new ThreadPoolExecutor(
					//min, max
					min, max,
					//idle
					idle, TimeUnit.SECONDS,
					//max queue size
					new ArrayBlockingQueue<Runnable>(queueLength)
				);

				// Clears any task-limit alarm left from before the restart, matching
				// taskLimitAlarmActive starting as false.
				alerter.dismissAlarmsWithName(TaskLimitReachedEvent.class);
			}

			String watchdogTaskName = Lang.get("services.task.watchdog.task.name");
			Schedule watchdogSchedule = Schedule.createPeriodical(
				UUID.randomUUID(),
				watchdogTaskName,
				ScheduleConstants.EveryType.MINUTE, 10,
				null
			).beSilent();
			queueUnique(
				watchdogTaskName,
				BasicAccountInfo.createMasterSystem(),
				watchdogSchedule,
				factory -> runPeriodicWatchdog()
			);

			// Runs every minute, so a raised alarm is dismissed within about a minute after
			// rejections stop.
			String limitCheckTaskName = Lang.get("services.task.limit.check.task.name");
			Schedule limitCheckSchedule = Schedule.createPeriodical(
				UUID.randomUUID(),
				limitCheckTaskName,
				ScheduleConstants.EveryType.MINUTE, 1,
				null
			).beSilent();
			queueUnique(
				limitCheckTaskName,
				BasicAccountInfo.createMasterSystem(),
				limitCheckSchedule,
				factory -> checkTaskLimitCondition()
			);
		}
	}

	void runPeriodicWatchdog() {
		ExecutorService taskExecutor = getExecutor();
		// The counters are read one by one without a lock, so the logged line is a close snapshot
		// rather than an exact one.
		if (taskExecutor instanceof ThreadPoolExecutor) {
			int activeCount = getRunningCount();
			int rejectedCount = getRejectedCount();
			int poolSize = ((ThreadPoolExecutor) taskExecutor).getPoolSize();
			int maxPoolSize = ((ThreadPoolExecutor) taskExecutor).getMaximumPoolSize();
			int largestPoolSize = ((ThreadPoolExecutor) taskExecutor).getLargestPoolSize();
			int queueSize = ((ThreadPoolExecutor) taskExecutor).getQueue().size();
			int queueRemainingSize = ((ThreadPoolExecutor) taskExecutor).getQueue().remainingCapacity();

			long completedCount = ((ThreadPoolExecutor) taskExecutor).getCompletedTaskCount();
			long scheduledCount = ((ThreadPoolExecutor) taskExecutor).getTaskCount();

			//everything is in one line
			alerter.l7info(
				"services.task.dump.line",
				poolSize, maxPoolSize,
				activeCount,
				scheduledCount, completedCount,
				rejectedCount,
				queueSize, queueRemainingSize,
				largestPoolSize
			);
		}
	}

	protected void logException(final Throwable throwable) {
		alerter.error(throwable);
	}

	protected void logError(String message) {
		alerter.error(message);
	}

	public void onTaskRejected(Task task, int rejectedCount) {
		long now = System.currentTimeMillis();
		boolean sustained;
		synchronized (taskLimitLock) {
			long sustainedMs = TimeUnit.SECONDS.toMillis(90L);
			// A new episode starts on the first rejection or when more than 90 s have passed since
			// the last one; a gap of exactly 90 s continues it. Example: rejections at 0 s, 60 s
			// and 120 s form one episode, and at 120 s the span of 120 s reaches 90 s, so the
			// episode is sustained; a next rejection at 250 s starts over.
			if (taskLimitEpisodeStartMs < 0L || now - taskLimitLastRejectionMs > sustainedMs) {
				taskLimitEpisodeStartMs = now;
			}
			taskLimitLastRejectionMs = now;
			sustained = now - taskLimitEpisodeStartMs >= sustainedMs;
		}

		// compareAndSet lets only the first sustained rejection raise the alarm until
		// checkTaskLimitCondition resets the flag; the settings are reread so the event reports
		// their current values.
		if (sustained && taskLimitAlarmActive.compareAndSet(false, true)) {
			Integer max = settingsService.getIntegerValue("system.task.pool.thread.max");
			Integer queueLength = settingsService.getIntegerValue("system.task.pool.queue.length");

			alerter.alarmWarning(EventConstants.SOURCE.DEFAULT, new TaskLimitReachedEvent(max, queueLength));
		}
	}

	void checkTaskLimitCondition() {
		ExecutorService taskExecutor = getExecutor();
		if (!(taskExecutor instanceof ThreadPoolExecutor)) {
			return;
		}

		int rejectedCount = getRejectedCount();
		// Compares with the count from the previous run; the first run compares with 0.
		boolean rejectedSinceLastCheck = rejectedCount != taskLimitLastRejectedCount;
		taskLimitLastRejectedCount = rejectedCount;

		boolean queueHasCapacity = ((ThreadPoolExecutor) taskExecutor).getQueue().remainingCapacity() > 0;

		// Dismisses only when nothing was rejected since the last check and the queue has a free
		// slot. The episode times stay as they are, so a rejection within 90 s of the last one
		// continues the old, already sustained episode and raises the alarm again at once.
		if (!rejectedSinceLastCheck && queueHasCapacity && taskLimitAlarmActive.compareAndSet(true, false)) {
			alerter.dismissAlarmsWithName(TaskLimitReachedEvent.class);
		}
	}
}
