/*
 * Accounts elapsed licensing work time for each enabled local tenant and raises or dismisses the
 * related alarms. run builds one AccountingStep and, as system for each tenant, calls
 * accountCurrentTenant. That probes the tenant database; if the probe fails, the step waits in a
 * per-tenant FIFO queue. Otherwise it queues the step and drains the queue under the
 * LicensingStateHolder.STATE lock through addElapsedWorkTime. That method picks the new work time,
 * updates the state and the active license, and on the master tenant runs notifyUsers,
 * checkGracePeriodMode and checkLimitedMode before persisting. The mode flags and
 * notifiedExpiresDays live on this single instance and are touched only on the master tenant.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.core.model.LicensingStateHolder;
import com.company.product.services.licensing.events.LicenseCannotBeUsedAlarm;
import com.company.product.services.licensing.events.LicenseExpiredAndGracePeriodActivatedAlarm;
import com.company.product.services.licensing.events.LicenseExpiresAndGracePeriodDaysChangedEvent;
import com.company.product.services.licensing.events.LicenseExpiresDaysChangedEvent;
import com.company.product.services.licensing.events.LicenseHasExpiredAlarm;
import com.company.product.services.licensing.events.LicenseWillExpireAlarm;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceAndSubscriptionWillEndAlarm;
import com.company.product.services.licensing.events.MaintenanceHasEndedAlarm;
import com.company.product.services.licensing.events.MaintenanceWillEndAlarm;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Class is responsible for all necessary operations which happened after elapsed time of licensing has been increased.
 */

@Component
public class AccountElapsedTimeOperation extends AbstractLicensingOperation {

	@Autowired
	private LicensingService licensingService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	/**
	 * The grace-period days-changed event is sent only while this many whole days, or fewer,
	 * remain.
	 */
	private static final int NOTIFIED_GRACE_PERIOD_EXPIRE_DAYS = 1;

	/**
	 * Edge flags: an alarm is raised once on entering a mode, and the flag is cleared when the
	 * mode is left.
	 */
	private boolean limitedModeActivated = false;
	private boolean gracePeriodModeActivated = false;
	/**
	 * Per-tenant steps not yet applied; compute and computeIfPresent make queue and poll atomic
	 * per key, and an entry is removed once its list is empty, so an absent key means nothing is
	 * pending.
	 */
	private final Map<String, List<AccountingStep>> deferredSteps = new ConcurrentHashMap<>();

	/**
	 * Runs this operation for every enabled local tenant including the master.
	 *
	 * @param elapsedMillis work time
	 * @param useAbsolute If <code>true</code> then calculate elapsed difference between wall-clock time and licensing date
	 */
	public void run(long elapsedMillis, final long nowMillis, final boolean useAbsolute) {

		// A step with zero or negative elapsed time still runs when useAbsolute is set, because
		// the absolute path recalculates from nowMillis alone.
		if (elapsedMillis > 0 || useAbsolute) {
			AccountingStep step = new AccountingStep(elapsedMillis, nowMillis, useAbsolute);

			for (final String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
				new RunAsClosure() {
					@Override
					public <T> T execute() throws Exception {
						accountCurrentTenant(tid, step);
						return null;
					}
				}.runAsSystemNoException(tid);
			}
		}
	}

	/**
	 * Expects the tenant context of tid to be set already, as run does through RunAsClosure,
	 * because the probe touches the current tenant's database.
	 */
	void accountCurrentTenant(String tid, AccountingStep step) throws LicensingServiceException {
		try {
			// queue my step, then take existing steps in FIFO order
			// so licensing state equals some point in time, not some point in mix
			awaitTenantDatabase(LicensingStateHolder.STATE);
		} catch (RuntimeException e) {
			// The warning is logged only when the tenant had no pending steps, so an outage
			// spanning several calls logs once; the steps are applied by the next call whose probe
			// succeeds.
			if (queueStep(tid, step)) {
				alerter.l7warn("services.licensing.elapsed.time.deferred", tid, String.valueOf(e.getMessage()));
			}
			return;
		}

		// Queueing before draining under the lock applies steps from concurrent calls one at a
		// time in arrival order, with this call's step after any deferred ones.
		synchronized (LicensingStateHolder.STATE) {
			queueStep(tid, step);

			// Ends when pollStep returns null, meaning the tenant's entry was removed; if a step
			// throws, it is already removed and the later steps stay queued.
			for (AccountingStep next = pollStep(tid); next != null; next = pollStep(tid)) {
				addElapsedWorkTime(next.elapsedMillis(), next.nowMillis(), next.useAbsolute());
			}
		}
	}

