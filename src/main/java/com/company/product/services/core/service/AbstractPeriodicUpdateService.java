package com.company.product.services.core.service;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A service that refreshes something periodically in each tenant, at the frequency, in seconds, of a setting; a negative frequency stops the
 * refresh.
 */
public abstract class AbstractPeriodicUpdateService {

	@Autowired
	protected SettingsService settingsService;

	@Autowired
	protected TaskExecutorService taskExecutorService;

	/**
	 * The name of the refresh, for the task list and the logs.
	 */
	protected abstract String getActionName();

	/**
	 * Runs one refresh.
	 */
	protected abstract void runPeriodicDiscovery() throws GenericServiceException;

	/**
	 * Queues the task, for the current tenant, that runs the refresh at the frequency of the setting. The task is checked every minute,
	 * and the setting is read on every check, so changes apply without queueing again.
	 */
	protected void setupPeriodicUpdates(final String taskName, final String propertyName) {
		final Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), taskName, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent();
		final long[] lastRun = { 0L };
		taskExecutorService.queueUnique(taskName, BasicAccountInfo.createSystem(), schedule, (TaskClosure) (factory) -> {
			Integer seconds = settingsService.getIntegerValue(propertyName, -1);
			if (seconds == null || seconds < 0) {
				return;
			}
			long now = System.currentTimeMillis();
			if (now - lastRun[0] < seconds * 1000L) {
				return;
			}
			lastRun[0] = now;
			try {
				runPeriodicDiscovery();
			} catch (GenericServiceException e) {
				LogManager.getLogger(getClass()).error(getActionName() + " failed", e);
			}
		});
	}
}
