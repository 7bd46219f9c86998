/*
 * Keeps one schedule holder per tenant and drives them: doNextRuns walks every tenant under LOCK
 * and runs the schedules of each enabled tenant against one shared timestamp. Tenant disable and
 * removal drop that tenant's holder. The master tenant's enable call initializes the service at
 * startup and queues a silent two-hourly watchdog that logs the schedules of all tenants in one
 * line. The run, watchdog and removal paths each hold LOCK, so they do not overlap one another.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleServiceImpl extends AbstractScheduleService implements TenantLifecycleAware {
	@Autowired protected EventService eventService;
	@Autowired protected TaskExecutorService taskExecutorService;

	/**
	 * initialValue supplies a new holder bound to this service for a tenant that has none yet.
	 */
	private final TenantLocal<AbstractScheduleService.ScheduleHolder> schedules = new TenantLocal<AbstractScheduleService.ScheduleHolder>() {
		@Override protected AbstractScheduleService.ScheduleHolder initialValue() {
			return new AbstractScheduleService.ScheduleHolder(ScheduleServiceImpl.this);
		}
	};

	@Override public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		// Only the master tenant does any work here; enabling any other tenant is a no-op.
		if (request.isMasterTenant()) {
			// initialize() runs only at startup, but the watchdog below is queued on every master
			// enable, each time under the same task name through queueUnique.
			if (request.isStartup()) {
				initialize();
			}

			String watchdogTaskName = LangPlatformComponents.get("services.schedule.watchdog.task.name");
			// Repeats every 2 hours and runs under the master system account.
			Schedule watchdogSchedule = Schedule.createPeriodical(
				UUID.randomUUID(),
				watchdogTaskName,
				ScheduleConstants.EveryType.HOUR, 2, null
			).beSilent();
			taskExecutorService.queueUnique(
				watchdogTaskName,
				BasicAccountInfo.createMasterSystem(),
				watchdogSchedule,
				factory -> runPeriodicWatchdog()
			);
		}
	}

	@Override public void tenantDisable(TenantLifecycleRequest request) throws Exception {
		removeAllTenantData(request.getTid());
	}

	@Override public void tenantRemove(TenantRemoveLifecycleRequest request) {
		removeAllTenantData(request.getTid());
	}

	/**
	 * Disable and remove both discard the tenant's holder with all its schedules; taking LOCK
	 * keeps this from racing a doNextRuns or watchdog pass over the same tenant.
	 */
	private void removeAllTenantData(String tid) {
		synchronized (LOCK) {
			schedules.remove(tid);
		}
	}

	@Override public void add(Schedule schedule, @N AccountInfo accountInfo, final ScheduleCallback callback) {
		// A null account falls back to BasicAccountInfo.create() before the base class stores the
		// schedule.
		AccountInfo targetAccount = accountInfo == null ? BasicAccountInfo.create() : accountInfo;
		super.add(schedule, targetAccount, callback);
	}

	public void doNextRuns() {
		synchronized (LOCK) {
			//use one timestamp for the schedules of all tenants
			final DateTime now = DatetimeUtils.getCurrentDatetime();

			schedules.eachTenantNoException(new RunAsClosure() {
				@Override public <T> T execute() throws Exception {
					// Inside the closure the tenant comes from MultitenancyInfoService, so each
					// pass checks the tenant being visited; a disabled tenant keeps its holder but
					// its schedules are not run.
					if (MultitenancyInfoService.isEnabled(MultitenancyInfoService.getTenantIdentifier())) {
						runSchedules(now);
					}
					return null;
				}
			});
		}
	}

	protected AbstractScheduleService.ScheduleHolder getScheduleHolder(String tid) {
		return schedules.get(tid);
	}

	protected AbstractScheduleService.ScheduleHolder getScheduleHolder() {
		return schedules.get();
	}

	void runPeriodicWatchdog() {
		// One-element array so the anonymous closure can append to text declared outside it, since
		// locals captured by an inner class must be effectively final.
		final String[] scheduleInfo = {""};
		synchronized (LOCK) {
			schedules.eachTenantNoException(new RunAsClosure() {
				@Override public <T> T execute() {
					//everything is in one line

					AbstractScheduleService.ScheduleHolder scheduleHolder = schedules.get();
					Map<String, ScheduleMetadata> uuidToSchedule = scheduleHolder.getUuidToSchedule();

					// Orders entries by schedule name, e.g. names "b" then "a" come out as "a"
					// then "b"; if either entry has a null schedule the comparator calls them
					// equal, and such entries are skipped below.
					List<ScheduleMetadata> scheduleMetadataList = uuidToSchedule.keySet().stream()
						.map(uuidToSchedule::get)
						.sorted((o1, o2) -> (
							(o1.getSchedule() != null && o2.getSchedule() != null)
								? o1.getSchedule().getName().compareTo(o2.getSchedule().getName())
								: 0)
						)
						.collect(Collectors.toList());

					String scheduleText = "";
					for (ScheduleMetadata schedule : scheduleMetadataList) {
						if (schedule.getSchedule() != null) {
							scheduleText += LangPlatformComponents.get(
									"services.schedule.dump.schedule",
									schedule.getSchedule().getName(),
									schedule.getNextRunTz(),
									schedule.getRunCount(),
									schedule.getSkipCount()
							);
						}
					}

					// Each tenant's schedule lines are wrapped with its tenant id and appended, so
					// the final text holds all tenants in the order they were visited.
					String tid = MultitenancyInfoService.getTenantIdentifier();
					scheduleInfo[0] += LangPlatformComponents.get(
							"services.schedule.dump.tenant",
							tid, scheduleText
					);

					return null;
				}
			});
		}

		// Logged after LOCK is released, so the alerter call does not hold up schedule runs.
		alerter.info(LangPlatformComponents.get("services.schedule.dump.line", scheduleInfo[0]));
	}
}
