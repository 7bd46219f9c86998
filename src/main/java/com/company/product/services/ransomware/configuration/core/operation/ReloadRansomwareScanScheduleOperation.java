/*
 * Keeps one scheduled ransomware-scan task in the task executor in line with the stored scan
 * configuration, and runs the scan when that task fires. run reattaches the configuration and
 * removes the task if scanning is off, is not schedule-triggered or is unlicensed. Otherwise it
 * builds a Schedule and queues it under a fixed task id, unless an equal schedule is already held.
 * When the task fires, runScheduledScan checks the malware-detection licence, records the attempt
 * time, then starts a scan. Each method reports any Throwable to the alerter instead of throwing
 * it.
 */
package com.company.product.services.ransomware.configuration.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanScheduleProperties;
import com.company.product.services.ransomware.run.core.RansomwareScanRunService;
import com.company.product.services.ransomware.run.core.call.RunRansomwareScanRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosureWithDeadline;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ReloadRansomwareScanScheduleOperation {

	@Autowired
	@Qualifier("AlerterRansomwareDetection")
	protected Alerter alerter;

	@Autowired
	protected GenericResolver gr;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private RansomwareScanRunService ransomwareScanRunService;

	@Autowired
	private LicensingService licensingService;

	public void run(RansomwareScanConfiguration configuration) {
		try {
			// Task id
			String uuid = "E695E08F33E34CA8B31F8C39F6629CB4";

			// Later steps use this reattached copy, not the argument.
			final RansomwareScanConfiguration finalConfiguration = gr.reattach(configuration);
			boolean licensed = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_SECURITY_ANALYTICS, false);

			// remove the task when scheduled scanning is disabled or not licensed
			if (!finalConfiguration.isEnabled() || !RansomwareScanConfiguration.SCAN_TRIGGER_TYPE.SCAN_ON_SCHEDULE.equals(finalConfiguration.getTriggerType()) || !licensed) {
				taskExecutorService.removeTask(uuid);
				return;
			}

			// The schedule properties are reattached inside a read closure on the resolver. The
			// cast relies on the closure's generic return type.
			RansomwareScanScheduleProperties scheduleProperties = (RansomwareScanScheduleProperties) gr.readAndReturn(new ExecuteAndReturnClosure() {

				@Override
				public <T> T execute() {
					return (T) gr.reattach(finalConfiguration.getSchedule());
				}
			});

			// The last run attempt comes from the argument passed in, not from the reattached
			// copy.
			Schedule schedule = DtoHelperService.createFromRansomwareScanSchedule(uuid, Lang.get("services.ransomware.scan.schedule.name"),
					configuration.getLastScheduledRunAttempt(), scheduleProperties);

			// if the new schedule is the same just skip
			Schedule newSchedule = Schedule.clone(schedule);
			Schedule existingSchedule = taskExecutorService.getTaskSchedule(uuid);
			// By the equals contract a null existing schedule is unequal, so a missing task is
			// queued.
			if (newSchedule.equals(existingSchedule)) {
				alerter.l7info("services.ransomware.scan.same.schedule");
				return;
			}

			// The closure captures the configuration read here and ignores its factory and
			// deadline arguments.
			taskExecutorService.queueUnique(uuid, BasicAccountInfo.createSystem(), newSchedule,
					(TaskClosureWithDeadline) (factory, deadline) -> {
						runScheduledScan(finalConfiguration);
					});

		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	void runScheduledScan(RansomwareScanConfiguration configuration) {
		try {
			// The licence is checked again when the task fires, because it may have changed since
			// the task was queued.
			if (!ransomwareScanRunService.isMalwareDetectionLicensed()) {
				alerter.l7info("services.ransomware.scan.schedule.skipped.not.licensed");
				return;
			}

			// Keep track of the last scheduled run attempt.
			markLastScheduledRunAttempt(configuration);

			// Only the trigger type is set on the request.
			ransomwareScanRunService.run(new RunRansomwareScanRequest().setScanType(RansomwareScanConfiguration.SCAN_TRIGGER_TYPE.SCAN_ON_SCHEDULE));
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	private void markLastScheduledRunAttempt(RansomwareScanConfiguration configuration) {
		try {
			// One timestamp sets both the last attempt and the update time, so the two always
			// match.
			gr.write(() -> {
				DateTime now = DatetimeUtils.getCurrentDatetime();
				// The stored configuration, not the one read when the task was queued, so that settings saved since then stay.
				RansomwareScanConfiguration current = gr.reattach(configuration);
				current.setLastScheduledRunAttempt(now)
					.setUpdated(now);

				gr.save(current);
			});

		} catch (Throwable t) {
			alerter.error(t);
		}
	}
}
