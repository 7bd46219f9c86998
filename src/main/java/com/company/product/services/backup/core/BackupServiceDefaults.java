package com.company.product.services.backup.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.event.EventError459;
import com.company.product.services.backup.core.event.EventError460;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryCreateFailedEvent;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryCreatedEvent;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryNotCreatedYetEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates the default backup repository for a new installation.
 *
 * <p>When the master tenant is enabled, a repeating task checks whether automatic creation is still
 * desired, then creates the repository on the local transporter (or imports a repository already
 * present at the target path), waiting while the local transporter is not yet ready.</p>
 *
 * <p>The creation attempt is skipped (see {@link #checkDefaults}) when:</p>
 * <ul>
 *   <li>the repository was already created automatically, or setup was abandoned;</li>
 *   <li>automatic creation is turned off ({@code system.repository.default.create} is not true);</li>
 *   <li>the target path is missing or empty;</li>
 *   <li>the type is AMAZON_EBS;</li>
 *   <li>the local transporter already has at least one repository assigned.</li>
 * </ul>
 *
 * <p>While the local transporter is missing, pending, not OK, outdated or unreachable, the task keeps
 * checking at the wait cadence and warns the admin once the wait lasts {@link #waitAlarmTrigger} seconds.</p>
 *
 * <p>On any other failure it retries every {@link #retryDelay} minute(s) for {@link #maxSetupRetries}
 * attempts, then raises an admin alarm and, for persistent failures, abandons setup.</p>
 */
@Component
public class BackupServiceDefaults implements TenantLifecycleAware {

	@Autowired
	@Qualifier("AlerterBackup")
	private Alerter alerter;

	@Autowired
	private TaskExecutorService taskExecutorService;

	@Autowired
	private UserdataSettingsService userdataSettingsService;

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	private BackupRepositoryService repositoryService;

	@Autowired
	private TransporterService transporterService;

	@Autowired
	private TransporterHostService transporterHostService;

	@Autowired
	private BackupService backupService;

	@Autowired
	private ConfigurationInfoService configurationInfoService;

	/**
	 * What happened with the repository setup attempt.
	 */
	private enum Outcome {
		/**
		 * Repository is created (or an existing one is imported). Nothing more to do.
		 */
		SUCCESS,
		/**
		 * The attempt failed, but it should be retried later.
		 */
		RETRY_LATER,
		/**
		 * Setup is over; stop retrying.
		 */
		GIVE_UP
	}

	/**
	 * Delay between checks while waiting (wait cadence), in seconds.
	 */
	private final int waitDelay = 30;

	/**
	 * After how many seconds of unbroken transporter check failures the admin is warned once.
	 * The check itself continues.
	 */
	private final int waitAlarmTrigger = 240;

	/**
	 * Delay between attempts after a failed setup attempt (retry cadence), in minutes.
	 */
	private final int retryDelay = 1;

	/**
	 * How many times setup is retried before giving up.
	 */
	private final int maxSetupRetries = 3;

	/**
	 * UUID of the repeating task. Non-null marks that repository defaults bootstrapping already started.
	 */
	private volatile String scheduleUuid = null;

	/**
	 * Human-readable (Lang-resolved) name of the repeating task. Used when (re)scheduling it.
	 */
	private volatile String scheduleName = null;

	/**
	 * Counter of already performed setup attempts.
	 */
	private volatile int setupRetries = 0;

	/**
	 * True while the task runs at the retry cadence.
	 */
	private volatile boolean retryCadence = false;

	/**
	 * Reason of the last failed setup attempt (human-readable), kept to describe it in an admin
	 * alarm when retrying stops.
	 */
	private volatile String lastFailureReason = null;

	/**
	 * Result code of the last failed setup attempt, or null for an unexpected error.
	 */
	private volatile REPOSITORY_RESULT lastFailureResult = null;

	/**
	 * True when the last failed attempt targeted an existing repository, so the admin alarm is a
	 * repository-import error rather than a creation error.
	 */
	private volatile boolean lastFailureIsImport = false;

	/**
	 * Epoch time (millis) when the current unbroken transporter wait started, or 0 when no wait is in progress.
	 * Used to decide when {@link #waitAlarmTrigger} elapsed.
	 */
	private volatile long transporterWaitStartedAt = 0L;

	/**
	 * True once the wait alarm has been shown for the current unbroken transporter wait.
	 * It is used to fire the alarm at most once per wait, and to dismiss it when the wait ends.
	 */
	private volatile boolean transporterWaitWarned = false;

	/**
	 * Only the master tenant sets up the default repository. Each enable replaces any earlier task
	 * and resets all attempt state, so a re-enable starts with the full number of attempts and a
	 * fresh wait.
	 */
	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		if (request.isMasterTenant()) {
			// AWS EC2 installs skip setup entirely and leave any earlier task and its state as
			// they are.
			if (configurationInfoService.isAwsEc2Install()) {
				alerter.l7info("services.backup.repo.default.skipping2");
				return;
			}

			if (scheduleUuid != null) {
				try {
					// A failure to remove the earlier task is only logged, so the new task is
					// still queued.
					taskExecutorService.removeTask(scheduleUuid);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}

			// Each enable gets a fresh uuid. The cadence methods compare a tick's captured uuid
			// with scheduleUuid, which lets them ignore ticks from a replaced task.
			String uuid = UUID.randomUUID().toString();
			String name = Lang.get("services.backup.repo.task.defaults.check");
			synchronized (this) {
				scheduleUuid = uuid;
				scheduleName = name;
				setupRetries = 0;
				retryCadence = false;
				lastFailureReason = null;
				lastFailureResult = null;
				lastFailureIsImport = false;
				resetTransporterWait();
			}

			// The task starts at the wait cadence, every 30 seconds.
			taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(),
					Schedule.createPeriodical(uuid, name, ScheduleConstants.EveryType.SECOND, waitDelay, null).beSilent(),
					(TaskClosure) factory -> {
						onTick(uuid);
					});
		}
	}

	private void onTick(String uuid) {
		if (checkDefaults(uuid)) {
			// The task is removed by the uuid it was queued with, so a replaced task still removes
			// itself.
			taskExecutorService.removeTask(uuid);
		}
	}

	/**
	 * @return true if the scheduled task should be removed (waiting is over);
	 *         false is returned only when setup is expected to finish on a later run.
	 */
	private synchronized boolean checkDefaults(String uuid) {
		// checkDefaults is synchronized, so two ticks never run an attempt at the same time or
		// bump setupRetries concurrently.
		if (!uuid.equals(scheduleUuid)) {
			// A tick from a replaced task must not touch the state of the current one.
			return true;
		}

		try {
			// The two permanent stop flags are read first. Once either is set, every later tick
			// ends the task without reading the defaults.
			boolean isAlreadyCreated = settingsService.getBooleanValue("system.repo.autocreated", false);

			if (isAlreadyCreated) {
				alerter.l7info("services.backup.repo.defaults.skip.already");
				return true;
			}

			if (settingsService.getBooleanValue("system.repo.onboard.setup.abandoned", false)) {
				alerter.l7info("services.backup.repo.defaults.skip.abandoned");
				return true;
			}

			// The values come back in key order, and the indices 0 to 9 below rely on that order.
			List<String> defaultValues = settingsService.getValues("system.repository.default.create",
					"system.repository.default.datastorage.type",
					"system.repository.default.path",
					"system.repository.default.use.deduplication",
					"system.repository.default.use.encryption",
					"system.repository.default.compression.level",
					"system.repository.default.type",
					"system.repository.default.username",
					"system.repository.default.password",
					"system.repository.default.advanced.mount.options"
			);

			// Creation is off unless the value parses as true. Deduplication and encryption work
			// the other way: they are on when unset, and off for any set value other than true.
			boolean autoCreate = defaultValues.get(0) != null && Boolean.parseBoolean(defaultValues.get(0));
			// valueOf throws on an unknown name, and the outer catch counts that as a failed
			// attempt. Parsing comes before the autoCreate check, so this happens even when
			// creation is off.
			BackupRepository.DATA_STORAGE_TYPE dataStorageType = defaultValues.get(1) == null ?
					BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS :
					BackupRepository.DATA_STORAGE_TYPE.valueOf(defaultValues.get(1));
			String path = defaultValues.get(2);
			Boolean useDeduplication = defaultValues.get(3) == null || Boolean.parseBoolean(defaultValues.get(3));
			Boolean useEncryption = defaultValues.get(4) == null || Boolean.parseBoolean(defaultValues.get(4));
			Storage.COMPRESSION compression = defaultValues.get(5) == null ?
					Storage.COMPRESSION.FAST :
					Storage.COMPRESSION.valueOf(defaultValues.get(5));
			BackupRepository.TYPE type = defaultValues.get(6) == null ?
					BackupRepository.TYPE.LOCAL :
					BackupRepository.TYPE.valueOf(defaultValues.get(6));
			String username = defaultValues.get(7);
			String password = defaultValues.get(8);
			String advancedMountOptions = defaultValues.get(9);

			if (!autoCreate) {
				alerter.l7info("services.backup.repo.defaults.skip.no.flag");
				return true;
			}

			if (path == null || path.isEmpty()) {
				alerter.l7warn("services.backup.repo.defaults.skip.bad.path");
				return true;
			}

			if (type == BackupRepository.TYPE.AMAZON_EBS) {
				alerter.l7warn("services.backup.repo.defaults.skip.bad.type", type);
				return true;
			}

			TransporterHost transporterHost = transporterService.getLocalTransporter();

			if (transporterHost != null) {
				List<BackupRepository> repos = repositoryService.getAssignedRepositories(transporterHost);

				// A local transporter that already has repositories ends the task for good,
				// without setting system.repo.autocreated.
				if (!repos.isEmpty()) {
					alerter.l7info("services.backup.repo.defaults.skip.local.has.repos");
					return true;
				}
			}

			// Wait until the local transporter is fully configured (settled, OK, not outdated) and
			// actually reachable. The repository cannot be created otherwise ('getTransporterId()' is required).
			if (transporterHost == null || transporterHost.getStateInfo().getChangeStatus().createIsPending()
					|| !transporterHost.getState().isOk() || transporterHost.isOutdated()) {
				String reason = transporterHost == null ? "services.backup.repo.defaults.skip.no.local.transporter"
						: "services.backup.repo.defaults.skip.local.transporter.inaccessible";

				// Waiting is not a failed attempt. It never touches setupRetries, and it returns
				// the task to the 30-second cadence if a retry had switched it.
				warnTransporterIsNotReadyOnce(reason);
				restoreWaitCadence(uuid);
				return false;
			}

			// The alive check runs only after the state checks pass. A failure here is handled as
			// the same wait.
			if (!transporterHostService.checkTransporterAlive(transporterHost)) {
				warnTransporterIsNotReadyOnce("services.backup.repo.defaults.skip.local.transporter.inaccessible");
				restoreWaitCadence(uuid);
				return false;
			}

			// getAbsolutePath resolves a relative path against the working directory of the
			// process.
			File targetDir = new File(path);

			CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
					.setDataStorageType(dataStorageType)
					.setCompression(compression)
					.setDeduplication(useDeduplication)
					.setEncryption(useEncryption);

			request.setTransporterId(transporterHost.getId());
			request.setName(Lang.get("services.backup.repo.defaults.name"));
			request.setDescription(Lang.get("services.backup.repo.defaults.description", BrandingResolver.getApplicationName()));
			request.setPreventModification(false);
			request.setType(type);
			request.setPath(targetDir.getAbsolutePath());
			request.setAutoSize(false);
			request.setUsername(username);
			request.setPassword(password);
			request.setAdvancedMountOptions(advancedMountOptions);
			request.setEnforceExplicitFileSystemSync(false);
			request.setMaintenanceInfo(MaintenanceInfo.createDefault());
			request.setRepositoryType(BackupRepository.REPOSITORY_TYPE.NORMAL);

			alerter.l7info("services.backup.repo.defaults.creating", targetDir.getAbsolutePath());

			Outcome outcome = doCreateOrImport(request, transporterHost.getName());

			// Reaching an attempt ends the transporter wait. A wait alarm already shown is
			// dismissed, and a later wait will warn again.
			resetTransporterWait();

			switch (outcome) {
				case SUCCESS:
					// With this flag set, every later enable stops at the first check.
					settingsService.setValue("system.repo.autocreated", Boolean.TRUE.toString());
					return true;

				// GIVE_UP stops at once, whatever the retry count.
				case GIVE_UP: {
					alarmSetupFailed(request);
					abandonSetup();
					return true;
				}

				case RETRY_LATER:
				default: {
					// The counter is bumped before the comparison. With maxSetupRetries 3, the
					// first three failures retry a minute later and the fourth raises the alarm,
					// so setup gets four attempts in all.
					setupRetries++;

					if (setupRetries > maxSetupRetries) {
						alarmSetupFailed(request);

						// A transient cause only ends the task. Without the abandoned flag, the
						// next enable tries again.
						if (isPersistent(lastFailureResult)) {
							abandonSetup();
						}

						return true;
					}

					alerter.eventError(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryNotCreatedYetEvent(lastFailureReason));

					// Only the first failure changes the cadence; switchToRetryCadence ignores
					// later calls.
					switchToRetryCadence(uuid);

					return false;
				}
			}
		} catch (Throwable t) {
			alerter.error(t);

			// Treat an unexpected failure like a failed attempt so that setup is not retried forever.
			setupRetries++;

			// Unexpected errors share the counter with RETRY_LATER, so both use up the same four
			// attempts. This path keeps the current cadence and never abandons setup.
			if (setupRetries > maxSetupRetries) {
				lastFailureReason = Utils.getDescription(t);
				lastFailureIsImport = false;
				// request is null here, so the alarm is always the creation-failure event.
				alarmSetupFailed(null);
				return true;
			}

			return false;
		}
	}

	/**
	 * Creates a repository at the default path.
	 *
	 * <p>If creation fails because a repository already exists there, this falls back to importing it.
	 * If creation fails for a different reason, the failure is recorded for an admin alarm.</p>
	 *
	 * @return what happened (see {@link Outcome}); the cause of the last failure is kept in
	 *         {@link #lastFailureReason}, {@link #lastFailureResult} and {@link #lastFailureIsImport}.
	 */
	private Outcome doCreateOrImport(CreateBackupRepositoryRequest request, String transporterName) {
		// br stays null when create throws, and removeRecord treats null as nothing to remove.
		BackupRepository br = null;

		try {
			br = backupService.create(request);
			AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);

			attachRequest.setSilent(true);
			backupService.attach(attachRequest);
			alerter.eventInfo(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryCreatedEvent(br));
			return Outcome.SUCCESS;
		} catch (Throwable t) {
			REPOSITORY_RESULT createResult = extractResult(t);

			// Only the result codes meaning the path already holds a repository lead to an import.
			// Every other failure is retried.
			if (!pathAlreadyContainsRepository(createResult)) {
				alerter.error(t);

				removeRecord(br);

				// Without a result code, the exception's own description is used instead of the
				// generic localized text.
				lastFailureReason = createResult == null ? Utils.getDescription(t) :
						describeReason(request, createResult, transporterName);
				lastFailureResult = createResult;
				lastFailureIsImport = false;

				return Outcome.RETRY_LATER;
			}

			// An import is attempted only when no record of the failed create remains. Otherwise
			// the attempt is retried and counted as an import failure, so the alarm names the
			// path.
			if (!removeRecord(br)) {
				lastFailureReason = describeReason(request, null, transporterName);
				lastFailureResult = null;
				lastFailureIsImport = true;

				return Outcome.RETRY_LATER;
			}

			alerter.l7info("services.backup.repo.defaults.exists.importing", request.getPath());

			return doImport(request, transporterName);
		}
	}

	/**
	 * Imports an already existing repository located at the target folder.
	 */
	private Outcome doImport(CreateBackupRepositoryRequest request, String transporterName) {
		BackupRepository br = null;

		try {
			br = backupService.open(request);
			AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest().setBr(br);
			attachRequest.setSilent(true);

			backupService.attach(attachRequest);
			alerter.eventInfo(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryCreatedEvent(br));
			// A successful import still raises a warning alarm carrying the path.
			alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new EventError459(br, request.getPath()));
			return Outcome.SUCCESS;
		} catch (Throwable t) {
			alerter.error(t);

			// Cleanup runs before the outcome is chosen, because a record left behind forces
			// GIVE_UP.
			boolean recordRemoved = removeRecord(br);

			REPOSITORY_RESULT importResult = extractResult(t);

			lastFailureReason = describeReason(request, importResult, transporterName);
			lastFailureResult = importResult;
			lastFailureIsImport = true;

			if (!recordRemoved) {
				// A record that could not be removed ends setup whatever the result code.
				return Outcome.GIVE_UP;
			}

			return isPersistent(importResult) ? Outcome.GIVE_UP : Outcome.RETRY_LATER;
		}
	}

	/**
	 * Raises an admin alarm describing why setup can no longer proceed.
	 */
	private void alarmSetupFailed(CreateBackupRepositoryRequest request) {
		try {
			// request is null only on the unexpected-error path, which always raises the
			// creation-failure event.
			if (request != null && lastFailureIsImport) {
				alerter.alarmError(EventConstants.SOURCE.BACKUP, new EventError460(request.getPath(), lastFailureReason));
			} else {
				alerter.alarmError(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryCreateFailedEvent(lastFailureReason));
			}
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Turns automatic setup off without touching {@code system.repository.default.create}.
	 */
	private void abandonSetup() {
		try {
			settingsService.setValue("system.repo.onboard.setup.abandoned", Boolean.TRUE.toString());
		} catch (Throwable t) {
			alerter.error(t);
		}
	}

	/**
	 * Switches the task to the retry cadence after a failed attempt.
	 *
	 * <p>Ignored when the cadence is already switched or the task has since been replaced.</p>
	 */
	private void switchToRetryCadence(String uuid) {
		// The uuid check drops calls from a replaced task, so an old tick cannot reschedule the
		// current one.
		if (retryCadence || !uuid.equals(scheduleUuid)) {
			return;
		}

		retryCadence = true;

		reschedule(uuid, ScheduleConstants.EveryType.MINUTE, retryDelay);
	}

	/**
	 * Returns the task to the wait cadence while the local transporter is missing, pending, outdated
	 * or unreachable.
	 *
	 * <p>Ignored when the cadence is not switched or the task has since been replaced.</p>
	 */
	private void restoreWaitCadence(String uuid) {
		if (!retryCadence || !uuid.equals(scheduleUuid)) {
			return;
		}

		retryCadence = false;

		reschedule(uuid, ScheduleConstants.EveryType.SECOND, waitDelay);
	}

	/**
	 * (Re)schedules the repeating task with the given cadence.
	 *
	 * <p>Ignored when the task has since been replaced by another call.</p>
	 */
	private void reschedule(String uuid, ScheduleConstants.EveryType everyType, int every) {
		if (!uuid.equals(scheduleUuid)) {
			return;
		}

		// The same name and uuid are reused, so onTick and removeTask still find the task after a
		// cadence change.
		taskExecutorService.queueUnique(scheduleName, BasicAccountInfo.createMasterSystem(),
				Schedule.createPeriodical(uuid, scheduleName, everyType, every, null).beSilent()
						.calculateFromNow(),
				(TaskClosure) factory -> {
					onTick(uuid);
				});
	}

	/**
	 * Records the failed transporter check.
	 *
	 * <ul>
	 *   <li>shows the admin warning once per unbroken wait, after {@link #waitAlarmTrigger} seconds;</li>
	 *   <li>the warning is cleared and re-armed by {@link #resetTransporterWait()}, so a later unbroken
	 *       wait warns again.</li>
	 * </ul>
	 */
	private void warnTransporterIsNotReadyOnce(String reason) {
		if (transporterWaitStartedAt == 0L) {
			// The wait start is set on the first failed check and kept until resetTransporterWait
			// clears it.
			transporterWaitStartedAt = System.currentTimeMillis();
		}

		// 240 seconds is 240000 ms. With checks every 30 seconds, the warning comes at about the
		// ninth failed check, 240 seconds after the first.
		if (!transporterWaitWarned
				&& System.currentTimeMillis() - transporterWaitStartedAt >= waitAlarmTrigger * 1000L) {
			transporterWaitWarned = true;

			// The reason key is resolved only here, when the alarm is actually raised.
			alerter.alarmWarning(EventConstants.SOURCE.BACKUP, new OnboardBackupRepositoryNotCreatedYetEvent(Lang.get(reason)));

			return;
		}
	}

	/**
	 * Ends the current transporter wait: dismisses the wait alarm if it was shown and clears the
	 * wait start time.
	 */
	private void resetTransporterWait() {
		if (transporterWaitWarned) {
			try {
				// A failed dismissal is only logged; the wait state below is cleared anyway.
				alerter.dismissAlarmsWithName(OnboardBackupRepositoryNotCreatedYetEvent.class);
			} catch (Throwable t) {
				alerter.error(t);
			}
		}

		transporterWaitStartedAt = 0L;
		transporterWaitWarned = false;
	}

	/**
	 * Removes the repository record left by a failed attempt.
	 *
	 * @return true if there is no record left for this attempt (removed, or never created),
	 *         false if removal failed.
	 */
	private boolean removeRecord(BackupRepository br) {
		// A repository without an id was never stored, so there is nothing to remove.
		if (br != null && br.getId() != null) {
			try {
				repositoryService.remove(br);
				return true;
			} catch (Throwable t) {
				alerter.error(t);
				return false;
			}
		}

		return true;
	}

	/**
	 * Walks the cause chain and extracts a {@link REPOSITORY_RESULT} from {@link BackupServiceException},
	 * if any. Returns null when no result code was attached (e.g. an unexpected error).
	 */
	static REPOSITORY_RESULT extractResult(Throwable t) {
		Throwable cursor = t;

		while (cursor != null) {
			if (cursor instanceof BackupServiceException) {
				String message = cursor.getMessage();

				if (message != null) {
					try {
						// Only a message that is exactly a constant name after trimming counts.
						// Any other message falls through to the next cause.
						return REPOSITORY_RESULT.valueOf(message.trim());
					} catch (IllegalArgumentException ignore) {
						// not a result code; try the next cause
					}
				}
			}

			cursor = cursor.getCause();
		}

		return null;
	}

	/**
	 * True when the result indicates that the default path already contains a repository.
	 */
	private static boolean pathAlreadyContainsRepository(REPOSITORY_RESULT result) {
		if (result == null) {
			return false;
		}

		switch (result) {
			// METADATA_BACKUP_EXISTS both triggers an import here and counts as transient in
			// isPersistent.
			case REPO_EXIST:
			case REPO_CORRUPTED:
			case REPO_SHIFTED:
			case METADATA_BACKUP_EXISTS:
				return true;

			default:
				return false;
		}
	}

	/**
	 * True when retrying setup without changes won't help anymore.
	 */
	static boolean isPersistent(REPOSITORY_RESULT result) {
		if (result == null) {
			return false; // unexpected error - retry, and give up after maxSetupRetries
		}

		// Only the codes listed below are transient; any other code abandons setup.
		switch (result) {
			case METADATA_BACKUP_EXISTS:
			case TRANSPORTER_UNAVAILABLE:
			case SHARE_UNREACHABLE:
			case REPO_IN_USE:
			case NAS_INSUFFICIENT_RESOURCES:
			case HPE_CONNECTION_UNAVAILABLE:
			case REPO_STORAGE_API_LIMIT:
			case MAINTENANCE_IN_PROGRESS:
			case CALL_STOPPED:
			case CALL_CANNOT_RESUME:
			case PATH_NOT_EXIST:
				return false;

			default:
				return true;
		}
	}

	/**
	 * Human-readable description of the failure, reused from localization, for the admin alarm.
	 *
	 * @param request the repository creation request, providing the repository name and path.
	 * @param result the specific failure code, or null for an unexpected error.
	 * @param transporterName the name of the local transporter.
	 */
	private static String describeReason(CreateBackupRepositoryRequest request, REPOSITORY_RESULT result,
			String transporterName) {
		// Strip a trailing period so the text can be embedded in the alarm description.
		String reason = resolveReasonText(request, result, transporterName);
		// For example, "Path not found." becomes "Path not found". Text without a final period is
		// returned unchanged.
		return reason.endsWith(".") ? reason.substring(0, reason.length() - 1) : reason;
	}

	private static String resolveReasonText(CreateBackupRepositoryRequest request, REPOSITORY_RESULT result,
			String transporterName) {
		if (result == null) {
			// A null result and any unlisted code both fall back to the generic text naming the
			// repository.
			return Lang.get("services.backup.alert.text9", request.getName());
		}

		switch (result) {
			case REPO_EXIST:
				return Lang.get("services.backup.alert.text12", request.getPath());
			case REPO_CORRUPTED:
				return Lang.get("services.backup.alert.text7");
			case REPO_SHIFTED:
				return Lang.get("services.backup.alert.text18");
			case TRANSPORTER_UNAVAILABLE:
				return Lang.get("services.backup.alert.text2", transporterName);
			case REPO_IN_USE:
				return Lang.get("services.backup.alert.text10");
			case NAS_INSUFFICIENT_RESOURCES:
				return Lang.get("services.backup.alert.text17");
			case MAINTENANCE_IN_PROGRESS:
				return Lang.get("services.backup.alert.text11", request.getName());
			case PATH_NOT_EXIST:
				return Lang.get("services.backup.alert.text3", request.getPath());
			case PATH_INSUFFICIENT_PERMISSION:
				return Lang.get("services.backup.alert.text6", transporterName, request.getPath());
			case REPO_NOT_EXIST:
				return Lang.get("services.backup.alert.text8", request.getPath());
			case INCORRECT_ENCRYPTION_PASSWORD:
				return Lang.get("services.backup.alert.text13");
			case REPO_IN_OTHER_TENANT:
				return Lang.get("services.backup.alert.text19");
			default:
				return Lang.get("services.backup.alert.text9", request.getName());
		}
	}
}