	private boolean queueStep(String tid, AccountingStep step) {
		// One-element array so the compute lambda can report whether the tenant had no list
		// before.
		boolean[] wasEmpty = {false};

		deferredSteps.compute(tid, (key, steps) -> {
			List<AccountingStep> result = steps == null ? new ArrayList<>(2) : steps;
			int last = result.size() - 1;
			wasEmpty[0] = steps == null;

			// we can coalesce any adjacent steps which are not clock-skew-corrections
			if (last >= 0 && !step.useAbsolute() && !result.get(last).useAbsolute()) {
				result.set(last, new AccountingStep(result.get(last).elapsedMillis() + step.elapsedMillis(),
						step.nowMillis(), false));
			} else {
				result.add(step);
			}
			return result;
		});

		return wasEmpty[0];
	}

	private AccountingStep pollStep(String tid) {
		AccountingStep[] head = {null};

		deferredSteps.computeIfPresent(tid, (key, steps) -> {
			// Entries are never empty lists, so remove(0) always has an element; returning null
			// removes the key once the last step is taken.
			head[0] = steps.remove(0);
			return (steps.isEmpty()) ? null : steps;
		});

		return head[0];
	}

	/**
	 * Copies inside computeIfPresent, so the snapshot is consistent with concurrent queue and
	 * poll; it is empty when nothing is deferred, and the map is left unchanged.
	 */
	List<AccountingStep> getDeferredSteps(String tid) {
		List<AccountingStep> copy = new ArrayList<>();

		deferredSteps.computeIfPresent(tid, (key, steps) -> {
			copy.addAll(steps);
			return steps;
		});

		return copy;
	}

	record AccountingStep(long elapsedMillis, long nowMillis, boolean useAbsolute) {
	}

	/**
	 * Example: prior 10000 plus add 5000 gives relative 15000. With an install 14 s before now,
	 * absolute is 14000, and 14000 + 1000 >= 15000, so 14000 is returned. With 13 s, 13000 + 1000
	 * < 15000, so 15000 is returned. A larger absolute value always wins.
	 */
	static long selectWorkTime(long priorMillis,
	                           long addMillis,
	                           boolean useAbsolute,
	                           boolean hasUsableInstall,
	                           long nowMillis,
	                           long installMillis) {

		long relativeWorkTime = priorMillis + addMillis;

		// -1 marks absolute time as unusable; Seconds truncates to whole seconds, and a now before
		// the install date gives a negative value that the check below also rejects.
		long absoluteWorkTime = (!useAbsolute || !hasUsableInstall) ? -1 :
				Seconds.secondsBetween(new DateTime(installMillis), new DateTime(nowMillis)).getSeconds() * 1000L;

		// use the time calculated from the license install date unless the
		// accumulated working time exceeds it by more than a second

		if (absoluteWorkTime >= 0 && absoluteWorkTime + 1_000 >= relativeWorkTime) {
			return absoluteWorkTime;
		}

		return relativeWorkTime;
	}

