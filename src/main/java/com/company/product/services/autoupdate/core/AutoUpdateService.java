/*
 * Drives the product self-update lifecycle: an online update check, installer download, product
 * upgrade and the follow-up push of updates to remote transporters, plus recovery of that
 * lifecycle after a restart. The start methods either run the download and update operations
 * inline or queue them as tasks that report back through the request's success and failure
 * callbacks. Progress lives in one static AutoUpdateState guarded by STATE_LOCK; updateState
 * persists its state name to settings and loadState rebuilds it, so startup recovery loads before
 * it branches. Remote work targets a deduplicated host list, and install failures are mapped to
 * readable reasons and alarms.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.autoupdate.core.call.ApplyScheduleSettingsRequest;
import com.company.product.services.autoupdate.core.call.StartDownloadInstallerRequest;
import com.company.product.services.autoupdate.core.call.StartFullAutoUpdateRequest;
import com.company.product.services.autoupdate.core.call.StartUpdateProductAndTransportersRequest;
import com.company.product.services.autoupdate.core.call.StartUpdateRemoteTransportersRequest;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.dto.PreCheckAutoUpdateResponse;
import com.company.product.services.autoupdate.core.event.AutoUpdateCancelledEvent;
import com.company.product.services.autoupdate.core.event.AutoUpdateFinishedEvent;
import com.company.product.services.autoupdate.core.event.DatabaseCleanupFailedEvent;
import com.company.product.services.autoupdate.core.event.EventError225;
import com.company.product.services.autoupdate.core.event.EventError226;
import com.company.product.services.autoupdate.core.event.EventError235;
import com.company.product.services.autoupdate.core.event.UpdateProductFailedEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductRescheduledEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductScheduledEvent;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.operation.DownloadInstallerOperation;
import com.company.product.services.autoupdate.core.operation.ReloadUpdateScheduleOperation;
import com.company.product.services.autoupdate.core.operation.UpdateProductOperation;
import com.company.product.services.autoupdate.core.operation.UpdateRemoteTransportersOperation;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.MessageNotificationSettingsResolver;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.updater.ProductUpdater;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.TimeZoneIds;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.file.Files;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AutoUpdateService {
    @Autowired
    @Qualifier("AlerterAutoUpdate")
    private Alerter alerter;

    // Autowire services
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private DownloadInstallerOperation downloadInstallerOperation;
    @Autowired
    private UpdateProductOperation updateProductOperation;
    @Autowired
    private UpdateRemoteTransportersOperation updateRemoteTransportersOperation;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private ReloadUpdateScheduleOperation reloadUpdateScheduleOperation;
    @Autowired
    private AutoUpdateExecutionService autoUpdateExecutionService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    IntegrationLocatorService integrationLocatorService;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private UserdataSettingsService userdataSettingsService;
    @Autowired
    private MessageNotificationSettingsResolver messageNotificationSettingsResolver;
    @Autowired
    private BackupService backupService;
    @Autowired
    private UpdateCheckService updateCheckService;

    /**
     * Created in init and used only by checkOnlineSourceHandshake, so that method depends on the
     * PostConstruct hook having run.
     */
    private CloseableHttpClient httpClient;

    /**
     * Serializes the update check response that checkUpdate stores in the
     * system.product.update.last.check setting.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    /**
     * Static, so every instance of this service shares one in-memory auto-update state; each write
     * to it in this class happens while holding STATE_LOCK, and saveState persists only its state
     * name.
     */
    private static final AutoUpdateState AUTO_UPDATE_STATE = new AutoUpdateState();
    private static final Object STATE_LOCK = new Object();
    /**
     * Set false after a successful check-and-save in checkUpdate and true when that path throws;
     * it is read and written without STATE_LOCK.
     */
    private static boolean checkUpdateByServerFailed = false;

    /**
     * Cached answer of isSupportCurrentOS; null means the platform has not been examined yet.
     */
    private static volatile Boolean osSupported;

    /**
     * Step value, in the SECOND unit, of the run-once schedule that resumeUpdating uses to push
     * remote transporter updates.
     */
    private static final int UPDATE_TRANSPORTERS_DELAY = 15; // in seconds
    // 3min to stop, 0.5s per cycle
    private static final int RETRY_DELAY_WAIT_AUTO_UPDATE_STOP = 500; // ms
    /**
     * 180000 ms divided by the 500 ms retry delay gives stopAll a ceiling of 360 polling rounds.
     */
    private static final int TIMEOUT_WAIT_AUTO_UPDATE_STOP = 3 * 60 * 1000;

    /**
     * Matches the install log text about a non-empty bh-mount folder in any letter case; without
     * DOTALL the wildcard cannot cross a line break, so "Mount point" and the quoted folder name
     * must sit on the same line.
     */
    private static final Pattern MOUNT_FOLDER_NOT_EMPTY = Pattern.compile(
            "Mount point.*\"bh-mount\" (?:directory|folder) of the onboard transporter",
            Pattern.CASE_INSENSITIVE);

    /**
     * Case-insensitive, unlike the plain String.contains checks used for the two disk-space
     * messages below.
     */
    private static final Pattern INSTALLER_NOT_ENOUGH_FREE_SPACE = Pattern.compile("Not enough free space", Pattern.CASE_INSENSITIVE);

    /**
     * Serves both as text searched for in failure reasons and install logs and as the sentinel
     * reason that getFailureReason returns; failToUpdateProduct swaps the sentinel for a localized
     * free-space message and raises EventError235 instead of the generic failure event.
     */
    public static final String NO_SPACE_LEFT_ON_DEVICE = "No space left on device";

    /**
     * Checked case-sensitively in getFailureReason before the install log is read; a hit returns
     * NO_SPACE_LEFT_ON_DEVICE so both disk messages follow the same path afterwards.
     */
    private static final String NO_SPACE_LEFT_ON_DISK = "not enough space on the disk";

    /**
     * Creates the default HTTP client once the bean is built.
     */
    @PostConstruct
    public void init() throws Exception {
        httpClient = HttpClients.createDefault();
    }


    /**
     * Runs at container shutdown. If the product upgrade stage is still in progress, it stores
     * transporter.skip.upgrade.on.start as true in the user data settings; any error is only
     * logged, so shutdown carries on regardless.
     */
    @PreDestroy
    private void destroy() {
        try {
            if (AutoUpdateState.STATE.UPDATING_PRODUCT.equals(AUTO_UPDATE_STATE.getState())) {
                userdataSettingsService.addSetting("transporter.skip.upgrade.on.start",
                        Boolean.TRUE.toString());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Reaches the update server only when no auto-update cycle is in progress, that is when the
     * state is ABSENT; in any other state it returns without touching the stored result. A
     * successful read is saved as JSON and clears the server-failure flag. On any error the stored
     * check is cleared, the flag is set and the error is rethrown wrapped; if clearing the setting
     * itself fails, that error is logged, the flag stays as it was, and the original error is
     * still rethrown.
     */
    @RunAsMasterTenant
    public void checkUpdate() throws AutoUpdateServiceException {
        try {
            // Reads from a snapshot, so STATE_LOCK is not held during the network call below.
            AutoUpdateState.STATE state = getStateCopy().getState();
            if (AutoUpdateState.STATE.ABSENT.equals(state)) // skip if this cycle is in progress
            {
                ProductUpdateCheckResponse updateCheckResponse = updateCheckService.readProductUpdateInfo(false);
                settingsService.setValues("system.product.update.last.check", gson.toJson(updateCheckResponse));
                setCheckUpdateByServerFailed(false);
            }
        } catch (Throwable t) {
            try {
                settingsService.setValue("system.product.update.last.check", null);
                setCheckUpdateByServerFailed(true);
            } catch (SettingServiceException e) {
                alerter.error(e);
            }

            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Chains the download and the product update. In async mode the whole chain runs as one queued
     * task and outcomes reach the caller through request.success or request.failure, while the
     * outer try only covers queuing; in sync mode errors from either step propagate wrapped in
     * AutoUpdateServiceException.
     */
    @RunAsMasterTenant
    public void startFullAutoUpdate(final StartFullAutoUpdateRequest request) throws AutoUpdateServiceException {
        try {
            // Step 1. Download installer.
            // Asynchronous requests continue in the task queue
            if (request.isAsync()) {
                enqueue(
                        "autoupdate.start.full.auto.update.task",
                        (factory) -> {
                            try {
                                // Download & check integrity
                                downloadInstallerOperation.run();
                                // A user stop during the download is seen through the progress
                                // listener held in the shared state; when stopped, the update step
                                // is skipped and nothing is reported from here. A null listener
                                // would throw and end up in request.failure.
                                boolean isStopped = getStateCopy().getProgressListener().isStopped();
                                if (!isStopped) {
                                    // Stop & update
                                    try {
                                        // Success is reported only from the InterruptedException
                                        // branch, which logs the restarting message; if run
                                        // returns normally, neither callback is called from this
                                        // task.
                                        updateProductOperation.run(request.getInitiator());
                                    } catch (InterruptedException ie1) {
                                        request.success();
                                        alerter.l7info("autoupdate.restarting.product");
                                    }

                                } // otherwise do nothing - it's already handled when user has stopped the process
                            } catch (Throwable t1) {
                                request.failure(t1);
                            }
                        });
            } else { // synchronous
                // Download & check integrity
                downloadInstallerOperation.run();
                // Stop & update
                try {
                    // An InterruptedException from the update step is logged as a restart and not
                    // rethrown, so the synchronous call returns normally.
                    updateProductOperation.run(request.getInitiator());
                } catch (InterruptedException ie) {
                    alerter.l7info("autoupdate.restarting.product");
                }

            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Runs only the download-and-verify step, queued or inline; unlike the update paths, the
     * queued form reports success as soon as the download operation returns.
     */
    @RunAsMasterTenant
    public void startDownloadInstaller(final StartDownloadInstallerRequest request) throws AutoUpdateServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "autoupdate.start.download.installer.task",
                        (factory) -> {
                            try {
                                // Download & check integrity
                                downloadInstallerOperation.run();
                                request.success();
                            } catch (Throwable t1) {
                                request.failure(t1);
                            }
                        });
            } else { // synchronous
                // Download & check integrity
                downloadInstallerOperation.run();
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Same update step as the second half of startFullAutoUpdate but without downloading first;
     * callback and exception handling match that method.
     */
    @RunAsMasterTenant
    public void startUpdateProductAndTransporters(final StartUpdateProductAndTransportersRequest request) throws AutoUpdateServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "autoupdate.start.update.product.and.transporters.task",
                        (factory) -> {
                            try {
                                // Stop & update
                                try {
                                    updateProductOperation.run(request.getInitiator());
                                } catch (InterruptedException ie1) {
                                    request.success();
                                    alerter.l7info("autoupdate.restarting.product");
                                }
                            } catch (Throwable t1) {
                                request.failure(t1);
                            }
                        });
            } else {
                try {
                    // Stop & update
                    updateProductOperation.run(request.getInitiator());
                } catch (InterruptedException ie) {
                    alerter.l7info("autoupdate.restarting.product");
                }
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * The deduplicated host list is computed at call time, before queuing, so the task pushes to
     * the hosts known when the request was made. With no hosts the method returns early and
     * neither request callback is invoked.
     */
    @RunAsMasterTenant
    public void startUpdateRemoteTransporters(final StartUpdateRemoteTransportersRequest request) throws AutoUpdateServiceException {
        try {
            final GetAutoUpdateUniqueRemoteTransportersResponse response = getAutoUpdateUniqueRemoteTransporters();
            final Collection<Map.Entry<TransporterHost, String>> uniqueHosts = response.uniqueRemoteTransports;
            if (uniqueHosts.isEmpty()) {
                return;
            }

            if (request.isAsync()) {
                enqueue(
                        "autoupdate.start.update.remote.transporters.task",
                        (factory) -> {
                            try {
                                updateRemoteTransportersOperation.run(uniqueHosts);
                                request.success();
                            } catch (Throwable t1) {
                                request.failure(t1);
                            }
                        });
            } else {
                // Push
                updateRemoteTransportersOperation.run(uniqueHosts);
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Continues a cycle after the product upgrade: marks UPDATE_PRODUCT_SUCCEEDED, discovers
     * onboard transporters, then either closes the last execution at once when there are no remote
     * hosts or queues a one-off task that pushes to them. An AutoUpdateFinishedEvent is raised on
     * both paths even when the bookkeeping fails, and installer cleanup is queued once either path
     * is set up.
     */
    @RunAsMasterTenant
    public void resumeUpdating() throws AutoUpdateServiceException {
        // Set interim state
        updateState(AutoUpdateState.STATE.UPDATE_PRODUCT_SUCCEEDED, null, null);
        // Schedule continue update remote transporters
        String taskName = Lang.get("autoupdate.resume.auto.update.task");
        DateTime now = DatetimeUtils.getCurrentDatetimeInTz(DatetimeUtils.getDefaultTimezone());
        // Built with the SECOND unit, UPDATE_TRANSPORTERS_DELAY (15) and a start one millisecond
        // before now, since Joda's minus(long) subtracts milliseconds, then marked silent and
        // run-once; only the remote-host branch hands it to queueUnique.
        Schedule schedule = Schedule.createPeriodical(
                UUID.randomUUID(),
                taskName,
                ScheduleConstants.EveryType.SECOND,
                UPDATE_TRANSPORTERS_DELAY,
                now.minus(1))
                .beSilent().runOnce();

        // 1. Discover onboard transporters first.
        discoverOnboardTransporters();
        // 2. Update remote transporters at scheduled time
        final GetAutoUpdateUniqueRemoteTransportersResponse response = getAutoUpdateUniqueRemoteTransporters();
        Collection<Map.Entry<TransporterHost, String>> uniqueHosts = response.uniqueRemoteTransports;

        alerter.l7info("autoupdate.update.remote.transporter.hosts", uniqueHosts.size());
        // No remote hosts means the cycle ends here: the last execution is closed as SUCCEEDED at
        // now with zero counts and the state becomes COMPLETED carrying its id; if any of that
        // throws, the finished event still goes out with secondsSpent 0.
        if (uniqueHosts.isEmpty()) {
            int secondsSpent = 0;
            try {
                AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();
                execution = autoUpdateExecutionService.finishExecution(execution, AutoUpdateExecution.STATE.SUCCEEDED, now, null, 0, 0);
                updateState(AutoUpdateState.STATE.COMPLETED, null, null, execution.getId(), 0, 0);
                DateTime started = execution.getStarted();
                DateTime finished = execution.getFinished();
                secondsSpent = Seconds.secondsBetween(started, finished).getSeconds();
            } catch (Throwable t) {
                alerter.error(t);
            } finally {
                alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new AutoUpdateFinishedEvent(secondsSpent, 0, 0));
            }
        } else {
            // Runs later under the master system account. If the state has left
            // UPDATE_PRODUCT_SUCCEEDED by then, the push is skipped but the finished event is
            // still raised from the finally block.
            taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule, factory -> {
                int secondsSpent = 0;
                int transporterTotal = 0;
                int transporterUpdated = 0;
                int transporterSkipped = 0;
                try {
                    // Double check the state wasn't changed in the meantime
                    AutoUpdateState state = getStateCopy();
                    if (AutoUpdateState.STATE.UPDATE_PRODUCT_SUCCEEDED.equals(state.getState())) {
                        // Counts hosts with auto update disabled as skipped, for the event only;
                        // they are still passed to the operation with the rest. For example 5
                        // hosts with 2 disabled give transporterSkipped 2.
                        transporterSkipped = (int) uniqueHosts.stream().filter((entry) -> entry.getKey().isAutoUpdateDisabled()).count();
                        updateRemoteTransportersOperation.run(uniqueHosts);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                } finally {
                    try {
                        // Duration and counters are read back from the last execution after the
                        // operation returns, so they reflect what the operation recorded there; if
                        // reading fails, the event carries zeros for them.
                        AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();
                        DateTime started = execution.getStarted();
                        DateTime finished = execution.getFinished();
                        secondsSpent = Seconds.secondsBetween(started, finished).getSeconds();
                        transporterTotal = execution.getTransporterTotal();
                        transporterUpdated = execution.getTransporterUpdatedCount();
                    } catch (Throwable t) {
                        alerter.error(t);
                    } finally {
                        alerter.eventInfo(
                                EventConstants.SOURCE.AUTO_UPDATE,
                                new AutoUpdateFinishedEvent(secondsSpent, transporterTotal, transporterUpdated, transporterSkipped));
                    }

                }// finally
            });// queue
        }
        // Queued right away, without waiting for the remote push task to run.
        runAsyncCleanup();

    }

    /**
     * Queues one task under the master system account that calls cleanUp on the download operation
     * and then on the update operation; used by resumeUpdating and resetAutoUpdateState.
     */
    private void runAsyncCleanup() {
        String name = Lang.get("autoupdate.resume.auto.update.cleanup.task");
        taskExecutorService.queue(
                name,
                BasicAccountInfo.createMasterSystem(),
                (factory) -> {
                    downloadInstallerOperation.cleanUp();
                    updateProductOperation.cleanUp();
                }
        );
    }

    /**
     * Rebuilds the last run's start as a daily schedule whose day mask holds only that run's
     * weekday, and passes it with the run length in minutes to every registered
     * AutoupdateScheduledOperationManagementIntegration; each one raises its conflict warnings
     * through the callback as auto-update alarms.
     */
    @RunAsMasterTenant
    public void notifySkippedOperations() throws AutoUpdateServiceException {
        // 1. Get the last execution
        AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();
        // Expects a last execution with start and finish times; minutes are truncated, so 125
        // seconds become 2.
        DateTime started = execution.getStarted();
        DateTime finished = execution.getFinished();
        int secondsSpent = Seconds.secondsBetween(started, finished).getSeconds();
        int minutesSpent = secondsSpent / 60;
        // A null stored timezone falls back to the default zone's id.
        String scheduleTimezoneAutoUpdate = getAutoUpdateScheduleTimezone();
        if (null == scheduleTimezoneAutoUpdate) {
            scheduleTimezoneAutoUpdate = DatetimeUtils.getDefaultTimezone().getID();
        }

        // The hour/minute/second constructor of java.sql.Time; seconds of the actual start are
        // dropped.
        Time startTime = new Time(started.getHourOfDay(), started.getMinuteOfHour(), 0);
        // Bit mask of the start day of week
        int on = (int) Math.pow(2, started.getDayOfWeek() - 1);
        Schedule scheduledAutoUpdateStart = Schedule.createDaily(
                null,
                null,
                startTime,
                null,
                scheduleTimezoneAutoUpdate,
                on,
                null
        );
        // 2. Check conflicts for other operations
        Collection<AutoupdateScheduledOperationManagementIntegration> integrations =
                integrationLocatorService.getIntegrations(
                        AutoupdateScheduledOperationManagementIntegration.class).getIntegrations();
        for (AutoupdateScheduledOperationManagementIntegration integration : integrations) {
            integration.handleAutoUpdateConflict(scheduledAutoUpdateStart, minutesSpent,
                    (event) -> alerter.alarmWarning(EventConstants.SOURCE.AUTO_UPDATE, event));
        }
    }

    /**
     * Startup recovery: loads the persisted state, raises the database cleanup alarm when needed,
     * then compares the running product version with system.auto.update.expect.to.version to
     * decide whether to resume, fail, reset or re-arm the schedule. Any error is wrapped in
     * AutoUpdateServiceException.
     */
    @RunAsMasterTenant
    public void handleAutoUpdateStateOnStart() throws AutoUpdateServiceException {
        try {
            loadState();

            // Check cleanup failed or not
            checkDatabaseCleanupState();

            // Read the version of update package which the current state affects
            String value = settingsService.getValue("system.auto.update.expect.to.version");
            ProductVersion productVersion = VersionService.getProductVersion();
            // Switches on the state just loaded; without loadState first the switch would see the
            // in-memory state rather than the persisted one.
            switch (AUTO_UPDATE_STATE.getState()) {
                case UPDATING_PRODUCT: // crash at first stage
                    // Upgrade succeeded then resume
                    // Compare the current version with the expected version.
                    // If the current version is EQUAL or GREATER than (after upgrading the installation) then resume the process.
                    if (VersionComparator.compare(productVersion.getVersion(), value) >= 0) {
                        resumeUpdating();
                        break;
                    }
                    failToUpdateProduct(Lang.get("autoupdate.update.product.not.match.expected.version.failure", value), true);
                    // Must follow failToUpdateProduct, whose updateState call resets the updating
                    // sub-state to NONE; in the reverse order this marker would be lost.
                    setUpdatingState(AutoUpdateState.UPDATING_STATE.EXECUTE_UPDATER_SCRIPT_SUCCESS);
                    break;
                // A download cut off by the restart is reported as DOWNLOAD_FAILED with a
                // service-stopped reason.
                case DOWNLOADING:
                    updateState(
                            AutoUpdateState.STATE.DOWNLOAD_FAILED,
                            Lang.get("autoupdate.update.product.service.was.stopped.unexpectedly.failure"),
                            null);
                    break;
                // An interrupted remote push is closed as COMPLETED, still carrying the
                // service-stopped reason.
                case UPDATING_REMOTE_TRANSPORTERS:
                    updateState(
                            AutoUpdateState.STATE.COMPLETED,
                            Lang.get("autoupdate.update.product.service.was.stopped.unexpectedly.failure"),
                            null);
                    break;
                case DOWNLOAD_SUCCEEDED:
                case DOWNLOAD_FAILED:
                case UPDATE_PRODUCT_FAILED:
                    // Reset if product already upgraded to or above the expected version
                    if (value != null) {
                        if (VersionComparator.compare(productVersion.getVersion(), value) >= 0) {
                            resetAutoUpdateState();
                        }
                    }
                    break;
                case UPDATE_SCHEDULED:
                    // Reset if product already upgraded to or above the expected version.
                    if (VersionComparator.compare(productVersion.getVersion(), value) >= 0) {
                        resetAutoUpdateState();
                        break;
                    }
                    DateTime startDate = getAutoUpdateScheduleStartDate();
                    String timezoneStr = getAutoUpdateScheduleTimezone();
                    // A start already past at boot means the window was missed: a new execution is
                    // created first so failToUpdateProduct has a last execution to close as
                    // FAILED, and no install log is dumped. A future start re-registers the
                    // schedule. If either the stored start or timezone is missing, neither happens
                    // and the state stays UPDATE_SCHEDULED.
                    if (startDate != null && timezoneStr != null) {
                        DateTimeZone timezone = DatetimeUtils.toDateTimeZone(timezoneStr);
                        DateTime effectiveDate = DatetimeUtils.changeTimezone(startDate, timezone);
                        DateTime now = new DateTime().withZone(timezone);
                        // Effective date is passed when booting
                        if (effectiveDate.isBefore(now)) {
                            // Create a failed execution
                            autoUpdateExecutionService.createExecution();
                            failToUpdateProduct(
                                    Lang.get(
                                            "autoupdate.update.product.schedule.was.missed",
                                            RenderingUtils.prettyDate(effectiveDate, LocaleUtils.getTimestampFormat9())),
                                    false);
                        } else {
                            reloadUpdateScheduleOperation.run();
                        }
                    }
                    break;
                case COMPLETED:
                    // Reset only if the version is above.
                    if (VersionComparator.compare(productVersion.getVersion(), value) > 0) {
                        resetAutoUpdateState();
                    }
                    break;
                default:
                    // do nothing
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Raises the cleanup alarm on each startup where ProductUpdater reports the database cleanup
     * as failed.
     */
    private void checkDatabaseCleanupState() {
        boolean cleanupFailed = ProductUpdater.isCleanupDatabaseFailed();
        if (cleanupFailed) {
            alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new DatabaseCleanupFailedEvent());
        }
    }

    /**
     * Returns to ABSENT, clears the stored and registered schedules, then queues cleanup; used
     * when dismissing terminal states and when the running version already satisfies the pending
     * update.
     */
    private void resetAutoUpdateState() throws AutoUpdateServiceException {
        try {
            updateState(AutoUpdateState.STATE.ABSENT, null, null);
            clearAutoUpdateSchedule();

            // Clean up in the background
            runAsyncCleanup();
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Nulls the three schedule settings in one setValues call, then removes the registered
     * schedules, so getAutoUpdateScheduleStartDate returns null afterwards.
     */
    @RunAsMasterTenant
    public void clearAutoUpdateSchedule() throws AutoUpdateServiceException {
        try {
            settingsService.setValues(
                    "system.auto.update.schedule.datetime", null,
                    "system.auto.update.schedule.timezone", null,
                    "system.auto.update.schedule.initiated.user.email", null
            );

            reloadUpdateScheduleOperation.removeSchedules();
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Copies the initiator's email into system.auto.update.initiated.user.email. Scheduled runs
     * take the email stored when the schedule was applied; manual and automatic ones take the
     * given user's, and a null user gives null. trimToNull stores blank or whitespace-only values
     * as null.
     */
    @RunAsMasterTenant
    public void persistUpdateInitiatorEmail(
            AbstractRequest.INITIATOR initiator,
            User initiatedUser) throws AutoUpdateServiceException {
        try {
            String email;
            if (AbstractRequest.INITIATOR.SCHEDULE.equals(initiator)) {
                email = settingsService.getValue("system.auto.update.schedule.initiated.user.email");
            } else { // both manual & auto update
                email = initiatedUser == null ? null : initiatedUser.getEmail();
            }
            settingsService.setValue("system.auto.update.initiated.user.email", StringUtils.trimToNull(email));
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    @RunAsMasterTenant
    public void clearUpdateInitiatorEmail() throws AutoUpdateServiceException {
        try {
            settingsService.setValue("system.auto.update.initiated.user.email", null);
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Stores the schedule settings, lets reloadUpdateScheduleOperation compute the effective
     * start, moves the state to UPDATE_SCHEDULED and raises a scheduled or rescheduled event. The
     * request's initiated user and notify-users value are both dereferenced, so they must be
     * non-null.
     */
    @RunAsMasterTenant
    public void applyScheduleSettings(final ApplyScheduleSettingsRequest request) throws AutoUpdateServiceException {
        try {
            // Remember the value used for sending events (scheduled or rescheduled event)
            boolean existingSchedule = reloadUpdateScheduleOperation.isExistingSchedule();
            settingsService.setValues(
                    "system.auto.update.schedule.datetime", request.getStart(),
                    "system.auto.update.schedule.timezone", request.getTimezone(),
                    "system.auto.update.schedule.initiated.user.email", request.getInitiatedUser().getEmail(),
                    "system.auto.update.scheduled.notify.users", request.getNotifyUsers().toString()
            );

            // Here, start date will be the effective one
            DateTime start = reloadUpdateScheduleOperation.run();

            updateState(AutoUpdateState.STATE.UPDATE_SCHEDULED, null, null);

            // Event
            if (existingSchedule) {
                alerter.eventInfo(
                        EventConstants.SOURCE.AUTO_UPDATE,
                        new UpdateProductRescheduledEvent(request.getInitiatedUser(), start));
            } else {
                alerter.eventInfo(
                        EventConstants.SOURCE.AUTO_UPDATE,
                        new UpdateProductScheduledEvent(request.getInitiatedUser(), start));
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Parses the stored minute-precision text with a US-locale yyyy-MM-dd HH:mm pattern;
     * SimpleDateFormat applies the JVM default time zone, and handleAutoUpdateStateOnStart then
     * passes the result through DatetimeUtils.changeTimezone with the stored zone. A new formatter
     * per call is needed as SimpleDateFormat is not thread-safe. A missing setting gives null and
     * parse errors are wrapped.
     */
    public DateTime getAutoUpdateScheduleStartDate() throws AutoUpdateServiceException {
        try {
            String startDate = settingsService.getValue("system.auto.update.schedule.datetime");
            if (startDate == null) {
                return null;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            return new DateTime(sdf.parse(startDate));
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Normalizes the stored zone id through TimeZoneIds; callers treat a null result as no
     * schedule timezone.
     */
    public String getAutoUpdateScheduleTimezone() throws AutoUpdateServiceException {
        try {
            return TimeZoneIds.normalize(settingsService.getValue("system.auto.update.schedule.timezone"));
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Sends a GET to the product's update check URL only to prove the TLS handshake works: any
     * response, whatever its status, returns true, an SSLHandshakeException returns false after an
     * info log, and other failures are wrapped. reset in the finally block releases the request's
     * connection.
     */
    @RunAsMasterTenant
    public boolean checkOnlineSourceHandshake() throws AutoUpdateServiceException {
        String updateCheckUrl = VersionService.getProductVersion().getUpdateCheckUrl();
        HttpGet httpGet = null;
        try {
            httpGet = new HttpGet(updateCheckUrl);
            httpClient.execute(httpGet);
            return true;
        } catch (SSLHandshakeException sslEx) {
            alerter.info(sslEx);
            return false;
        } catch (Exception e) {
            throw new AutoUpdateServiceException(e);
        } finally {
            if (httpGet != null) {
                httpGet.reset();
            }
        }
    }

    /**
     * Lists the remote hosts the update will not reach, with a localized reason at the same index
     * in a parallel list, plus the count of unique remote hosts and whether IO filter daemons were
     * left out. Each host is added at most once: inaccessible first, then auto update disabled,
     * then, for generic hosts only, missing command support, FreeBSD or an empty password.
     * Accessible, enabled non-generic hosts are never listed.
     */
    @RunAsMasterTenant
    public PreCheckAutoUpdateResponse preCheckAutoUpdate() throws AutoUpdateServiceException {
        // No need to skip local transporter, as it wont even appear in the remote transporters result
        int total = 0;
        boolean hasIoFiler;
        List<TransporterHost> result;
        List<String> reason;
        try {
            GetAutoUpdateUniqueRemoteTransportersResponse response = getAutoUpdateUniqueRemoteTransporters();
            Collection<Map.Entry<TransporterHost, String>> transporterHosts = response.uniqueRemoteTransports;
            hasIoFiler = response.hasIoFilter;
            total = transporterHosts.size();
            result = new ArrayList<>();
            reason = new ArrayList<>();
            for (Map.Entry<TransporterHost, String> pair : transporterHosts) {
                TransporterHost th = pair.getKey();
                if (!th.isAccessible()) {
                    result.add(th);
                    reason.add(Lang.get("autoupdate.update.remote.transporter.inaccessible"));
                } else if (th.isAutoUpdateDisabled()) {
                    result.add(th);
                    reason.add(Lang.get("autoupdate.update.remote.transporter.not.supported", th.getName()));
                } else {
                    // generic transporter
                    if (TransporterHost.TYPE.GENERIC.equals(th.getType())) {
                        // for generic transporters, we need to check if they support executing a remote command
                        if (th.isLinuxTransporter()) {

                            // if not supported, then it will not be included into auto-update
                            if (!th.getRuntimeInfo().isExecuteCommandSupport() || th.getRuntimeInfo().isFreeBsd()) {
                                result.add(th);
                                reason.add(Lang.get("autoupdate.update.remote.transporter.not.supported", th.getName()));
                                continue;
                            }

                            // if supported but password is empty then it will not be included into auto-update
                            if (StringUtils.isEmpty(th.getRuntimeInfo().getPassword())) {
                                result.add(th);
                                reason.add(Lang.get("autoupdate.update.remote.transporter.cannot.updated.missing.master.password", th.getName()));

                            }

                            // if supported and with password it will be included into auto-update
                        } else {
                            // other generic transporters need their password to be set
                            if (StringUtils.isEmpty(th.getRuntimeInfo().getPassword())) {
                                result.add(th);
                                reason.add(Lang.get("autoupdate.update.remote.transporter.cannot.updated.missing.master.password", th.getName()));
                            }
                        }
                    }
                }
            }

        } catch (Throwable e) {
            throw new AutoUpdateServiceException(e);
        }

        return new PreCheckAutoUpdateResponse()
                .setWontUpdateList(result)
                .setTotal(total)
                .setReasonList(reason)
                .setHasIoFilter(hasIoFiler);
    }

    /**
     * Asks a running download to stop through its progress listener, then polls the state every
     * 500 ms until it is no longer running or the round limit is reached. On stop it raises a
     * cancelled event naming the logged-in user; on timeout the exception thrown below is caught
     * by this method and only logged, so callers always return normally.
     */
    @RunAsMasterTenant
    public void stopAll() {
        int counter;
        int maxCounterValue;
        boolean isRunning;
        synchronized (STATE_LOCK) {
            ProgressListener progressListener = AUTO_UPDATE_STATE.getProgressListener();
            if (progressListener != null) // download in progress
            {
                progressListener.stop();
            }

            counter = 0;
            maxCounterValue = TIMEOUT_WAIT_AUTO_UPDATE_STOP / RETRY_DELAY_WAIT_AUTO_UPDATE_STOP;

            isRunning = true;
        }

        try {
            // Wait till process is stopped
            while (isRunning) {
                isRunning = getStateCopy().getState().isRunning();

                if (isRunning) {
                    Thread.sleep(RETRY_DELAY_WAIT_AUTO_UPDATE_STOP);
                }

                // counter is compared before incrementing, so the round with counter 360 breaks:
                // 361 state checks, each followed by a 500 ms sleep while still running, roughly
                // 180 seconds in all.
                if ((counter++) == maxCounterValue) { // 3min
                    break;
                }
            }

            if (!isRunning) {
                User user = authenticationService.getLoggedUser();
                alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new AutoUpdateCancelledEvent(user));
            } else {
                throw new AutoUpdateServiceException(Lang.get("autoupdate.cannot.stop.product.updating.operation"));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Only terminal states are cleared; resetAutoUpdateState runs inside STATE_LOCK, and since
     * Java monitors are reentrant its updateState call can take the same lock.
     */
    @RunAsMasterTenant
    public void dismissState() throws AutoUpdateServiceException {
        synchronized (STATE_LOCK) {
            if (AUTO_UPDATE_STATE.getState().isTerminal()) {
                resetAutoUpdateState();
            }
        }
    }

    /**
     * Returns the shared instance itself, not a copy; the lock only covers reading the reference.
     * getStateCopy gives a snapshot instead.
     */
    @RunAsMasterTenant
    public AutoUpdateState getState() {
        synchronized (STATE_LOCK) {
            return AUTO_UPDATE_STATE;
        }
    }

    /**
     * Restores the state name from system.auto.update.state, ABSENT when unset; valueOf throws for
     * an unknown name, which is wrapped. The other fields are not stored with the name, so they
     * are rebuilt from the last execution: the failure reason for UPDATE_PRODUCT_FAILED, where a
     * missing execution gives null, and id and transporter counts for COMPLETED, which needs an
     * execution to exist.
     */
    @RunAsMasterTenant
    public void loadState() throws AutoUpdateServiceException {
        try {
            synchronized (STATE_LOCK) {
                String value = settingsService.getValue("system.auto.update.state");
                AUTO_UPDATE_STATE.setState(value == null ? AutoUpdateState.STATE.ABSENT : AutoUpdateState.STATE.valueOf(value));

                if (AutoUpdateState.STATE.UPDATE_PRODUCT_FAILED.equals(AUTO_UPDATE_STATE.getState())) {
                    // Set failure remark
                    // (May be absent)
                    AutoUpdateExecution lastExecution = autoUpdateExecutionService.getLastExecution();
                    AUTO_UPDATE_STATE.setFailureReason(lastExecution != null ? lastExecution.getFailureReason() : null);
                } else if (AutoUpdateState.STATE.COMPLETED.equals(AUTO_UPDATE_STATE.getState())) {
                    // Set the success remark
                    AutoUpdateExecution lastExecution = autoUpdateExecutionService.getLastExecution();
                    AUTO_UPDATE_STATE.setExecutionId(lastExecution.getId())
                            .setTransporterUpdatedCount(lastExecution.getTransporterUpdatedCount())
                            .setTransporterTotal(lastExecution.getTransporterTotal());
                }
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Persists only the state name; loadState rebuilds the other fields it handles from the last
     * execution.
     */
    @RunAsMasterTenant
    public void saveState() throws AutoUpdateServiceException {
        try {
            synchronized (STATE_LOCK) {
                String value = AUTO_UPDATE_STATE.getState().toString();
                settingsService.setValue("system.auto.update.state", value);
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Copies under the lock, so the caller gets a snapshot taken while no update can run.
     */
    public AutoUpdateState getStateCopy() {
        synchronized (STATE_LOCK) {
            return new AutoUpdateState(AUTO_UPDATE_STATE);
        }
    }

    /**
     * Replaces every field of the shared state at once: the updating sub-state is forced to NONE
     * and the manual-update flag to false, and any argument left null clears its field. It then
     * saves the state name; a save failure is only logged, so the in-memory state can differ from
     * settings until the next successful save.
     */
    public void updateState(
            AutoUpdateState.STATE state,
            @N String failureReason,
            @N ProgressListener progressListener,
            @N Long executionId,
            @N Integer transporterUpdatedCount,
            @N Integer transporterTotal) {

        synchronized (STATE_LOCK) {
            AUTO_UPDATE_STATE
                    .setState(state)
                    .setUpdatingState(AutoUpdateState.UPDATING_STATE.NONE)
                    .setFailureReason(failureReason)
                    .setProgressListener(progressListener)
                    .setExecutionId(executionId)
                    .setTransporterUpdatedCount(transporterUpdatedCount)
                    .setTransporterTotal(transporterTotal)
                    .setManualUpdateRequired(false); // reset this flag on every state update
            try {
                saveState();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    public void updateState(
            AutoUpdateState.STATE state,
            @N String failureReason,
            @N ProgressListener progressListener) {
        updateState(state, failureReason, progressListener, null, null, null);
    }

    /**
     * updateState resets the manual-update flag, so it is set again afterwards; holding STATE_LOCK
     * across both calls means no reader sees DOWNLOAD_FAILED without the flag.
     */
    public void failDownloadManualUpdateRequired(String failureReason, @N ProgressListener progressListener) {
        synchronized (STATE_LOCK) {
            updateState(AutoUpdateState.STATE.DOWNLOAD_FAILED, failureReason, progressListener);
            AUTO_UPDATE_STATE.setManualUpdateRequired(true);
        }
    }

    /**
     * Changes only the sub-state and does not persist it; the next updateState call resets it to
     * NONE.
     */
    public void setUpdatingState(AutoUpdateState.UPDATING_STATE state) {
        synchronized (STATE_LOCK) {
            AUTO_UPDATE_STATE.setUpdatingState(state);
        }
    }

    /**
     * Records a product update failure: optionally dumps the install log, refines the reason, sets
     * UPDATE_PRODUCT_FAILED with no progress listener, closes the last execution as FAILED and
     * raises an alarm. For example a reason containing "not enough space on the disk" becomes
     * NO_SPACE_LEFT_ON_DEVICE, so the stored reason is the localized free-space message and
     * EventError235 is raised instead of UpdateProductFailedEvent.
     */
    public void failToUpdateProduct(String failureReason, boolean isDumpLog) {
        // dump install log and read failure reason from install log file
        if (isDumpLog) {
            // Runs before getFailureReason, which reads logs/0/install-dump.log.
            updateProductOperation.dumpLog();
        }
        alerter.info(failureReason);
        failureReason = getFailureReason(failureReason);
        alerter.info(failureReason);
        String reason = failureReason;
        if (failureReason.contains(NO_SPACE_LEFT_ON_DEVICE)) {
            reason = Lang.get("autoupdate.not.enough.free.space", 7.0);
        }
        updateState(AutoUpdateState.STATE.UPDATE_PRODUCT_FAILED, reason, null);
        // Stays 0 when there is no last execution or closing it fails; the alarm below is raised
        // either way.
        int secondsSpent = 0;
        try {
            AutoUpdateExecution execution = autoUpdateExecutionService.getLastExecution();
            // May be null
            if (execution != null) {
                execution = autoUpdateExecutionService.finishExecution(
                        execution,
                        AutoUpdateExecution.STATE.FAILED,
                        null,
                        reason,
                        null,
                        null
                );
                DateTime started = execution.getStarted();
                DateTime finished = execution.getFinished();
                secondsSpent = Seconds.secondsBetween(started, finished).getSeconds();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }


        // If out of disk space then customize the event
        if (failureReason.contains(NO_SPACE_LEFT_ON_DEVICE)) {
            alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError235());
        } else {
            alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new UpdateProductFailedEvent(failureReason,  secondsSpent));
        }
    }

    /**
     * The disk message short-circuits before any file access. Otherwise the install dump, resolved
     * against the working directory, is scanned; a missing or unreadable file returns the reason
     * unchanged. The bytes are decoded with the platform default charset.
     */
    public String getFailureReason(String currentFailureReason) {
        if (currentFailureReason.contains(NO_SPACE_LEFT_ON_DISK)) {
            return NO_SPACE_LEFT_ON_DEVICE;
        }
        try {
            File dumpFile = new File("logs/0/install-dump.log");
            if (!dumpFile.exists()) {
                return currentFailureReason;
            }
            String content = new String(Files.readAllBytes(dumpFile.toPath()));
            return resolveFailureReasonFromInstallLog(currentFailureReason, content);
        } catch (Throwable e) {
            return currentFailureReason;
        }
    }

    /**
     * Resolves a richer failure reason from install-dump.log content.
     * <br>
     * Checks for known failure patterns in order:
     * <br>1. Mount point folder not empty - requires removing content from bh-mount
     * <br>2. Insufficient disk space - either "No space left on device"
     * or "Not enough free space"
     * <br>Falls back to the original failure reason if no pattern matches.
     * @param currentFailureReason the current failure reason
     * @param installLogContent the content of install-dump.log
     * @return the resolved failure reason, or the original if no match
     */
    static String resolveFailureReasonFromInstallLog(String currentFailureReason, String installLogContent) {
        String content = installLogContent;
        if (MOUNT_FOLDER_NOT_EMPTY.matcher(content).find()) {
            return Lang.get("autoupdate.update.product.mount.folder.not.empty.failure");
        }
        // Either disk message collapses to the same sentinel, and the mount check above wins when
        // both appear in the log.
        if (content.contains(NO_SPACE_LEFT_ON_DEVICE)
                || INSTALLER_NOT_ENOUGH_FREE_SPACE.matcher(content).find()) {
            return NO_SPACE_LEFT_ON_DEVICE;
        }
        return currentFailureReason;
    }

    public boolean isCheckUpdateByServerFailed() {
        return checkUpdateByServerFailed;
    }

    public void setCheckUpdateByServerFailed(boolean checkUpdateByServerFailed) {
        AutoUpdateService.checkUpdateByServerFailed = checkUpdateByServerFailed;
    }

    /**
     * Windows is accepted; among Unix systems FreeBSD is rejected and the detected local host type
     * decides the rest, with only UBUNTU and GENERIC_LINUX accepted; anything else is unsupported.
     * The answer is computed on the first call and then served from osSupported.
     */
    public boolean isSupportCurrentOS() {
        // Only support Windows, Ubuntu and generic Linux.
        if (osSupported == null) {
            if (OsUtils.isWindows()) {
                osSupported = true;
            } else if (OsUtils.isUnix()) {
                if (OsUtils.isFreeBSD()) {
                    osSupported = false;
                } else {
                    OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();
                    switch (localHostType) {
                        case UBUNTU:
                        case GENERIC_LINUX:
                            osSupported = true;
                            break;
                        default:
                            osSupported = false;
                    }
                }
            } else {
                osSupported = false;
            }

        }

        return osSupported;
    }

    /**
     * Builds a comma-separated recipient list. In multi-tenancy mode it holds at most one address,
     * the schedule initiator or else the update initiator; otherwise it holds every admin of the
     * current tenant with a non-blank email. When nothing is found, the trimmed default
     * notification recipients are used, or null.
     */
    public String getUserNotificationEmails() throws AutoUpdateServiceException {
        try {
            List<String> result = new ArrayList<>();

            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                // Collect scheduled user email
                String userEmail = settingsService.getValue("system.auto.update.schedule.initiated.user.email");
                if (StringUtils.isBlank(userEmail)) { // fall back to the update initiator
                    userEmail = settingsService.getValue("system.auto.update.initiated.user.email");
                }
                if (userEmail != null && StringUtils.isNotEmpty(userEmail.trim())) {
                    result.add(userEmail.trim());
                }
            } else {
                String tid = MultitenancyInfoService.getTenantIdentifier();
                List<User> userList = authenticationService.collectLocalUsers(tid);
                for (User user : userList) {
                    String userEmail = user.getEmail();
                    if (user.isAdminUser() && userEmail != null && StringUtils.isNotEmpty(userEmail.trim())) {
                        result.add(userEmail.trim());
                    }
                }
            }

            String defaultEmails = messageNotificationSettingsResolver.getRecipientsAddress();
            String emails = result.isEmpty()
                    ? (defaultEmails != null && StringUtils.isNotEmpty(defaultEmails.trim()) ? defaultEmails.trim() : null)
                    : String.join(",", result);
            alerter.l7info("autoupdate.user.notification.email.list", emails);
            return emails;
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Comma-separated emails of everyone to notify about a scheduled update: only the schedule
     * initiator in multi-tenancy mode, otherwise every user with a non-blank email across the
     * enabled local tenants. Emails are not deduplicated, so one found in two tenants appears
     * twice; an empty result gives null with no default fallback.
     */
    public String getAllUserNotificationEmails() throws AutoUpdateServiceException {
        try {
            List<String> result = new ArrayList<>();

            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                // Collect scheduled user email
                String userEmail = settingsService.getValue("system.auto.update.schedule.initiated.user.email");
                if (userEmail != null && StringUtils.isNotEmpty(userEmail.trim())) {
                    result.add(userEmail.trim());
                }
            } else {
                Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenants();
                for (String tid : enabledTenants.keySet()) {
                    List<User> userList = authenticationService.collectLocalUsers(tid);
                    for (User user : userList) {
                        String userEmail = user.getEmail();
                        if (userEmail != null && StringUtils.isNotEmpty(userEmail.trim())) {
                            result.add(userEmail.trim());
                        }
                    }
                }
            }

            String emails = result.isEmpty() ? null : String.join(",", result);
            alerter.l7info("autoupdate.update.product.scheduled.notify.users.email.list", emails);
            return emails;
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Covers the product stage and the remote push: UPDATING_PRODUCT, UPDATE_PRODUCT_SUCCEEDED and
     * UPDATING_REMOTE_TRANSPORTERS; DOWNLOADING does not count.
     */
    public boolean isAutoUpdateRunning() {
        synchronized (STATE_LOCK) {
            AutoUpdateState.STATE value = AUTO_UPDATE_STATE.getState();
            return AutoUpdateState.STATE.UPDATING_PRODUCT.equals(value) || AutoUpdateState.STATE.UPDATE_PRODUCT_SUCCEEDED.equals(value) ||
                    AutoUpdateState.STATE.UPDATING_REMOTE_TRANSPORTERS.equals(value);
        }
    }

    /**
     * For each enabled tenant including master, runs as that tenant and raises EventError225 per
     * transporter still deploying and EventError226 per repository still being created. The catch
     * sits outside the loop, so an error in one tenant skips the remaining tenants and is only
     * logged.
     */
    public void checkNewObjectsBlockedByAutoUpdate() {
        try {
            Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
            for (String tid : enabledTenants.keySet()) {
                if (!MultitenancyInfoService.isEnabled(tid)) {
                    continue;
                }

                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        Collection<TransporterHost> hosts = transporterService.getDeployingTransporters();
                        for (TransporterHost th : hosts) {
                            alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError225(th));
                        }

                        List<BackupRepository> brList = backupService.getCreatingRepositories();
                        for (BackupRepository br : brList) {
                            alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError226(br));
                        }

                        return null;
                    }
                }.runAs(tid);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    // ***********************************************************************************************************
    // Private methods
    // ***********************************************************************************************************

    private GetAutoUpdateUniqueRemoteTransportersResponse getAutoUpdateUniqueRemoteTransporters() throws AutoUpdateServiceException {
        /*
         * Some transporters can be member of several tenants (shared transporter).
         * For auto update, keep 1 occurrence only.
         */
        try {
            // Filters run in this order: just-changed hosts, local hosts, IO filter daemons, which
            // set hasIoFilter, repeated source keys, then repeated installation keys. The first
            // entry seen for a key wins, so the tenant order from getAllTransporters decides which
            // pair is kept.
            Collection<Map.Entry<TransporterHost, String>> results = new ArrayList<>();

            boolean hasIoFilter = false;

            Collection<Map.Entry<TransporterHost, String>> pairList = getAllTransporters();
            Set<List<String>> installations = new HashSet<>();
            Set<String> transporterSources = new HashSet<>();
            // Decides how strict the installation key is; see getAutoUpdateInstallationKey.
            boolean duplicateUuidAllowed = Boolean.TRUE.equals(
                    settingsService.getBooleanValue("system.transporter.allow.duplicate.uuid", false));
            for (Map.Entry<TransporterHost, String> entry : pairList) {
                TransporterHost th = entry.getKey();
                String tid = entry.getValue();

                // Ignore just changed transporters
                if ((th.getStateInfo().getChangeStatus().hasChanges())) {
                    continue;
                }

                // Local transporters are not meant for auto update
                if (isLocal(th)) {
                    continue;
                }

                // Exclude VmwareIoFilterDaemon
                if (th.getType().equals(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON)) {
                    hasIoFilter = true; // used to warn user about this exclusion
                    continue;
                }

                // Ignore duplicated transporters
                String masterVid = th.getMasterTenantVid();
                // A master vid gives "0:" plus that vid, so the same master-linked host seen under
                // two tenants collides on its second sighting. Otherwise the key is tenant id plus
                // the host's vid, which differs per tenant; a host without an id gets no key and
                // skips this check.
                String source = StringUtils.isNotBlank(masterVid) ?
                        "0" + ":" + masterVid :
                        th.getId() == null ? null : tid + ":" + InventoryTypeService.toVid(th);
                if (source != null && !transporterSources.add(source)) {
                    continue;
                }

                // With duplicates disallowed the key is the UUID alone, so two entries with the
                // same UUID collapse even across tenants; a null key skips this check.
                List<String> installation = getAutoUpdateInstallationKey(th, tid, duplicateUuidAllowed);
                if (installation != null
                        && !installations.add(installation)) {
                    continue;
                }

                Map.Entry<TransporterHost, String> pair = new AbstractMap.SimpleEntry<>(th, tid);
                results.add(pair);
            }

            return new GetAutoUpdateUniqueRemoteTransportersResponse(results, hasIoFilter);
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Builds the key that spots one installation reached through several inventory entries. A
     * blank UUID gives null. When duplicate UUIDs are not allowed the UUID alone is the key; when
     * they are, tenant, UUID, route, host and port together form it, so two hosts sharing a UUID
     * but on different ports stay separate. A failed proxy lookup or a proxy without an id also
     * gives null, which leaves the host out of this deduplication.
     */
    private List<String> getAutoUpdateInstallationKey(TransporterHost th, String tid, boolean duplicateUuidAllowed) {
        RuntimeInfo runtimeInfo = th.getRuntimeInfo();
        String uuid = runtimeInfo == null ? null : runtimeInfo.getUuid();
        if (StringUtils.isBlank(uuid)) {
            // No UUID: can't identify the installation
            return null;
        }

        if (!duplicateUuidAllowed) {
            return List.of(uuid);
        }

        TransporterHost proxy;
        try {
            // The proxy lookup runs as the host's tenant.
            proxy = (TransporterHost) new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    return (T) th.getProxyTransporterFromDeploymentInfo(gr);
                }
            }.runAs(tid);
        } catch (Exception e) {
            alerter.error(e);
            return null;
        }

        String route;
        // Route is "direct" with no proxy, the proxy's vid when it is a different host, and "self"
        // when the proxy is this same object or has the same id.
        if (proxy == null) { // direct
            route = "direct";
        } else if (proxy != th && (proxy.getId() == null || !proxy.getId().equals(th.getId()))) {
            if (proxy.getId() == null) {
                // Can't tell
                return null;
            }

            route = InventoryTypeService.toVid(proxy);
        } else {
            route = "self";
        }

        // Duplicated UUIDs are told apart by tenant, route, host and port
        return List.of(tid, uuid, route, th.getHost(), String.valueOf(th.getPort()));
    }

    /**
     * Pairs each transporter with the tenant it was read under. In multi-tenancy mode every
     * enabled tenant including master is read as itself, so a shared transporter appears once per
     * tenant and is deduplicated later; otherwise only the current tenant is read.
     */
    private Collection<Map.Entry<TransporterHost, String>> getAllTransporters() throws AutoUpdateServiceException {
        try {
            Collection<Map.Entry<TransporterHost, String>> pairList = new ArrayList<>();
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                for (String tid : enabledTenants.keySet()) {
                    if (!MultitenancyInfoService.isEnabled(tid)) {
                        continue;
                    }

                    Collection<TransporterHost> hosts = (Collection<TransporterHost>) new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            return (T) transporterService.getAllTransporters();
                        }
                    }.runAs(tid);
                    for (TransporterHost th : hosts) {
                        Map.Entry<TransporterHost, String> pair = new AbstractMap.SimpleEntry<>(th, tid);
                        pairList.add(pair);
                    }
                }
            } else {
                Collection<TransporterHost> hosts = transporterService.getAllTransporters();
                for (TransporterHost th : hosts) {
                    Map.Entry<TransporterHost, String> pair = new AbstractMap.SimpleEntry<>(th, MultitenancyInfoService.getTenantIdentifier());
                    pairList.add(pair);
                }
            }

            return pairList;
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }
    }

    /**
     * Runs a synchronous discover on each local transporter with no pending changes: across all
     * enabled tenants including master in multi-tenancy mode, otherwise on the current tenant's
     * local transporter if there is one. Any error is wrapped.
     */
    private void discoverOnboardTransporters() throws AutoUpdateServiceException {
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                Map<String, TenantInfo> enabledTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
                for (TenantInfo ti : enabledTenants.values()) {
                    if (!MultitenancyInfoService.isEnabled(ti.getIdentifier())) {
                        continue;
                    }

                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            Collection<TransporterHost> allHosts = transporterService.getAllTransporters();
                            for (TransporterHost th : allHosts) {
                                // Ignore just changed transporters
                                if (th.getStateInfo().getChangeStatus().hasChanges()) {
                                    continue;
                                }
                                if (isLocal(th)) {// local
                                    discoverTransporter(th);
                                }
                            }

                            return null;
                        }
                    }.runAs(ti.getIdentifier());
                }
            } else {
                TransporterHost th = transporterService.getLocalTransporter();
                if (th!=null && !(th.getStateInfo().getChangeStatus().hasChanges())) {
                    discoverTransporter(th);
                }
            }
        } catch (Throwable t) {
            throw new AutoUpdateServiceException(t);
        }

    }

    private boolean isLocal(TransporterHost th) {
        String hostName = NetUtils.getHostname();
        NetUtils.GetLocalIpResponse localIpResponse = NetUtils.getLocalIp();
        List<String> localIps = localIpResponse.getAvailableIps();
        String host = th.getHost();
        return th.getLocal() ||
                localIps.contains(host) ||
                "127.0.0.1".equals(host) || "localhost".equals(host) ||
                host.equals(hostName);
    }

    private void discoverTransporter(TransporterHost th) throws TransporterServiceException {
        DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(th);
        discoverRequest.setAsync(false).setSkipOnLockFail(true);
        transporterService.discover(discoverRequest);
    }

    /**
     * Queues the closure under the localized name for taskNameKey with the account from
     * BasicAccountInfo.create(), whereas the resume and cleanup tasks use createMasterSystem.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(
                Lang.get(taskNameKey),
                BasicAccountInfo.create(),
                closure);
    }

    /**
     * Result of getAutoUpdateUniqueRemoteTransporters: the deduplicated host-to-tenant pairs and
     * whether any IO filter daemon was excluded.
     */
    private static class GetAutoUpdateUniqueRemoteTransportersResponse {
        Collection<Map.Entry<TransporterHost, String>> uniqueRemoteTransports;
        boolean hasIoFilter;

        GetAutoUpdateUniqueRemoteTransportersResponse(Collection<Map.Entry<TransporterHost, String>> uniqueRemoteTransports, boolean hasIoFilter){
            this.uniqueRemoteTransports=uniqueRemoteTransports;
            this.hasIoFilter=hasIoFilter;
        }
    }
}
