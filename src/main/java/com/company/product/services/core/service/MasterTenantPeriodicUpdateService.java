/*
 * Runs a subclass's periodic discovery only in the master tenant. Enabling the master tenant
 * queues a unique, silent schedule that fires every minute as the master system account. Each tick
 * reads the configured period and runs runPeriodicDiscovery only once that many seconds have
 * passed since the last run. setupPeriodicUpdates stores the setting name that getPeriodSeconds
 * reads, so setup must happen before the first tick. The last-run time is kept per tenant in a
 * TenantLocal.
 */
package com.company.product.services.core.service;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Should be used for scheduled tasks that only ever happen in the master tenant where there is not really a concept of tenant.  Meaning everything should be said and
 * done via the System account.
 *
 */
public abstract class MasterTenantPeriodicUpdateService extends AbstractPeriodicUpdateService implements TenantLifecycleAware {
	@Autowired
	@Qualifier("AlerterMain")
	protected Alerter alerter;

	private String configPropertyName;
	/**
	 * Holds the last run time; a null value makes the next tick run immediately.
	 */
	private final TenantLocal<LocalDateTime> periodicUpdatesWaitTimer = new TenantLocal<>();

	@Override
	public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
		if (request.isMasterTenant()) {
			setupPeriodicUpdates(Lang.get(getKeyDescription()), getKeyFreq());
		}
	}

	@Override
	protected void setupPeriodicUpdates(final String taskName, final String propertyName) {
		configPropertyName = propertyName;

		final Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), taskName,
				ScheduleConstants.EveryType.MINUTE, 1, null).beSilent();
		// The one-minute schedule is only the polling rate; the effective interval comes from
		// getPeriodSeconds on each tick. queueUnique is keyed by taskName.
		taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) (factory) -> runPeriodicDiscoveryInternal());
	}

	protected abstract String getKeyDescription();
	protected abstract String getKeyFreq();

	protected int getPeriodSeconds() {
		Integer seconds = settingsService.getIntegerValue(configPropertyName, SettingsConstants.STOP);
		// For example, 5400 becomes 1.5 hours, which rounds to 2 and gives 7200, while 4000 rounds
		// to 1 and gives 3600. Values of 3600 or less pass through unchanged.
		if (seconds > 3600) {
			// Convert to nearest hour
			seconds = Math.round((float) seconds / 3600) * 3600;
		}

		return seconds;
	}

	protected void onPeriodicDiscoveryStopped() {
		// DO nothing in the general case
	}

	private void runPeriodicDiscoveryInternal() {
		new RunAsClosureNoReturn() {
			@Override
			public void execute() {
				final int seconds = getPeriodSeconds();
				// A negative period means discovery is stopped; clearing the timer makes the first
				// tick after it is re-enabled run at once.
				if (seconds < 0) {
					periodicUpdatesWaitTimer.set(null);
					onPeriodicDiscoveryStopped();
					return;
				}

				final LocalDateTime lastRun = periodicUpdatesWaitTimer.get();
				final LocalDateTime now = LocalDateTime.now();
				// For example, with a period of 300 and a last run at 10:00:00, ticks up to and
				// including 10:05:00 are skipped because isBefore is strict.
				if (lastRun == null || lastRun.plusSeconds(seconds).isBefore(now)) {
					// The timer is updated before the run, so a failing discovery still waits a
					// full period; GenericServiceException is sent to the alerter and not
					// rethrown.
					periodicUpdatesWaitTimer.set(DatetimeUtils.getCurrentDatetime().toLocalDateTime());
					try {
						runPeriodicDiscovery();
					} catch (GenericServiceException e) {
						alerter.error(e);
					}
				}
			}
		}.runAsSystemNoException();
	}

}