	/**
	 * Re-enters the STATE lock that accountCurrentTenant already holds, and also guards direct
	 * callers; a null state makes the call a no-op.
	 */
	void addElapsedWorkTime(long addMilliseconds, long nowMillis, boolean useAbsolute) throws LicensingServiceException {
		try {
			synchronized (LicensingStateHolder.STATE) {
				LicensingState lState = LicensingStateHolder.STATE.get();
				if (lState == null) {
					return;
				}

				// hasUsableInstall guards the getLicenseInstallDate dereference; the 0L passed
				// otherwise is ignored by selectWorkTime.
				boolean hasUsableInstall = lState.hasLicenseInstalled() && lState.getLicenseInstallDate() != null;
				long workTime = selectWorkTime(lState.getTimeWorkedMillis(), addMilliseconds, useAbsolute,
						hasUsableInstall, nowMillis, hasUsableInstall? lState.getLicenseInstallDate().getMillis() : 0L);

				lState.updateWorkingTime(workTime);

				// Limited-mode properties are recomputed only after the new working time is
				// stored, because they are read from the updated state.
				lState.updateLimitedModeProps(lState.isLimitedMode());
				if (lState.updatePerpetualWithSubscriptionLimitedModeProps(lState.isPerpetualWithSubscriptionLimitedMode())) {
					alerter.l7info("services.licensing.subscription.limited.mode.enter");
					// when going from unlimited to limited, we need to verify
					// license compliance of all jobs
					licensingService.checkAllJobsLicenseCompliance();
				}

				// update time worked to active license

				licenseService.updateTimeWorkedForActiveLicense(workTime);
				if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
					// Outside multitenancy mode this receives the raw increment, not workTime,
					// even when the absolute value was chosen.
					licenseService.addTimeWorkedToPreviousLocalLicenseIfActiveGenerated(addMilliseconds);
				}

				// Alarms are handled only on the master tenant; notifyUsers runs first, then the
				// grace-period check, which may install another license, then the limited-mode
				// check.
				if (MultitenancyInfoService.isMasterTenant()) {
					// notify users about expiration and maintenance end

					notifyUsers();

					checkGracePeriodMode(lState.isGracePeriodMode());
					checkLimitedMode(lState.isLimitedMode(), lState.isInvalidMed());

					{
						// if maintenance has ended then raise the ended alarm
						// (subscription variant for perpetual with subscription)
						// and dismiss the matching will-end alarm.

						if (lState.isMaintenanceHasEnded()) {
							AbstractEvent alarm;
							Class<? extends AbstractEvent> alarmClass;
							Class<? extends AbstractEvent> previousAlarmClass;
							if (lState.isPerpetualWithSubscription()) {
								alarmClass = MaintenanceAndSubscriptionHasEndedAlarm.class;
								previousAlarmClass = MaintenanceAndSubscriptionWillEndAlarm.class;
								alarm = new MaintenanceAndSubscriptionHasEndedAlarm(brandingResolver);
							} else {
								alarmClass = MaintenanceHasEndedAlarm.class;
								previousAlarmClass = MaintenanceWillEndAlarm.class;
								alarm = new MaintenanceHasEndedAlarm(brandingResolver);
							}

							// An ended alarm that is still undismissed leaves everything
							// unchanged; otherwise the ended alarm is raised and the matching
							// will-end alarm dismissed together.
							if (!alerter.existNotDismissed(alarmClass)) {
								alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);

								// dismiss previous alarms.
								alerter.dismissAlarmsWithName(previousAlarmClass);
							}
						}
					}
				}
				// Runs for every tenant, not only the master; persistState swallows its own
				// errors.
				persistState(lState);
			}
		} catch (Throwable t) {
			// The wrapped exception stops the drain loop in accountCurrentTenant, leaving the
			// later steps queued.
			throw new LicensingServiceException(t);
		}
	}

	/**
	 * Checks and publish events and alarms which notifies user that license
	 * will expire or maintenance will end.
	 */
	private void notifyUsers() {
		// Reads the holder again instead of taking the state as a parameter; it is called only
		// from addElapsedWorkTime under the STATE lock.
		LicensingState lState = LicensingStateHolder.STATE.get();
		if (lState == null) {
			return;
		}

		if (lState.hasRelativeExpiration()) {
			long whenExpiresMs = lState.getExpiresIn();

			if (whenExpiresMs > 0) {
				DateTime now = DatetimeUtils.getCurrentDatetime();
				// The remaining milliseconds become whole seconds before the date is built; 3 days
				// and 5 hours remaining give 3 from daysBetween.
				DateTime expireDate = now.plusSeconds((int) (whenExpiresMs / 1000));
				Days expiresDays = Days.daysBetween(now, expireDate);

				Boolean isSubscriptionMode = lState.getProperty(LicensingConstants.PROPERTY.SYS_SUBSCRIPTION_MODE, false);
				// The warning window is 10 days in subscription mode and 5 otherwise; 4 days left
				// outside subscription mode raises the alarm or refreshes it.
				Days notifyIn = Days.days(isSubscriptionMode ? 10 : 5);

				try {

					if (expiresDays.getDays() <= notifyIn.getDays()) {
						LicenseWillExpireAlarm alarm = new LicenseWillExpireAlarm(brandingResolver, expireDate);

						// Only one alarm is kept: an existing undismissed one gets the new title
						// and description instead of a second alarm.
						if (!alerter.existNotDismissed(LicenseWillExpireAlarm.class)) {
							alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
						} else {
							alerter.updateTitleAndDescriptionNotDismissed(LicenseWillExpireAlarm.class, alarm.getTitle(), alarm.getDescription());
						}
					}

					// Fires once per change of the day count, even outside the warning window:
					// going from 7 to 6 days sends one event.
					if (expiresDays.getDays() != getNotifiedExpiresDays()) {
						setNotifiedExpiresDays(expiresDays.getDays());
						alerter.alarmInfo(EventConstants.SOURCE.LICENSING, new LicenseExpiresDaysChangedEvent(expiresDays.getDays()));
					}
				} catch (EventServiceException e) {
					alerter.error(e);
				}
			} else {
				// The license has expired, so the grace-period end is checked instead.
				long whenGradePeriodEndsInMs = lState.getGracePeriodEndsIn();

				if (whenGradePeriodEndsInMs > 0) {
					DateTime now = DatetimeUtils.getCurrentDatetime();
					DateTime gradePeriodExpireDate = now.plusSeconds((int) (whenGradePeriodEndsInMs / 1000));
					Days gradePeriodExpireDays = Days.daysBetween(now, gradePeriodExpireDate);

					try {

						LicenseExpiredAndGracePeriodActivatedAlarm alarm = new LicenseExpiredAndGracePeriodActivatedAlarm(brandingResolver, gradePeriodExpireDate);

						if (!alerter.existNotDismissed(LicenseExpiredAndGracePeriodActivatedAlarm.class)) {
							alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
						} else {
							alerter.updateTitleAndDescriptionNotDismissed(LicenseExpiredAndGracePeriodActivatedAlarm.class, alarm.getTitle(), alarm.getDescription());
						}

						// Nothing remembers this event, so it repeats on every step while 1 or 0
						// whole days remain.
						if (gradePeriodExpireDays.getDays() <= NOTIFIED_GRACE_PERIOD_EXPIRE_DAYS) {
							alerter.alarmInfo(EventConstants.SOURCE.LICENSING, new LicenseExpiresAndGracePeriodDaysChangedEvent(gradePeriodExpireDays.getDays()));
						}
					} catch (EventServiceException e) {
						alerter.error(e);
					}
				}
			}
		}

		if (lState.hasRelativeMaintenanceEnd()) {
			long whenExpiresMs = lState.getMaintenanceEndsIn();

			if (whenExpiresMs > 0) {
				DateTime now = DatetimeUtils.getCurrentDatetime();
				DateTime expireDate = now.plusSeconds((int) (whenExpiresMs / 1000));
				Days expiresDays = Days.daysBetween(now, expireDate);
				// The first alarm comes at 60 days left, and a single re-raise at 30.
				Days notifyIn1 = Days.days(60);
				Days notifyIn2 = Days.days(30);

				try {
					if (expiresDays.getDays() <= notifyIn1.getDays()) {
						AbstractEvent alarm;
						Class<? extends AbstractEvent> alarmClass;

						if (lState.isPerpetualWithSubscription()) {
							alarmClass = MaintenanceAndSubscriptionWillEndAlarm.class;
							alarm = new MaintenanceAndSubscriptionWillEndAlarm(brandingResolver, expireDate);
						} else {
							alarmClass = MaintenanceWillEndAlarm.class;
							alarm = new MaintenanceWillEndAlarm(brandingResolver, expireDate);
						}

						// The first raise records whether it already fell within 30 days: at 20
						// days it stores true, so there is no re-raise; at 45 it stores false, so
						// it is raised once more at 30 days.
						if (!alerter.existNotDismissed(alarmClass)) {
							alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
							try {
								Boolean regenerated = expiresDays.getDays() <= notifyIn2.getDays();
								settingsService.setValue("system.licensing.lic13.regenerated", regenerated.toString());
							} catch (SettingServiceException e) {
								alerter.error(e);
							}
						} else {

							boolean shouldRegenerate = expiresDays.getDays() <= notifyIn2.getDays() &&
									!settingsService.getBooleanValue("system.licensing.lic13.regenerated", false);

							if (shouldRegenerate) {
								// raise the alarm once more when the 30 day period is reached
								alerter.dismissAlarmsWithName(alarmClass);
								alerter.alarmWarning(EventConstants.SOURCE.LICENSING, alarm);
								
								try {
									settingsService.setValue("system.licensing.lic13.regenerated", Boolean.TRUE.toString());
								} catch (SettingServiceException e) {
									alerter.error(e);
								}

							} else {
								alerter.updateTitleAndDescriptionNotDismissed(alarmClass, alarm.getTitle(), alarm.getDescription());
							}
						}
					}
				} catch (EventServiceException e) {
					alerter.error(e);
				}
			}
		}
	}

	/**
	 * Check limited mode status
	 *
	 * @param isLimitedActive   is limited mode active
	 * @param isInvalidHV       is hv invalid
	 */
	private void checkLimitedMode(boolean isLimitedActive, boolean isInvalidHV) {
		try {
			if (isLimitedActive) {

				// The alarm and the limited-mode event go out once per entry into the mode; the
				// cannot-be-used alarm is chosen when isInvalidHV is set.
				if (!limitedModeActivated) {
					// Send event
					alerter.alarmError(EventConstants.SOURCE.LICENSING,
							isInvalidHV ?
									new LicenseCannotBeUsedAlarm(brandingResolver) :
									new LicenseHasExpiredAlarm(brandingResolver)
					);

					alerter.eventInfo(EventConstants.SOURCE.LICENSING, new LimitedModeEnter());

					alerter.dismissAlarmsWithName(LicenseExpiredAndGracePeriodActivatedAlarm.class);

					// Set only after all three calls succeed; if one throws, the catch below
					// leaves the flag false and the next step retries.
					limitedModeActivated = true;
				}
			} else {
				// Leaving the mode clears the flag and dismisses both alarms on every call, not
				// just at the transition.
				limitedModeActivated = false;
				alerter.dismissAlarmsWithName(LicenseHasExpiredAlarm.class, LicenseCannotBeUsedAlarm.class);
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Check grace period mode status
	 * <p>
	 * If a trial or promo license is active, the previous license is installed back.
	 * Otherwise the grace period alarm is raised.
	 *
	 * @param isGracePeriodActive   is grace period active
	 */
	private void checkGracePeriodMode(boolean isGracePeriodActive) {

		try {
			if (isGracePeriodActive) {
				// if there was previous license then
				// install provided license

				if (!gracePeriodModeActivated) {
					// install previous license

					boolean newLicenseInstalled = false;

					try {
						License activeLicense = licenseService.getActiveLicense();

						// Rolling back to a previous license is attempted only for an active trial
						// or promo license; a null or other active license is only logged.
						if (activeLicense != null && (activeLicense.getType() == LicensingConstants.TYPE.TRIAL || activeLicense.getType() == LicensingConstants.TYPE.PROMO)) {
							ProductLicense productLicense = licenseService.findPreviousLicense();
							if (productLicense != null) {
								doInstallExistingLicense(productLicense, true);
								newLicenseInstalled = true;

								// check for jobs licensing compliance

								licensingService.checkAllJobsLicenseCompliance();
							}
						} else {
							alerter.l7info("services.licensing.cannot.rollback.to.previous", String.valueOf(activeLicense));
						}
					} catch (Throwable t) {
						alerter.error(t);
					}

					// grace period mode should be activated
					// if there is no new license installed

					if (!newLicenseInstalled) {
						long whenGradePeriodExpiresMs = LicensingStateHolder.STATE.get().getGracePeriodEndsIn();

						if (whenGradePeriodExpiresMs > 0) {
							DateTime now = DatetimeUtils.getCurrentDatetime();
							DateTime gradePeriodExpireDate = now.plusSeconds((int) (whenGradePeriodExpiresMs / 1000));

							// Send alarm

							alerter.alarmWarning(EventConstants.SOURCE.LICENSING, new LicenseExpiredAndGracePeriodActivatedAlarm(brandingResolver, gradePeriodExpireDate));

							alerter.dismissAlarmsWithName(LicenseWillExpireAlarm.class);

							gracePeriodModeActivated = true;
						}
					}
				}
			} else {
				// Leaving grace mode clears the flag and dismisses the grace alarm on every call.
				gracePeriodModeActivated = false;
				alerter.dismissAlarmsWithName(LicenseExpiredAndGracePeriodActivatedAlarm.class);
			}

		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Installs existing license
	 * @param productLicense product license
	 * @param skipCheckAllocation is allocation check to be skipped
	 * @throws LicensingServiceException thrown when error occurs
	 */
	private void doInstallExistingLicense(ProductLicense productLicense, boolean skipCheckAllocation) throws LicensingServiceException {
		// Logs the license's identity, then installs it; any failure is wrapped, and
		// checkGracePeriodMode catches it and reports it to the alerter.
		try {
			alerter.l7info("services.licensing.installing.existing",
					LicensingUtils.resolveType(productLicense.getRawType(), productLicense.getProperties()),
					productLicense.getProductVersion(),
					productLicense.getPurpose(),
					productLicense.getVendor(),
					productLicense.getOwnerName(),
					productLicense.getUuid());

			licensingService.installProductLicense(productLicense, skipCheckAllocation, false);
		} catch (Throwable t) {
			throw new LicensingServiceException(t);
		}
	}
}
